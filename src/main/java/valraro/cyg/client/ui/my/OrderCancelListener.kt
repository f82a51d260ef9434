/*
 * Handles the cancel button of an order row. After the user confirms, it posts pay_id to the
 * cancel endpoint and shows a tip built from the result. On success it then reloads all order tabs
 * and broadcasts ACTION_UPDATA_USER_INFO.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.view.View

import valraro.cyg.client.R
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.ConfirmMore

internal class OrderCancelListener(
        private val binder: OrderItemBinder,
        private val confirmMore: ConfirmMore,
        private val payId : String
) : View.OnClickListener {
    override fun onClick(v: View) {
        confirmMore.show(binder.order.getString(R.string.cancelOrderTip)){
            EasyPost(binder.context, "/api_app/order/cancel_order")
                    .add("pay_id",payId)
                    .post { result, message ->
                        val tip =
                                if (result) binder.order.getString(R.string.cancelOrderSuc)
                                else {
                                    // Uses the server message when one came back and the generic
                                    // error text otherwise.
                                    if (message.isNotEmpty()) binder.order.getString(R.string.errorWith, message)
                                    else binder.order.getString(R.string.error)
                                }

                        // The reload and broadcast wait until the tip has been shown, and they run
                        // only after a successful cancel.
                        confirmMore.end(tip) {
                            if (result) {
                                binder.order.update()
                                binder.context.sendBroadcast(Intent("ACTION_UPDATA_USER_INFO"))
                            }
                        }
                    }
        }
    }
}
