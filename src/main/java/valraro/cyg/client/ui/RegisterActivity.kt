/*
 * Drives a phone-number sign-up screen. Two text watchers record whether the phone field holds 11
 * characters and the code field 4, and recolour the get-code and register buttons to match.
 * Tapping get-code posts the number; on success it keeps the returned sms token and starts a
 * one-second countdown whose ticks reach the views through a Handler. Register needs both length
 * flags, the ticked agreement box and no request in flight; it sends phone, code, referee and sms
 * token, saves the returned login fields to UserInfo and closes with an "update" result.
 */
package valraro.cyg.client.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import java.util.Timer
import java.util.TimerTask
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.WebSend

class RegisterActivity : PageActivity() {
    override fun initial() {

        // Empty when the intent has no "token" extra; replaced by the sms_token from each
        // successful code request and sent with the register request.
        var token = intent.getStringExtra("token") ?: ""

        addFitEvent { top, _ ->
            this.findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }

        findViewById<View>(R.id.back).setOnClickListener {
            // Returns clearPage without the "update" extra that a successful registration adds.
            setResult(AppEvent().clearPage)
            onBackPressed()
        }

        val context = this
        val phone = findViewById<EditText>(R.id.phone)
        val code = findViewById<EditText>(R.id.veri)
        val getCode = findViewById<TextView>(R.id.getVeri)
        val register = findViewById<TextView>(R.id.next)
        val cbCheck = findViewById<CheckBox>(R.id.cb_check)
        val agreement = findViewById<TextView>(R.id.tv_agreement)
        // These captured locals are shared by every listener below, so a change made in one
        // watcher is seen by the button handlers.
        var isPhoneInput = false
        var isGettingCode = false
        var isCodeInput = false

        // Get-code turns themed once the phone has 11 characters; register only when the code also
        // has 4, so 11 characters with a 3-character code leave register gray.
        val setBtnView = {
            if (isPhoneInput) {
                getCode.setBackgroundResource(R.drawable.s_btn_theme_oval)
            } else {
                getCode.setBackgroundResource(R.drawable.s_gray_round_bgr)
            }
            if (isPhoneInput && isCodeInput) {
                register.setBackgroundResource(R.drawable.s_btn_theme_oval)
            } else {
                register.setBackgroundResource(R.drawable.s_gray_round_bgr)
            }
        }

        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Only the length is checked, so any 11-character text counts as a phone number.
                isPhoneInput = phone.text.toString().length == 11
                setBtnView.invoke()
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

        })

        code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Likewise a length test only: exactly 4 characters of anything enables register.
                isCodeInput = code.text.toString().length == 4
                setBtnView.invoke()
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

        })

        cbCheck.setOnClickListener {

        }

        val handler = Handler()
        // Counts down once per second until the code may be requested again
        var waitGetCode = {
            var waitTime = 59
            val timer = Timer().also { this.timer = it }
            timer.run {
                schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so every label change is
                        // posted through the handler instead of touching the view directly.
                        handler.post {
                            getCode.text = context.getString(R.string.hadSendCode, waitTime.toString())
                            // The first tick, at delay 0, shows 59 and each later tick one less;
                            // the tick that shows 0 cancels the timer and restores the label, so
                            // the button stays locked for about 59 seconds.
                            if (waitTime <= 0) {
                                timer.cancel()
                                isGettingCode = false
                                getCode.text = context.getString(R.string.get_msg_code)
                            }
                            waitTime--
                        }
                    }
                }, 0, 1000)
            }
        }

        // Used when the send fails: unlocks the button at once with no countdown.
        var endWaitGetCode = {
            isGettingCode = false
            getCode.text = context.getString(R.string.get_msg_code)
        }

        getCode.setOnClickListener {
            // isGettingCode stays true from the tap until the countdown ends or the request fails,
            // so repeated taps send only one request.
            if (isPhoneInput && !isGettingCode) {
                isGettingCode = true
                getCode.text = context.getString(R.string.isSending)
                requestCode(context, phone.text.toString()) { success, mToken ->
                    if (success) {
                        waitGetCode.invoke()
                        // Only the latest token is kept; a second code request replaces the first
                        // one's token.
                        token = mToken
                    } else {
                        endWaitGetCode.invoke()
                    }
                }
            }
        }

        agreement.setOnClickListener {
            // Opens the agreement page in ProblemItem with the protocol URL and a title.
            Pages(context, valraro.cyg.client.ui.my.ProblemItem::class.java)
                .with("url", AppInfo().path(context) + "/api_app/site/get_protocol")
                .with("title", "用户协议")
                .open()
        }

        var isRegistering = false

        var endRegister = {
            isRegistering = false
            register.text = context.getString(R.string.register_hint)
        }

        val referee = findViewById<EditText>(R.id.referee)

        register.setOnClickListener {
            // Both length checks must pass. isRegistering blocks a second submit until a failure
            // resets it.
            if (isPhoneInput && isCodeInput && !isRegistering) {
                // With the box unticked, the dialog only ticks it; the user must tap register
                // again to submit.
                if(cbCheck.isChecked) {
                    isRegistering = true
                    requestRegister(context,phone.text.toString(), code.text.toString(), referee.text.toString(),token) { success ->
                        if(success) {
                            // Unlike the back button's result, this one carries update=true.
                            setResult(AppEvent().clearPage, Intent().putExtra("update", true))
                            onBackPressed()
                        } else {
                            endRegister.invoke()
                        }
                    }
                    // On failure endRegister puts back the normal label and clears isRegistering,
                    // allowing another attempt.
                    register.text = context.getString(R.string.registering)
                } else {
                    AlertDialog.Builder(context).run {
                        setMessage("是否同意用户协议")
                        setNegativeButton("取消", null)
                        setPositiveButton("确定") { _, _ ->
                            cbCheck.isChecked = true
                        }
                        show()
                    }
                }
            }
        }
    }

    /**
     * Every outcome reaches next through handler.post: (false, "") on a transport error, an
     * unparsable body or a non-zero errorCode, and (true, data.sms_token) otherwise. Errors are
     * logged and shown as a toast first.
     */
    fun requestCode(context: Context, phone : String,next: (Boolean, String) -> Unit) {

        val handler = Handler()
        val doError = {error : String ->
            MyUtil().run {
                log(error)
                handler.post {
                    // An empty string marks an unparsable body and gets the generic message;
                    // otherwise the server's errorMessage or the transport error text is shown.
                    if (error == "") {
                        toast(context, context.getString(R.string.error))
                    } else {
                        toast(context, context.getString(R.string.errorWith, error))
                    }
                    next(false, "")
                }
            }
        }
        WebSend()
            .url(AppInfo().path(context) + "/api_app/site/get_mobilephone_code")
            .add("mobilephone", phone)
            .add("token", MD5.transfer(phone + AppInfo().smsToken(context)))
            .doError {
                doError.invoke(it)
            }
            .doSucc {
                SafeJson().run {
                    val js = load(it)
                    if (js.error) {
                        doError.invoke("")
                    } else if (js.i("errorCode") != 0) {
                        doError.invoke(js.s("errorMessage"))
                    } else {
                        handler.post {
                            next.invoke(true, js.o("data").s("sms_token"))
                        }
                    }
                }
            }
            .postWithoutCookie(context)
    }

    /**
     * Uses the same error path as requestCode, ending in next(false). rec goes out as
     * rem_mobilephone. On errorCode 0 the login fields are written to UserInfo before next(true)
     * is posted.
     */
    fun requestRegister(context: Context,phone: String, code: String, rec : String,token: String,next : (Boolean) -> Unit) {
        val handler = Handler()
        val doError = {error : String ->
            MyUtil().run {
                log(error)
                handler.post {
                    if (error == "") {
                        toast(context, context.getString(R.string.error))
                    } else {
                        toast(context, context.getString(R.string.errorWith, error))
                    }
                    next.invoke(false)
                }
            }
        }

        WebSend()
            .url(AppInfo().path(context) + "/api_app/site/mobile_register")
            .add("mobilephone", phone)
            .add("sms_code", code)
            .add("sms_token", token)
            .add("rem_mobilephone", rec)
            .doError {
                doError.invoke(it)
            }
            .doSucc {
                SafeJson().run {
                    val js = load(it)
                    if (js.error) {
                        doError.invoke("")
                    } else if (js.i("errorCode") != 0) {
                        doError.invoke(js.s("errorMessage"))
                    } else {
                        UserInfo(context).run {
                            login = true
                            id = js.o("data").s("login_client_id")
                            date = js.o("data").s("login_time")
                            // this. is required here: an unqualified token or phone would refer to
                            // this method's parameters, not the UserInfo properties.
                            this.token = js.o("data").s("login_token")
                            session = js.o("data").s("session_id")
                            this.phone = phone
                            handler.post {
                                next.invoke(true)
                            }
                            // Binds the push alias to the login_client_id just stored in id.
                            JPushInterface.setAlias(context, 1, id)
                        }
                    }
                }
            }
            .postWithoutCookie(context)
    }


    override fun layout(): Int {
        return R.layout.activity_register

    }

    // The countdown's timer, cancelled when the page goes.
    private var timer: Timer? = null

    /**
     * timer is null if no code was sent. Otherwise cancelling stops further ticks, so no label
     * updates are posted after the page is destroyed.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
