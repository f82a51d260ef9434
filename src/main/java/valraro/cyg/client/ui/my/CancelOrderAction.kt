package valraro.cyg.client.ui.my

import android.content.Intent

import valraro.cyg.client.R
import valraro.cyg.client.support.web.EasyPost

internal class CancelOrderAction(
    private val outer: PayOrderClick
) : () -> Unit {
    /**
     * The action reads context, payId, order and confirmMore from outer.
     */
    override fun invoke() {
        EasyPost(outer.context, "/api_app/order/cancel_order")
            .add("pay_id", outer.payId)
            .post { suc, msg ->
                val no = when {
                    suc -> outer.order.getString(R.string.cancelOrderSuc)
                    // A server message is shown when present, otherwise a generic error.
                    msg.isNotEmpty() -> outer.order.getString(
                        R.string.errorWith,
                        msg
                    )
                    else -> outer.order.getString(R.string.error)
                }

                outer.confirmMore.end(no) {
                    // The list refresh and user info broadcast happen only on success, after the
                    // confirm view ends.
                    if (suc) {
                        outer.order.update()
                        outer.context.sendBroadcast(Intent("ACTION_UPDATA_USER_INFO"))
                    }
                }
            }
    }

}
