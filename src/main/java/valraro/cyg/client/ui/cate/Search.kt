/*
 * Runs a product and store search screen. A keyword typed in the edit box or tapped in the history
 * list is saved, hides the hot-word area and rebuilds two outer pages, goods and stores. Each
 * outer page holds its own pager of sort tabs, and each tab is a paged list that EasyPost loads
 * from the server. The mutable lambdas goodPop and toSearch are set during initial and later
 * called by list rows and history taps. Cart counts from the goods popup and from child screens
 * are passed back through setResult.
 */
package valraro.cyg.client.ui.cate

import android.content.Intent
import android.graphics.Paint
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.EasyLoadMore
import valraro.cyg.client.support.view.StarBar
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.index.GoodPop
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store

class Search: PageActivity() {
    /**
     * Starts as a no-op until initial points it at the GoodPop instance. Rows built by
     * buildGoodList call it from their add button with the goods and store ids.
     */
    internal var goodPop: (goodId:String,storeId:String)->Unit = {goodId,storeId -> }
    /**
     * Kept so that onActivityResult can call addCart on the same popup after the cart screen
     * returns.
     */
    private var myGoodPop:GoodPop? = null

    override fun layout(): Int = R.layout.good_search

    override fun initial() {
        // Posting to a new main-thread Handler queues slideEnable(false) behind the current
        // message, so it runs after this setup work rather than inside it.
        Handler().post { slideEnable(false) }

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        val goodBox = findViewById<FrameLayout>(R.id.goodPop)
        // Whenever the popup reports a cart count, it is stored as this activity's result under
        // AppEvent().msg with the extra "cartNum", so the caller sees the latest count.
        val pop = GoodPop(goodBox,false){cartNum ->
            setResult(AppEvent().msg,Intent().putExtra("cartNum",cartNum))
        }
        myGoodPop = pop
        goodPop = {goodId,storeId -> pop.showPop(goodId,storeId)}
        // Top inset pads the header and bottom inset pads the footer, keeping both clear of the
        // system bars.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        // Declared before the pager exists so the history callback can capture it. It is only
        // replaced inside the ViewPagerBuilder block, so a history tap does nothing until that
        // block has run.
        var toSearch:(keyWord:String)->Unit = {}//初始化search

        val hotWordBox = findViewById<View>(R.id.hotWordBox)
        val searchHistory = SearchHistory(this)
        // A tapped history word goes through toSearch, which fills the edit box and runs the same
        // search as the go button.
        searchHistory.build(findViewById(R.id.hotWord)){keyWord ->
            toSearch(keyWord)
        }

        // Clears both the displayed word views and the stored history.
        findViewById<View>(R.id.clear).setOnClickListener {
            findViewById<FrameLayout>(R.id.hotWord).removeAllViews()
            searchHistory.clear()
        }

        val group = findViewById<RadioGroup>(R.id.rg)
        val ids = arrayOf(R.id.radio1,R.id.radio2)
        ViewPagerBuilder().drawOn(findViewById(R.id.listBox)).onSize(2).build {
            val views = this
            // With onSize(2), indexes 0 and 1 are the goods and stores page frames and index 2 is
            // the pager itself. The same layout holds for onSize(5) and onSize(4) below.
            val vp = views[2] as ViewPager
            BindHelper().bindViewPagerWithRadioGroup(vp,group, ids)

            val editText = findViewById<EditText>(R.id.text)

            fun doSearch(){
                val keyWord = editText.text.toString()
                // Only a non-empty keyword is searched. Both result boxes clear themselves before
                // inflating, so a second search replaces the first results instead of stacking on
                // them.
                if (keyWord!=""){
                    searchHistory.addWord(keyWord)
                    hotWordBox.visibility = View.GONE
                    buildGoodBox(views[0] as FrameLayout,keyWord)
                    buildStoreBox(views[1] as FrameLayout,keyWord)
                }else{
                    MyUtil().toast(this@Search,getString(R.string.pls_input_content))
                }
            }

            findViewById<View> (R.id.go).setOnClickListener { doSearch() }
            // Reassigned here, after editText and doSearch exist. History taps therefore get the
            // full search behaviour only from this point on.
            toSearch = {
                editText.setText(it)
                doSearch()
            }
        }
    }

