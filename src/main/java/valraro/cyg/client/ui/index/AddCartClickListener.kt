/*
 * Handles the add-to-cart button. A logged-out user is sent to the login page. A logged-in user
 * triggers a POST with the good, store, quantity and chosen attribute id, read from Ref holders
 * that other code updates while the popup is open. On success the popup's cart count is updated
 * and close runs. On failure the loading view is hidden, then either the address page opens or a
 * toast is shown.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View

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

internal class AddCartClickListener(
    private val pop: GoodPop,
    private val context: Context,
    private val loadingView: View,
    private val goodId: String,
    private val storeId: String,
    private val goodNum: Ref.IntRef,
    private val goodAttr: Ref.ObjectRef<String>,
    private val close: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (UserInfo(context).login) {
            // The closure reads goodNum.element and goodAttr.element each time it runs, so running
            // it again sends the values current at that time.
            val toAddCart: () -> Unit = {
                loadingView.visibility = View.VISIBLE
                EasyPost(context, "/api_app/goods_admin/add_shopping_cart")
                    .add("goods_id", goodId)
                    .add("store_id", storeId)
                    .add("goods_amount", "${goodNum.element}")
                    .add("goods_attr_id", goodAttr.element)
                    .add("user_id", UserInfo(context).market)
                    .post { succ, body ->
                        if (succ) {
                            // Stays 0 if the body lacks data.carts_amount or fails to parse, and
                            // setCartNum(0) is still called.
                            var cartNum = 0
                            try {
                                cartNum = SafeJson().load(body).o("data").i("carts_amount")
                            } catch (ignore: Exception) {
                            }
                            pop.setCartNum(cartNum)
                            MyUtil().toast(context, context.getString(R.string.addToCartSucc))
                            close()
                        } else {
                            loadingView.visibility = View.GONE
                            // Only an exact match after trimming opens AddAddress, with isCartBack
                            // set to true and AppEvent().goCart passed to open.
                            if (body.trim() == "请添加地址") {
                                Pages(context, AddAddress::class.java)
                                    .with("isCartBack", true)
                                    .open(AppEvent().goCart)
                            } else {
                                // An empty body gives the generic message; otherwise the body is
                                // placed into the addToCartFailWith format.
                                MyUtil().toast(
                                    context,
                                    if (body.isEmpty())
                                        context.getString(R.string.addToCartFail)
                                    else
                                        context.getString(R.string.addToCartFailWith, body)
                                )
                            }
                        }
                    }
            }
            toAddCart()
            // Kept on the popup so the same request, with fresh quantity and attribute, can be run
            // again from there.
            pop.toAddCart = toAddCart
        } else {
            Pages(context, LoginActivity::class.java).open()
        }
    }
}
