/*
 * Shows the daily sign-in page: `initial` wires the back and sign buttons and loads the current
 * status with `get_sign_info`. That method reads the server's `sign_list` and fills the counters,
 * the per-day icons in `ll_status` and a tap-to-show note under each day. `sign` posts the
 * check-in, shows a reward dialog chosen by the returned `type`, then calls `get_sign_info` again
 * so the page reflects the new state.
 */
package valraro.cyg.client.ui.my

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.web.EasyPost

class SignActivity : PageActivity() {
    val context: Context = this@SignActivity
    val views = ArrayList<ImageView>()
    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.bt_sign).setOnClickListener { sign() }

        // Loads status as soon as the page is set up, so the day row is filled before any tap.
        get_sign_info()
    }

    fun sign() {
        EasyPost(context, "/api_app/client/sign_in").post { success, message ->
            if (success) {
                val data = SafeJson().load(message).o("data")
                // Type "1" uses the plain reward dialog and writes the reward into both of its
                // text views.
                if (data.s("type") == "1") {
                    // `Builder.show()` already creates and displays the dialog; `setContentView`
                    // then swaps in the inflated layout.
                    val myDialog = AlertDialog.Builder(context, R.style.CustomDialogStyle).show()
                    val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_sign, null, false)
                    inflate.findViewById<TextView>(R.id.tv_integral).text = data.s("reward")
                    inflate.findViewById<TextView>(R.id.tv_integral_2).text = data.s("reward")
                    myDialog.setContentView(inflate)
                    myDialog.show()
                    inflate.findViewById<View>(R.id.iv_cancel).setOnClickListener {
                        myDialog.dismiss()
                    }
                } else if (data.s("type") == "2") {
                    val myDialog = AlertDialog.Builder(context, R.style.CustomDialogStyle).show()
                    val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_sing_red_packet, null, false)
                    inflate.findViewById<TextView>(R.id.tv_integral).text = data.s("reward")
                    myDialog.setContentView(inflate)
                    myDialog.show()
                    inflate.findViewById<View>(R.id.iv_cancel).setOnClickListener {
                        myDialog.dismiss()
                    }
                }
                // Refreshes after every successful sign-in, whatever the type, so the icons and
                // counts update.
                get_sign_info()
            } else {
                // Uses the server message when there is one, otherwise the generic error string.
                MyUtil().toast(context, if (message.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, message))
            }
        }
    }

    fun get_sign_info() {
        EasyPost(context, "/api_app/client/get_sign_info").post { success, message ->
            if (success) {
                val data = SafeJson().load(message).o("data")
                // Entry i of `sign_list` drives child i of both `ll_status` and `ll_triang`. Those
                // layouts need at least as many children as the list has entries.
                val signList = data.a("sign_list")
                findViewById<View>(R.id.tv_sign_rule).setOnClickListener {
                    // Opens the rule page with the URL taken from this load's response.
                    Pages(context, ProblemItem::class.java).with("url", data.s("sign_rule_url")).with("title", "活动规则").open()
                }
                findViewById<TextView>(R.id.tv_seven_day_reward).text = "领${data.s("seven_day_reward")}"
                // Counts every entry marked signed, whether or not they are adjacent. Flags
                // 1,1,0,1 give 3.
                findViewById<TextView>(R.id.tv_sign_days).text = "连续签到${(0 until signList.size).count { signList[it].s("is_signed") == "1" }}天"
                // Remaining days are the list size minus `today`. With 7 entries and `today` 3, it
                // reads 4.
                findViewById<TextView>(R.id.tv_seven_day_reward_2).text = "再连续签到${signList.size - data.i("today")}天可领取${data.s("seven_day_reward")}"
                for (i in 0..(signList.size - 1)) {
                    if (signList[i].s("is_signed") == "1") {
                        (findViewById<LinearLayout>(R.id.ll_status).getChildAt(i) as LinearLayout).getChildAt(1).let {
                            (it as ImageView).setImageResource(R.mipmap.icon_g)
                        }
                    } else {
                        (findViewById<LinearLayout>(R.id.ll_status).getChildAt(i) as LinearLayout).getChildAt(1).let {
                            (it as ImageView).setImageResource(R.mipmap.icon_o)
                        }
                    }
                    // Checked after the signed state, so a type "2" day always shows the
                    // red-packet icon.
                    if (signList[i].s("type") == "2") {
                        (findViewById<LinearLayout>(R.id.ll_status).getChildAt(i) as LinearLayout).getChildAt(1).let {
                            (it as ImageView).setImageResource(R.mipmap.ic_red_packet)
                        }
                    }
                    // Each slot's listener keeps its own `i`, so a tap shows the note for that
                    // day.
                    findViewById<LinearLayout>(R.id.ll_status).getChildAt(i).setOnClickListener {
                        // hide every triangle marker before showing the one for this day
                        for (j in 0 until findViewById<LinearLayout>(R.id.ll_triang).childCount) {
                            (findViewById<LinearLayout>(R.id.ll_triang).getChildAt(j)).visibility = View.INVISIBLE
                        }
                        // Hides the note first, so tapping a day with no `sign_text` just clears
                        // any note still shown.
                        findViewById<LinearLayout>(R.id.ll_sign_text).visibility = View.INVISIBLE
                        if (signList[i].s("sign_text").isEmpty()) {
                            return@setOnClickListener
                        }
                        (findViewById<LinearLayout>(R.id.ll_triang).getChildAt(i)).visibility = View.VISIBLE
                        // Side weights i and size-1-i push the text under the tapped slot. With 7
                        // days and i=2, the weights are 2 and 4.
                        findViewById<LinearLayout>(R.id.ll_sign_text).visibility = View.VISIBLE
                        (findViewById<LinearLayout>(R.id.ll_sign_text).getChildAt(0))
                                .layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, i.toFloat())
                        (findViewById<LinearLayout>(R.id.ll_sign_text).getChildAt(2))
                                .layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (signList.size - 1 - i).toFloat())
                        (findViewById<LinearLayout>(R.id.ll_sign_text).getChildAt(1) as TextView).text = signList[i].s("sign_text")
                    }
                    (findViewById<LinearLayout>(R.id.ll_triang).getChildAt(i)).visibility = View.INVISIBLE
                    // Every reload starts with all markers and the note hidden.
                    findViewById<LinearLayout>(R.id.ll_sign_text).visibility = View.INVISIBLE
                }
            } else {
                MyUtil().toast(context, if (message.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, message))
            }
        }
    }

    /**
     * Supplies the layout whose ids all the lookups above use.
     */
    override fun layout() = R.layout.activity_sign
}
