/*
 * Lets the user change their pay password. initial wires the back button and a submit button. The
 * submit button checks the inputs locally, then posts MD5 hashes of the old and new password to
 * "/api_app/client/modify_pay_password". On success it toasts and goes back; otherwise it toasts a
 * generic error or the server's message.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.EditText
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost

class ChangePassword : PageActivity() {

    override fun layout(): Int {
        return R.layout.mine_changepasswd
    }

    override fun initial() {

        // Pads the header by the top value that addFitEvent supplies.
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        val oldP = findViewById<EditText>(R.id.oldP);
        val newP = findViewById<EditText>(R.id.newP);
        val reP = findViewById<EditText>(R.id.reP);

        val next = findViewById<TextView>(R.id.next)
        val context = this
        next.setOnClickListener {
            val op = oldP.text.toString()
            val np = newP.text.toString()
            val rp = reP.text.toString()
            // Only the old and new fields are checked for blank; an empty retype with a non-empty
            // new password is caught by the match check below.
            if (op == "" || np == "") {
                MyUtil().toast(context, getString(R.string.pls_input_content))
                return@setOnClickListener
            }
            // A mismatch, e.g. "abc" against "abd", stops here before any request is made.
            if (np != rp) {
                MyUtil().toast(context, getString(R.string.input_pwd_again_pass_format_error_tip))
                return@setOnClickListener
            }
            // Both fields carry MD5.transfer of the typed text rather than the text itself.
            EasyPost(context, "/api_app/client/modify_pay_password")
                .add("password", MD5.transfer(op))
                .add("new_password", MD5.transfer(np))
                .post { success, content ->
                    if (success) {
                        MyUtil().toast(context, getString(R.string.chgSucc))
                        onBackPressed()
                    } else {
                        // takeIf keeps content only when it is empty, so run turns "" into
                        // R.string.error; non-empty content, e.g. "timeout", fails takeIf and
                        // falls through to errorWith formatted with "timeout".
                        MyUtil().toast(context, content.takeIf {
                            it.isEmpty()
                        }?.run {
                            getString(R.string.error)
                        } ?: getString(R.string.errorWith,content))
                    }
                }
        }
    }
}
