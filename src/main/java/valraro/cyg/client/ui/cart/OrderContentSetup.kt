/*
 * Fills the order content view once it exists by wiring inset padding, the express-fee label, the
 * price label and the item list. It also registers setMoneyCount and setExpress on builder.order
 * for later changes. The Ref holders are shared with the caller, so the buildContent callback
 * stored here can be run elsewhere.
 */
package valraro.cyg.client.ui.cart

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil

internal class OrderContentSetup(private val builder: OrderBuild,
                                 private val dp48: Int,
                                 private val allMoney: Float,
                                 private val expressLimit: Float,
                                 private val buildItemList: (FrameLayout) -> Unit,
                                 private val buildContent: Ref.ObjectRef<(Array<String>) -> Unit>,
                                 private val contentData: Ref.ObjectRef<Array<String>>,
                                 private val goodNumValue: Ref.IntRef
) : (View) -> Unit {
    override fun invoke(it: View) {
        val layout = it as FrameLayout
        // Pads the second child by the reported top and bottom insets plus dp48 on each side.
        builder.order.addFitEvent { top, bottom ->
            layout.getChildAt(1).setPadding(0, top + dp48, 0, bottom + dp48)
        }
        val expressTxt = layout.findViewById<TextView>(R.id.express)
        val expressV = if (allMoney > expressLimit) 0f else builder.order.express
        // The fee is waived from expressLimit upward, so allMoney 100 with a limit of 100 shows
        // the free text.
        if (allMoney >= expressLimit) {
            expressTxt.setText(builder.order.getString(R.string.expressValueButFree))
        } else {
            expressTxt.setText(builder.order.getString(R.string.expressValue, builder.order.express.toString()))
        }
        val priceText = layout.findViewById<TextView>(R.id.priceText)
        builder.order.setMoneyCount = { isCoupon ->
            if (isCoupon) {
                priceText.setText(String.format("%.2f", builder.order.moneyPayWithoutCoupon))
            } else {
                priceText.setText(String.format("%.2f", allMoney))
            }
        }
        // Called once so the price label is filled before any coupon change.
        builder.order.setMoneyCount(true)
        // The fee text shows only when delivering and the total is still under expressLimit.
        // Pickup, or a large enough total, shows the free text.
        builder.order.setExpress = { send ->
            MyUtil().log(send.toString())
            if (send && allMoney < expressLimit) {
                expressTxt.setText(builder.order.getString(R.string.expressValue, builder.order.express.toString()))
            } else {
                expressTxt.setText(builder.order.getString(R.string.expressValueButFree))
            }
        }
        buildItemList(layout.findViewById(R.id.itemList))
        // Stores the content callback in the shared Ref, so data arriving after this view is built
        // can still be applied.
        buildContent.element = builder.order.buildView(it)
        // Runs the built content callback right away only when the responses already arrived
        // (contentData then holds all of them instead of the initial empty slots).
        if (contentData.element.size == OrderPreRequest().requestNum) {
            buildContent.element(contentData.element)
        }
        it.findViewById<TextView>(R.id.goodNum).setText(
                builder.order.getString(R.string.goodNumInOrder, goodNumValue.element.toString()))
    }
}
