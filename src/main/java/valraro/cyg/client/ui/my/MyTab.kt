/*
 * Builds and runs the "my" tab. It inflates the page into a host FrameLayout on the first show,
 * loads the signed-in user's profile from the server, and draws it into a single-item list: name,
 * head icon, points, wallet, coupons, order badges, sign-in entry and an image banner. The first
 * show call replaces build with a scroll-to-top action and replaces toUpdate with the loader. The
 * loader posts the request and hands the response to bindView, or shows an error or login prompt.
 * bindView only draws once the list item is bound; until then it stores the response. Result
 * events and pull-to-refresh call update to reload.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.Banner
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Activity.ApplicationGroupActivity
import valraro.cyg.client.ui.GroupBuy.Activity.GroupDetailActivity
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.MainEvent
import valraro.cyg.client.ui.index.Store
import valraro.cyg.client.ui.index.StoreList
import valraro.cyg.client.ui.index.WebPage
import valraro.cyg.client.ui.msg.MsgDetail

/**
 * mainEvent is used only by gotoPage, to switch to a product category in the main screen.
 */
class MyTab (private val mainEvent: MainEvent) {

    /**
     * Starts as an empty function, so update() does nothing until the first show() has built the
     * page and installed the loader.
     */
    internal var toUpdate: () -> Unit = {}
    /**
     * Starts as the one-time page builder. It is swapped for a no-op at the start of building and
     * then for a scroll-to-top action.
     */
    internal var build: (FrameLayout) -> Unit = {}

