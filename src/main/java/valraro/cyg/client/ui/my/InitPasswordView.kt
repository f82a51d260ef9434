/*
 * Sets a pay password after SMS verification: init binds the back button, shows the stored phone
 * number and wires two buttons whose click handlers share state held in local variables captured
 * by closures. Tapping getVeri asks the server to send a code, keeps the returned sms_token in
 * msgCode and starts a 60-second countdown on the button. Tapping next checks the inputs and
 * submits the phone, that token, the typed code and the MD5 of the password. Results from the web
 * layer go back to the views through a Handler created when each request starts.
 */
package valraro.cyg.client.ui.my

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.base.MD5
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.support.web.WebInterface
import valraro.cyg.client.support.web.WebPost

internal class InitPasswordView(val context:Context) {
    fun init(activity: Activity){

        activity.findViewById<View>(R.id.back).setOnClickListener { activity.onBackPressed() }

        // msgCode is cleared at the start of each code request and set only after a successful
        // one, so it always holds the latest server token or an empty string.
        var msgCode = ""

        val phone = UserInfo(context).phone

        activity.findViewById<TextView>(R.id.phone).text = phone

        // isRequesting stays true from the tap until an error or the end of the countdown, so taps
        // in between are ignored.
        var isRequesting = false

        val getVeri = activity.findViewById<TextView>(R.id.getVeri)
        getVeri.setOnClickListener {
            if (!isRequesting){
                isRequesting = true
                msgCode = ""

                getVeri.text = activity.getString(R.string.gettingVert)

                // Handler() binds to the looper of the thread running the click listener, so
                // posted blocks run where the views may be touched.
                val handler = Handler()

                // Restoring the label and clearing the flag here lets the user try again after any
                // failure.
                val doError = {
                    handler.post{
                        MyUtil().toast(activity, activity.getString(R.string.getVeriFail))
                        getVeri.text = activity.getString(R.string.get_msg_code)
                        isRequesting = false
                    }
                }

                WebPost().url(AppInfo().path(context)+"/api_app/site/get_mobilephone_code")
                        .add("mobilephone", phone)
                        .add("token",MD5.transfer(phone + AppInfo().smsToken(context)))
                        .doError(WebInterface.Callback{
                            doError()
                        })
                        .doSucc(WebInterface.Callback { s ->
                            MyUtil().log(s)
                            val json = SafeJson().load(s)

                            // A response that SafeJson marks as error and one whose errorCode is
                            // not 0 both take the doError path.
                            if (json.error){
                                doError()
                            } else {
                                if (json.i("errorCode") != 0){
                                    doError()
                                } else {
                                    handler.post{
                                        msgCode = json.o("data").s("sms_token")
                                        var waitTime = 60
                                        // event starts as an empty lambda so the closure assigned
                                        // next can refer to itself and reschedule.
                                        var event:()->Unit = {}
                                        // Counts down once per second until a new code may be requested
                                        event = {
                                            Handler().postDelayed({
                                                // Each tick runs 1000 ms after the last: the first
                                                // shows 60 and leaves 59, the sixtieth shows 1 and
                                                // leaves 0, and the sixty-first, about 61 s in,
                                                // restores the label and re-enables requests.
                                                if (waitTime != 0) {
                                                    getVeri.text = activity.getString(R.string.hadSendVeri, waitTime.toString())
                                                    waitTime --
                                                    event()
                                                }
                                                else {
                                                    getVeri.text = activity.getString(R.string.get_msg_code)
                                                    isRequesting = false
                                                }
                                            },1000)

                                        }
                                        event()
                                    }
                                }
                            }
                        })
                        .post(context)


            }
        }

        val veriView = activity.findViewById<EditText>(R.id.veri)
        val veriCode = {
            veriView.text.toString()
        }
        val passwordView = activity.findViewById<EditText>(R.id.password)
        val password = {
            passwordView.text.toString()
        }

        val rePasswordView = activity.findViewById<EditText>(R.id.repass)
        val rePassword = {
            rePasswordView.text.toString()
        }

        // clearInput empties all three fields and resets the code button label.
        val clearInput = {
            veriView.setText("")
            passwordView.setText("")
            rePasswordView.setText("")
            getVeri.text = activity.getString(R.string.get_msg_code)

        }

        val next = activity.findViewById<Button>(R.id.next)

        // isRequestInit is set when a submit starts and cleared on success or in doError, blocking
        // duplicate submits.
        var isRequestInit = false

        val initPasswordOnNetwork = {
            MyUtil().log("new new")
            isRequestInit = true
            next.text = activity.getString(R.string.initingPassword)


            val handler = Handler()


            val doError:(String)->Unit = {
                handler.post {
                    MyUtil().toast(activity, it)
                    next.text = activity.getString(R.string.setting)
                    isRequestInit = false
                }
            }



            EasyPost(context, "/api_app/client/set_pay_password").add("mobilephone",phone).add("sms_token", msgCode)
                    .add("sms_code", veriCode())
                    .add("password", MD5.transfer(password()))
                    .post { success, message ->
                        if (success){
                            MyUtil().toast(activity, activity.getString(R.string.settingSucc))
                            next.text = activity.getString(R.string.setting)
                            isRequestInit = false
                            clearInput()
                            // After a successful submit, the fields are cleared and the screen is
                            // left through onBackPressed.
                            activity.onBackPressed()
                        }else{
                            doError(message)
                        }
                    }
        }

        // Checks run in order (request in progress, empty code, empty password, mismatch); for
        // example code "1234", password "a" and repeat "b" stop at the mismatch toast, and only
        // input passing every check reaches initPasswordOnNetwork.
        next.setOnClickListener {
            if (isRequestInit){
                MyUtil().toast(activity, activity.getString(R.string.pls_wait))
            } else if ( veriCode() == ""){
                MyUtil().toast(activity, activity.getString(R.string.pls_input_code))
            } else if ( password() == ""){
                MyUtil().toast(activity, activity.getString(R.string.input_pwd_isnull_tip))
            } else if ( password() != rePassword()){
                MyUtil().toast(activity, activity.getString(R.string.input_pwd_again_pass_format_error_tip))
            } else {
                initPasswordOnNetwork()
            }
        }
    }
}
