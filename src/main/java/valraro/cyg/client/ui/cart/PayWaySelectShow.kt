/*
 * Shows the pay-way picker in the payWaySelect frame, preselecting the current index and passing
 * the amount to pay. On a choice it stores the index in the shared ref, updates the label, and
 * then calls the given callback. PayAction uses that callback to resume paying, while the click
 * path passes an empty one.
 */
package valraro.cyg.client.ui.cart

import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class PayWaySelectShow(
        private val owner: Order,
        private val payWayJson: String,
        private val payWaySelect: Ref.IntRef,
        private val payWay: TextView) : ((() -> Unit) -> Unit) {

    override fun invoke(show: () -> Unit) {
        owner.findViewById<FrameLayout>(R.id.payWaySelect).run {
            PayWaySelect(this, owner).show(payWayJson, payWaySelect.element, owner.moneyPayValue) {
                payWaySelect.element = it
                // Indices outside 1 to 4 are still stored but leave the label unchanged.
                when (it) {
                    1 -> {
                        payWay.text = owner.getString(R.string.payByWallet)
                    }
                    2 -> {
                        payWay.text = owner.getString(R.string.wxpay)
                    }
                    3 -> {
                        payWay.text = owner.getString(R.string.alipay)
                    }
                    4 -> {
                        payWay.text = owner.getString(R.string.cashOnDelivery)
                    }
                }
                show()
            }
        }
    }
}
