/*
 * Handles the result of the pay-password check. On success it places the order with the chosen pay
 * way and the form's address, note, time, coupon and delivery mode. On failure it shows the
 * container again and toasts an error, adding the server's reason when one is given.
 */
package valraro.cyg.client.ui.cart

import valraro.cyg.client.R
import valraro.cyg.client.support.base.MyUtil

internal class PasswordResult(private val action: PayAction, private val payWay: String) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, reason: String) {
        action.run {
            if (ok) {
                owner.payOrder(owner.cartIDs, addressID.element, noteTip.text.toString(), time, couponID.element, if (isNeedSend.element) "1" else "2", payWay)
            } else {
                owner.showContainer()
                MyUtil().toast(context, if (reason.isEmpty()) {
                    owner.getString(R.string.error)
                } else {
                    owner.getString(R.string.errorWith, reason)
                })
            }
        }
    }
}
