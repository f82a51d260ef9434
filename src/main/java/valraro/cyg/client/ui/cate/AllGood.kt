/*
 * Shows a five-tab, paged product list with a cart-count badge and a pop-up for adding goods to
 * the cart. initial reads the intent extras, wires the header, badge and a GoodPop whose callback
 * passes the new cart count back as this activity's result, then lets ViewPagerBuilder create five
 * pages that build fills with search results loaded page by page through EasyLoadMore and
 * EasyPost. Re-tapping the second or third tab flips its sort direction and rebuilds that page.
 * onActivityResult passes cart counts from child screens up the same way and resumes addCart when
 * the cart screen returns.
 */
package valraro.cyg.client.ui.cate

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.index.GoodPop
import valraro.cyg.client.ui.index.Goods

class AllGood : PageActivity() {
    override fun layout() = R.layout.all_good
    private var myGoodPop: GoodPop? = null
    /**
     * Starts as a no-op and is replaced in initial, so onActivityResult can call it before initial
     * has run.
     */
    private var setCartNum: (num: Int) -> Unit = {}
    override fun initial() {
        // Defaults to -1 when the "num" extra is missing, which makes setCartNum hide the badge.
        var cartNum = intent.getIntExtra("num", -1)
        val name = intent.getStringExtra("name") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val discount = intent.getStringExtra("is_discount") ?: ""
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        val titleTV = findViewById<TextView>(R.id.title)
        titleTV.text = title
        findViewById<View>(R.id.shopcart).setOnClickListener { Pages(this, CartPage::class.java).open() }
        val cartIV = findViewById<TextView>(R.id.cartNum)
        // Only positive counts are stored into cartNum; zero or less hides the badge but keeps the
        // last stored count, e.g. 3 then 0 leaves cartNum at 3, which is what Goods pages still
        // receive.
        setCartNum = {
            if (it > 0) {
                cartNum = it
                cartIV.text = it.toString()
                cartIV.visibility = View.VISIBLE
            } else {
                cartIV.visibility = View.GONE
            }
        }
        setCartNum(cartNum)
        val layout = findViewById<FrameLayout>(R.id.goodPop)
        // The callback gets the updated cart count, reports it as the result with AppEvent().msg
        // and refreshes the badge.
        val pop = GoodPop(layout, true) {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", it))
            setCartNum(it)
        }
        myGoodPop = pop
        // Applies the top value as padding above the header and the bottom value below the footer.
        addFitEvent { t, b ->
            findViewById<View>(R.id.head).setPadding(0, t, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, b)
        }
        val rg = findViewById<RadioGroup>(R.id.rg)
        val ids = arrayOf(R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5)
        ViewPagerBuilder().drawOn(findViewById(R.id.listBox))
                .onSize(5)
                .build {
                    // In the builder's result, index 5 holds the pager and 0 to 4 hold the page
                    // boxes, as the casts here and below use them.
                    val pager = this[5] as ViewPager
                    BindHelper().bindViewPagerWithRadioGroup(pager, rg, ids)
                    var lastPage = 0
                    pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                        override fun onPageSelected(position: Int) {
                            super.onPageSelected(position)
                            slideEnable(position == 0)
                            // Set on every page change so the tab click listeners can tell a tap
                            // that switched tabs from a tap on the tab already shown.
                            lastPage = position
                        }
                    })
                    val radio2 = findViewById<RadioButton>(R.id.radio2)
                    var radio2Up = true
                    radio2.setOnClickListener {
                        // A tap that switches to page 1 finds lastPage == 1 from onPageSelected,
                        // clears it to -1 and leaves the sort alone; a later tap on the same tab
                        // finds -1 and toggles the sort. This assumes the page change is handled
                        // before this click listener runs.
                        if (pager.currentItem != 1 || lastPage == 1) {
                            lastPage = -1
                            return@setOnClickListener
                        }
                        // Page 1 starts as index 1 (sort 1), so the first toggle shows sort_down
                        // and rebuilds with index 10 (sort 2), and the next one goes back to index
                        // 1.
                        if (radio2Up) {
                            radio2.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.sort_down), null)
                            build(this[1] as FrameLayout, 10, name, pop, discount) { cartNum }
                        } else {
                            radio2.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.sort_up), null)
                            build(this[1] as FrameLayout, 1, name, pop, discount) { cartNum }
                        }
                        radio2Up = !radio2Up
                    }
                    val radio3 = findViewById<RadioButton>(R.id.radio3)
                    var radio3Up = true
                    radio3.setOnClickListener {
                        if (pager.currentItem != 2 || lastPage == 2) {
                            lastPage = -1
                            return@setOnClickListener
                        }
                        // Same toggle as the second tab: index 20 maps to sort 4, and index 2 maps
                        // back to sort 3.
                        if (radio3Up) {
                            radio3.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.sort_down), null)
                            build(this[2] as FrameLayout, 20, name, pop, discount) { cartNum }
                        } else {
                            radio3.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    resources.getDrawable(R.drawable.sort_up), null)
                            build(this[2] as FrameLayout, 2, name, pop, discount) { cartNum }
                        }
                        radio3Up = !radio3Up
                    }
                    // The cartNum lambda reads the variable captured in initial, so each page
                    // later sees badge updates rather than the starting value.
                    for (i in 0 until 5) build(this[i] as FrameLayout, i, name, pop, discount) { cartNum }
                }
    }

    /**
     * Clears the box and hands EasyLoadMore the item layout and callbacks that cache item views,
     * bind one item, pull the list out of a response, load a page and pad the created views. index
     * picks the sort code sent to the server.
     */
    fun build(box: FrameLayout, index: Int, goodName: String, pop: GoodPop, discount: String, cartNum: () -> Int) {
        box.removeAllViews()
        // Runs once per item view and stores its children in the holder map under the keys the
        // bind callback reads.
        EasyLoadMore().build(box, R.layout.item14, {
            val root = this["root"] as View
            this["img"] = root.findViewById<View>(R.id.image)
            this["name"] = root.findViewById<View>(R.id.name)
            this["from"] = root.findViewById<View>(R.id.from)
            this["price"] = root.findViewById<View>(R.id.price)
            this["otherPrice"] = root.findViewById<View>(R.id.otherPrice)
            this["add"] = root.findViewById<View>(R.id.add)
            this["tv_recommend"] = root.findViewById<View>(R.id.tv_recommend)
            this["origin_price"] = root.findViewById<View>(R.id.origin_price)
        }, { data, it ->
            val js = data[it["index"] as Int]
            Glide.with(this@AllGood).load(js.s("goods_picture")).into(it["img"] as ImageView)

            val recommend = it["tv_recommend"] as TextView
            if (js.s("is_recommend") == "1") recommend.visibility = View.VISIBLE
            else recommend.visibility = View.GONE


            val originPrice = it["origin_price"] as TextView
            // OR-ing the flag again on rebinding is harmless, so recycled views keep the
            // strike-through.
            originPrice.paint.flags = originPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            val retailPrice = js.o("data").s("retail_price")
            val rOriginPrice = js.o("data").s("origin_price")
            // toFloat throws if either price is non-empty but not numeric. The struck-through
            // price shows only when it is higher than the retail price.
            if(retailPrice.isNotEmpty() && rOriginPrice.isNotEmpty() && rOriginPrice.toFloat() > retailPrice.toFloat()){
                originPrice.text = js.o("data").s("origin_price")
            } else originPrice.text = ""

            (it["name"] as TextView).text = js.s("goods_name")
            (it["from"] as TextView).text = js.s("store_name")
            val price = (it["price"] as TextView)
            price.text = getString(R.string.price, js.s("goods_price"))
            val otherPrice = (it["otherPrice"] as TextView)
            val trade_text = js.s("trade_text")
            if (trade_text.isNotEmpty()) {
                otherPrice.text = trade_text
                otherPrice.visibility = View.VISIBLE
            } else
                otherPrice.visibility = View.GONE

            // Show the price and/or the trade text depending on the goods type
            when (js.s("good_type")) {
                "0" -> {
                    // Types 0 and 1 hide the trade text even when it is present; any type not
                    // listed keeps the visibility set by the trade_text check above.
                    price.visibility = View.VISIBLE
                    otherPrice.visibility = View.GONE
                }
                "1" -> {
                    price.visibility = View.VISIBLE
                    otherPrice.visibility = View.GONE
                }

                "2" -> {
                    price.visibility = View.GONE
                    otherPrice.visibility = View.VISIBLE
                }

                "3" -> {
                    price.visibility = View.VISIBLE
                    otherPrice.visibility = View.VISIBLE
                }

            }
            val goodId = js.s("goods_id")
            val storeId = js.s("store_id")
            val add = it["add"] as ImageView
            // A disabled item gets the gray icon and its tap only shows disable_reason, so the
            // pop-up is never opened for it.
            if (js.s("is_disabled") == "1") {
                add.setImageResource(R.drawable.gray_add)
                add.setOnClickListener {
                    MyUtil().toast(this@AllGood,js.s("disable_reason"))
                }
            }else{
                add.setImageResource(R.drawable.add)
                add.setOnClickListener { pop.showPop(js.s("goods_id"), js.s("store_id")) }
            }

            (it["root"] as View).setOnClickListener {
                // Passes the current cart count so the detail screen starts with the same badge
                // value.
                Pages(this, Goods::class.java)
                        .with("cartNum", cartNum())
                        .with("goods_id", goodId)
                        .with("store", storeId)
                        .openM()
            }
        }, {
            // Tells EasyLoadMore where the item array sits in each response.
            it.a("data")
        }, { page, next ->
            val sort = when (index) {
                0 -> 5
                1 -> 1
                10 -> 2
                2 -> 3
                20 -> 4
                3 -> 6
                4 -> 7
                else -> -1
            }
            // The "name" extra is sent as goods_id and the market from UserInfo as user_id, along
            // with the discount flag, page number and sort code; next receives the response.
            EasyPost(this, "/api_app/goods_admin/search_goods")
                    .add("user_id",UserInfo(this).market)
                    .add("is_discount", discount)
                    .add("goods_id", goodName)
                    .add("page", page.toString())
                    .add("sort", sort.toString())
                    .post(next)
        }, {
            // Keeps the created views above the bottom inset whenever it is reported.
            addFitEvent { _, bottom -> it.forEach { it.setPadding(0, 0, 0, bottom) } }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Falls back to -1 when there is no result intent or no "cartNum" extra, which skips the
        // relay below.
        val cartNum = data?.getIntExtra("cartNum", -1) ?: -1
        // Passes a count from a child screen on to this activity's caller and updates the badge.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && cartNum != -1) {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))
            setCartNum(cartNum)
        }
        if(requestCode == AppEvent().goCart && resultCode == AppEvent().cartBack){
            // The cart screen sets "isAddAddres" when it returns, and then the pending add-to-cart
            // in the pop-up is carried out.
            if(data!!.getBooleanExtra("isAddAddres",false)){
                myGoodPop!!.addCart()
            }
        }
    }
}
