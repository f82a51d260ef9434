/*
 * Shows a group-buy leader's account summary inside the WebActivity shell. On the first update,
 * build adds a hidden confirm overlay to R.id.main, whose padding follows the fit events. It also
 * inflates the detail layout into the container and wires four rows to open other pages, then
 * becomes initData. initData posts the user's market value and copies the my_info fields into the
 * views, or shows a retry on failure. onResume calls initData as well, so the figures are fetched
 * again each time the screen resumes.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost

/**
 * 团购详情页
 */
class GroupDetailActivity : WebActivity() {
    /**
     * Replaces itself with the loader before doing any work, so only the first call inflates and
     * attaches views; later calls (the retry) reload.
     */
    private var build: (FrameLayout) -> Unit = {
        /* 只允许调用一次 */
        build = { initData() }
        val context: Context = this@GroupDetailActivity

        /* 隐藏的 confirm 布局，随适配事件调整内边距 */
        val layout = View.inflate(context, R.layout.confirm, null) as FrameLayout
        layout.visibility = View.GONE
        addFitEvent { top, bottom ->
            layout.setPadding(0, top, 0, bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(layout)

        it.addView(View.inflate(context, layoutID(), null))

        /* 初始化点击事件 */
        findViewById<TextView>(R.id.mGdHistoricalPerformanceTv).setOnClickListener {
            // Each handler opens its page through Pages, with this activity as the context.
            Pages(context, HistoricalPerformanceActivity::class.java).open()
        }

        findViewById<TextView>(R.id.mGdWithdrawalsTv).setOnClickListener {
            Pages(context, WithdrawalsActivity::class.java).open()
        }

        findViewById<LinearLayout>(R.id.mGdWithdrawalsRecordLl).setOnClickListener {
            Pages(context, WithdrawalsRecordActivity::class.java).open()
        }

        findViewById<LinearLayout>(R.id.mGdUpperShelfLl).setOnClickListener {
            Pages(context, AddUpperShelfActivity::class.java).open()
        }
    }

    /**
     * Safe to call repeatedly, because build turns into the loader after its first run.
     */
    override fun update(container: FrameLayout) {
        /* 只允许调用一次 */
        build(container)
    }

    override fun onResume() {
        super.onResume()
        // Resuming, for example after returning from one of the pages opened above, posts the
        // request again, so withdrawals or shelf changes show up in the figures.
        initData()
    }

    /**
     * 初始化数据
     */
    fun initData() {
        val context: Context = this@GroupDetailActivity
        // The request sends UserInfo's market as user_id and fixes is_commander at "2"; the fields
        // are read from data.my_info in the response.
        EasyPost(context, "/api_app/client/my_message_info")
            .add("user_id", UserInfo(context).market)
            .add("is_commander", "2")
            .post { isSuccess, result ->
                if (isSuccess) {
                    // On success, result holds the response body; on failure, it holds the message
                    // passed to showRetry.
                    val data = SafeJson().load(result).o("data")
                    setData(data.o("my_info"))
                    showContainer()
                } else {
                    // On failure no view is changed.
                    showRetry(result)
                }
            }
    }

    /**
     * 绑定数据
     */
    fun setData(data: SafeJson) {
        val glideHelper = GlideHelper()

        glideHelper.circle(this, data.s("header_pic"), findViewById<ImageView>(R.id.mGdPhotoIv))

        // The name and x_uid are joined with a label, so name "A" and x_uid "12" give
        // "A(团长id：12)".
        findViewById<TextView>(R.id.mGdNameTv).text =
            data.s("name") + "(团长id：" + data.s("x_uid") + ")"

        findViewById<TextView>(R.id.mGdMarketTv).text = data.s("market_name")

        // Amounts are shown exactly as the strings in the response, with no number formatting, and
        // each key is matched exactly as written.
        findViewById<TextView>(R.id.mGdMoneyTv).text = data.s("kcommission")

        findViewById<TextView>(R.id.mGdOtherMonryTv).text = data.s("rozen_commisson")

        findViewById<TextView>(R.id.mGdSalesVolumeTv).text = data.s("sale_momey")

        findViewById<TextView>(R.id.mGdCommissionTv).text = data.s("commisson")

        findViewById<TextView>(R.id.mGdTotalWithdrawalsTv).text = data.s("total_commisson")

    }

    /**
     * @return 布局ID
     */
    private fun layoutID(): Int {
        // build inflates this layout, so every id looked up in build and setData must exist in it.
        return R.layout.activity_group_detail
    }
}