    /**
     * Builds five goods tabs. The price and sales tabs toggle their sort direction on repeated
     * taps by rebuilding their own page with a different index code.
     */
    internal fun buildGoodBox(box: FrameLayout, keyWord: String) {
        box.removeAllViews()
        box.addView(View.inflate(this,R.layout.search_good_box,null))

        val group = box.findViewById<RadioGroup>(R.id.rg1)
        val ids = arrayOf (R.id.radio1,R.id.radio2,R.id.radio3,R.id.radio4,R.id.radio5)
        ViewPagerBuilder().drawOn(box.findViewById(R.id.goodBox)).onSize(5).build {
            val views = this
            val vp = views[5] as ViewPager
            BindHelper().bindViewPagerWithRadioGroup(vp,group, ids)

            // Updated by page selection. A tab click toggles the sort only when the pager is
            // already on that tab and lastPosition differs from it. Otherwise lastPosition is set
            // to -1, so the next tap on the same tab does toggle.
            var lastPosition = 0
            vp.addOnPageChangeListener(object :ViewPager.SimpleOnPageChangeListener(){
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    lastPosition = position
                }
            })

            val radio2 = box.findViewById<RadioButton>(R.id.radio2)
            // A first toggle shows sort_down and loads index 10, which buildGoodList maps to sort
            // 2. The next toggle shows sort_up and loads index 1, which maps to sort 1, and the
            // flag flips each time.
            var priceUpSort = true
            radio2.setOnClickListener {
                val currentItem = vp.currentItem
                if (currentItem==1&&lastPosition!=1){
                    if (priceUpSort){
                        radio2.setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.drawable.sort_down),null )
                        buildGoodList(views[1] as FrameLayout,10,keyWord)
                    }else{
                        radio2.setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.drawable.sort_up),null )
                        buildGoodList(views[1] as FrameLayout,1,keyWord)
                    }
                    priceUpSort = !priceUpSort
                }else{
                    lastPosition = -1
                }
            }

            val radio3 = findViewById<RadioButton>(R.id.radio3)
            // Same toggle scheme as price: index 20 maps to sort 4 and index 2 maps to sort 3.
            var saleNumSort = true
            radio3.setOnClickListener {
                val currentItem = vp.currentItem
                if (currentItem==2&&lastPosition!=2){
                    if (saleNumSort){
                        radio3.setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.drawable.sort_down),null )
                        buildGoodList(views[2] as FrameLayout,20,keyWord)
                    }else{
                        radio3.setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.drawable.sort_up),null )
                        buildGoodList(views[2] as FrameLayout,2,keyWord)
                    }
                    saleNumSort = !saleNumSort
                }else{
                    lastPosition = -1
                }
            }

            // Initial load uses the plain tab positions 0 to 4. The price and sales tabs start on
            // sort 1 and sort 3 before any toggle.
            for (i in 0 until 5){
                buildGoodList(views[i] as FrameLayout,i,keyWord)
            }
        }
    }

    /**
     * index is either a tab position (0 to 4) or a toggle code (10 or 20). It only matters when
     * the page request chooses the server sort value.
     */
    internal fun buildGoodList(box: FrameLayout, index: Int, keyWord: String) {
        box.removeAllViews()
        // The lambdas in order cache row views in the holder, bind a row, pull the "data" array
        // from the response, request one page, and pad the produced views for the bottom inset.
        EasyLoadMore().build(box,R.layout.item14,{
            val holder = this
            val root = holder["root"] as View
            holder["img"] = root.findViewById<View>(R.id.image)
            holder["name"] = root.findViewById<View>(R.id.name)
            holder["from"] = root.findViewById<View>(R.id.from)
            holder["price"] = root.findViewById<View>(R.id.price)
            holder["otherPrice"] = root.findViewById<View>(R.id.otherPrice)
            holder["add"] = root.findViewById<View>(R.id.add)
            holder["tv_recommend"] = root.findViewById<View>(R.id.tv_recommend)
            holder["origin_price"] = root.findViewById<View>(R.id.origin_price)
        },{ data, holder ->
            val index = holder["index"] as Int
            // holder["index"] is this row's position in the loaded array.
            val good = data[index]

            GlideHelper().load(this,good.s("goods_picture"),holder["img"] as ImageView)
            (holder["name"] as TextView).text = good.s("goods_name")
            (holder["from"] as TextView).text = good.s("store_name")
            (holder["price"] as TextView).text = getString(R.string.price,good.s("retail_price"))
            val tv_recommend = holder["tv_recommend"] as TextView
            if (good.s("is_recommend") == "1") {
                tv_recommend.visibility = View.VISIBLE
            } else {
                tv_recommend.visibility = View.GONE
            }
            val origin_price = holder["origin_price"] as TextView
            val paint = origin_price.paint
            // OR-ing the flag leaves it set on rebinding, so the strike-through stays on reused
            // rows.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

            val retailPrice = good.o("data").s("retail_price")
            val originPrice = good.o("data").s("origin_price")
            // The struck-out price is shown only when both nested values exist and origin is
            // higher. With retail "9.9" and origin "12" it shows 12. With origin "9.9" the text is
            // cleared, which stops a reused row from keeping an old value.
            if (!retailPrice.isEmpty() && !originPrice.isEmpty() && originPrice.toFloat() > retailPrice.toFloat()) {
                origin_price.setText(good.o("data").s("origin_price"))
            } else origin_price.setText("")
            val tradeText = good.s("trade_text")
            val otherPrice = holder["otherPrice"] as TextView
            if (tradeText.isNotEmpty()) {
                otherPrice.text = tradeText
                otherPrice.visibility = View.VISIBLE
            } else {
                otherPrice.visibility = View.GONE
            }
            val goodId = good.s("goods_id")
            val storeId = good.s("store_id")

            val add = holder["add"] as ImageView
            // A disabled item gets a gray button that only toasts the reason. Any other item opens
            // the popup through goodPop.
            if (good.s("is_disabled") == "1") { //0 普通   1 禁用
                add.setImageResource(R.drawable.gray_add)
                add.setOnClickListener { MyUtil().toast(this, good.s("disable_reason")) }
            } else {
                add.setImageResource(R.drawable.add)
                add.setOnClickListener { goodPop(good.s("goods_id"), good.s("store_id")) }
            }

            (holder["root"] as View).setOnClickListener {
                // Opens the goods page with goods_id and the store id under the key "store".
                Pages(this,Goods::class.java)
                        .with("goods_id",goodId)
                        .with("store",storeId)
                        .openM()
            }

        },{ json -> json.a("data")}, { page , next ->
            var mySort:Int = -1
            // Maps tab or toggle codes to server sort values: 0→5, 1→1, 10→2, 2→3, 20→4, 3→6, 4→7.
            // Any other index leaves -1.
            when(index){
                0->{mySort = 5
                }
                1->{mySort = 1
                }
                10->{mySort = 2
                }
                2->{mySort = 3
                }
                20->{mySort = 4
                }
                3->{mySort = 6
                }
                4->{mySort = 7
                }
            }
            // One request per page. next hands the response back to the list loader.
            EasyPost(this,"/api_app/goods_admin/search_goods")
                        .add("user_id",UserInfo(this).market)
                        .add("goods_name",keyWord)
                        .add("page",page.toString())
                        .add("sort",mySort.toString())
                        .post(next)
        },{
            val views = it
            // Every view the loader returns gets bottom padding on each fit event, so list ends
            // stay above the footer inset.
            addFitEvent { top, bottom ->
                views.forEach {view->
                    view.setPadding(0,0,0,bottom)
                }
            }
        })

    }

    /**
     * Builds four store tabs. Unlike goods, each tab sends its position straight through as the
     * sort value.
     */
    internal fun buildStoreBox(box: FrameLayout, keyWord: String) {
        box.removeAllViews()
        box.addView(View.inflate(this,R.layout.search_store_box,null))

        val group = box.findViewById<RadioGroup>(R.id.rg2)
        val ids = arrayOf (R.id.radio1,R.id.radio2,R.id.radio3,R.id.radio4)
        ViewPagerBuilder().drawOn(box.findViewById(R.id.storeBox)).onSize(4).build {
            val views = this
            val vp = views[4] as ViewPager
            BindHelper().bindViewPagerWithRadioGroup(vp,group, ids)

            for (i in 0 until 4){
                buildStoreList(views[i] as FrameLayout,i,keyWord)
            }
        }
    }

    /**
     * Same loader pattern as buildGoodList. Rows come from data.store_list, and i is sent
     * unchanged as "sort".
     */
    private fun buildStoreList(frameLayout: FrameLayout, i: Int, keyWord: String) {
        frameLayout.removeAllViews()
        EasyLoadMore().build(frameLayout,R.layout.item2,{
            val hs = this
            val root: View = hs["root"] as View
            hs["img"] = root.findViewById<View>(R.id.img)
            hs["stopTip"] = root.findViewById<View>(R.id.stopTip)
            hs["name"] = root.findViewById<View>(R.id.name)
            hs["tip"] = root.findViewById<View>(R.id.tip)
            hs["star"] = root.findViewById<View>(R.id.star)
            hs["time"] = root.findViewById<View>(R.id.time)
            hs["like"] = root.findViewById<View>(R.id.like)
            hs["tv_attention"] = root.findViewById<View>(R.id.tv_attention)
        },{ jsonArray, holder ->
            val index = holder["index"] as Int
            val json = jsonArray[index]
            GlideHelper().load(this,json.s("store_logo_url"),holder["img"] as ImageView)
            (holder["name"] as TextView).text = json.s("store_name")
            (holder["tip"] as TextView).text = json.s("store_announcement")
            (holder["tv_attention"] as TextView).text = json.s("attention_num")
            val layout = (holder["star"] as FrameLayout)
            // The store level string is parsed as an integer and passed as the final draw
            // argument. A non-numeric level would throw here.
            val sb = StarBar()
            sb.drawOn(layout)
                    .withPhoto(R.drawable.store_collection_h,R.drawable.collection)
                    .draw(14,5,5,false,json.s("level").toInt())
            (holder["time"] as TextView).text = getString(R.string.timeOfBusiness,json.string("bussiness_time_limit"))

            // Disabled stores show their disable reason in the tip. Other stores hide it, which
            // also resets reused rows.
            val stopTip = holder["stopTip"] as TextView
            if (json.s("is_disabled") == "1") {
                stopTip.text = json.s("disable_reason")
                stopTip.visibility = View.VISIBLE
            } else {
                stopTip.visibility = View.GONE
            }

            (holder["root"] as View).setOnClickListener {
                // Opens the store page with the store id under the key "store".
                Pages(this, Store::class.java)
                        .with("store",json.s("store_id"))
                        .openM()
            }
        },{ json -> json.o("data").a("store_list") }, {page,next ->
            EasyPost(this,"/api_app/user/get_search_store")
                    .add("user_id",UserInfo(this).market)
                    .add("store_name",keyWord)
                    .add("page",page.toString())
                    .add("sort",i.toString())
                    .post(next)
        },{
            // Pads each produced view by the bottom inset only; the top value is ignored.
            val views = it
            addFitEvent { _, bottom ->
                views.forEach {
                    it.setPadding(0,0,0,bottom)
                }
            }
        })
    }

    /**
     * A cart count from a child screen is forwarded only for the event request with a msg result.
     * -1 means no count was sent, so a missing extra forwards nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var cartNum = -1
        data?.let {
            cartNum = it.getIntExtra("cartNum",-1)
        }

        if (requestCode== AppEvent().event && resultCode == AppEvent().msg&&cartNum!=-1) {
            setResult(AppEvent().msg,Intent().putExtra("cartNum",cartNum))
        }
        // This branch reads data with !! and so needs a non-null intent. When the flag is true,
        // the pending item in the popup is added to the cart.
        if (requestCode == AppEvent().goCart && resultCode == AppEvent().cartBack) {
            val isAdd = data!!.getBooleanExtra("isAddAddres", false)
            if (isAdd) {
                myGoodPop!!.addCart()
            }
        }
    }
}
