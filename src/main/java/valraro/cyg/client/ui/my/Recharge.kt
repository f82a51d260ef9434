/*
 * Runs the recharge screen: it shows the balance passed in the "money" extra, lets the user pick
 * WeChat Pay or Alipay and enter an amount, and sends the request to the recharge endpoint. On
 * success it hands off to the chosen payment SDK using payment arguments fetched from the returned
 * URL. The next button opens a bottom popup that calls toRecharge. Its end callback hides the
 * popup and, if payment succeeded, adds the amount to the shown balance and returns the new
 * balance to the caller as the activity result.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.pay.GetPayArgs
import valraro.cyg.client.pay.ToAliPay
import valraro.cyg.client.pay.ToWxPay
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.PopWindow
import valraro.cyg.client.support.web.EasyPost

class Recharge : PageActivity() {
    /**
     * Starts as a no-op and is replaced in initial before its first call, so it always writes into
     * the money TextView.
     */
    var update: (String) -> Unit = { money: String -> }
    override fun initial() {
        // Empty when the extra is missing; it is a var so each successful recharge adds onto the
        // previous total rather than the starting value.
        var money = intent.getStringExtra("money") ?: ""
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, bottom)
        }
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed();
        }
        update = {
            findViewById<TextView>(R.id.money).text = getString(R.string.price, it)
        }
        update(money)


        // "2001": WeChat Pay, "2002": Alipay
        var payWaySelect = "2001"
        findViewById<View>(R.id.radio1).setOnClickListener {
            payWaySelect = "2001"
        }
        findViewById<View>(R.id.radio2).setOnClickListener {
            payWaySelect = "2002"
        }

        val moneyInputView = findViewById<EditText>(R.id.number)
        // Reads the field lazily, so each click uses whatever the user has typed at that moment.
        val moneyInput = { moneyInputView.text.toString() }
        val clearInput = { moneyInputView.setText("") }

        val nextBtn = findViewById<View>(R.id.next)
        val rechargeSuc = findViewById<View>(R.id.rechargeSuc)
        rechargeSuc.setOnClickListener { onBackPressed() }
        nextBtn.setOnClickListener {
            if (moneyInput() == "") {
                MyUtil().toast(this, getString(R.string.pls_input_recharge))
            } else {
                PopWindow().popFromBottom(nextBtn, R.layout.handler) { root: View, show: () -> Unit, hide: () -> Unit ->
                    root.findViewById<View>(R.id.loading)
                    root.findViewById<View>(R.id.end)
                    val tipLoading = root.findViewById<TextView>(R.id.tipLoading)
                    val next = root.findViewById<TextView>(R.id.next)
                    tipLoading.text = getString(R.string.handling)
                    // Captured before the request because clearInput empties the field on success,
                    // before the sum uses the amount.
                    val amount = moneyInput()

                    toRecharge(this, payWaySelect, amount) { succ, msg ->
                        hide()
                        if (succ) {
                            // The new balance adds to the balance shown, e.g. "10" and "5.5"
                            // give "15.50"; a non-numeric value, including an empty start
                            // balance, shows the unknown text instead.
                            val newMoney = try {
                                "%.2f".format(money.toFloat() + amount.toFloat())
                            } catch (e: java.lang.Exception) {
                                MyUtil().log("except " + e.message + " " + amount)
                                getString(R.string.unknow)
                            }
                            update(newMoney)
                            money = newMoney
                            // Gives the caller the new balance under the same "money" key this
                            // screen reads on entry, with AppEvent().msg as the result code.
                            setResult(AppEvent().msg, Intent().putExtra("money", newMoney))
                            clearInput()
                            rechargeSuc.visibility = View.VISIBLE
                            addBackEvent { rechargeSuc.visibility = View.GONE }
                        } else {
                            MyUtil().toast(this, getString(R.string.rechargeFail))
                        }
                    }
                    show()
                }
            }
        }

    }

    fun toRecharge(context: Context, payWay: String, money: String, end: (Boolean, String) -> Unit) {
        // Created with the current thread's looper (the UI thread, since toRecharge runs from a
        // click), so pay calls and end are posted back to that thread.
        val handler = Handler()
        EasyPost(context, "/api_app/client/recharge")
                .add("pay_way", payWay)
                .add("amount", money)
                .add("from", "app")
                .post { success, data ->
                    if (success) {
                        val json = SafeJson().load(data)
                        // payWaySelect only ever holds these two codes; for any other value no
                        // branch runs and end is never called.
                        if (payWay == "2001") {
                            MyUtil().log("微信支付 " + json.o("data").string("url"));
                            GetPayArgs().getPayArgs(json.o("data").string("url")) {
                                handler.post {
                                    ToWxPay(context).pay(it) {
                                        handler.post { end(it, "") }
                                    }
                                }
                            }
                        } else if (payWay == "2002") {
                            GetPayArgs().getPayArgs(json.o("data").string("url")) {
                                handler.post {
                                    // Unlike WeChat Pay, Alipay receives the "data" string parsed
                                    // out of the fetched arguments, not the raw response.
                                    val payData = SafeJson().load(it).s("data")
                                    ToAliPay(this).pay(payData) {
                                        handler.post { end(it, "") }
                                    }
                                }
                            }
                        }
                    } else {
                        // The server's data is passed as the message, but the caller ignores it
                        // and shows a generic failure toast.
                        end(false, data)
                    }
                }
    }

    override fun layout(): Int {
        return R.layout.mine_recharge
    }

}
