/*
 * Shows the user's coupons on three swipeable pages, one per coupon type, with a radio group
 * marking the current page. initial() builds the pager, links it to the radio buttons and calls
 * build() for each page. build() stacks a load-more list over an empty-state view and fetches
 * coupons page by page, sending the page index as the type. Insets from addFitEvent pad the
 * header, footer, empty view and list items.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost

class MyCoupon : PageActivity() {
    override fun layout() = R.layout.my_coupon
    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }
        val box = findViewById<FrameLayout>(R.id.listBox)
        val rg = findViewById<RadioGroup>(R.id.rg)
        val ids = arrayOf(R.id.radio1, R.id.radio2, R.id.radio3)
        ViewPagerBuilder().run {
            drawOn(box)
            onSize(3)
            build {
                // the view after the pages is the pager itself
                this[3].run {
                    BindHelper().bindViewPagerWithRadioGroup(this as ViewPager, rg, ids)
                    (this as ViewPager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener(){
                        override fun onPageSelected(position: Int) {
                            super.onPageSelected(position)
                            // Sliding is enabled only while the first page is selected and turned
                            // off on pages 1 and 2.
                            this@MyCoupon.slideEnable(position == 0)
                        }
                    })
                }
                // Page i gets index i, which is both the "type" sent to the server and the choice
                // of item background.
                for(i in 0 until 3) this@MyCoupon.build(this[i] as FrameLayout, i)
            }
        }
    }
    fun build(box: FrameLayout, index: Int) {
        val ctx = box.context
        val list = FrameLayout(ctx)
        val noBox = View.inflate(ctx, R.layout.no_coupon, null)
        addFitEvent { _, bottom ->
            noBox.setPadding(0, 0, 0, bottom)
        }
        box.addView(list)
        box.addView(noBox)
        // The page stays hidden while its list is wired up and is shown again at the end of
        // build().
        box.visibility = View.INVISIBLE
        EasyLoadMore().build(
            list,
            R.layout.item10,
            {
                val v = this["root"] as View
                // Index 0, 1 and 2 each pick their own background; any other index keeps the
                // layout's default.
                when (index) {
                    0 -> v.setBackgroundResource(R.drawable.coupon_item)
                    1 -> v.setBackgroundResource(R.drawable.coupons_use)
                    2 -> v.setBackgroundResource(R.drawable.overdate)
                }
                // These views are stored under keys that the binder below reads back for each row.
                this["name"] = v.findViewById<View>(R.id.name)
                this["time"] = v.findViewById<View>(R.id.time)
                this["money"] = v.findViewById<View>(R.id.money)
            },
            { src, vs ->
                val js = src[vs["index"] as Int]
                (vs["name"] as TextView).text = js.s("name")
                (vs["time"] as TextView).text = getString(R.string.couponTime, js.s("create_time"), js.s("expire_time"))
                (vs["money"] as TextView).text = js.s("reduce_amount")
            },
            {js -> js.a("data") },
            {page, call ->
                EasyPost(ctx, "/api_app/client/get_my_coupon")
                    .add("type", index.toString())
                    .add("page", page.toString())
                    .post { next, res ->
                        if(page == 1 && next && SafeJson().load(res).a("data").size == 0) {
                            // The empty view appears only when the first request reports next as
                            // true with an empty "data" array; any other response hides it.
                            noBox.visibility = View.VISIBLE
                        }else {
                            noBox.visibility = View.GONE
                        }
                        // The response is passed on after the empty view is updated, so the list
                        // gets every result either way.
                        call(next, res)
                    }
            },
            { addFitEvent{_, bottom -> for (v in it) { v.setPadding(0,0,0,bottom) } } }
        )
        box.visibility = View.VISIBLE
    }
}
