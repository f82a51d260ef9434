/*
 * Handles the add-to-cart button. A logged-in user's click posts the good, store, quantity and
 * attribute id to the cart endpoint; a logged-out user is sent to the login screen instead.
 * Quantity and attribute are read from shared Ref holders when the request is built, so edits made
 * by the quantity and attribute listeners after construction are sent. The result updates the
 * popup's cart count, or on failure opens the address form or shows a toast.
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

internal class AddToCartClickListener(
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
            // The request is wrapped in a closure so it can run now and also be kept for reuse.
            // Each run re-reads goodNum and goodAttr, so a later run sends the selection current
            // at that time.
            val add = {
                loadingView.visibility = View.VISIBLE
                EasyPost(context, "/api_app/goods_admin/add_shopping_cart")
                    .add("goods_id", goodId)
                    .add("store_id", storeId)
                    .add("goods_amount", goodNum.element.toString())
                    .add("goods_attr_id", goodAttr.element)
                    .add("user_id", UserInfo(context).market)
                    .post { success, res ->
                        var cartNum = 0
                        if (success) {
                            try {
                                // If the body lacks data.carts_amount or parsing throws, the
                                // exception is swallowed and cartNum stays 0, so the popup is
                                // still given 0.
                                cartNum = SafeJson().load(res).o("data").i("carts_amount")
                            } catch (err: Exception) {
                            }

                            pop.setCartNum(cartNum)
                            MyUtil().toast(context, context.getString(R.string.addToCartSucc))
                            close()
                        } else {
                            // The loading view is hidden only on this failure path; on success the
                            // popup is closed instead.
                            loadingView.setVisibility(View.GONE)
                            // No address yet: open the address form, which returns to the cart afterwards
                            if (res.trim() == "请添加地址") {
                                Pages(context, AddAddress::class.java)
                                    .with("isCartBack", true)
                                    .open(AppEvent().goCart)
                            } else {
                                // An empty failure body shows the plain failure text; otherwise
                                // the server's message is inserted into the addToCartFailWith
                                // format.
                                MyUtil().toast(
                                    context,
                                    if (res.isEmpty()) context.getString(R.string.addToCartFail) else context.getString(
                                        R.string.addToCartFailWith,
                                        res
                                    )
                                )
                            }
                        }
                    }
            }
            add()
            // pop.toAddCart is assigned only after a logged-in click, and it is overwritten by
            // each such click.
            pop.toAddCart = add
        } else {
            // No request is sent when logged out; only the login page opens.
            Pages(context, LoginActivity::class.java).open()
        }
    }
}
