/*
 * Shows the detail page for a single product, with buying, favouriting, sharing and
 * customer-service actions. The first call to update runs the initial build lambda. That lambda
 * adds the purchase and share overlays, then replaces build with a loader that posts to one of two
 * detail endpoints. Which endpoint it uses depends on whether a group id came in the intent. A
 * successful response goes to handle, which draws the head bar, the foot bar and a two-page pager,
 * and then to initHead, which fills the banner, prices and countdown. The ids read from the
 * intent, the share path and picture taken from the response, and the reassignable resetCartNum
 * callback are shared by all these steps and by onActivityResult.
 */
package valraro.cyg.client.ui.index

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.BitMapUtils
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.Banner
import valraro.cyg.client.support.view.BindHelper
import valraro.cyg.client.support.view.GoodPager
import valraro.cyg.client.support.view.StarBar
import valraro.cyg.client.support.view.TabBox
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.UdeskServer
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.my.MyCollect
import valraro.cyg.client.wxshare.ShareUtil

/**
 *  单个商品界面
 */
class Goods : WebActivity() {

    /**
     * Set in initHead together with mMinuteTv and mSecondTv. The countdown handler writes to all
     * three on every tick, so they must be assigned before the first tick message is sent.
     */
    private lateinit var mHourTv: TextView//倒计时 时:分:秒

    /**
     * Seconds left in the countdown. The handler lowers it by one each tick and stops rescheduling
     * once it reaches 0.
     */
    private var mTime: Int = 0
    /**
     * Stays true once initTimeData has started the countdown, so later calls cannot restart or
     * reset the timer.
     */
    private var mTimeStatus = false//倒计时状态，true：开启，false：停止

    /**
     * Filled from the intent extras goods_id, id, store and group_id on the first build. An empty
     * mGroupId selects the normal detail request, and any other value selects the commander
     * request, which sends ID instead of goodID.
     */
    var goodID = ""
    var ID = ""
    var storeID = ""
    var mGroupId = ""
    /**
     * Both are filled from the detail response before handle runs, and xcxShare reads them later.
     * Until a response arrives, the share uses empty values.
     */
    var mini_share_path = ""
    var goods_picture = ""
    /**
     * Created on the first build around the inflated bottom overlay. It is read with !! in the
     * response callbacks and in initHead, which is safe because it is set before any request is
     * posted.
     */
    var goodPop: GoodPop? = null

    /**
     * Starts as a no-op. handle's foot builder replaces it with code that shows or hides the cart
     * badge, so calls made before the page is drawn do nothing.
     */
    var resetCartNum: (Int) -> Unit = { _ -> }

    /**
     * Set during the first build. It shows the share panel and slides it up from one screen height
     * below over 300 ms, then registers the slide-down as a back event so pressing back hides the
     * panel. The hide step sets the panel to GONE only after a 300 ms delay, so the downward
     * animation is seen before the panel goes.
     */
    var popShare: () -> Unit = {}

    /**
     * Set during the first build. It sends a mini-program card with mini_share_path as its path
     * and a thumbnail from goods_picture. The thumbnail is scaled to 120x120 and passed to
     * bmpToByteArray with recycling on. If sendReq returns false, it opens the page share panel
     * instead.
     */
    var xcxShare: () -> Unit = {}

    /**
     * Points to the same popup as goodPop. onActivityResult uses it to call addCart after the cart
     * flow returns.
     */
    var myGoodPop: GoodPop? = null

