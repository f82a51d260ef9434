/*
 * Shows a paged list of withdrawal records fetched from the server. The first update inflates the
 * screen, sets up the RecyclerView and its adapter, then loads page 0. Scrolling to the end makes
 * the adapter call loadData for the next page. A failed request shows a retry, and that retry's
 * update call reloads through the swapped build lambda. mPage is the only paging state and is
 * never reset here.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.WithdrawalsRecordBean
import valraro.cyg.client.ui.GroupBuy.adapter.WithdrawalsRecordAdapter

class WithdrawalsRecordActivity : WebActivity() {

    /**
     * Page number sent as p: the first load sends 0, and each load-more adds one before its
     * request, giving 0, 1, 2 and so on.
     */
    private var mPage: Int = 0
    private lateinit var mWithdrawalsRecordAdapter: WithdrawalsRecordAdapter
    /**
     * Looked up on every access, so it only resolves after build has added the
     * activity_withdrawals_record layout to the container, which is why initView runs after that
     * addView.
     */
    private val mWithdrawalsRecordRv get() = findViewById<RecyclerView>(R.id.mWithdrawalsRecordRv)

    /**
     * Routed through build, so only the first call adds views; later calls (the retry) load again.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    // Builds the screen once; afterwards it is replaced by the loader.
    private var build: (FrameLayout) -> Unit = { container: FrameLayout ->
        build = { loadData(false) }
        val layout = (View.inflate(this@WithdrawalsRecordActivity, R.layout.confirm, null) as FrameLayout).apply {
            // The inflated confirm layout is added to main hidden, and the top and bottom values
            // passed to the addFitEvent callback become its vertical padding.
            visibility = View.GONE
            addFitEvent { top, bottom ->
                setPadding(0, top, 0, bottom)
            }
        }
        findViewById<FrameLayout>(R.id.main).addView(layout)
        container.addView(View.inflate(this@WithdrawalsRecordActivity, layoutID(), null))
        initView()
        loadData(false)
    }

    private fun initView() {
        mWithdrawalsRecordRv.layoutManager = LinearLayoutManager(this)
        // Assigned here before the first loadData, whose callback and the load-more listener both
        // use this lateinit field.
        mWithdrawalsRecordAdapter = WithdrawalsRecordAdapter(null)
        mWithdrawalsRecordRv.adapter = mWithdrawalsRecordAdapter
        mWithdrawalsRecordRv.addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))
        // Every load-more request reaches loadData through this listener with isLoadMore true.
        mWithdrawalsRecordAdapter.setOnLoadMoreListener {
            loadData(true)
        }
        mWithdrawalsRecordAdapter.setEmptyView(LayoutInflater.from(this).inflate(R.layout.empty_withdrawals_record_layout, null))
    }

    private fun loadData(isLoadMore: Boolean) {
        // A plain load keeps mPage, so a retry after a failed load-more asks for the same page
        // again: if a load-more raised mPage to 3 and failed, the retry sends p=3.
        if (isLoadMore) {
            mPage += 1
        }
        EasyPost(this, "/api_app/client/get_my_annal_info")
                .add("user_id", UserInfo(this).market)
                .add("is_commander", 2.toString())
                .add("p", mPage.toString())
                .post { succ, data ->
                    if (succ) {
                        showContainer()
                        val arrayData = SafeJson().load(data).o("data").s()
                        // The anonymous TypeToken subclass keeps the generic element type, which
                        // Gson needs to build WithdrawalsRecordBean items rather than untyped
                        // maps.
                        val list: ArrayList<WithdrawalsRecordBean> = Gson().fromJson(arrayData, object : TypeToken<ArrayList<WithdrawalsRecordBean>>() {

                        }.type)
                        mWithdrawalsRecordAdapter.addData(list)
                        // Each page is handed to the adapter in arrival order; an empty page also
                        // calls loadMoreEnd after loadMoreComplete, so the first page with no
                        // records marks the end of paging.
                        mWithdrawalsRecordAdapter.loadMoreComplete()
                        if (list.isEmpty()) mWithdrawalsRecordAdapter.loadMoreEnd()
                    } else {
                        // The response data goes to showRetry, and retrying comes back through
                        // update.
                        showRetry(data)
                    }
                }
    }

    @LayoutRes
    private fun layoutID() = R.layout.activity_withdrawals_record
}
