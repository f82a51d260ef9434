/*
 * Shows one store's page: a paged goods list under a store header, a cart-count badge, and a
 * coupon dialog. initial reads the store id and cart count from the intent and wires GoodPop so
 * that each new cart count becomes this page's result and the badge value. It then calls build,
 * which joins the loading, retry and empty views with LoadMoreHelper and ListBuilder; every
 * successful page response is also fed to the header renderer. Coupons are fetched once at
 * start-up. onActivityResult passes cart counts from child pages back to the opener, and collectIt
 * and unCollect follow or unfollow the store.
 */
package valraro.cyg.client.ui.index

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.ArrayList
import java.util.HashMap
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.LoadMoreHelper
import valraro.cyg.client.support.web.EasyPost

class Store : PageActivity() {
    /**
     * Kept in a field so onActivityResult can call addCart after the cart page returns; it is null
     * until initial has run.
     */
    private var myGoodPop: GoodPop? = null
    /**
     * Starts as a no-op and is replaced in initial once the goodNum view exists, so calls made
     * before that change nothing on screen.
     */
    private var resetCartNum: (num: Int) -> Unit = {}
    /**
     * Stays empty when the intent has no "store" extra, and is then sent as is in every request
     * below.
     */
    private var mStoreID = "" //当前店铺id

    override fun layout() = R.layout.store