    /**
     * 首次调用时初始化页面，并把 build 替换为加载商品详情的请求
     */
    var build: (FrameLayout) -> Unit = { topView: FrameLayout ->
        val mActivity = this
        val mContext: Context = topView.context

        goodID = intent.getStringExtra("goods_id") ?: ""
        ID = intent.getStringExtra("id") ?: ""
        storeID = intent.getStringExtra("store") ?: ""
        mGroupId = intent.getStringExtra("group_id") ?: ""

        val prt = findViewById<FrameLayout>(R.id.main);

        val bottom = View.inflate(mContext, R.layout.index_add_goods, null) as FrameLayout
        bottom.visibility = View.INVISIBLE
        prt.addView(bottom)

        val wx = View.inflate(mContext, R.layout.wx_share, null) as FrameLayout
        wx.visibility = View.INVISIBLE
        val wxChild = wx.getChildAt(0)
        prt.addView(wx)
        addFitEvent { _, bottom ->
            wxChild.setPadding(0, 0, 0, bottom)
        }
        val height = MyUtil().height(mContext)

        val hideWxShare: () -> Unit = {
            ObjectAnimator.ofFloat(wxChild, "translationY", 0f, height).setDuration(300).start()
            Handler().postDelayed({ wx.visibility = View.GONE }, 300)
        }


        popShare = {
            wx.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(wxChild, "translationY", height, 0f).setDuration(300).start()
            mActivity.addBackEvent(hideWxShare)

        }
        xcxShare = {
            val api: IWXAPI = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID")
            val miniProgram = WXMiniProgramObject()
            miniProgram.webpageUrl = "http://www.qq.com"
            miniProgram.userName = "YOUR_MINI_PROGRAM_ID"
            miniProgram.path = mini_share_path
            val message = WXMediaMessage(miniProgram)
            message.title = ""
            message.description = ""
            val bitmap = BitMapUtils.getInstance().returnBitMap(goods_picture)
            message.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(bitmap, 120, 120, true), true)
            val req = SendMessageToWX.Req()
            req.transaction = ""
            req.scene = 0
            req.message = message
            // When WeChat takes no mini-program card, the panel offers the page share instead.
            if (!api.sendReq(req)) popShare()
        }




        goodPop = GoodPop(bottom, true) { num ->
            // 调用该函数，传入当前cartNum，刷新cartNum
            setResult(AppEvent().msg, Intent().putExtra("cartNum", num))
            // Updates the badge on this page and also sets this activity's result, so the page
            // that opened it receives the new cart count.
            resetCartNum(num)
        }
        myGoodPop = goodPop

        val isCommander = "2"


