/*
 * Shows the user's goods from my_sale_goods in a two-column grid. A tap on a row's
 * item_us_extension_btn sends that row to my_group_goods, and the row is dropped once the reply
 * succeeds. mList holds the parsed items and is passed to the adapter, and each removal takes the
 * same index out of both. Each update call runs build. Its first run adds the hidden confirm
 * overlay, inflates the layout, wires the adapter and loads, then swaps itself so later runs only
 * call initData.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.UpperShelfBean
import valraro.cyg.client.ui.GroupBuy.adapter.UpperShelfAdapter

class UpperShelfActivity : WebActivity() {

    private lateinit var mUpperShelfAdapter: UpperShelfAdapter
    /**
     * Looked up on each read, so it resolves only after build has inflated activity_upper_shelf.
     */
    private val maUpperShelfRv get() = findViewById<RecyclerView>(R.id.maUpperShelfRv)

    private var build: (FrameLayout) -> Unit = { container: FrameLayout ->
        // The layout is built only once; later updates (the retry) reload
        build = { initData() }

        val confirm = View.inflate(this, R.layout.confirm, null) as FrameLayout

        confirm.visibility = View.GONE

        addFitEvent { t, b -> confirm.setPadding(0, t, 0, b) }

        findViewById<FrameLayout>(R.id.main).addView(confirm)

        container.addView(View.inflate(this, layoutID(), null))

        maUpperShelfRv.layoutManager = GridLayoutManager(this, 2)
        mUpperShelfAdapter = UpperShelfAdapter(null)
        maUpperShelfRv.adapter = mUpperShelfAdapter
        mUpperShelfAdapter.emptyView =
            LayoutInflater.from(this).inflate(R.layout.empty_upper_shelf_layout, null)
        mUpperShelfAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.item_us_extension_btn) {
                // The clicked item is kept and looked up again when the reply comes back, since
                // earlier replies may have removed rows above it.
                val item = mList[position]
                // Posts the item's id and group_id together with the market as user_id and a fixed
                // is_commander of 2.
                EasyPost(this, "/api_app/client/my_group_goods")
                    .add("user_id", UserInfo(this).getMarket())
                    .add("is_commander", "2")
                    .add("id", item.id)
                    .add("group_id", item.group_id)
                    .post { isSuccess, data ->
                        if (isSuccess) {
                            // mList and the adapter rows must stay aligned by index, because the
                            // click handler reads mList[position]. An item already removed (a second
                            // tap) is not found, and nothing more is removed.
                            val index = mList.indexOfFirst { it === item }
                            if (index >= 0) {
                                mList.removeAt(index)
                                mUpperShelfAdapter.remove(index)
                            }
                            // The container is shown even when the item was already gone, so a
                            // late reply still leaves the grid visible.
                            showContainer()
                        } else {
                            // A failed request keeps the row; the retry then runs build, which
                            // reloads the whole list through initData.
                            showRetry(data)
                        }
                    }
            }
        }


        initData()
    }

    /**
     * Starts empty and is replaced, not cleared in place, by each successful load.
     */
    private var mList = ArrayList<UpperShelfBean>()
    fun initData() {
        // Called from build, and again by the retry.
        EasyPost(this, "/api_app/client/my_sale_goods")
            .add("user_id", UserInfo(this).getMarket())
            .add("is_commander", "2")
            .post { isSuccess, data ->
                if (isSuccess) {
                    val dataStr = SafeJson().load(data).o("data").s()
                    // The new list is a different object. A removal reply still pending for an
                    // item of the old list finds no identical item (index -1) and removes nothing.
                    mList = Gson().fromJson(
                        dataStr,
                        object : TypeToken<ArrayList<UpperShelfBean>>() {}.type
                    )
                    // The adapter is given mList, which each successful removal then shortens in
                    // step with the adapter rows.
                    mUpperShelfAdapter.setNewData(mList)
                    showContainer()
                } else {
                    showRetry(data)
                }
            }
    }

    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * The layout inflated into the container on the first build; it must contain maUpperShelfRv.
     */
    fun layoutID(): Int = R.layout.activity_upper_shelf
}