    init {
        // Clearing build first means a call made while building does nothing. The page layout must
        // have the content FrameLayout at child 1, the error view at child 2 and the loading view
        // at child 3, because they are read by position.
        build = {
            build = {}
            val con = it.context
            val act = it.context as MainActivity
            val v = View.inflate(con, layoutID(), null)

            it.addView(v)

            val page = it.getChildAt(0) as ViewGroup
            val contentView = page.getChildAt(1)
            val errView = page.getChildAt(2)
            val loadView = page.getChildAt(3)

            act.addFitEvent { fitTop, fitBottom ->
                it.findViewById<View>(R.id.top).setPadding(0, fitTop, 0, 0)
                // The error and loading screens fill the whole tab, so they take both the top and
                // bottom insets. The top bar takes only the top inset.
                errView.setPadding(0, fitTop, 0, fitBottom)
                loadView.setPadding(0, fitTop, 0, fitBottom)
            }

            val showLoad = {
                errView.visibility = View.GONE
                loadView.visibility = View.VISIBLE
            }
            val setting = it.findViewById<View>(R.id.setting)
            val errMsg = errView.findViewById<TextView>(R.id.retryText)
            val err = errView.findViewById<TextView>(R.id.retryBtn)

            val showError: (String)->Unit = { errorMsg ->
                errMsg.text = if(errorMsg.isEmpty()) con.getString(R.string.error) else con.getString(R.string.errorWith,errorMsg)
                err.text = con.getString(R.string.retry)
                err.setOnClickListener { update() }

                setting.visibility = View.VISIBLE
                contentView.visibility = View.INVISIBLE
                errView.visibility = View.VISIBLE
                loadView.visibility = View.GONE
                Unit
            }

            val showContent = {
                contentView.visibility = View.VISIBLE
                errView.visibility = View.GONE
                loadView.visibility = View.GONE
                Unit
            }

            val showLogin = {
                errMsg.text = con.getString(R.string.needLogin)
                err.text = con.getString(R.string.login)
                err.setOnClickListener {
                    // The login button only opens the login page. The tab reloads later through
                    // update(), for example on pull-to-refresh.
                    Pages(con,LoginActivity::class.java).open()
                }

                setting.visibility = View.GONE
                contentView.visibility = View.INVISIBLE
                errView.visibility = View.VISIBLE
                loadView.visibility = View.GONE
            }

            contentView.visibility = View.INVISIBLE

            setting.setOnClickListener {
                // This settings button sits outside the list and stays usable on the error screen.
                // showLogin hides it and showError shows it again.
                Pages(con, Setting::class.java).open()
            }

            showLoad()
            // Holds the response received before the content view was bound
            var pendingResponse = ""

            var bindView: (String) -> Unit = { s -> pendingResponse = s }

            val controller = ListBuilder()
                    .single()
                    .drawOn(contentView as FrameLayout)
                    .onLayout(contentID())
                    .bind {
                        // The head inside the list item gets the top inset as its top padding. Its
                        // left, right and bottom padding stay as they were.
                        val head = it.findViewById<View>(R.id.head)
                        act.addFitEvent { fitTop, fitBottom ->
                            head.setPadding(head.paddingLeft, fitTop, head.paddingRight, head.paddingBottom)
                        }
                        val name = it.findViewById<TextView>(R.id.name);
                        val headIcon = it.findViewById<ImageView>(R.id.headIcon);
                        val point = it.findViewById<TextView>(R.id.point);
                        val unpay_order_count = it.findViewById<TextView>(R.id.tv_unpay_order_count);
                        val pay_order_count = it.findViewById<TextView>(R.id.tv_pay_order_count);
                        val picking_order_count = it.findViewById<TextView>(R.id.tv_picking_order_count);
                        val delivered_order_count = it.findViewById<TextView>(R.id.tv_delivered_order_count);
                        val arrived_order_count = it.findViewById<TextView>(R.id.tv_arrived_order_count);
                        var tv_sing = it.findViewById<View>(R.id.tv_sing)
                        var iv_sing = it.findViewById<View>(R.id.iv_sing)
                        // The callback reloads the whole tab, so a change made through this dialog
                        // shows up after a fresh fetch.
                        val chgHeadIcon = ChgHeadIcon(act, point) {
                            update()
                        }
                        headIcon.setOnClickListener {
                            chgHeadIcon.show()
                        }

                        val score = it.findViewById<TextView>(R.id.score)

                        val money = it.findViewById<TextView>(R.id.money)
                        // Shared by the wallet result event and the wallet click listener, so the
                        // wallet page always receives the latest amount.
                        var walletMoney = ""

                        act.addResultEvent { code, msg, intent ->
                            val mk = intent?.getStringExtra("wallet")?:""
                            // Only a matching app event with a non-empty "wallet" extra changes
                            // the amount. The money text updates at once, without a reload.
                            if(code == AppEvent().event && msg == AppEvent().msg && mk != ""){
                                walletMoney = mk
                                money.text = con.getString(R.string.price, mk)
                            }
                        }

                        val coupon = it.findViewById<TextView>(R.id.coupon)

                        val photoBar = it.findViewById<FrameLayout>(R.id.photoBar)

                        // Each shortcut opens its page directly. None of them needs data from the
                        // server response.
                        it.findViewById<View>(R.id.myCoupon).setOnClickListener {
                            Pages(con,MyCoupon::class.java).open()
                        }
                        it.findViewById<View>(R.id.seeOrder).setOnClickListener {
                            // Index 0 opens the order list with no status filter applied by this
                            // tab. The status buttons below use indexes 1 to 5.
                            Pages(con,MyOrder::class.java).with("index",0).open()
                        }
                        it.findViewById<View>(R.id.edit).setOnClickListener {
                            Pages(con,ChgName::class.java).open()
                        }
                        val bg = it.findViewById<LinearLayout>(R.id.orderBtn)
                        // The first five children of orderBtn map to indexes i+1. For example,
                        // child 2 opens MyOrder with index 3. orderBtn must have at least five
                        // children, or getChildAt returns null and the call fails.
                        for(i in 0..4){
                            bg.getChildAt(i).setOnClickListener {
                                Pages(con,MyOrder::class.java).with("index",i+1).open()
                            }
                        }

                        it.findViewById<View>(R.id.address).setOnClickListener {
                            Pages(con,Address::class.java).open()
                        }
                        it.findViewById<View>(R.id.collect).setOnClickListener {
                            // Favourites need a selected market. With an empty market value the
                            // user gets a toast and no page opens.
                            if (UserInfo(con).market == "") {
                                MyUtil().toast(con,con.getString(R.string.pls_select_market))
                            } else {
                                Pages(con, MyCollect::class.java).open()
                            }
                        }
                        it.findViewById<View>(R.id.share).setOnClickListener {
                            Pages(con,MyShare::class.java).open()
                        }

                        it.findViewById<View>(R.id.problem).setOnClickListener {
                            Pages(con,MyProblem::class.java).open()
                        }

                        it.findViewById<View>(R.id.serverCenter).setOnClickListener {
                            Pages(con,ServerCenter::class.java).open()
                        }

                        it.findViewById<View>(R.id.suggest).setOnClickListener {
                            Pages(con,Suggest::class.java).open()
                        }
                        // This is the settings entry inside the list item, separate from the
                        // page-level button wired earlier.
                        it.findViewById<View>(R.id.setting).setOnClickListener {
                            Pages(con,Setting::class.java).open()
                        }


                        // The listener is set once at bind time. Whether tv_sing is visible is
                        // decided later, for each response, in bindView.
                        it.findViewById<View>(R.id.tv_sing).setOnClickListener {
                            Pages(con, SignActivity::class.java).open()
                        }

                         // From here on, responses are drawn straight into the bound item instead
                         // of being stored in pendingResponse.
                         bindView = { s ->
                             val json = SafeJson().load(s)

                             val data = json.o("data")
                             val na = data.s("name")
                             val url = data.s("headimgurl")
                             UserInfo(con).name = na
                             UserInfo(con).icon = url

                             if ("2".equals(data.s("is_commander"))){
                                 // Commanders (is_commander equal to "2") see this fixed label,
                                 // and tapping the entry opens the group detail page.
                                 it.findViewById<TextView>(R.id.custom_tv).text="\u6211\u662f\u56e2\u957f"
                                 it.findViewById<View>(R.id.custom).setOnClickListener {
                                     Pages(con, GroupDetailActivity::class.java).open()
                                 }
                             }else{
                                 // Every other value, including a missing field, gets this label,
                                 // and tapping opens the group application page.
                                 it.findViewById<TextView>(R.id.custom_tv).text="\u7533\u8bf7\u56e2\u957f"
                                 it.findViewById<View>(R.id.custom).setOnClickListener {
                                     Pages(con, ApplicationGroupActivity::class.java).open()
                                 }
                             }

                             if (!data.s("unpay_order_count").isEmpty() && Integer.parseInt(data.s("unpay_order_count"))>0){
                                 unpay_order_count.text = data.s("unpay_order_count")
                                 unpay_order_count.visibility = View.VISIBLE
                             }else{
                                 unpay_order_count.visibility = View.GONE
                             }

                             if (!data.s("pay_order_count").isEmpty() && Integer.parseInt(data.s("pay_order_count"))>0){
                                 pay_order_count.text=data.s("pay_order_count")
                                 pay_order_count.visibility = View.VISIBLE
                             }else{
                                 pay_order_count.visibility = View.GONE
                             }


                             if (!data.s("picking_order_count").isEmpty() && Integer.parseInt(data.s("picking_order_count"))>0){
                                 picking_order_count.text=data.s("picking_order_count")
                                 picking_order_count.visibility = View.VISIBLE
                             }else{
                                 picking_order_count.visibility = View.GONE
                             }


                             if (!data.s("delivered_order_count").isEmpty() && Integer.parseInt(data.s("delivered_order_count"))>0){
                                 delivered_order_count.text=data.s("delivered_order_count")
                                 delivered_order_count.visibility = View.VISIBLE
                             }else{
                                 delivered_order_count.visibility = View.GONE
                             }


                             if (!data.s("arrived_order_count").isEmpty() && Integer.parseInt(data.s("arrived_order_count"))>0){
                                 arrived_order_count.text=data.s("arrived_order_count")
                                 arrived_order_count.visibility = View.VISIBLE
                             }else{
                                 arrived_order_count.visibility = View.GONE
                             }

                             if (!data.s("can_sign").isEmpty() && data.s("can_sign").equals("1")) {
                                 tv_sing.visibility = View.VISIBLE
                                 if (data.s("sing_icon_url").isEmpty()) {
                                     iv_sing.setBackgroundResource(R.drawable.s_circle_theme)
                                 } else {
                                     GlideHelper().circle(act, data.s("sing_icon_url"), iv_sing as ImageView)
                                 }
                             } else {
                                 tv_sing.visibility = View.GONE
                             }


                             name.text = na

                             GlideHelper().circle(act,url,headIcon)

                             score.text = data.s("score")
                             it.findViewById<View>(R.id.scoreBox).setOnClickListener {
                                 // The score handed to the Score page is the one captured from
                                 // this response, not read again at click time.
                                 Pages(con,Score::class.java).with("score",data.s("score")).open()
                             }

                             walletMoney = data.s("money")
                             money.text = con.getString(R.string.price,walletMoney)
                             it.findViewById<View>(R.id.myWallet).setOnClickListener {
                                 Pages(con,MyWallet::class.java).with("money",walletMoney).open()
                             }
                             coupon.text = data.s("coupon_num")
                             photoBar.removeAllViews()
                             val photo = Array<String>(data.a("pic_list").size,{""})
                             for(i in 0..photo.size-1){
                                 // photo and photoEvent are filled from pic_list in the same
                                 // order. Tapping image i therefore runs the action built from
                                 // entry i.
                                 photo[i] = data.a("pic_list").get(i).s("pic_url")
                             }
                         //图片点击事件
                             val photoEvent = Array<()->Unit>(data.a("pic_list").size,{{}})
                             for(i in 0..photoEvent.size-1){

                                 val type = data.a("pic_list").get(i).s("location_type")
                                 val value = data.a("pic_list").get(i).s("location")
                                 Log.e("TAG","type="+type+" args="+value)
                                 // Each lambda captures its own type and value, so every banner
                                 // image routes through gotoPage with its own target.
                                 photoEvent[i] = { gotoPage(con,type,value)
                                     Log.e("TAG","gotoPage:type="+type+" args="+value)}
                             }

                             if(photo.isNotEmpty()){
                                 // The banner is shown only when pic_list has entries. An empty
                                 // list hides photoBar completely.
                                 photoBar.visibility = View.VISIBLE
                                 object : Banner(photoBar, R.drawable.s_banner_point2, photo, photoEvent) {
                                     override fun margin(): Int {
                                         return MyUtil().dp2px(con,16f)
                                     }

                                     override fun marginX(): Int {
                                        return  MyUtil().dp2px(con,4f)
                                     }

                                     override fun imageLoad(iv: ImageView, url: String) {
                                         iv.setBackgroundResource(R.drawable.s_white_bgr)
                                         iv.setElevation(MyUtil().dp2px(con, 2f).toFloat())
                                         GlideHelper().round(act, url, iv, 8)
                                     }

                                     override fun height(width: Int): Int {
                                         // The banner height is 30% of its width. For example, a
                                         // width of 1000 px gives a height of 300 px.
                                         return (width * 0.3).toInt()
                                     }

                                     override fun width(height: Int): Int {
                                         return height
                                     }
                                 }.build()
                             }
                             else{
                                 photoBar.visibility = View.GONE
                             }

                             showContent()





                        }


                        // This covers a response that arrived before the list item was bound,
                        // which the earlier placeholder bindView had stored.
                        if(pendingResponse.isNotEmpty()){
                            bindView(pendingResponse)
                        }

                    }
                    .build()

            build = {
                if(controller.recyclerView().canScrollVertically(-1)){
                    controller.recyclerView().smoothScrollToPosition(0)
                }
            }

            toUpdate = {

                showLoad()
                if(UserInfo(con).login){

                    EasyPost(con, "/api_app/client/get_client_info")
                        .add("user_id",UserInfo(con).market)
                        .post{
                        // On success msg is the response body. On failure it is an error text, and
                        // showError falls back to a generic message when that text is empty.
                        ok,msg ->
                            if(ok){
                                bindView(msg)
                            }else{
                                showError(msg)
                            }
                    }
                }
                else{
                    // A logged-out user gets the login prompt instead of a request. The content
                    // stays invisible.
                    showLogin()
                }

            }


            act.addFitEvent { fitTop, fitBottom ->
                val h = MyUtil().dp2px(con,54f)
                // The bottom padding keeps the last rows above both the system inset and a 54 dp
                // band. For example, with fitBottom at 48 and dp2px returning 108, the padding is
                // 156.
                controller.recyclerView().setPadding(0,0,0,fitBottom+h)
            }

            SpringBackView().bindWithRefresh(controller.recyclerView(),toUpdate)

            act.addResultEvent { code, msg, intent ->
                val mk = intent?.getStringExtra("market")?:""
                // A non-empty "market" extra on a matching app event triggers a full reload.
                if(code == AppEvent().event && msg == AppEvent().msg && mk != ""){
                    update()
                }

                val dw = intent?.getBooleanExtra("payWallet",false)?:false
                // A true "payWallet" extra on the same kind of event also reloads, so the wallet
                // and counts are refetched.
                if(code == AppEvent().event && msg == AppEvent().msg && dw){
                    update()
                }
            }


            update()

        }
    }

