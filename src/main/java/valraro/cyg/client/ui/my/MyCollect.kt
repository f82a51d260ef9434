/*
 * Shows the user's saved goods and saved stores as two swipeable lists. Both are filled page by
 * page from the same attention-list endpoint, differing only in the type value sent. initial wires
 * the back button, inset padding and a two-page pager tied to a radio group, then calls build once
 * for each page. build configures an EasyLoadMore list through callbacks for holder setup, row
 * binding, pulling rows out of the response, and paged requests. Removing an entry goes through a
 * confirm dialog and, on success, invokes the callback the list returned under "update".
 * onActivityResult relays a cart count from a child screen to this screen's caller.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.StarBar
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.ConfirmMore
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store

class MyCollect : PageActivity() {
    override fun initial() {
        // The back button in the header behaves like the system back key.
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // The callback receives the top and bottom inset sizes; the header takes the top one and
        // the footer the bottom one, so the content stays clear of both bars.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        val rg = findViewById<RadioGroup>(R.id.rg)
        val rgs = arrayOf(R.id.radio1, R.id.radio2)
        val listBox = findViewById<FrameLayout>(R.id.listBox)

        // The built array holds the two page containers at indexes 0 and 1 and the ViewPager at
        // index 2, as the casts below require.
        ViewPagerBuilder().drawOn(listBox)
                .onSize(2).build {
                    (this[2] as ViewPager).apply {
                        // Ties the pager to the radio group; the order of rgs matches the page
                        // order, so radio1 is the goods page and radio2 the stores page.
                        BindHelper().bindViewPagerWithRadioGroup(this, rg, rgs)
                        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                            override fun onPageSelected(position: Int) {
                                super.onPageSelected(position)
                                // Passes true only while the first page is selected and false on
                                // the second.
                                slideEnable(position == 0)
                            }
                        })
                    }
                    // Page 0 becomes the goods list and page 1 the stores list; build picks the
                    // variant from the index.
                    for (i in 0 until 2) {
                        build(this[i] as FrameLayout, i)
                    }
                }
    }

    /**
     * Index 0 builds the goods list; any other index builds the stores list.
     */
    fun build(box: FrameLayout, index: Int) {
        val context = box.context
        // Each call creates its own ConfirmMore over the same confirm container, so both lists
        // share one dialog area.
        val confirmMore = ConfirmMore(findViewById<FrameLayout>(R.id.confirm))

        // The delete callbacks read event["update"] at click time, after this variable has been
        // replaced by the map build returns, so they see the list's real callbacks rather than
        // this empty placeholder.
        var event = HashMap<String, () -> Unit>()

        if (index == 0) {
            // Arguments in order: row layout, holder setup (runs with "root" already in the map
            // and stores child views under keys), row binding, extraction of rows from a response,
            // the page request, and a padding callback.
            event = EasyLoadMore()
                    .build(box, R.layout.item17, {
                        val root = this["root"] as View
                        this["img"] = root.findViewById<View>(R.id.image)
                        this["name"] = root.findViewById<View>(R.id.name)
                        this["from"] = root.findViewById<View>(R.id.from)
                        this["star"] = root.findViewById<View>(R.id.star)
                        this["price"] = root.findViewById<View>(R.id.price)
                        this["tradePrice"] = root.findViewById<View>(R.id.otherPrice)
                        this["delete"] = root.findViewById<View>(R.id.delete)
                    }, { data, holder ->
                        val json = data[holder["index"] as Int]
                        GlideHelper().load(this@MyCollect, json.s("goods_picture"), holder["img"] as ImageView)
                        (holder["name"] as TextView).run {
                            text = json.s("goods_name")
                        }
                        (holder["from"] as TextView).run {
                            text = json.s("store_name")
                        }
                        (holder["star"] as FrameLayout).run {
                            // Clearing first removes stars left from an earlier row bound to this
                            // holder, so a level that fails to parse leaves the box empty instead
                            // of showing stale stars.
                            removeAllViews()
                            // level may be missing or not a number
                            try {
                                StarBar().drawOn(this)
                                        .withPhoto(R.drawable.store_collection_h, R.drawable.collection)
                                        .draw(14, 5, 5, false, json.s("level").toInt())
                            } catch (e: Exception) {
                            }
                        }
                        (holder["price"] as TextView).run {
                            // The retail price is inserted into the price string resource rather
                            // than shown raw.
                            setText(getString(R.string.price, json.s("retail_price")))
                        }
                        (holder["tradePrice"] as TextView).run {
                            text = json.s("trade_text")
                        }
                        (holder["delete"] as View).run {
                            setOnClickListener {
                                // The block passed to show sends the removal request; the type
                                // sent is 2 for goods, as the inline note says.
                                confirmMore.show(getString(R.string.unCollect)) {
                                    EasyPost(context, "/api_app/client/del_attention")
                                            .add("user_id", UserInfo(context).market).add("type", "2")//type, 1,店铺. 2 商品
                                            .add("goods_id", json.s("goods_id"))
                                            .add("store_id", json.s("store_id"))
                                            .post { b, s ->
                                                val tip = if (b) getString(R.string.unCollectSuc) else if (s.isNotEmpty()) getString(R.string.errorWith, s) else getString(R.string.error)
                                                // The tip is unCollectSuc on success, errorWith plus
                                                // the message when a failure carries one, and the
                                                // generic error when it is empty; the block then
                                                // calls update only on success, and the ?: {} makes
                                                // a missing key a no-op.
                                                confirmMore.end(tip) {
                                                    if (b) {
                                                        (event["update"] ?: {}).invoke()
                                                    }
                                                }
                                            }
                                }
                            }
                        }
                        (holder["root"] as View).run {
                            setOnClickListener {
                                // Tapping a row opens the goods page with the goods id and the
                                // owning store id, the latter under the key "store".
                                Pages(context, Goods::class.java)
                                        .with("goods_id", json.s("goods_id"))
                                        .with("store", json.s("store_id"))
                                        .openM()
                            }
                        }
                    }, { json ->
                        json.a("data")
                    }, { p, back ->
                        EasyPost(context, "/api_app/client/get_attention_info")
                                .add("type", "2")
                                .add("user_id", UserInfo(context).market)
                                .add("page", p.toString())
                                .post(back)
                    }, {
                        // Applies the bottom inset as bottom padding to every view EasyLoadMore
                        // hands over, so the last rows are not hidden behind the navigation area.
                        addFitEvent { _, bottom ->
                            it.forEach {
                                it.setPadding(0, 0, 0, bottom)
                            }
                        }
                    })
        } else {
            // Same structure as the goods list, but with the store row layout and store fields.
            event = EasyLoadMore()
                    .build(box, R.layout.item18, {
                        val root = this["root"] as View
                        this["img"] = root.findViewById<View>(R.id.img)
                        this["name"] = root.findViewById<View>(R.id.name)
                        this["tip"] = root.findViewById<View>(R.id.tip)
                        this["star"] = root.findViewById<View>(R.id.star)
                        this["time"] = root.findViewById<View>(R.id.time)
                        this["like"] = root.findViewById<View>(R.id.like)
                        this["delete"] = root.findViewById<View>(R.id.delete)
                    }, { data, holder ->
                        val json = data[holder["index"] as Int]
                        // Store rows show the store logo in place of a goods picture.
                        GlideHelper().load(this@MyCollect, json.s("store_logo_url"), holder["img"] as ImageView)
                        (holder["name"] as TextView).run {
                            text = json.s("store_name")
                        }
                        (holder["tip"] as TextView).run {
                            text = json.s("store_announcement")
                        }
                        (holder["star"] as FrameLayout).run {
                            removeAllViews()
                            // level may be missing or not a number
                            try {
                                StarBar().drawOn(this)
                                        .withPhoto(R.drawable.store_collection_h, R.drawable.collection)
                                        .draw(14, 5, 5, false, json.s("level").toInt())
                            } catch (e: Exception) {
                            }
                        }
                        (holder["time"] as TextView).run {
                            // The business time value fills the timeOfBusiness template.
                            text = getString(R.string.timeOfBusiness, json.string("bussiness_time_limit"))
                        }
                        (holder["delete"] as View).run {
                            setOnClickListener {
                                confirmMore.show(getString(R.string.unCollect)) {
                                    EasyPost(context, "/api_app/client/del_attention")
                                            .add("user_id", UserInfo(context).market).add("type", "1")//type, 1,店铺. 2 商品
                                            .add("store_id", json.s("store_id"))
                                            .post { b, s ->
                                                val tip = if (b) getString(R.string.unCollectSuc) else if (s.isNotEmpty()) getString(R.string.errorWith, s) else getString(R.string.error)
                                                confirmMore.end(tip) {
                                                    if (b) {
                                                        (event["update"] ?: {}).invoke()
                                                    }
                                                }
                                            }
                                }
                            }
                        }
                        (holder["root"] as View).run {
                            setOnClickListener {
                                // Tapping a store row opens the store page, passing the store id
                                // under "store".
                                Pages(context, Store::class.java).with("store", json.s("store_id")).openM()
                            }
                        }
                    }, { json ->
                        json.a("data")
                    }, { p, back ->
                        EasyPost(context, "/api_app/client/get_attention_info").add("type", "1")
                                .add("user_id", UserInfo(context).market)
                                .add("page", p.toString()).post(back)
                    }, {
                        addFitEvent { _, bottom ->
                            it.forEach {
                                it.setPadding(0, 0, 0, bottom)
                            }
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // cartNum is -1 when there is no result Intent or it lacks the extra, which marks "nothing
        // to forward".
        val cartNum = if (data != null) data.getIntExtra("cartNum", -1) else -1
        // Only results matching the AppEvent request and result codes are relayed; for example,
        // cartNum 3 becomes this screen's own result with cartNum 3, while -1 sets nothing.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg) {
            if (cartNum != -1) {
                setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))
            }
        }
    }

    /**
     * Supplies the content layout that PageActivity inflates for this screen.
     */
    override fun layout(): Int {
        return R.layout.my_collect
    }
}
