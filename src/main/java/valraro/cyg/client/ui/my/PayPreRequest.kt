/*
 * Runs the pre-payment flow for an order. It fetches options through PayPre, then asks the user
 * for a time and then a pay way. It maps the chosen index to a pay-way code and calls
 * order.payOrder, going through a server pay-password check first for wallet payment. Errors from
 * the pre-request are shown as a toast.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.View
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.cart.PayIt
import valraro.cyg.client.ui.cart.PayWaySelect
import valraro.cyg.client.ui.cart.TimeSelect

internal class PayPreRequest(
    private val order : MyOrder,
    private val context : Context,
    private val loadingView : View,
    private val money : Float,
    private val payID : String
) : () -> Unit {
    override fun invoke() {
        PayPre().request(context) { code, data ->
            loadingView.visibility = View.GONE
            if (code == 0) {
                // Set by the time picker and read later by payOrder, so it always holds the most
                // recent time choice.
                var sendTimeSelect : String = ""
                // -1 means nothing is chosen yet. It is updated on each choice, so a reopened
                // pay-way picker starts from the last index.
                var payWaySelect = -1
                // Final result handler shared by both payment paths: success toasts and refreshes
                // the order, failure toasts the hint, or a generic error when the hint is empty,
                // and both hide the loading view.
                val endPay = { payResult: Boolean, hint: String ->
                    if (payResult) {
                        MyUtil().toast(context, order.getString(R.string.paySuc))
                        order.update()
                    } else
                        MyUtil().toast(context, if (hint.isEmpty())
                            order.getString(R.string.error)
                        else
                            order.getString(R.string.errorWith, hint))
                    loadingView.visibility = View.GONE
                }
                // data[0] feeds the time picker and data[1] the pay-way picker, so the pay way is
                // asked only after a time is picked.
                TimeSelect(order.findViewById(R.id.timeSelect), order)
                    .show(data[0]) { timeSelect ->
                        sendTimeSelect = timeSelect
                        PayWaySelect(order.findViewById(R.id.payWaySelect), order)
                            .show(data[1], payWaySelect, money, { newSelect ->
                                payWaySelect = newSelect
                                // Stays visible until endPay hides it.
                                loadingView.visibility = View.VISIBLE
                                // Selected index to pay-way code; "2000" needs the pay password first
                                val payWay = when(newSelect) {
                                    1 -> "2000"
                                    2 -> "2001"
                                    3 -> "2002"
                                    4 -> "2003"
                                    else -> ""
                                }
                                if (payWay == "2000") {
                                    // Stores a callback on the order rather than paying now.
                                    // Called with a password, it posts its MD5 hash and calls
                                    // payOrder only if the check succeeds, otherwise it passes the
                                    // server message to endPay.
                                    order.payWithWallet = {
                                        EasyPost(context, "/api_app/client/check_pay_password")
                                            .add("pay_password", MD5.transfer(it))
                                            .post { checkResult, message ->
                                                if (checkResult) {
                                                    order.payOrder(payID, sendTimeSelect, payWay, endPay)
                                                } else
                                                    endPay(false, message)
                                            }
                                    }
                                    // The price is sent with two decimals, so 12.5 is passed as
                                    // "12.50".
                                    Pages(context, PayIt::class.java)
                                        .with("price", "%.2f".format(money))
                                        .open()
                                } else
                                    order.payOrder(payID, sendTimeSelect, payWay, endPay)
                            })
                    }
            } else {
                // On a nonzero code, data[0] carries the message to show.
                MyUtil().toast(context, data[0])
            }
        }
    }
}
