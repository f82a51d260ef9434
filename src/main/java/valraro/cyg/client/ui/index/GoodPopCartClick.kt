/*
 * Handles the goods pop's add-to-cart tap by posting the chosen goods, store, group and quantity
 * to the cart endpoint. Logged-out users are sent to the login screen instead. The request is
 * wrapped in a closure that is run at once and also stored on the pop, so the same request can be
 * sent again from there. A success updates the pop's cart badge and closes the pop, and a failure
 * hides the loading view and either opens address entry or shows a toast.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.my.AddAddress

/**
 * goodNum is a shared mutable holder, so the quantity sent is whatever the +/- buttons have set at
 * the moment the request fires, not when this listener was built.
 */
internal class GoodPopCartClick(private val pop: GoodPop, private val context: Context, private val loadingView: LinearLayout, private val goodID: String, private val storeID: String, private val id: String, private val groupId: String, private val goodNum: Ref.IntRef, private val close: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        if (UserInfo(context).login) {

            // The closure reads goodNum.element and UserInfo each time it runs, so a later call
            // from pop.toAddCart sends the current quantity and user.
            val addShoppingCart: () -> Unit = {

                loadingView.visibility = View.VISIBLE
                EasyPost(context, "/api_app/goods_admin/add_shopping_cart")
                        .add("goods_id", goodID)
                        .add("store_id", storeID)
                        .add("id", id)
                        .add("group_id", groupId)
                        .add("goods_amount", goodNum.element.toString())
                        .add("user_id", UserInfo(context).market)
                        .post { success, result ->
                            if (success) {
                                // If reading data.carts_amount throws for any reason, such as a
                                // missing key or bad JSON, the badge is set to 0 and the success
                                // path continues.
                                pop.setCartNum(
                                        try {
                                            SafeJson().load(result)
                                                    .o("data")
                                                    .i("carts_amount")
                                        } catch (e: Exception) {
                                            0
                                        }
                                )
                                MyUtil().toast(context, context.getString(R.string.addToCartSucc))
                                // The loading view is left visible here because close() is
                                // expected to dismiss the pop that contains it.
                                close()
                            } else {
                                loadingView.visibility = View.GONE
                                // The trimmed error text is compared exactly with one specific
                                // server message. Only that message leads to the address screen,
                                // and every other failure is toasted.
                                when (result.trim() == "请添加地址") {
                                    // AddAddress is opened with isCartBack = true, and the goCart
                                    // event is passed to open().
                                    true -> Pages(context, AddAddress::class.java)
                                            .with("isCartBack", true)
                                            .open(AppEvent().goCart)
                                    else -> (result.isEmpty()).let {
                                        when (it) {
                                            // An empty failure result gets the generic message.
                                            // Otherwise the server text is put into the message,
                                            // as in addToCartFailWith.
                                            true -> MyUtil().toast(context, context.getString(R.string.addToCartFail))
                                            else -> MyUtil().toast(context, context.getString(R.string.addToCartFailWith, result))
                                        }
                                    }
                                }
                            }

                        }
            }
            addShoppingCart()
            // Keeping the closure on the pop lets the same add-to-cart request be sent again
            // without another tap on this button.
            pop.toAddCart = addShoppingCart

        } else {
            // Logged-out users get no request; only the login screen opens.
            Pages(context, LoginActivity::class.java)
                    .open()
        }
    }
}
