/*
 * Runs the pay button's steps in order. It asks for a time if none is set for the current mode,
 * then for a pay way if none is picked, then pays. Each prompt gets a callback that re-enters
 * through toPayOrder, so the checks run again after the user chooses. Index 1 goes through the
 * PayIt page with a PasswordSubmit stored on the Order, while every other index calls payOrder
 * directly. The delivery mode is sent as "1" and pick-up as "2".
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.widget.EditText
import kotlin.jvm.internal.Ref
import valraro.cyg.client.support.activity.Pages

internal class PayAction(
        val owner: Order,
        private val showTimeSelect: ((() -> Unit) -> Unit),
        private val toPayOrder: Ref.ObjectRef<() -> Unit>,
        private val payWaySelect: Ref.IntRef,
        private val showPayWaySelect: ((() -> Unit) -> Unit),
        val addressID: Ref.ObjectRef<String>,
        val sendTimeSelect: Ref.ObjectRef<String>,
        val context: Context,
        val noteTip: EditText,
        val couponID: Ref.ObjectRef<String>,
        val isNeedSend: Ref.BooleanRef,
        private val timeToSend: Ref.ObjectRef<String>,
        private val timeToGetByMine: Ref.ObjectRef<String>
) : () -> Unit {
    /** The time picked for the current mode, delivery or pick-up: the one sent. */
    val time get() = (if (isNeedSend.element) timeToSend else timeToGetByMine).element

    override fun invoke() {
        if ((if (isNeedSend.element) timeToSend else timeToGetByMine).element.isEmpty()) {
            showTimeSelect({ toPayOrder.element.invoke() })
        } else {
            if (payWaySelect.element == -1) {
                showPayWaySelect({ toPayOrder.element.invoke() })
            } else {
                // Indices 1 to 4 map to "2000" to "2003"; any other index gives an empty code,
                // which still goes to payOrder.
                val way = when (payWaySelect.element) {
                    1 -> "2000"
                    2 -> "2001"
                    3 -> "2002"
                    4 -> "2003"
                    else -> ""
                }
                if (way == "2000") {
                    owner.payWithWallet = PasswordSubmit(this, way)
                    // The price is formatted with two decimals in the default locale, so 35.5
                    // becomes 35.50.
                    Pages(context, PayIt::class.java).with("price", String.format("%.2f", owner.moneyPayValue)).open()
                } else {
                    owner.payOrder(owner.cartIDs, addressID.element, noteTip.text.toString(), time, couponID.element, if (isNeedSend.element) "1" else "2", way)
                }
            }
        }
    }
}
