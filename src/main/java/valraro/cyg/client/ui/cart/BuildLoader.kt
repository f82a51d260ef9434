/*
 * Loads the order preview into a container frame: it shows loading, runs OrderPreRequest for the
 * activity's cart IDs, then picks one outcome. On failure it shows a retry message. If the address
 * has no owner, it sends the user to NewAddress. If the owner is another user, it sends them to
 * ChgAddress. Otherwise it fills the content and reveals it.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo

class BuildLoader : (FrameLayout) -> Unit {
    private val order: Order
    private val context: Context
    private val scrollToTop: () -> Unit
    /**
     * A reference rather than a plain function, so the content builder can be swapped after this
     * loader is constructed; the current element is read when the response arrives.
     */
    private val buildContent: Ref.ObjectRef<(Array<String>) -> Unit>

    constructor(order: Order, context: Context, buildContent: Ref.ObjectRef<(Array<String>) -> Unit>, scrollToTop: () -> Unit) {
        this.order = order
        this.context = context
        this.buildContent = buildContent
        this.scrollToTop = scrollToTop
    }

    override fun invoke(it: FrameLayout) {
        order.showLoading()
        OrderPreRequest().request(context, order.cartIDs) { i, r ->
            if (i != 0) {
                order.showRetry(r[0])
            } else {
                //没有地址时新建, 地址不属于当前用户且未另选地址时修改
                val addressUser = SafeJson().load(r[0]).o("data").s("user_id")
                // Only the else branch lets the page appear; both redirect branches leave the
                // loading state showing while the other screen opens.
                val should = when {
                    addressUser == "" -> {
                        Pages(context, NewAddress::class.java).open()
                        false
                    }
                    // addressWithoutDefault suppresses this redirect once the user has picked an
                    // alternate address, even though its owner still differs.
                    addressUser != UserInfo(context).market && !order.addressWithoutDefault -> {
                        Pages(context, ChgAddress::class.java).open()
                        false
                    }
                    else -> true
                }
                if (should) {
                    // The whole response array is handed on, not just the parsed JSON in r[0].
                    buildContent.element(r)
                    scrollToTop()
                    order.showContainer()
                }
            }
        }
    }
}
