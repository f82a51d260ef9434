/*
 * Screen for changing the client's name. Pressing next trims the input and refuses blank text with
 * a toast. Otherwise it closes the keyboard and posts the name to the profile-edit endpoint. On
 * success it clears the field, sets AppEvent().update as the result and goes back, which lets the
 * opening screen know the profile changed.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.view.View
import android.widget.EditText

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost

class ChgName : PageActivity() {

    override fun initial() {
        // The status-bar height pads the header's top and the navigation height pads the content's
        // bottom, so neither is covered by system bars.
        addFitEvent { statusHeight, navHeight ->
            findViewById<View>(R.id.head).setPadding(0, statusHeight, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, navHeight)
        }
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        val con: Context = this
        val text = findViewById<EditText>(R.id.text)
        findViewById<View>(R.id.next).setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so for example "   " triggers
            // the nameNeed toast.
            val newName = text.text.toString().trim()
            when {
                newName.isEmpty() -> MyUtil().toast(con, getString(R.string.nameNeed))
                else -> {
                    val myUtil = MyUtil()
                    myUtil.closeKeyboard(text)
                    EasyPost(con, "/api_app/client/edit_client_info")
                            .add("name", newName).post { success, msg ->
                                val myUtil = MyUtil()
                                when {
                                    success -> {
                                        text.setText("")
                                        myUtil.toast(con, getString(R.string.chgSucc))
                                        setResult(AppEvent().update)
                                        onBackPressed()
                                    }
                                    // A failure with no message shows the generic error; otherwise
                                    // the server's message is shown through errorWith.
                                    msg.isEmpty() -> myUtil.toast(con, getString(R.string.error))
                                    else -> myUtil.toast(con, getString(R.string.errorWith, msg))
                                }
                            }
                }
            }
        }
    }

    override fun layout(): Int {
        return R.layout.mine_chgname
    }

}
