/*
 * Shows a password menu page whose two entries open the change-password and forgot-password
 * screens. The header is padded by the top value from addFitEvent, the bottom value is ignored,
 * and the back button returns through onBackPressed.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.view.View

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity

class SetPassword : PageActivity() {
    override fun layout() = R.layout.mine_paypassword

    override fun initial() {
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.changePasswd).setOnClickListener {
            val intent = Intent(this, ChangePassword::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.forgetPasswd).setOnClickListener {
            val intent = Intent(this, ForgetPassword::class.java)
            startActivity(intent)
        }
    }

}
