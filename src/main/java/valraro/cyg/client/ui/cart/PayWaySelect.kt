/*
 * Shows a slide-up panel for picking a payment option for an amount, using a JSON payload that
 * holds a balance and a list of offered pay way codes. show parses the payload and decides which
 * rows are visible, clickable or shaded. It then wires four closures that mark one row's image as
 * selected and store its number in currentSelect, while unFocus holds how to clear the previous
 * mark. The ok button goes back through the activity and passes the chosen number to next. The
 * panel slides in from the bottom, registers its hide animation as a back event and turns off the
 * activity's slide gesture until it hides.
 */
package valraro.cyg.client.ui.cart

import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class PayWaySelect(private val root: FrameLayout, private val activity: PageActivity) {

    fun show(json: String, select: Int, money: Float, next: (payway: Int) -> Unit) {
        val context = root.context
        val data = SafeJson().load(json)
        val shade = root.findViewById<View>(R.id.shade)
        val lessMoney = root.findViewById<TextView>(R.id.lessMoney)
        // True only when balance parses as a float that is at least money; a missing or
        // non-numeric balance ends in the catch and gives false. Example: money 30.0 with balance
        // "25.50" gives false.
        val canUse = try {
            (money <= (data.o("data").s("balance").toFloat()))
        } catch (e: Exception) {
            false
        }
        var noWallet = true
        var hasWxpay = false
        var hasAlipay = false
        var hasCashOnDelivery = false

        data.o("data").a("pay_way_list").apply {
            // With an empty list the flags keep their starting values, so the wallet is shaded and
            // the other three rows are hidden.
            if (size != 0) {
                noWallet = true; hasWxpay = false; hasAlipay = false; hasCashOnDelivery = false
                for (i in 0 until size) {
                    get(i).s("pay_way").apply {
                        // "2000" clears noWallet, and each other code sets its own flag.
                        when (this) {
                            "2000" -> noWallet = false
                            "2001" -> hasWxpay = true
                            "2002" -> hasAlipay = true
                            "2003" -> hasCashOnDelivery = true
                        }
                    }
                }
            }
        }
        /* 2000：钱包
           2001：微信
           2002：支付宝
           2003：货到付款*/
        if (noWallet) {
            // The wallet is not offered: its row is shaded with the message and can't be picked.
            lessMoney.text = context.getString(R.string.payByWalletIsLimit)
            shade.visibility = View.VISIBLE
            lessMoney.visibility = View.VISIBLE
        } else if (canUse) {
            shade.visibility = View.GONE
            lessMoney.visibility = View.GONE
        } else {
            // Wallet offered but balance short: the shade and message show, but the text is not
            // set in this branch, so lessMoney keeps whatever text it already holds.
            shade.visibility = View.VISIBLE
            lessMoney.visibility = View.VISIBLE
        }

        // The raw balance string is formatted here, so it is shown even when it failed to parse
        // for canUse.
        root.findViewById<TextView>(R.id.myMoney).text =
            context.getString(R.string.price, data.o("data").s("balance"))

        val walletPay = root.findViewById<View>(R.id.walletPay)
        val img1 = root.findViewById<ImageView>(R.id.img1)
        val wxpay = root.findViewById<View>(R.id.wxpay)
        val img2 = root.findViewById<ImageView>(R.id.img2)
        val alipay = root.findViewById<View>(R.id.alipay)
        val img3 = root.findViewById<ImageView>(R.id.img3)
        val cashondelivery = root.findViewById<View>(R.id.cashondelivery)
        val img4 = root.findViewById<ImageView>(R.id.img4)

        var payWay1: () -> Unit
        var payWay2: () -> Unit
        var payWay3: () -> Unit
        var payWay4: () -> Unit
        // -1 means nothing is chosen, and the empty unFocus lets the first pick run with no
        // previous mark to clear.
        var currentSelect: Int = -1
        var unFocus: () -> Unit = {}

        // All four images start unselected, so only a row picked below shows the select drawable.
        img1.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null))
        img2.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null))
        img3.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null))
        img4.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null))

        // Each closure records its number, marks its image and replaces unFocus with the reset for
        // its own image. Every click listener calls unFocus first, so the earlier row is cleared
        // before the new one is marked; clicking the same row again clears it and marks it again.
        payWay1 = {
            currentSelect = 1
            img1.setImageDrawable(context.resources.getDrawable(R.drawable.select, null))
            unFocus = { img1.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null)) }
        }
        payWay2 = {
            currentSelect = 2
            img2.setImageDrawable(context.resources.getDrawable(R.drawable.select, null))
            unFocus = { img2.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null)) }
        }
        payWay3 = {
            currentSelect = 3
            img3.setImageDrawable(context.resources.getDrawable(R.drawable.select, null))
            unFocus = { img3.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null)) }
        }
        payWay4 = {
            currentSelect = 4
            img4.setImageDrawable(context.resources.getDrawable(R.drawable.select, null))
            unFocus = { img4.setImageDrawable(context.resources.getDrawable(R.drawable.unselect, null)) }
        }

        // With too little balance, or the wallet not offered, the wallet row stays visible but its
        // click does nothing.
        if (canUse && !noWallet) walletPay.setOnClickListener { unFocus(); payWay1() } else walletPay.setOnClickListener { }
        if (hasWxpay) wxpay.setOnClickListener { unFocus(); payWay2() } else wxpay.visibility = View.GONE
        if (hasAlipay) alipay.setOnClickListener { unFocus(); payWay3() } else alipay.visibility = View.GONE
        if (hasCashOnDelivery) cashondelivery.setOnClickListener { unFocus(); payWay4() } else cashondelivery.visibility = View.GONE

        // -1 picks the wallet when offered and the balance covers money, otherwise option 2 when
        // offered; 1 keeps the wallet only on those terms. Any other unlisted value selects
        // nothing, so ok then skips next.
        when (select) {
            -1 -> if (canUse && !noWallet) payWay1() else if (hasWxpay) payWay2()
            1 -> if (canUse && !noWallet) payWay1()
            2 -> payWay2()
            3 -> payWay3()
            4 -> payWay4()
        }

        // Back is pressed before next runs; while currentSelect is still -1, next is never called.
        root.findViewById<View>(R.id.ok).setOnClickListener {
            activity.onBackPressed()
            if (currentSelect != -1) next(currentSelect)
        }

        val content = root.getChildAt(0)
        // The content starts shifted down by this height and animates to 0 when shown, and back to
        // this height when hidden.
        val height = MyUtil().height(context).toFloat()

        val hidePop: () -> Unit = {
            ObjectAnimator.ofFloat(content, "translationY", 0f, height)
                .setDuration(300)
                .start()
            Handler().postDelayed({
                root.visibility = View.GONE
            }, 300)

            activity.slideEnable(true)
        }
        // hidePop is registered with addBackEvent, and the slide gesture disabled here is turned
        // back on by hidePop.
        val showPop: () -> Unit = {
            root.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(content, "translationY", height, 0f)
                .setDuration(300)
                .start()

            activity.addBackEvent(hidePop)
            activity.slideEnable(false)
        }
        showPop()
    }
}
