/*
 * Shows the password setup screen and pads its header by the top inset. Setup goes to
 * InitPasswordView, and the AppEvent().update result is set at once, not after a submit.
 */
package valraro.cyg.client.ui.my

import android.view.View

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity

class InitPassword : PageActivity() {
    override fun layout() = R.layout.mine_init_password

    override fun initial() {
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }
        InitPasswordView(this).init(this)
        setResult(AppEvent().update)
    }

}