    /**
     * Maps a banner's location_type to a destination. Keys "1" to "6" each open one page or
     * category, using value as the argument where one is needed. Any other key does nothing.
     */
    internal fun gotoPage(con: Context, key: String, value: String) {
        when (key) {

            "1" -> {
                Pages(con, Store::class.java).with("store",value).openM() //门店
            }
            "2" -> {
                Pages(con, WebPage::class.java).with("url",value).open() //网页
            }
            "3" -> { //产品分类
                mainEvent.gotoCate(value)
            }
            "4" -> {
                Pages(con, StoreList::class.java).open() //门店列表
            }
            "5" -> {  //消息详情
                Pages(con, MsgDetail::class.java).with("id",value).open()
            }
            "6" -> {
                Pages(con, CustomServer::class.java).open()//客服
            }
            else -> { }
        }
    }

    /**
     * The first call inflates and loads the tab. Later calls only scroll the list back to the top
     * when it can still scroll upward.
     */
    fun show(v:FrameLayout){
        build(v)
    }

    /**
     * Before the first show() this calls the initial empty function, so it has no effect.
     */
    fun update(){
        toUpdate()
    }

    /**
     * This layout is the single list item. It must contain every view id that the bind block looks
     * up.
     */
    internal fun contentID(): Int {
        return R.layout.mine_view
    }

    /**
     * This is the page layout inflated into the host. Its children at 1 to 3 are read by position
     * as content, error and loading views.
     */
    internal fun layoutID(): Int {
        return R.layout.mine
    }
}
