/*
 * Installs two callbacks on builder.order that work out the amount due from the order total, an
 * optional express fee and a discount, and write it to moneyPay. Both callbacks share the last
 * discount and the delivery choice through Ref holders, so changing either one recomputes with the
 * other's current value.
 */
package valraro.cyg.client.ui.cart

import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class MoneyResetBuild(private val builder: OrderBuild,
                               private val allMoney: Float,
                               private val expressLimit: Float,
                               private val moneyPay: TextView,
                               private val decTp: TextView) : () -> Unit {
    override fun invoke() {
        val decMoney = Ref.FloatRef()
        decMoney.element = 0f
        val isNeedSend = Ref.BooleanRef()
        isNeedSend.element = true
        // The express fee is only charged when delivering below the free-shipping limit
        builder.order.setMoneyPay = { money ->
            decMoney.element = money
            if (isNeedSend.element) {
                // For example, allMoney 80, expressLimit 100, express 10 and discount 20 give 80 +
                // 10 - 20 = 70, while allMoney 120 drops the fee and gives 100.
                builder.order.moneyPayValue = (if (allMoney >= expressLimit) allMoney else allMoney + builder.order.express) - money
            } else {
                builder.order.moneyPayValue = allMoney - money
            }
            if (builder.order.moneyPayValue < 0) {
                // A discount larger than the total would make the amount negative, so it is
                // floored at zero.
                builder.order.moneyPayValue = 0f
            }
            moneyPay.setText(builder.order.getString(R.string.price, String.format("%.2f", builder.order.moneyPayValue)))
            decTp.setText(builder.order.getString(R.string.dscTip, String.format("%.2f", money)))
        }
        // Runs once with no discount, with delivery assumed, so both labels show the starting
        // amount.
        builder.order.setMoneyPay(0f)
        builder.order.setMoneyPayWithSendWay = { isSend ->
            isNeedSend.element = isSend
            if (isNeedSend.element) {
                builder.order.moneyPayValue = (if (allMoney >= expressLimit) allMoney else allMoney + builder.order.express) - decMoney.element
            } else {
                // Unlike setMoneyPay, this leaves the discount label decTp untouched.
                builder.order.moneyPayValue = allMoney - decMoney.element
            }
            if (builder.order.moneyPayValue < 0) {
                builder.order.moneyPayValue = 0f
            }
            moneyPay.setText(builder.order.getString(R.string.price, String.format("%.2f", builder.order.moneyPayValue)))
        }
    }
}
