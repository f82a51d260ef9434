/*
 * Shows the wallet page: it displays the amount passed in the "money" extra, asks the server
 * whether a payment password has been initialised, and wires the recharge, password and balance
 * buttons to match the answer. While that check runs, one of three stacked panels is visible:
 * content, retry or loading. The update and updateMoney fields are filled in initial(), so the
 * retry button and onActivityResult can reload the page or refresh the amount later.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.web.EasyPost

class MyWallet : PageActivity() {
    override fun layout() = R.layout.my_wallet

    /**
     * money is a local var captured by the closures below, and updateMoney overwrites it, so a
     * later recharge click passes the newest amount rather than the starting one.
     */
    override fun initial() {
        //钱，可以更新，可以退出的时候返回
        var money = intent.getStringExtra("money") ?: ""

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        //钱的更新
        updateMoney = { it: String ->
            money = it
            findViewById<TextView>(R.id.money).text = getString(R.string.price, it)
        }
        //初始化钱
        updateMoney(money)

        //配置内容元素padding
        val content = findViewById<FrameLayout>(R.id.content)
        // The top value pads the header and the bottom value pads the content frame.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            content.setPadding(0, 0, 0, bottom)
        }

        //正文
        val real = content.getChildAt(0)
        //失败
        val retry = content.getChildAt(1)
        //加载
        val load = content.getChildAt(2)

        //展示正文
        val showContent = {
            real.visibility = View.VISIBLE
            retry.visibility = View.GONE
            load.visibility = View.GONE
        }
        //出错内容
        val tip = findViewById<TextView>(R.id.tip)
        // Retry calls the update field, so it runs the closure assigned further down, not the
        // empty default.
        findViewById<View>(R.id.retryBtn).setOnClickListener { update() }
        //展示出错
        val showRetry = { msg: String ->
            tip.text = if (msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg)
            real.visibility = View.GONE
            retry.visibility = View.VISIBLE
            load.visibility = View.GONE
        }
        //展示加载
        val showLoading = {
            real.visibility = View.GONE
            retry.visibility = View.GONE
            load.visibility = View.VISIBLE
        }

        // These buttons get their listeners only after a successful check, so their targets depend
        // on the latest server answer.
        val recharge = findViewById<View>(R.id.recharge)
        val password = findViewById<View>(R.id.password)
        val balance = findViewById<View>(R.id.balance)

        update = {
            showLoading()
            EasyPost(this, "/api_app/client/check_init_password")
                    .post { ok, msg ->
                        if (ok) {
                            //是否已设置支付密码
                            if (SafeJson().load(msg).o("data").s("is_init") == "1") {
                                // money is read when the button is clicked, so amounts set through
                                // updateMoney are included.
                                recharge.setOnClickListener { Pages(this, Recharge::class.java).with("money", money).open() }
                                password.setOnClickListener { Pages(this, SetPassword::class.java).open() }
                            } else {
                                // With any is_init value other than "1", both buttons lead to
                                // InitPassword first.
                                recharge.setOnClickListener { Pages(this, InitPassword::class.java).open() }
                                password.setOnClickListener { Pages(this, InitPassword::class.java).open() }
                            }
                            // Balance is wired the same way whatever the password state is.
                            balance.setOnClickListener { Pages(this, BalanceOfPay::class.java).open() }

                            // On failure the server message goes to showRetry, and an empty
                            // message shows the generic error text.
                            showContent()
                        } else showRetry(msg)
                    }
        }
        // The first check starts as soon as the page is set up.
        update()
    }

    //更新钱与重新加载的函数
    private var update = {}
    /**
     * Both start as no-ops and are replaced in initial().
     */
    private var updateMoney = { it: String -> }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val wallet = data?.getStringExtra("money") ?: ""

        // requestCode and resultCode must both match and the returned money must be non-empty; the
        // amount is then passed back to this page's caller under "wallet", not "money".
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && wallet != "") {
            setResult(AppEvent().msg, Intent().putExtra("wallet", wallet))
            updateMoney(wallet)
        }

        // A separate check: this result code reloads the password state by running the check
        // again.
        if (requestCode== AppEvent().event && resultCode==AppEvent().update) update()
    }
}
