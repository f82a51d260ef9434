/*
 * Sends a cancel request for one pay id and shows the result tip through the target's confirm
 * panel. Only on success does it refresh the order screen and broadcast a user-info update.
 */
package valraro.cyg.client.ui.my

import android.content.Intent

import valraro.cyg.client.R
import valraro.cyg.client.support.web.EasyPost

internal class CancelOrderAction(
    private val target: OrderToCancel
) : () -> Unit {
    /**
     * The action reads context, payId, order and confirmMore from target.
     */
    override fun invoke() {
        EasyPost(target.context, "/api_app/order/cancel_order")
            .add("pay_id", target.payId)
            .post { suc, msg ->
                val tip = when {
                    suc -> target.order.getString(R.string.cancelOrderSuc)
                    // A non-empty server message goes into the error text. An empty one falls back
                    // to the generic error string.
                    msg.isNotEmpty() -> target.order.getString(
                        R.string.errorWith,
                        msg
                    )
                    else -> target.order.getString(R.string.error)
                }

                // The refresh and broadcast are passed as the end callback, so they run when the
                // panel calls it, not before.
                target.confirmMore.end(tip) {
                    if (suc) {
                        target.order.update()
                        target.context.sendBroadcast(Intent("ACTION_UPDATA_USER_INFO"))
                    }
                }
            }
    }

}
