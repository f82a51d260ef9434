/*
 * Searches goods by name, lists the matches and opens the Goods page for a tapped row. Each update
 * call runs build. Its first run adds the hidden confirm overlay, inflates the search layout, sets
 * up the adapter and the search button, and then replaces itself, so later runs only call loadData
 * with the current text. loadData posts the name, then shows either the list or a retry with the
 * reply.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.GoodsData
import valraro.cyg.client.ui.GroupBuy.adapter.SeacrchAdapter
import valraro.cyg.client.ui.index.Goods

class SearchActivity : WebActivity() {

    private lateinit var mSeacrchAdapter: SeacrchAdapter
    /**
     * Each of these getters runs findViewById on every read, so they find their views only after
     * build has inflated the search layout.
     */
    private val mSearchRv get() = findViewById<RecyclerView>(R.id.mSearchRv)
    private val mCgSearchTv get() = findViewById<TextView>(R.id.mCgSearchTv)
    private val mCgSearchEdt get() = findViewById<EditText>(R.id.mCgSearchEdt)

    /**
     * Starts as the one-time setup. Its first statement reassigns the field, so the setup body
     * runs at most once however often update is called.
     */
    private var build: (FrameLayout) -> Unit = { container: FrameLayout ->
        // The layout is built only once; later updates (the retry) search the text again
        build = { loadData(mCgSearchEdt.text.toString().trim()) }

        val confirm = View.inflate(this, R.layout.confirm, null) as FrameLayout

        confirm.visibility = View.GONE

        addFitEvent { t, b -> confirm.setPadding(0, t, 0, b) }

        findViewById<FrameLayout>(R.id.main).addView(confirm)

        container.addView(View.inflate(this, layoutID(), null))

        showContainer()



        mSearchRv.layoutManager = LinearLayoutManager(this)
        mSeacrchAdapter = SeacrchAdapter(null)
        mSearchRv.adapter = mSeacrchAdapter
        mSeacrchAdapter.emptyView = LayoutInflater.from(this).inflate(R.layout.empty_search_layout, null)


        mCgSearchTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val s = mCgSearchEdt.text.toString().trim()
                // Empty or blank input, after trim, shows a toast and sends no request.
                if (s.isEmpty()) {
                    Toast.makeText(this@SearchActivity, "请输入商品名后搜索", Toast.LENGTH_SHORT).show()
                    return
                }
                loadData(s)
            }
        })
    }

    fun loadData(goodsName: String) {
        showLoading()
        // Sends the market from UserInfo as user_id, a fixed is_commander of 2 and the name as
        // goods_name.
        EasyPost(this, "/api_app/goods_admin/get_goods_name_by_goods")
            .add("user_id", UserInfo(this).getMarket())
            .add("is_commander", "2")
            .add("goods_name", goodsName)
            .post { isSuccess, data ->
                if (isSuccess) {
                    showContainer()
                    // The matches are read from data.goods_data of the reply and parsed by Gson as
                    // a JSON array of GoodsData.
                    val goodsData = SafeJson().load(data).o("data").o("goods_data").s()
                    val list =
                        Gson().fromJson<List<GoodsData>>(goodsData, object : TypeToken<List<GoodsData>>() {}.type)
                    mSeacrchAdapter.setNewData(list)
                    mSearchRv.visibility = View.VISIBLE
                    // The listener is set again on every successful search, so it captures this
                    // result's list, and a tapped position indexes the same list the adapter was
                    // given.
                    mSeacrchAdapter.setOnItemClickListener { adapter, view, position ->
                        Pages(this, Goods::class.java)
                            .with("id",list[position].id)
                            .with("goods_id",list[position].goods_id)
                            .with("group_id",list[position].group_id)
                            .with("store",list[position].store_id)
                            .openM()
                    }
                } else {
                    // On failure the reply is handed to showRetry instead of filling the list.
                    showRetry(data)
                }
            }
    }

    /**
     * Only the first call builds the layout, because build swaps itself for the search.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * The layout inflated into the container on the first build; it must contain mSearchRv,
     * mCgSearchTv and mCgSearchEdt.
     */
    fun layoutID(): Int = R.layout.activity_search
}
