/*
 * Handles a tap on the add-to-cart action of a goods popup. A logged-in user triggers a POST
 * carrying the goods and store ids, the quantity and attribute id held in shared Ref holders, and
 * the user's market value. A guest is only sent to the login page. On success the popup's cart
 * count is updated and the close callback runs. On failure the loading view is hidden, and either
 * an address page opens or an error toast is shown.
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

internal class CartClickListener(
        private val pop: GoodPop,
        private val context: Context,
        private val loadingView: View,
        private val goodID: String,
        private val storeID: String,
        private val goodNum: Ref.IntRef,
        private val goodAttr: Ref.ObjectRef<String>,
        private val close: () -> Unit) : View.OnClickListener {

    override fun onClick(p0: View?) {
        if (UserInfo(context).login) {
            val addShoppingCart: () -> Unit = {
                loadingView.visibility = View.VISIBLE
                EasyPost(context, "/api_app/goods_admin/add_shopping_cart")
                        .add("goods_id", goodID)
                        .add("store_id", storeID)
                        .add("goods_amount", goodNum.element.toString())
                        .add("goods_attr_id", goodAttr.element)
                        .add("user_id", UserInfo(context).market)
                        .post { succ, body ->
                            if (succ) {
                                // Any exception while reading data.carts_amount from the body
                                // makes the cart count fall back to 0 instead of aborting the
                                // success path.
                                pop.setCartNum(try {
                                    SafeJson().load(body).o("data").i("carts_amount")
                                } catch (e: Exception) {
                                    0
                                })
                                MyUtil().toast(context, context.getString(R.string.addToCartSucc))
                                close()
                            } else {
                                loadingView.visibility = View.GONE
                                // Only a body that equals this exact server text after trimming
                                // opens the address page, with isCartBack set and goCart passed to
                                // open. Every other failure falls through to a toast.
                                if (body.trim() == "请添加地址") {
                                    Pages(context, AddAddress::class.java)
                                            .with("isCartBack", true)
                                            .open(AppEvent().goCart)
                                } else {
                                    // An empty body gives the generic failure text; otherwise the
                                    // body is embedded in the failure message.
                                    MyUtil().toast(context, if (body.isEmpty())
                                        context.getString(R.string.addToCartFail)
                                    else
                                        context.getString(R.string.addToCartFailWith, body))
                                }
                            }
                        }
            }
            addShoppingCart.invoke()
            // The same lambda is kept on the popup as toAddCart. goodNum and goodAttr are read
            // each time it runs, so a later run sends their values at that moment.
            pop.toAddCart = addShoppingCart
        } else {
            Pages(context, LoginActivity::class.java).open()
        }
    }
}
