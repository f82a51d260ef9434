/*
 * Shows the forgotten-password screen, pads its header by the top inset, and hands the form's
 * setup to InitPasswordView.
 */
package valraro.cyg.client.ui.my

import android.view.View

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity

class ForgetPassword : PageActivity() {
    override fun layout() = R.layout.mine_forgetpasswd

    override fun initial() {
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }

        InitPasswordView(this).init(this)

    }
}
