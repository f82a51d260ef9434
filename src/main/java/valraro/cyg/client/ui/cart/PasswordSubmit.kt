/*
 * Shows loading, then posts the entered password as an MD5 hash to the pay-password check;
 * PasswordResult then places the order or reports the error.
 */
package valraro.cyg.client.ui.cart

import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.web.EasyPost

internal class PasswordSubmit(private val action: PayAction, private val payWay: String) : (String) -> Unit {
    override fun invoke(password: String) {
        action.run {
            owner.showLoading()
            EasyPost(context, "/api_app/client/check_pay_password")
                    .add("pay_password", MD5.transfer(password))
                    .post(PasswordResult(this, payWay))
        }
    }
}
