/*
 * A form screen built on WebActivity where a user requests an SMS verification code for a phone
 * number and then submits an application with name, phone, code, address and an optional upper id.
 * update() hands the container to the build lambda, which does the real setup on its first call
 * only: it inflates the form, adds a hidden confirm layout to the main view, and wires the two
 * click listeners. The code button starts a Handler countdown and posts the phone number, while
 * the submit button validates the fields and posts them. onDestroy clears any pending countdown
 * tick.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

class ApplicationGroupActivity : WebActivity() {

    /**
     * Seconds left on the code button, read and changed only by the Handler callback.
     */
    private var mTime = 60
    /**
     * Each access looks the view up again, so these resolve only after build has added the form
     * layout.
     */
    private val mAgPhoneCodeTv get() = findViewById<TextView>(R.id.mAgPhoneCodeTv)
    private val mAgPhoneEdt get() = findViewById<EditText>(R.id.mAgPhoneEdt)
    private val mAgNameEdt get() = findViewById<EditText>(R.id.mAgNameEdt)
    private val mAgPhoneCodeEdt get() = findViewById<EditText>(R.id.mAgPhoneCodeEdt)
    private val mAgAddressEdt get() = findViewById<EditText>(R.id.mAgAddressEdt)
    private val mAgIdEdt get() = findViewById<EditText>(R.id.mAgIdEdt)
    private val mApApplicationBtn get() = findViewById<TextView>(R.id.mApApplicationBtn)

    // Counts down the verification code button once per second
    internal var mHandler: Handler = Handler(Handler.Callback { msg ->
        if (msg.what == 1) {
            // From 60, each tick decrements and shows the new value (60 becomes "59 秒"). After
            // sixty ticks mTime is 0, and the next tick resets it to 60 and makes the button
            // clickable again.
            if (mTime != 0) {
                mTime--
                mAgPhoneCodeTv.text = mTime.toString() + " 秒"
                // msg.target is this same Handler, so the countdown keeps rescheduling itself one
                // second apart.
                msg.target.sendEmptyMessageDelayed(1, 1000)
            } else {
                mTime = 60
                mAgPhoneCodeTv.isClickable = true
                mAgPhoneCodeTv.text = "获取验证码"
            }
        }
        true
    })

    /**
     * Replacing build on its first run means repeated update() calls (the retry) never inflate or
     * add listeners again; they show the form.
     */
    private var build: (FrameLayout) -> Unit = { container: FrameLayout ->
        // The views are built only on the first update
        build = { showContainer() }
        val context: Context = this
        val confirm = View.inflate(context, R.layout.confirm, null) as FrameLayout
        confirm.visibility = View.GONE
        addFitEvent{ top,bottom ->
            confirm.setPadding(0,top,0,bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(confirm)
        container.addView(View.inflate(context, layoutID(), null))
        showContainer()
        mAgPhoneCodeTv.setOnClickListener {

            val phone = mAgPhoneEdt.text.toString().trim()


            // Only a trimmed number of exactly 11 characters sends a request; anything else just
            // shows a toast.
            if (phone.length == 11) {
                // The countdown starts before the request is sent and keeps running whatever the
                // request returns.
                mHandler.sendEmptyMessage(1)
                mAgPhoneCodeTv.isClickable = false

                showLoading()

                EasyPost(context, "/api_app/user/get_by_verification_code")
                        .add("mobilephone", phone)
                        .post { code, s ->
                            if (code) {
                                SafeJson().load(s).o("data").a("data")
                                showContainer()
                            } else {
                                // A failure hands the response text to showRetry. A retry calls
                                // update again, which now only shows the container.
                                showRetry(s)
                            }
                        }
            } else {
                Toast.makeText(this, "请输入完整手机号", Toast.LENGTH_SHORT).show()
            }
        }
        mApApplicationBtn.setOnClickListener {
            val name = mAgNameEdt.text.toString().trim()
            val phone = mAgPhoneEdt.text.toString().trim()
            val smsCode = mAgPhoneCodeEdt.text.toString().trim()
            val address = mAgAddressEdt.text.toString().trim()
            val upperId = mAgIdEdt.text.toString().trim()

            // upperId is left out of this check, so it may be sent empty.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(smsCode) && !TextUtils.isEmpty(address)) {

                showLoading()
                // Province and city are fixed values, and user_id is taken from the stored
                // UserInfo market field.
                EasyPost(context, "/api_app/user/Apply_commander")
                        .add("mobilephone", phone)
                        .add("province_name", "广东省")
                        .add("city_name", "揭阳市")
                        .add("detail_address", address)
                        .add("name", name)
                        .add("upper_id", upperId)
                        .add("user_id", UserInfo(context).market)
                        .add("sms_code", smsCode)
                        .post { code, text ->
                            if (code) {
                                SafeJson().load(text).o("data").a("data")
                                Toast.makeText(this, "申请成功，等待审核", Toast.LENGTH_SHORT).show()
                                showContainer()
                                // On success the screen closes right after the toast.
                                finish()
                            } else {
                                showRetry(text)
                            }
                        }

            } else {
                Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The form layout that build inflates into the container passed to update.
     */
    internal fun layoutID(): Int {
        return R.layout.activity_application_group
    }

    override fun update(container: FrameLayout) {
        build(container)
    }

    override fun onDestroy() {
        // Drops the pending tick so the countdown stops posting and touching views after destroy.
        mHandler.removeMessages(1)
        super.onDestroy()
    }
}