    override fun initial() {
        mStoreID = intent.getStringExtra("store") ?: ""
        // This is -1 when the extra is absent; resetCartNum hides the badge for any value of 0 or
        // less, so -1 and 0 both show no badge.
        val cartNum = intent.getIntExtra("cartNum", -1)

        val activity = this
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        // The insets from addFitEvent pad the head at the top and the foot at the bottom, so
        // neither is drawn under those inset areas.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        // The callback gets the new cart count, stores it as this activity's result for the
        // opener, and shows it on the badge.
        val goodPop = GoodPop(findViewById(R.id.goodPop), true, {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", it))
            resetCartNum(it)
        })
        myGoodPop = goodPop

        val goodNum = findViewById<TextView>(R.id.goodNum)
        resetCartNum = {
            if (it > 0) {
                goodNum.text = it.toString()
                goodNum.visibility = View.VISIBLE
            } else {
                goodNum.visibility = View.GONE
            }
        }
        // Shows the count passed in by the opener.
        resetCartNum(cartNum)

        //列表
        build(
            findViewById(R.id.listBox), R.layout.item6, {
                // viewBind stores each item's child views in the per-item map under string keys,
                // so dataBind can read them back by cast.
                val root = it["root"] as View
                it["image"] = root.findViewById<ImageView>(R.id.image)
                it["name"] = root.findViewById<TextView>(R.id.name)
                it["price"] = root.findViewById<TextView>(R.id.price)
                it["oldPrice"] = root.findViewById<TextView>(R.id.oldPrice)
                it["add"] = root.findViewById<View>(R.id.add)
                it["tv_recommend"] = root.findViewById<View>(R.id.tv_recommend)
            }, { dataList, it ->
                val data = dataList[it["index"] as Int]

                // goodsID is captured per item, so the click listeners below open or add the good
                // of this row.
                val goodsID = data.s("goods_id")
                GlideHelper().load(activity, data.s("goods_picture"), it["image"] as ImageView)
                val tvRecommend = it["tv_recommend"] as TextView
                // Only the exact string "1" shows the recommend tag; every other value hides it.
                if (data.s("is_recommend") == "1") {
                    tvRecommend.visibility = View.VISIBLE
                } else {
                    tvRecommend.visibility = View.GONE
                }
                (it["name"] as TextView).text = data.s("goods_name")

                val tvPrice = it["price"] as TextView
                // The price is filled into the R.string.price template.
                tvPrice.text = getString(R.string.price, data.s("goods_price"))

                val tvOldPrice = it["oldPrice"] as TextView
                // The oldPrice view shows trade_text. In the when below, types "0" and "1" show
                // only the price, "2" only the trade text, and "3" both. Any other value leaves
                // both views as they were.
                tvOldPrice.text = data.s("trade_text")

                //按商品类型显示价格或交易文案
                when (data.s("good_type")) {
                    "0" -> {
                        tvPrice.visibility = View.VISIBLE
                        tvOldPrice.visibility = View.GONE
                    }
                    "1" -> {
                        tvPrice.visibility = View.VISIBLE
                        tvOldPrice.visibility = View.GONE
                    }
                    "2" -> {
                        tvPrice.visibility = View.GONE
                        tvOldPrice.visibility = View.VISIBLE
                    }
                    "3" -> {
                        tvPrice.visibility = View.VISIBLE
                        tvOldPrice.visibility = View.VISIBLE
                    }
                }

                (it["root"] as View).setOnClickListener {
                    MyUtil().log("click")
                    // Opens the Goods page with this good's id and the current store id.
                    Pages(activity, Goods::class.java).with("goods_id", goodsID).with("store", mStoreID).openM()
                }

                (it["add"] as View).setOnClickListener {
                    // The add button opens GoodPop for this good instead of navigating away.
                    goodPop.showPop(goodsID, mStoreID)
                }
            }, {
                // dataHandler picks the array data.goods_data out of each page response as that
                // page's items.
                it.o("data").a("goods_data")
            }, { page, callBack ->
                EasyPost(activity, "/api_app/user/get_store_detail")
                    .add("store_id", mStoreID)
                    .add("user_id", UserInfo(activity).market)
                    .add("page", page.toString())
                    .post(callBack)
            }, {
                // headPadding is added to the top inset for each view passed to fit; for example,
                // headPadding 144 and top inset 72 give a top padding of 216.
                val headPadding = MyUtil().dp2px(activity, 48f)
                addFitEvent { top, bottom ->

                    for (view in it) {
                        view.setPadding(0, headPadding + top, 0, bottom)
                    }
                }
            }
        )

        // Only the coupon dialog's button calls this. On success it toasts a fixed text; on
        // failure it toasts the server message, or a fallback text when the message is empty.
        val takeCoupon = {
            EasyPost(activity, "/api_app/client/take_coupon")
                .add("store_id", mStoreID)
                .add("user_id", UserInfo(activity).market)
                .post { success, msg ->
                    if (success) {
                        MyUtil().toast(activity, "领取成功")
                    } else {
                        MyUtil().toast(activity, if (msg.isEmpty()) "出错了" else msg)
                    }
                }
        }
        // Runs once per initial. The response text is parsed here and data.coupon_list is read
        // from it.
        EasyPost(activity, "/api_app/client/get_coupon")
            .add("store_id", mStoreID)
            .add("user_id", UserInfo(activity).market)
            .post { success, msg ->
                if (success) {
                    val couponList =
                            SafeJson().load(msg).o("data").o("coupon_list")

                    // The dialog appears only for a non-empty list; an empty list or a failed
                    // request shows nothing.
                    if (couponList.size > 0) {

                        // Builder.show() creates and shows the dialog, and setContentView then
                        // replaces its layout with the inflated coupon view.
                        val dialog = AlertDialog.Builder(activity, R.style.CustomDialogStyle).show()
                        val contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_get_coupon, null, false)
                        dialog.setContentView(contentView)
                        dialog.show()
                        val btGetCoupon = contentView.findViewById<TextView>(R.id.bt_get_coupon)
                        // Tapping requests the coupons and dismisses the dialog at once, without
                        // waiting for the reply.
                        btGetCoupon.setOnClickListener {
                            takeCoupon()
                            dialog.dismiss()
                        }

                        val flContent = contentView.findViewById<FrameLayout>(R.id.fl_content)
                        // The coupon rows are drawn into fl_content with one row per entry in
                        // couponList.
                        val draw = ListBuilder().simple()
                        draw.drawOn(flContent)
                                .onLayout(R.layout.item_get_coupon)
                                .onSize { couponList.size }
                                .bindView {
                                    val root = this["root"] as View
                                    this["iv_image"] = root.findViewById<ImageView>(R.id.iv_image)
                                    this["tv_name"] = root.findViewById<TextView>(R.id.tv_name)
                                    this["tv_coupon_end_time"] = root.findViewById<TextView>(R.id.tv_coupon_end_time)
                                    this["tv_coupon_type_name"] = root.findViewById<TextView>(R.id.tv_coupon_type_name)
                                    this["tv_reduce_amount"] = root.findViewById<TextView>(R.id.tv_reduce_amount)
                                }.bindData {
                                    // The row position comes from the map's "index" entry.
                                    val data = couponList.get(this["index"] as Int)
                                    val endTime = this["tv_coupon_end_time"] as TextView
                                    // The validity text is the start and end dates joined by "--".
                                    endTime.text = "有效期：" + data.s("coupon_start_date") + "--" + data.s("coupon_end_date")
                                    (this["tv_name"] as TextView).text = data.s("name")
                                    (this["tv_coupon_type_name"] as TextView).text = data.s("coupon_type_name")
                                    (this["tv_reduce_amount"] as TextView).text = data.s("reduce_amount")
                                    GlideHelper().load(activity, data.s("target_url"), this["iv_image"] as ImageView)

                                }.build()
                    }
                }
            }

    }

    /**
     * Adds loadmore_content and the store_nothing view into box and exposes the state switchers
     * through the returned tools map. It hands them to LoadMoreHelper together with a factory that
     * builds the list, with a store head, the item rows and a load-more foot. The request wrapper
     * also sends each successful response to the header.
     */
    private fun build(box: FrameLayout,
                      itemLayout: Int,
                      viewBind: (HashMap<String, Any>) -> Unit,
                      dataBind: (ArrayList<SafeJson>, HashMap<String, Any>) -> Unit,
                      dataHandler: (json: SafeJson) -> SafeJson,
                      request: (page: Int, callback: (Boolean, String) -> Unit) -> Unit,
                      fit: (controllers: Array<View>) -> Unit): HashMap<String, () -> Unit> {
        val context = box.context
        val tools = HashMap<String, () -> Unit>()
        // When a tools entry is missing, this fallback makes invoking it do nothing.
        val nilEvent = {}

        // loadmore_content is added first and the nothing view on top; the findViewById calls
        // below search both.
        box.addView(View.inflate(context, R.layout.loadmore_content, null))
        val nothing = View.inflate(context, R.layout.store_nothing, null)
        // It stays invisible until one of the state switchers sets it.
        nothing.visibility = View.INVISIBLE
        box.addView(nothing)

        ////////////////     loading retry box nothing   ///////////////

        val loading = box.findViewById<View>(R.id.loading)
        val retry = box.findViewById<View>(R.id.retry)
        val retryTip = box.findViewById<TextView>(R.id.retryTip)
        val retryBtn = box.findViewById<TextView>(R.id.retryBtn)
        val list = box.findViewById<FrameLayout>(R.id.box)

        // showLoading does not touch the list's visibility.
        tools["showLoading"] = {
            loading.visibility = View.VISIBLE
            retry.visibility = View.GONE
            nothing.visibility = View.GONE
        }

        // "update" is never set in this method, so it is looked up at click time. If the map still
        // lacks it, a click only shows the loading state.
        retryBtn.setOnClickListener {
            (tools["showLoading"] ?: nilEvent)()
            (tools["update"] ?: nilEvent)()
        }

        // The nothing view gets its own copy of the store header through renderHead, so store info
        // still shows when the store has no goods.
        tools["showNothing"] = {
            loading.visibility = View.GONE
            retry.visibility = View.GONE
            list.visibility = View.GONE
            nothing.visibility = View.VISIBLE

        }

        // An empty message shows the generic error text; otherwise the message is filled into the
        // errorWith template.
        val showRetry = {
            msg: String ->
            retryBtn.text = context.getString(R.string.retry)
            retryTip.text = if (msg == "") {
                context.getString(R.string.error)
            } else {
                context.getString(R.string.errorWith, msg)
            }

            loading.visibility = View.GONE
            retry.visibility = View.VISIBLE
            list.visibility = View.GONE
            nothing.visibility = View.GONE
        }

        tools["showContainer"] = {
            loading.visibility = View.GONE
            retry.visibility = View.GONE
            list.visibility = View.VISIBLE
            nothing.visibility = View.GONE
        }

        ////////////////     head  box     ///////////////

        val renderHead = {
            msg: String, root: View ->
            val image = root.findViewById<ImageView>(R.id.image)
            val stopTip = root.findViewById<TextView>(R.id.stopTip)
            val name = root.findViewById<TextView>(R.id.name)
            val tip = root.findViewById<TextView>(R.id.tip)
            val saleMonth = root.findViewById<TextView>(R.id.saleMonth)
            val follow = root.findViewById<TextView>(R.id.follow)
            val like = root.findViewById<CheckBox>(R.id.like)
            var isLike = false
            like.setOnClickListener {
                // The local flag and the checkbox flip right after the request is sent, whatever
                // the request's result.
                if (isLike) {
                    unCollect(context)
                } else {
                    collectIt(context)
                }
                isLike = !isLike
                like.isChecked = isLike
            }

            val json = SafeJson().load(msg).o("data").o("store_data")

            if (json.s("is_disabled") == "1") {
                // A disabled store shows its disable reason above the header.
                stopTip.text = json.s("disable_reason")
                stopTip.visibility = View.VISIBLE
            } else {
                stopTip.visibility = View.GONE
            }

            GlideHelper().load(this@Store, json.s("store_logo_url"), image)
            name.text = json.s("store_name").let {
                // Names of 7 or more characters become their first 6 plus "...": "ABCDEFGH"
                // becomes "ABCDEF...". Names of 6 or fewer are shown whole.
                if (it.length >= 7) {
                    it.substring(0, 6) + "..."
                } else {
                    it
                }
            }


            tip.text = json.s("store_desc")
            saleMonth.text = json.s("sales_num")
            follow.text = json.s("attention_num")
            isLike = json.s("attention_state") == "1"
            like.isChecked = isLike

        }

        ////////////////     recycler    foot     ///////////////

        //head数据缓存(有可能在recycler前初始化）
        var headData = ""
        // The request can answer before the list head is inflated, so until then buildHead caches
        // the response in headData and renders the nothing view's head (an empty store shows no
        // list head); once the head exists it is replaced with a renderer that keeps caching, so a
        // rebound head applies the newest response.
        var buildHead: ((String) -> Unit) = { headData = it; renderHead(it, nothing) }

        // LoadMoreHelper gets the list container, the tools map, showRetry, the list factory, the
        // data extractor and the wrapped request.
        val helper = LoadMoreHelper()
        helper.build(list,
                tools,
                showRetry,
                { data, buildFoot ->
                    //主体构建

                    val draw = ListBuilder()
                    // The factory receives the current data list; onSize reads data.size each time
                    // it is asked, so it follows changes to that list.
                    val controller = draw.complex()
                            .draw(list)
                            .head(R.layout.headview8) { headView ->
                                buildHead = {
                                    headData = it
                                    renderHead(it, headView)
                                    renderHead(it, nothing)
                                }

                                // A response that came before the head was inflated is cached in
                                // headData and rendered here.
                                if (headData != "") buildHead(headData)
                            }
                            .onLayout(itemLayout)
                            .onSize { data.size }
                            .bindView(viewBind)
                            .bindData { dataBind(data, this) }
                            .foot(R.layout.easyloadmore) {

                                // buildFoot gets two lambdas: the first shows the loading spinner,
                                // the second the end marker.
                                val loading = it.findViewById<View>(R.id.loading)
                                val endLoad = it.findViewById<View>(R.id.endLoad)
                                buildFoot.invoke({
                                    loading.visibility = View.VISIBLE
                                    endLoad.visibility = View.GONE
                                }, {
                                    loading.visibility = View.GONE
                                    endLoad.visibility = View.VISIBLE
                                })
                            }
                            .build()

                    // These four views get the head padding from fit each time the factory runs.
                    fit.invoke(arrayOf(loading, retry, nothing, controller.recyclerView()))
                    // The built controller is returned to LoadMoreHelper.
                    return@build controller
                },
                {
                    // This passes each page response on to the caller's dataHandler.
                    dataHandler.invoke(it)
                },
                { page, callback ->
                    request.invoke(page, { b, s ->
                        if (b) {
                            // Only successful responses reach the header, and the whole response
                            // text is passed; failures go to the callback alone.
                            buildHead.invoke(s)
                        }
                        callback.invoke(b, s)
                    })
                })
        // The caller in initial ignores this map.
        return tools
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is -1 when there is no result intent or it has no cart count.
        val cartNum = data?.getIntExtra("cartNum", -1) ?: -1
        // A result carrying a cart count is stored as this page's own result for its opener and
        // shown on the badge.
        if (requestCode == AppEvent().event && resultCode == AppEvent().msg && cartNum != -1) {
            setResult(AppEvent().msg, Intent().putExtra("cartNum", cartNum))
            resetCartNum(cartNum)
        }

        // When the goCart request comes back with cartBack and isAddAddres set, GoodPop's addCart
        // runs again.
        if (requestCode == AppEvent().goCart && resultCode == AppEvent().cartBack) {

            if (data!!.getBooleanExtra("isAddAddres", false)) {

                myGoodPop!!.addCart()
            }
        }

    }


    /**
     * Posts add_attention with type "1" for the current store. On failure it shows the server
     * message in the errorWith template, or the generic error text when the message is empty.
     */
    fun collectIt(context: Context) {
        EasyPost(context, "/api_app/client/add_attention").add("user_id", UserInfo(context).market)
                .add("type", "1").add("store_id", mStoreID).post { success, msg ->
            if (success) {
                MyUtil().toast(context, getString(R.string.collectSuc))
            } else {
                MyUtil().toast(context, if (msg.isEmpty()) {
                    getString(R.string.error)
                } else {
                    getString(R.string.errorWith, msg)
                })
            }
        }
    }

    /**
     * This mirrors collectIt but posts del_attention and toasts the unCollectSuc text on success.
     */
    fun unCollect(context: Context) {
        EasyPost(context, "/api_app/client/del_attention").add("user_id", UserInfo(context).market)
                .add("type", "1").add("store_id", mStoreID).post { success, msg ->
            if (success) {
                MyUtil().toast(context, getString(R.string.unCollectSuc))
            } else {
                MyUtil().toast(context, if (msg.isEmpty()) {
                    getString(R.string.error)
                } else {
                    getString(R.string.errorWith, msg)
                })
            }
        }
    }
}
