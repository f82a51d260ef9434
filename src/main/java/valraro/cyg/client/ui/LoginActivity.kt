/*
 * The login page, where the user requests an SMS code for a phone number and then logs in with it.
 * The flags in initial's closures record whether the phone has 11 characters and the code 4, and
 * whether a code request or a login is running; setBtnView repaints both buttons from them. On
 * success requestCode yields an sms token, which initial keeps and passes to requestLogin and to
 * the register page. A login, or a clearPage result carrying the update flag, sets the update
 * result and calls the companion listener, which onDestroy clears.
 */
package valraro.cyg.client.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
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
import valraro.cyg.client.ui.Listener.LoginListener

class LoginActivity : PageActivity() {

    override fun layout(): Int {
        return R.layout.activity_login
    }

    override fun initial() {
        // The header's top padding follows the first value this callback receives; the second is
        // ignored.
        addFitEvent { top, _ ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
        }
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        val context = this
        val phone = findViewById<EditText>(R.id.phone)
        val code = findViewById<EditText>(R.id.veri)
        val getCode = findViewById<TextView>(R.id.getVeri)
        val login = findViewById<TextView>(R.id.next)

        // These locals are captured and changed by the listeners and lambdas below, so all of this
        // page's input state lives in closures, not fields.
        var isPhoneInput = false
        var isGettingCode = false
        var isCodeInput = false
        // Example: an 11-character phone with a 3-character code gives a themed getCode button and
        // a gray login button.
        val setBtnView = {
            if (isPhoneInput) {
                getCode.setBackgroundResource(R.drawable.s_btn_theme_oval)
            } else {
                getCode.setBackgroundResource(R.drawable.s_gray_round_bgr)
            }
            if (isPhoneInput && isCodeInput) {
                login.setBackgroundResource(R.drawable.s_btn_theme_oval)
            } else {
                login.setBackgroundResource(R.drawable.s_gray_round_bgr)
            }
        }
        phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the length is checked; the characters themselves are not.
                isPhoneInput = (phone.text.toString().length == 11)
                setBtnView()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                isCodeInput = (code.text.toString().length == 4)
                setBtnView()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Bound to the thread running initial; timer ticks run on the Timer's own thread and post
        // their UI work back here.
        val handler = Handler()
        // count down once a second until the code may be requested again
        val waitGetCode = {
            var waitTime = 59
            val timer = Timer().also { this.timer = it }
            timer.schedule(object : TimerTask() {
                override fun run() {
                    handler.post {
                        // Trace: the first tick at 0 s shows 59, and each later tick shows one
                        // less; at 59 s it shows 0, cancels and restores the label. That is 60
                        // ticks, during which isGettingCode stays true.
                        getCode.text =
                                getString(R.string.hadSendCode, waitTime.toString())
                        if (waitTime <= 0) {
                            timer.cancel()
                            isGettingCode = false
                            getCode.text = getString(R.string.get_msg_code)
                        }
                        // Counted on the main thread, where it is shown.
                        waitTime--
                    }
                }
            }, 0, 1000)
        }
        val endWaitGetCode = {
            isGettingCode = false
            getCode.text = getString(R.string.get_msg_code)
        }
        // Stays empty until a code request succeeds; login and the register page receive whatever
        // value it holds when they run.
        var token = ""
        getCode.setOnClickListener {
            // isGettingCode is set before the request, so taps during the request or the countdown
            // are ignored until endWaitGetCode or the countdown's end clears it.
            if (isPhoneInput && !isGettingCode) {
                isGettingCode = true
                getCode.text = getString(R.string.isSending)
                requestCode(context, phone.text.toString(), { success, mToken ->
                    if (success) {
                        waitGetCode()
                        token = mToken
                    } else {
                        endWaitGetCode()
                    }
                })
            }
        }
        var isLogining = false
        val endLogin = {
            isLogining = false
            login.text = getString(R.string.login)
        }
        login.setOnClickListener {
            // isLogining blocks a second submit; only failure resets it, because success leaves
            // the page.
            if (isPhoneInput && isCodeInput && !isLogining) {
                isLogining = true
                requestLogin(
                    context, phone.text.toString(), code.text.toString(),
                    token, { success ->
                        if (success) {
                            setResult(AppEvent().update)
                            onBackPressed()
                            // The listener is held in the companion until this page is destroyed.
                            mloginListener?.onLogin()
                        } else {
                            endLogin()
                        }
                    })
                // Set after the request starts, but requestLogin always calls next through
                // handler.post, so endLogin's reset still runs after this line.
                login.text = getString(R.string.logining)
            }
        }
        findViewById<View>(R.id.toRegister).setOnClickListener {
            Pages(context, RegisterActivity::class.java)
                .with("token", token)
                .open()
        }
    }

