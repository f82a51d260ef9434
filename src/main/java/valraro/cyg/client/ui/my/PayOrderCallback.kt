/*
 * Turns a payment result into either the next step or a retry prompt. On success it runs doNext.
 * On failure it hides the loading view and shows a confirm dialog with the error message, and
 * confirming calls payOrder again with the same arguments.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.View
import valraro.cyg.client.R
import valraro.cyg.client.ui.ConfirmMore

private class PayOrderCallback (
    private val order : MyOrder,
    private val doNext : () -> Unit,
    private val loadingView : View,
    private val confirmMore : ConfirmMore,
    private val context : Context,
    private val payID: String,
    private val arriveTime: String,
    private val payWay: String
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        if (success) {
            doNext()
        } else {
            loadingView.visibility = View.GONE
            confirmMore.show(
                order.getString(R.string.cannotPay, message)
            ) {
                // Each retry gets a fresh callback with identical arguments, so every later
                // failure offers the retry dialog again.
                order.payOrder(payID, arriveTime, payWay, PayOrderCallback(
                    order, doNext, loadingView, confirmMore, context, payID, arriveTime, payWay
                ))
            }
        }
    }
}
