/*
 * Shows store search results in four tabs. buildStoreBox inflates a radio group and a pager, and
 * buildStoreList fills each of the four pages with a paged list. Each list posts the keyword with
 * its tab index as the sort value, turns each returned store into a row, and opens that store when
 * the row is tapped. onActivityResult relays a cart count back to the caller.
 */
package valraro.cyg.client.ui.index

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.StarBar
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost

class StoreList : PageActivity() {

    override fun layout() = R.layout.store_list
    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // The header is padded below the top inset and the footer above the bottom inset.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        // Because the keyword here is empty, every tab's first request sends an empty store_name.
        buildStoreBox(findViewById(R.id.listBox),"")

    }

    private fun buildStoreBox(box: FrameLayout,keyWord:String) {
        box.removeAllViews()

        box.addView(View.inflate(this, R.layout.search_store_box, null))
        val group = box.findViewById<RadioGroup>(R.id.rg2)
        // The ids are in page order, matching pages 0 to 3 built below.
        val ids: Array<Int> = arrayOf(R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4)

        // Four list pages plus the pager itself at index 4
        ViewPagerBuilder().drawOn(box.findViewById(R.id.storeBox)).onSize(4).build {
            val pager = this[4] as ViewPager
            BindHelper().bindViewPagerWithRadioGroup(pager, group, ids)
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // This is true only while the first page is showing.
                    slideEnable(position == 0)
                }
            })
            for (i in 0 until 4) {
                // Page i sends sort i, so the four tabs differ only in their sort value, 0 to 3.
                buildStoreList(this[i] as FrameLayout, i, keyWord)
            }
        }


    }

    /**
     * The lambdas, in order, cache a row's views, fill them from one record, pick the record array
     * out of a response and request one page.
     */
    internal fun buildStoreList(box: FrameLayout, index: Int, keyword: String)  {
        box.removeAllViews()

        EasyLoadMore().build(box, R.layout.item2,
            {
                // The fill lambda reads back these same keys.
                val hashMap = this
                val root = hashMap["root"] as View

                hashMap["img"] = root.findViewById(R.id.img)
                hashMap["stopTip"] = root.findViewById(R.id.stopTip)
                hashMap["name"] = root.findViewById(R.id.name)
                hashMap["tip"] = root.findViewById(R.id.tip)
                hashMap["star"] = root.findViewById(R.id.star)

                hashMap["time"] = root.findViewById(R.id.time)
                hashMap["like"] = root.findViewById(R.id.like)
                hashMap["tv_attention"] = root.findViewById(R.id.tv_attention)


            },
            { js, hash ->

                val json = js[hash["index"] as Int]

                GlideHelper().load(this, json.s("store_logo_url"), hash["img"] as ImageView)
                (hash["name"] as TextView).text = json.s("store_name")

                (hash["tip"] as TextView).text = json.s("store_announcement")

                (hash["tv_attention"] as TextView).text =  json.s("attention_num")

                StarBar().drawOn(hash["star"] as FrameLayout)
                    .withPhoto(R.drawable.store_collection_h, R.drawable.collection)
                    .draw(14, 5, 5,false,  json.s("level").toInt())

                (hash["time"] as TextView).text =  getString(R.string.timeOfBusiness, json.string("bussiness_time_limit"))




                val tv = (hash["stopTip"] as TextView)

                // Only the exact string 1 shows the disable reason; any other value hides the
                // notice.
                if (json.s("is_disabled") == "1"){
                    tv.text = json.s("disable_reason")
                    tv.visibility = View.VISIBLE
                }else{
                    tv.visibility = View.GONE
                }

                (hash["root"] as View).setOnClickListener {

                    // Opens Store with this row's store_id under the key store.
                    Pages(this,Store::class.java)
                        .with("store",json.s("store_id"))
                        .openM()

                }

            },
            {
                it.o("data").a("store_list")
            },

            {
                // The page number goes out as text, with is_recommend fixed at 1.
                page, callback ->
                EasyPost(this, "/api_app/user/get_search_store")
                    .add("user_id", UserInfo(this).market)
                    .add("store_name", keyword)
                    .add("page", page.toString())
                    .add("is_recommend", "1")
                    .add("sort", index.toString())
                    .post(callback)
            },
            {

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null data intent and a missing cartNum both give -1, which means there is no count.
        val cartNum = data?.getIntExtra("cartNum", -1) ?: -1

        // Example: cartNum 3 with the matching event and msg codes sets this screen's result to
        // cartNum 3; with -1, nothing is set.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && cartNum != -1) {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))
        }


    }


}