    /**
     * request vCode
     * next: was succ? token
     */
    fun requestCode(
        context: Context, phone: String,
        next: (Boolean, String) -> Unit
    ) {
        val handler = Handler()
        // Used by both the transport error and the response checks: it logs at once, then posts
        // the toast and next(false, "") to the handler's thread. An empty message shows the
        // generic error text. The trailing Unit makes the lambda return Unit instead of post's
        // Boolean.
        val doError = { err: String ->
            val u = MyUtil().apply {
                log(err)
            }
            handler.post {
                if (err == "") {
                    u.toast(context, context.getString(R.string.error))
                } else {
                    u.toast(context, context.getString(R.string.errorWith, err))
                }
                next(false, "")
            }
            Unit
        }
        // The request's token is the MD5 of the phone followed by AppInfo's smsToken.
        WebSend()
                .url(AppInfo().path(context) + "/api_app/site/get_mobilephone_code")
                .add("mobilephone", phone)
                .add("token", MD5.transfer(phone + AppInfo().smsToken(context)))
                .doError(doError)
                .doSucc {
                    val safeJson = SafeJson()
                    val js = safeJson.load(it)
                    // If SafeJson reports an error, the generic message is shown. Otherwise
                    // errorCode 0 means success, and any other code shows the server's
                    // errorMessage.
                    if (js.error) {
                        doError("")
                    } else {
                        if (js.i("errorCode") == 0) {
                            handler.post {
                                // The sms_token from the data object reaches the caller on the
                                // handler's thread.
                                next(true, js.o("data").s("sms_token"))
                            }
                        } else {
                            doError(js.s("errorMessage"))
                        }
                    }
                }
                .postWithoutCookie(context)
    }

    fun requestLogin(
        context: Context,
        phone: String,
        code: String,
        token: String,
        next: (Boolean) -> Unit
    ) {
        val handler = Handler()
        // Same pattern as in requestCode, but next carries only the failure flag.
        val doError = { err: String ->
            val u = MyUtil().apply {
                log(err)
            }
            handler.post {
                if (err == "") {
                    u.toast(context, context.getString(R.string.error))
                } else {
                    u.toast(context, context.getString(R.string.errorWith, err))
                }
                next(false)
            }
            Unit
        }
        WebSend()
                .url(AppInfo().path(context) + "/api_app/site/mobilephone_login")
                .add("mobilephone", phone)
                .add("sms_code", code)
                .add("sms_token", token)
                .doError(doError)
                .doSucc {
                    // Logs the raw response body.
                    MyUtil().log("登录 $it")
                    val safeJson = SafeJson()
                    val js = safeJson.load(it)
                    if (js.error) {
                        doError("")
                    } else {
                        if (js.i("errorCode") == 0) {
                            // The login fields from data, plus the phone as typed, are saved
                            // through UserInfo before the caller is told of success.
                            val info = UserInfo(context).apply {
                                setLogin(true)

                                setId(js.o("data").s("login_client_id"))

                                setDate(js.o("data").s("login_time"))

                                setToken(js.o("data").s("login_token"))

                                setSession(js.o("data").s("session_id"))

                                setPhone(phone)
                            }

                            // Posted rather than called, so the page reacts on the handler's
                            // thread; the alias call below runs on this response thread.
                            handler.post {
                                next(true)
                            }

                            // 设置极光的 alias
                            JPushInterface.setAlias(context, 1, info.id)
                        } else {
                            doError(js.s("errorMessage"))
                        }
                    }
                }
                .postWithoutCookie(context)
    }

    // The countdown's timer, cancelled when the page goes.
    private var timer: Timer? = null

    companion object {
        /**
         * Kept in the companion, so a single listener is shared by every instance of this page.
         */
        var mloginListener: LoginListener? = null
        fun setLoginListener(loginListener: LoginListener) {
            mloginListener = loginListener
        }
    }

    override fun onDestroy() {
        // The listener belongs to the login it was set for; a later login from any page runs none.
        mloginListener = null
        // Stops any countdown ticks still scheduled, so none posts to views of a destroyed page.
        timer?.cancel()
        // The listener is cleared and the timer stopped before the superclass teardown.
        super.onDestroy()
    }

    /**
     * handle the result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // clearPage is answered below (it stops at this page); other results take the usual way.
        if (resultCode != AppEvent().clearPage) super.onActivityResult(requestCode, resultCode, data)
        // get result
        var updated = false
        // A null intent leaves updated false.
        if (data != null) {
            updated = data.getBooleanExtra("update", false)
        }
        // A clearPage result for this event closes this page as well, and it passes on the update
        // flag (and runs the listener, as a login here does) when the child page set one.
        if (requestCode == AppEvent().event) {
            // Only clearPage results for this request code are handled here; other results were
            // already passed to super above.
            when (resultCode) {
                AppEvent().clearPage -> {
                    if (updated) {
                        setResult(AppEvent().update)
                        mloginListener?.onLogin()
                    }
                    finish()
                }
            }
        }
    }
}
