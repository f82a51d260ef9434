/*
 * Shows the user's goods in a two-column grid that the server sends page by page, and lets each
 * item switch its shelf status. update() runs build, and the first call creates the views and the
 * adapter. loadData is run by onResume and by the load-more listener. It resets or advances mPage,
 * posts the request, then replaces or extends both mList and the adapter's data. A button on an
 * item posts a status change for mList[position] and flips the status locally on success. A failed
 * request from either path goes to showRetry with the response.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.AddUpperShelfBean
import valraro.cyg.client.ui.GroupBuy.adapter.AddUpperShelfAdapter

class AddUpperShelfActivity : WebActivity() {
    /**
     * Assigned only inside the first build call, so reading it before update() has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAddUpperShelfAdapter: AddUpperShelfAdapter
    /**
     * Zero-based page index sent as "p": a refresh sets it to 0 and each load-more raises it
     * before posting, so successive load-mores ask for p=1, 2, 3.
     */
    private var mPage = 0
    var mList: ArrayList<AddUpperShelfBean> = arrayListOf()
    /**
     * The lambda swaps itself for the loader first, so only the first update() inflates the views
     * and creates the adapter; later calls (the retry) reload.
     */
    private var build: (FrameLayout) -> Unit = {
        build = { loadData(false) }
        val context = this
        val fl = View.inflate(context, R.layout.confirm, null) as FrameLayout
        fl.visibility = View.GONE
        addFitEvent { top, bottom ->
            fl.setPadding(0, top, 0, bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(fl)

        it.addView(View.inflate(context, layoutID(), null))
        showContainer()
        findViewById<RecyclerView>(R.id.mAddUpperShelfRv).layoutManager = GridLayoutManager(this, 2)
        mAddUpperShelfAdapter = AddUpperShelfAdapter(null)
        findViewById<RecyclerView>(R.id.mAddUpperShelfRv).adapter = mAddUpperShelfAdapter
        val emptyView =
                LayoutInflater.from(this).inflate(R.layout.empty_upper_shelf_layout, null)
        mAddUpperShelfAdapter.emptyView = emptyView
        mAddUpperShelfAdapter.setOnLoadMoreListener({
            // Reaching the end of the grid asks for the next page, which is appended rather than
            // replacing the list.
            loadData(true)
        }, findViewById<RecyclerView>(R.id.mAddUpperShelfRv))
        findViewById<ImageView>(R.id.mAuUpperShelfIv).setOnClickListener {
            // Opens the other shelf screen; when the user returns, onResume reloads from page
            // zero.
            Pages(context, UpperShelfActivity::class.java).open()
        }
        mAddUpperShelfAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.item_aus_extension_btn -> {
                    // The adapter position indexes mList directly, so this holds only while mList
                    // matches the adapter's rows.
                    val item = mList[position]
                    EasyPost(context, "/api_app/client/save_up_goods_status")
                            .add("user_id", UserInfo(context).market)
                            .add("is_commander", "2")
                            .add("id", item.id)
                            // The value posted is the previous status: "1" posts "1" and flips
                            // to "2".
                            .add("status", if ("1" == item.status) "1" else "2")
                            .post { success, response ->
                                if (success) {
                                    // The status flips, with its toast, only once the server reports
                                    // success.
                                    if ("1" == item.status) {
                                        item.status = "2"
                                        Toast.makeText(context, "\u4e0b\u67b6\u6210\u529f", Toast.LENGTH_SHORT).show()
                                    } else {
                                        item.status = "1"
                                        Toast.makeText(context, "\u4e0a\u67b6\u6210\u529f", Toast.LENGTH_SHORT).show()
                                    }
                                    mAddUpperShelfAdapter.notifyDataSetChanged()
                                    showContainer()
                                } else {
                                    showRetry(response)
                                }
                            }
                }
            }
        }
    }

    /**
     * Delegates to build, which inflates on its first call and only reloads on later calls.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * Every resume, including the first, refreshes from page zero, so statuses changed elsewhere
     * show up and any extra pages loaded earlier are dropped.
     */
    override fun onResume() {
        super.onResume()
        loadData(false)
    }

    fun loadData(isLoadMore: Boolean) {
        if (isLoadMore)
            // For example, with pages 0 and 1 loaded, mPage goes from 1 to 2 and the request
            // carries p=2.
            mPage++
        else
            mPage = 0
        EasyPost(this, "/api_app/client/check_my_goods")
                .add("user_id", UserInfo(this).market)
                .add("is_commander", "2")
                .add("p", mPage.toString())
                .post { success, response ->
                    if (success) {
                        // The response's "data" field is read as text and then parsed by Gson into
                        // a list of beans.
                        val data = SafeJson().load(response).o("data").s()
                        // mList holds the rows as the adapter shows them, pages appended. Item
                        // clicks index mList by adapter position.
                        val page = Gson()
                                .fromJson<ArrayList<AddUpperShelfBean>>(data, object : TypeToken<ArrayList<AddUpperShelfBean>>() {}.type)
                        if (isLoadMore) {
                            mList.addAll(page)
                            mAddUpperShelfAdapter.addData(page)
                        } else {
                            // A refresh swaps in the new page as mList and gives it to the
                            // adapter, discarding all rows loaded before.
                            mList = page
                            mAddUpperShelfAdapter.setNewData(mList)
                        }
                        mAddUpperShelfAdapter.notifyDataSetChanged()
                        // Clears the adapter's loading state so that the next scroll to the bottom
                        // can trigger another load-more.
                        mAddUpperShelfAdapter.loadMoreComplete()
                        // An empty page ends the list, so the adapter stops offering load-more.
                        if (page.isEmpty()) mAddUpperShelfAdapter.loadMoreEnd()
                        showContainer()
                    } else {
                        showRetry(response)
                    }
                }
    }

    /**
     * Layout that the first build call inflates into the container passed to update().
     */
    fun layoutID(): Int {
        return R.layout.activity_add_upper_shelf
    }
}