        build = { _ ->
            // 判断是否是普通商品或者是团长限时抢购商品
            if (mGroupId.isEmpty()) {
                // From here on, every call to update, such as a retry after showRetry, only
                // reloads the detail. The overlays from the first build are not added again.
                showLoading()
                // The normal product detail request, keyed by goodID and storeID.
                EasyPost(mContext, "/api_app/goods_admin/goods_detail")
                        .add("goods_id", goodID)
                        .add("store_id", storeID)
                        .post { suc, msg ->
                            if (suc) {
                                // Both branches parse the response the same way. Keep them
                                // identical when editing either one.
                                val json = msg

                                // 从原始响应文本中截取 mini_share_path 的值
                                val str = json.substring(json.indexOf("mini_share_path"))
                                // str starts at the key. s is the first colon and e is the first
                                // comma after the key. substring(s + 2, e - 1) drops the colon and
                                // the opening quote, and also the closing quote before the comma.
                                // Example: for mini_share_path":"pages\/a","x", s is 16, so the
                                // cut starts at 18 and ends before the last quote, giving
                                // pages\/a, which then becomes pages/a.
                                val s = str.indexOf(":")
                                val e = str.indexOf(",")
                                mini_share_path = str.substring(s + 2, e - 1)
                                mini_share_path = mini_share_path.replace("\\/", "/")
                                goods_picture = SafeJson().load(json).o("data").s("goods_picture")
                                // this.goodPop is set before build is replaced, so the !! cannot
                                // fail here.
                                handle(SafeJson().load(json), topView, this.goodPop!!)
                            } else {
                                // Shows the error message. A retry comes back through update,
                                // which calls the loader build again.
                                showRetry(msg)
                            }
                        }
            } else {
                showLoading()
                // The commander flash-sale request. It sends ID, the constant isCommander value
                // "2", the market user id, storeID and mGroupId, and then handles the response
                // exactly like the normal branch.
                EasyPost(mContext, "/api_app/goods_admin/commander_goods_detail_")
                        .add("id", ID)
                        .add("is_commander", isCommander)
                        .add("user_id", UserInfo(mActivity).getMarket())
                        .add("store_id", storeID)
                        .add("group_id", mGroupId)

                        .post { suc, msg ->
                            if (suc) {
                                val json = msg

                                // 从原始响应文本中截取 mini_share_path 的值
                                val str = json.substring(json.indexOf("mini_share_path"))
                                val s = str.indexOf(":")
                                val e = str.indexOf(",")
                                mini_share_path = str.substring(s + 2, e - 1)
                                mini_share_path = mini_share_path.replace("\\/", "/")
                                goods_picture = SafeJson().load(json).o("data").s("goods_picture")
                                handle(SafeJson().load(json), topView, this.goodPop!!)
                            } else {
                                showRetry(msg)
                            }
                        }
            }
        }
        update(topView)
        Handler().post { slideEnable(false) }
    }


    /**
     * Encodes the bitmap as JPEG and lowers the quality by 10 per pass while the result is over
     * 128 KiB (131072 bytes). The loop stops once quality reaches 10, so the lowest quality
     * actually used is 20. The last encoding is returned even if it is still too large.
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output)

        var bytes = output.toByteArray()
        // Each pass resets the stream first, so the bytes hold only the newest encoding.
        while (bytes.size > 1024 * 128 && quality != 10) {
            output.reset()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output)
            bytes = output.toByteArray()
            quality -= 10
        }

        // Recycling happens after every compress call, so once this returns with needRecycle true,
        // the caller must not use bmp again.
        if (needRecycle) {
            bmp.recycle()
        }

        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bytes
    }

    /**
     * Delegates to whichever build lambda is current: the setup lambda on the first call, and the
     * detail loader after that.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * Builds the page from the detail JSON. TabBox draws the head bar and the foot bar, headview7
     * is inflated into the box, and after layout (box.post) a GoodPager gets a web description
     * page and a comments list. The pager callback then fills the header through initHead and
     * binds the two radio buttons to the pager.
     */
    fun handle(json: SafeJson, topView: FrameLayout, goodPop: GoodPop) {
        val mActivity: Activity = this
        val mContext = topView.context

        // Defaults to -1 when the extra is absent. resetCartNum then hides the badge, and the
        // value is forwarded as is to the Store page.
        val cartNum = intent.getIntExtra("cartNum", -1)
        val box = TabBox().drawOn(topView)
                .head(R.layout.headbar3) {

                    mActivity.findViewById<View>(R.id.home).setOnClickListener {
                        // Sends clearPage as the result before going back, so the caller can act
                        // on a request to return home.
                        setResult(AppEvent().clearPage)
                        onBackPressed()
                    }
                    mActivity.findViewById<View>(R.id.share).setOnClickListener {
                        xcxShare()
                    }
                }
                .foot(R.layout.foot3) {
                    // The foot buttons all read from this data object captured at draw time, so
                    // later responses do not change them.
                    val mGoodsDetails = json.o("data")
                    mActivity.findViewById<View>(R.id.custom).setOnClickListener {
                        UdeskServer(mContext).open(mGoodsDetails.s("goods_name"), mGoodsDetails.s("store_name"), mGoodsDetails.s("goods_picture"), "")
                    }
                    mActivity.findViewById<View>(R.id.shop).setOnClickListener {
                        Pages(mContext, Store::class.java)
                                .with("cartNum", cartNum)
                                .with("store", mGoodsDetails.s("store_id"))
                                .openM()
                    }


                    // The favourite state starts from attention_state equal to "1" and is then
                    // tracked only on this page.
                    var isCollected = mGoodsDetails.s("attention_state") == "1"

                    val collectView = mActivity.findViewById<TextView>(R.id.collect)

                    val setCollectPic = {
                        if (isCollected) {

                            MyUtil().setTopDrawable(collectView, R.drawable.store_collection_h)

                        } else {

                            MyUtil().setTopDrawable(collectView, R.drawable.collection)

                        }
                    }

                    setCollectPic()


                    // A long press opens the favourites list, and a short press toggles the
                    // favourite.
                    collectView.setOnLongClickListener {
                        startActivity(Intent(mContext, MyCollect::class.java))
                        true
                    }
                    collectView.setOnClickListener {
                        // When logged in, the flag flips and the icon changes right away without
                        // waiting for the request's result. When not logged in, the login page
                        // opens and nothing changes.
                        if (UserInfo(mContext).getLogin()) {
                            if (isCollected) {
                                unCollect(mContext)
                            } else {
                                collectIt(mContext)
                            }
                            isCollected = !isCollected
                            setCollectPic()

                        } else {
                            Pages(mContext, LoginActivity::class.java).open()
                        }

                    }
                    mActivity.findViewById<View>(R.id.shopcart).setOnClickListener {
                        Pages(mContext, CartPage::class.java).open()
                    }
                    // Opens the purchase popup with all four ids, so the popup can tell normal
                    // purchases from group purchases.
                    mActivity.findViewById<View>(R.id.buy).setOnClickListener {
                        goodPop.showPop(goodID, storeID, ID, mGroupId)
                    }


                    val goodNum = mActivity.findViewById<TextView>(R.id.goodNum)

                    // Replaces the no-op placeholder, so the popup callback and onActivityResult
                    // can update the badge from now on. A count of 0 or -1 hides the badge.
                    resetCartNum = { num ->
                        if (num > 0) {
                            goodNum.text = num.toString()
                            goodNum.visibility = View.VISIBLE
                        } else {
                            goodNum.visibility = View.GONE
                        }
                    }


                    resetCartNum(cartNum)

                }
                .buildShadow()

        // Header content goes into the box before the pager is built. initHead later finds its
        // views (banner, title, timer) inside this box.
        View.inflate(mContext, R.layout.headview7, box)


        // The item count is the number of comments plus 1, because the extra last row is the "no
        // more" footer. For example, 3 comments give rows 0 to 3, and row 3 shows only the footer
        // text.
        val goodsArray = json.o("data").a("comments")
        box.post {
            GoodPager().build(
                    box, R.layout.itemweb, { v ->
                val url = json.o("data").s("goods_description_url")
                // The first pager page loads goods_description_url into its WebView.
                v.findViewById<WebView>(R.id.webView).loadUrl(url)
            },
                    { goodsArray.getSize() + 1 },
                    R.layout.item7,
                    {
                        // Runs once per created row. It stores each child view under a key so the
                        // bind step below can reach it without calling findViewById again.
                        val root = get("root") as View
                        put("head", root.findViewById<View>(R.id.head))
                        put("name", root.findViewById<View>(R.id.name))
                        put("time", root.findViewById<View>(R.id.time))
                        put("star", root.findViewById<View>(R.id.star))
                        put("content", root.findViewById<View>(R.id.content))
                        put("photoBar", root.findViewById<View>(R.id.photoBar))
                        put("noMore", root.findViewById<View>(R.id.nothing))


                    },
                    {
                        val cellData = this
                        val position = cellData["index"] as Int

                        //获取列表数据，设置给每个item中的相应TextView
                        val tvNoMore = cellData["noMore"] as TextView

                        // Only the footer row shows noMore. Every other row hides it and fills in
                        // the avatar, name, time, content and star rating from the comment at that
                        // index.
                        if (position == goodsArray.getSize()) {

                            tvNoMore.visibility = View.VISIBLE

                        } else {
                            tvNoMore.visibility = View.GONE

                            val json = goodsArray.get(position)

                            //glide加载图片

                            GlideHelper().load(mActivity, json.s("head_url"), cellData["head"] as ImageView)

                            (cellData["name"] as TextView).text = json.s("name")
                            (cellData["time"] as TextView).text = json.s("time")

                            (cellData["content"] as TextView).text = json.s("content")


                            val starBar = StarBar()

                            // Draws the comment's level as stars using the filled and empty
                            // drawables. The numeric arguments are passed through to StarBar as
                            // they are.
                            starBar.drawOn(cellData["star"] as FrameLayout).withPhoto(R.drawable.star_color, R.drawable.star).draw(20, 5, 5, false, json.i("level"))

                        }
                        // With no comments, the only row is the footer, and its text is replaced
                        // with the no-comments message.
                        if (goodsArray.getSize() == 0) {
                            tvNoMore.text = getString(R.string.noCommentNow)
                        }

                    }) { _, pager ->

                initHead(box, json)


                // radio1 and radio2 are bound in order to the two pager pages, so the tabs and the
                // swipe position stay in step.
                val group = box.findViewById<RadioGroup>(R.id.rg)
                val ids = arrayOf(R.id.radio1, R.id.radio2)

                BindHelper().bindViewPagerWithRadioGroup(pager, group, ids)


                // The content is revealed only after the header and the tabs are ready.
                showContainer()


            }
        }


    }


    private lateinit var mMinuteTv: TextView//倒计时 时:分:秒
    private lateinit var mSecondTv: TextView

    /**
     * Countdown tick. Each message 1 lowers mTime, writes hours, minutes and seconds, and posts
     * the next tick 1 s later. When mTime is already 0, nothing is written and no further tick is
     * sent.
     */
    private val mHandle = Handler(Handler.Callback { msg ->
        if (msg.what == 1) {
            if (mTime != 0) {
                mTime--

                if (mTime < 10L) {
                    mHourTv.text = "00"
                    mMinuteTv.text = "00"
                    mSecondTv.text = "0${mTime}"
                } else if (mTime < 60L) {
                    mHourTv.text = "00"
                    mMinuteTv.text = "00"
                    mSecondTv.text = mTime.toString()
                } else if (mTime in 60..3599) {
                    // Under one hour, the hour is fixed at "00", the minute is written without
                    // padding and the second is padded to two digits.
                    val min = mTime / 60
                    if (mTime % 60 < 10L) {
                        mHourTv.text = "00"
                        mMinuteTv.text = min.toString()
                        mSecondTv.text = "0${mTime % 60}"
                    } else {
                        mHourTv.text = "00"
                        mMinuteTv.text = min.toString()
                        mSecondTv.text = (mTime % 60).toString()
                    }
                } else if (mTime >= 3600) {
                    // Example: mTime 3725 gives hour 1, minute 125 / 60 = 2 shown as "02", and
                    // second 5 shown as "05".
                    val hour = mTime / 3600
                    val min = mTime % 3600 / 60
                    if (mTime % 60 < 10) {
                        mHourTv.text = hour.toString()
                        if (min < 10) {
                            mMinuteTv.text = "0$min"
                        } else {
                            mMinuteTv.text = min.toString()
                        }
                        mSecondTv.text = "0${mTime % 60}"
                    } else {
                        mHourTv.text = hour.toString()
                        if (min < 10) {
                            mMinuteTv.text = "0$min"
                        } else {
                            mMinuteTv.text = min.toString()
                        }
                        mSecondTv.text = (mTime % 60).toString()
                    }
                }

                // The next tick goes back to this same handler, which onDestroy clears by removing
                // message 1.
                msg.target.sendEmptyMessageDelayed(1, 1000)
            }
        }
        true
    })

    /**
     * Counts down the difference between stop and start, one per second. The guard makes only the
     * first call take effect.
     */
    private fun initTimeData(startTime: Int, stopTime: Int) {
        if (!mTimeStatus) {
            mTimeStatus = true
            mTime = stopTime - startTime
            mHandle.sendEmptyMessage(1)
        }
    }

    /**
     * Fills the header views from the detail data: the banner, title, store, prices with
     * strike-through, stock, monthly orders and countdown. It also wires up the property,
     * spec-link and share buttons. It must run after headview7 is inflated into topView.
     */
    fun initHead(topView: View, json: SafeJson) {
        val mContext: Context = this
        val pictureList = json.o("data").a("goods_picture_list")

        // The banner is built only when there are pictures, and each list entry is turned into a
        // URL string.
        if (pictureList.getSize() != 0) {
            val pictureUrls = Array(pictureList.getSize(), { "" })
            for (i in 0..pictureUrls.lastIndex) {
                pictureUrls[i] = pictureList.get(i).toString()
            }
            Banner(topView.findViewById(R.id.banner), R.drawable.point2, pictureUrls) { }.build()
        }
        // 各个TextView放在各自对应的地方
        val tvTitle = topView.findViewById<TextView>(R.id.title)
        val tvContent = topView.findViewById<TextView>(R.id.content)
        val priceTv = topView.findViewById<TextView>(R.id.price)
        val oldPriceTv = topView.findViewById<TextView>(R.id.oldPrice)
        val tvOrder = topView.findViewById<TextView>(R.id.count)
        val originPriceTv = topView.findViewById<TextView>(R.id.origin_price)


        // Assigned here before initTimeData sends the first tick that writes to these views.
        mHourTv = topView.findViewById(R.id.hour_tv)
        mMinuteTv = topView.findViewById(R.id.minute_tv)
        mSecondTv = topView.findViewById(R.id.second_tv)


        // A stop_time of -1 hides the timer row. Any other value starts the countdown once.
        if (json.o("data").i("stop_time") != -1) {
            // 初始化倒计时数据
            initTimeData(json.o("data").i("start_time"), json.o("data").i("stop_time"))
        } else {
            topView.findViewById<LinearLayout>(R.id.time_ll).visibility = View.GONE
        }
        topView.findViewById<TextView>(R.id.new_price_tv).text = "￥${json.o("data").s("retail_price")}"
        topView.findViewById<TextView>(R.id.old_price_tv).text = "￥${json.o("data").s("Y_goods_price")}"
        // The prefix and the suffix wrap the stock value with the words meaning "remaining" and
        // "portions".
        topView.findViewById<TextView>(R.id.surplus_tv).text = "剩余${json.o("data").s("stock")}份"
        topView.findViewById<TextView>(R.id.old_price_tv).paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        val paint: TextPaint = originPriceTv.paint
        paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        tvTitle.text = "${json.o("data").s("goods_name")}  ${json.o("data").s("attr_name_list")}"
        tvContent.text = json.o("data").s("store_name")
        val retailPrice = json.o("data").s("retail_price")
        val originPrice = json.o("data").s("origin_price")
        // The original price is shown only when both prices are present and it is higher than the
        // retail price. For example, an original price of 12.5 against a retail price of 9.9 is
        // shown, while 9.9 against 9.9 leaves the view blank.
        if (!retailPrice.isEmpty() && !originPrice.isEmpty()) {
            if (originPrice.toFloat() > retailPrice.toFloat()) {
                originPriceTv.text = json.o("data").s("origin_price")
            }
        }
        val tradePrice = json.o("data").s("trade_price")
        // Formats the price with R.string.price and, when a unit is given, adds "/unit" in grey
        // through HTML. An empty unit adds nothing.
        fun priceText(p: String, oldP: String): Spanned {
            val trade = if (oldP != "") "<font color=\"#C9C9C9\">/${oldP}</font>" else ""
            val string = getString(R.string.price, p) + trade
            return Html.fromHtml(string)
        }
        priceTv.text = priceText(retailPrice, json.o("data").s("unit_name"))
        oldPriceTv.text = tradePrice
        tvOrder.text = getString(R.string.countMonth, json.o("data").s("ordered_count"))
        /**
         * 规格属性点击
         */


        topView.findViewById<View>(R.id.tv_property).setOnClickListener {
            // Opens the same purchase popup as the foot's buy button.
            goodPop!!.showPop(goodID, storeID, ID, mGroupId)
        }
        val tradeText = topView.findViewById<TextView>(R.id.trade_text)
        tradeText.text = json.o("data").s("trade_text")


        /**
         * 规格链接点击：无链接时返回上一页
         */
        val linkView = topView.findViewById<View>(R.id.link)
        val url = json.o("data").s("goods_spec_url")

        // With no spec URL, the link returns to the caller with a clearPage result and msg set to
        // true. Otherwise it opens the URL in WebPage.
        if (url.isEmpty()) {
            linkView.setOnClickListener {
                setResult(AppEvent().clearPage, Intent().putExtra("msg", true))
                onBackPressed()
            }
        } else {
            linkView.setOnClickListener {
                Pages(mContext, WebPage::class.java).with("url", url).open()
            }
        }

        val share = json.o("data").s("goods_description_url")

        // The wechat and friend buttons live in the wx_share overlay, so they are found on the
        // activity rather than in topView. They share the same link and differ only in the last
        // flag: true for wechat and false for friend. onBackPressed is called first, then the
        // share.
        findViewById<View>(R.id.wechat).setOnClickListener {
            onBackPressed()
            ShareUtil().share(mContext, json.o("data").s("goods_name"), "", "", share, true)
        }
        findViewById<View>(R.id.friend).setOnClickListener {
            onBackPressed()
            ShareUtil().share(mContext, json.o("data").s("goods_name"), "", "", share, false)
        }
    }

    /**
     * Adds this goods and store as a type "2" favourite for the market user. It shows a success
     * toast, or an error toast that includes the server message when there is one.
     */
    fun collectIt(context: Context) {
        EasyPost(context, "/api_app/client/add_attention")
                .add("user_id", UserInfo(context).getMarket()).add("type", "2")
                .add("goods_id", goodID)
                .add("store_id", storeID)
                .post { succ, msg ->
                    if (succ) {
                        MyUtil().toastOne(context, getString(R.string.collectSuc))
                    } else {
                        MyUtil().toastOne(context, if (msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg))
                    }
                }
    }

    /**
     * The reverse of collectIt: the same parameters sent to the delete endpoint, with the same
     * kind of toasts.
     */
    fun unCollect(context: Context) {
        EasyPost(context, "/api_app/client/del_attention")
                .add("user_id", UserInfo(context).getMarket()).add("type", "2")
                .add("goods_id", goodID)
                .add("store_id", storeID)
                .post { succ, msg ->
                    if (succ) {
                        MyUtil().toastOne(context, getString(R.string.unCollectSuc))
                    } else {
                        MyUtil().toastOne(context, if (msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg))
                    }
                }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops a countdown that is still running, so no tick writes to the views after the page
        // is gone.
        mHandle.removeMessages(1)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing intent or extra gives -1, which skips the forwarding below.
        val cartNum = data?.getIntExtra("cartNum", -1) ?: -1
        // A cart count returned from the event request is passed on to this activity's own caller
        // and updates the badge.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && cartNum != -1) {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))
            resetCartNum(cartNum)
        }
        // Returning from the cart flow with isAddAddres set to true repeats the add-to-cart
        // through the popup.
        if (requestCode == AppEvent().goCart && resultCode == AppEvent().cartBack) {
            if (data!!.getBooleanExtra("isAddAddres", false)) {
                myGoodPop!!.addCart()
            }
        }
    }

}
