/*
 * Shows a user's sales and commission figures for a date range, as a list of orders under a header
 * that holds three totals and a ScaleMapView chart. On the first update() the build lambda
 * inflates the layout, wires the RecyclerView, adapter and header views, then loads today's data.
 * Each loadData call replaces build with a lambda that repeats that same query, so later update()
 * calls refetch the last chosen range instead of rebuilding views. Picking a range in
 * ChooseTimeDialog calls loadData again and writes the range into the header.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.HistorialPerformanceBean
import valraro.cyg.client.ui.GroupBuy.Dialog.ChooseTimeDialog
import valraro.cyg.client.ui.GroupBuy.View.ScaleMapView
import valraro.cyg.client.ui.GroupBuy.adapter.HistoricalPerformanceAdapter

/**
 * 历史业绩/得到的佣金
 * @property mTtotalRoyaltyTv TextView
 * @property mScaleMapView ScaleMapView
 * @property mCashWithdrawalTv TextView
 * @property mTotalPriceTv TextView
 * @property mHistoricalPerformanceAdapter HistoricalPerformanceAdapter
 */
class HistoricalPerformanceActivity : WebActivity() {
    /**
     * The adapter and header views are assigned only inside the first build run, and loadData's
     * callback reads them, so loadData must not run before build has run once.
     */
    lateinit var mHistoricalPerformanceAdapter: HistoricalPerformanceAdapter
    lateinit var mTotalPriceTv: TextView
    lateinit var mTtotalRoyaltyTv: TextView
    lateinit var mCashWithdrawalTv: TextView
    lateinit var mScaleMapView: ScaleMapView
    internal fun layoutID() = R.layout.activity_historical_performance

    /**
     * Empties itself first so the views are created only once; the loadData call at its end then
     * overwrites it with a refetch of today's range.
     */
    var build: (FrameLayout) -> Unit = { it: FrameLayout ->
        build = { }
        val confirm = View.inflate(this@HistoricalPerformanceActivity, R.layout.confirm, null) as FrameLayout
        confirm.visibility = View.GONE
        addFitEvent { t, b ->
            confirm.setPadding(0, t, 0, b)
        }

        findViewById<FrameLayout>(R.id.main).addView(confirm)
        it.addView(View.inflate(this@HistoricalPerformanceActivity, layoutID(), null))
        showContainer()

        findViewById<RecyclerView>(R.id.mHistoricalPerformanceRv).layoutManager = LinearLayoutManager(this@HistoricalPerformanceActivity)
        mHistoricalPerformanceAdapter = HistoricalPerformanceAdapter(null)
        findViewById<RecyclerView>(R.id.mHistoricalPerformanceRv).adapter = mHistoricalPerformanceAdapter
        //头布局
        val header = layoutInflater.inflate(R.layout.historical_performance_header_layout, null)
        header.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mHistoricalPerformanceAdapter.addHeaderView(header)

        //找到控件
        mTotalPriceTv = header.findViewById(R.id.hph_total_price_tv)
        mTtotalRoyaltyTv = header.findViewById(R.id.hph_total_royalty_tv)
        mCashWithdrawalTv = header.findViewById(R.id.hph_cash_withdrawal_tv)
        header.findViewById<ImageView>(R.id.hp_choose_time_iv).setOnClickListener {
            // The dialog starts at today's date; its callback reloads the list with the chosen
            // start and end and shows them as "start -- end".
            ChooseTimeDialog().showDialog(this, getTotalDay()) { startTime, endTime ->
                loadData(startTime, endTime)
                header.findViewById<TextView>(R.id.hph_choose_time_tv).text = "$startTime -- $endTime"
            }
        }
        mScaleMapView = header.findViewById(R.id.hp_smv)
        loadData(getTotalDay(), getTotalDay())
    }

    /**
     * The first call builds the screen; any later call runs whatever build now holds, which is the
     * last loadData request.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    fun loadData(startTime: String, endTime: String) {
        // Stores the range so that update() can repeat exactly this request.
        build = { loadData(startTime, endTime) }
        EasyPost(this, "/api_app/client/my_sale_money")
            .add("user_id", UserInfo(this).getMarket())
            .add("is_commander", "2")
            .add("start_time", startTime)
            .add("stop_time", endTime)
            .post { isSuccess, result ->
                if (isSuccess) {
                    // The totals come from the data object, and the order list from data.order,
                    // read as a JSON string.
                    val safeJson = SafeJson().load(result).o("data")
                    val order = safeJson.o("order").s()
                    Log.e("lsz", order)
                    // The order string is parsed into a list of beans, which replaces the
                    // adapter's rows.
                    val list = Gson().fromJson<ArrayList<HistorialPerformanceBean>>(order, object : TypeToken<ArrayList<HistorialPerformanceBean>>() {}.type)
                    mHistoricalPerformanceAdapter.setNewData(list)
                    mTotalPriceTv.text = safeJson.s("total_sale")
                    mTtotalRoyaltyTv.text = safeJson.s("commission")
                    mCashWithdrawalTv.text = safeJson.s("total_commisson")

                    // When commission and total_sale are both 0.0, the chart gets three equal
                    // values of 1.0 instead of zeros. total_commisson is not part of this check.
                    if (safeJson.s("commission").toDouble() == 0.0 && safeJson.s("total_sale").toDouble() == 0.0) {
                        mScaleMapView.setList(listOf(1.0, 1.0, 1.0))
                    } else {
                        // The chart takes values in the order total_commisson, total_sale,
                        // commission. For example, 5, 100 and 10 are passed in that order.
                        mScaleMapView.setList(
                            listOf(
                                safeJson.s("total_commisson").toDouble(),
                                safeJson.s("total_sale").toDouble(),
                                safeJson.s("commission").toDouble()
                            )
                        )
                    }
                    // The content view is shown only after the adapter and the header are filled.
                    showContainer()
                } else {
                    // On failure, the retry view shows the result text.
                    showRetry(result)
                }
            }
    }

    /**
     * 获取到当前日期的文字
     * @return String
     */
    fun getTotalDay(): String {
        // Formats the current time as year-month-day. It is used as the default start, the default
        // end and the dialog's starting date.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        return simpleDateFormat.format(Date(System.currentTimeMillis()))
    }

}
