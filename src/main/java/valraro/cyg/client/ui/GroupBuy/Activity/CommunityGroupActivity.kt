/*
 * Shows a community group-buying page. It gets a location fix, posts the coordinates to the
 * server, and fills a goods list, a header with commander details, a category grid, a countdown
 * and a coupon banner. WebActivity hands over the content container. The first call inflates the
 * layout and wires the lists and header, and later calls only reload. Every onResume checks
 * whether location is on, then either loads or asks the user to open location settings. A
 * successful response is parsed into mBean, which the goods, category, share and copy handlers
 * read afterwards. The countdown runs as a chain of one-second messages on mHandle, and onDestroy
 * cuts that chain.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.location.AMapLocation
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.Banner
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.CommunityGroupBean
import valraro.cyg.client.ui.GroupBuy.Utils.GPSUtils
import valraro.cyg.client.ui.GroupBuy.Utils.LocalUtil
import valraro.cyg.client.ui.GroupBuy.Utils.WxShardUtils
import valraro.cyg.client.ui.GroupBuy.adapter.CommumityGroupAdapter
import valraro.cyg.client.ui.GroupBuy.adapter.CommumityGroupHeaderAdapter
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.index.Goods

class CommunityGroupActivity : WebActivity() {
    lateinit var mCommumityGroupAdapter: CommumityGroupAdapter
    lateinit var mCommumityGroupHeaderAdapter: CommumityGroupHeaderAdapter
    /**
     * Assigned only in the success branch of loadData. Every click handler that reads it needs a
     * load to have finished first.
     */
    lateinit var mBean: CommunityGroupBean
    private lateinit var mHeaderPhotoIv: ImageView
    private lateinit var mHeaderShardView: View
    private lateinit var mHeaderNameTv: TextView
    private lateinit var mHeaderMarketTv: TextView
    private lateinit var mHeaderHourTv: TextView
    private lateinit var mHeaderMinuteTv: TextView
    private lateinit var mHeaderSecondTv: TextView
    private lateinit var mHeaderCopyBtn: Button
    /**
     * Shown only while the latest response has an empty goods_data. It stays hidden otherwise.
     */
    lateinit var mHeaderNoGoodTv: TextView
    /**
     * Seconds left in the countdown. It is set once from stoptime minus time, and each handler
     * tick lowers it by one until it reaches 0.
     */
    private var mTime: Int = 0
    /**
     * Set when the countdown starts and never cleared in this class, so only the first successful
     * load starts the timer. Later loads refresh the lists and header but leave the running count
     * alone.
     */
    private var mTimeStatus: Boolean = false
    private fun layoutID(): Int = R.layout.activity_community_group

    // Builds the page once; afterwards (the retry) it reloads
    private var build: (FrameLayout) -> Unit = {
        build = { loadData() }
        val context = this
        val confirmView = View.inflate(context, R.layout.confirm, null) as FrameLayout
        confirmView.visibility = View.GONE
        addFitEvent { top: Int, bottom: Int ->
            confirmView.setPadding(0, top, 0, bottom)
        }
        findViewById<FrameLayout>(R.id.main).addView(confirmView)
        it.addView(View.inflate(context, layoutID(), null))
        initRecycle()
        initHeaderView()
        findViewById<LinearLayout>(R.id.mCgSearchLl).setOnClickListener {
            Pages(context, SearchActivity::class.java).open()
        }
    }

    /**
     * Delegates to build, so the first call constructs the page and each later call goes straight
     * to loadData.
     */
    override fun update(container: FrameLayout) {
        build(container)
    }

    /**
     * Must run before initHeaderView, because that adds the header to the adapter created here.
     * The adapter starts with no data until loadData calls setNewData.
     */
    fun initRecycle() {
        val mCommumityGroupRv = findViewById<RecyclerView>(R.id.mCommumityGroupRv)
        mCommumityGroupRv.layoutManager = LinearLayoutManager(this)
        mCommumityGroupAdapter = CommumityGroupAdapter(null)
        mCommumityGroupRv.adapter = mCommumityGroupAdapter

        // Reads mBean.goods_data at the clicked position, the same list handed to setNewData. It
        // adds the group's group_id from the bean itself.
        mCommumityGroupAdapter.setOnItemClickListener { adapter, view, position ->
            Pages(this, Goods::class.java)
                    .with("id", mBean.goods_data[position].id)
                    .with("goods_id", mBean.goods_data[position].goods_id)
                    .with("group_id", mBean.group_id)
                    .with("store", mBean.goods_data[position].store_id)
                    .openM()
        }
    }

    /**
     * The header is inflated without a parent, so its layout params are set by hand before it is
     * added to the goods adapter. The views kept in fields are filled later by initView, initCopy
     * and the countdown.
     */
    private fun initHeaderView() {
        val headerView = layoutInflater.inflate(R.layout.community_group_header_layout, null)
        mHeaderPhotoIv = headerView.findViewById(R.id.header_cg_photo_iv)
        mHeaderNameTv = headerView.findViewById(R.id.header_cg_name_tv)
        mHeaderMarketTv = headerView.findViewById(R.id.header_cg_market_tv)
        mHeaderHourTv = headerView.findViewById(R.id.header_cg_hour_tv)
        mHeaderMinuteTv = headerView.findViewById(R.id.header_cg_minute_tv)
        mHeaderSecondTv = headerView.findViewById(R.id.header_cg_second_tv)
        mHeaderNoGoodTv = headerView.findViewById(R.id.cgh_no_good_tv)
        mHeaderCopyBtn = headerView.findViewById(R.id.header_cg_copy_btn)
        val layout = headerView.findViewById<FrameLayout>(R.id.photoBar)
        headerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Adds the header to the goods adapter, which is why initRecycle must run first.
        mCommumityGroupAdapter.addHeaderView(headerView)
        headerView.findViewById<View>(R.id.nearby_view).setOnClickListener { Pages(this, NearbyRegimentActivity::class.java).open() }
        mHeaderShardView = headerView.findViewById(R.id.shard_view)
        val rv = headerView.findViewById<RecyclerView>(R.id.cgh_rv)
        initHeaderRv(rv)
        initBanner(layout)
    }

    private fun initHeaderRv(rv: RecyclerView) {
        // The category grid lays out five entries per row.
        rv.layoutManager = GridLayoutManager(this, 5)
        mCommumityGroupHeaderAdapter = CommumityGroupHeaderAdapter(null)
        rv.adapter = mCommumityGroupHeaderAdapter
        // The clicked position is sent as childCount, so the target receives the index in
        // navi_list order. The group_id comes from the latest bean.
        mCommumityGroupHeaderAdapter.setOnItemClickListener { adapter, view, position ->
            Pages(this, CateTabActivity::class.java)
                    .with("childCount", position)
                    .with("group_id", mBean.group_id)
                    .open()
        }
    }

    /**
     * Runs on every return to the page, so the location fix and the request repeat each time. With
     * location off, the openGPS dialog appears instead.
     */
    override fun onResume() {
        super.onResume()
        if (GPSUtils.isOPen(this)) {
            loadData()
        } else {
            openGPS()
        }
    }

    /**
     * Starts a fresh LocalUtil fix on each call. The listener then posts the user's market, a
     * fixed is_commander of 2 and the coordinates. On success, the page is parsed and filled.
     * Either of two fixed login messages opens LoginActivity. Any other failure shows retry with
     * the server's text.
     */
    fun loadData() {
        val util = LocalUtil(this)
        util.startLocation()
        util.setOnLocationListener(object : LocalUtil.OnLocationListener {
            override fun onLocation(lng: Double, lat: Double, aMapLocation: AMapLocation, error: String, address: String) {
                // A failed fix (error holds the failure mark) has no point to post.
                if (error.isNotEmpty()) {
                    showRetry(error)
                    return
                }
                showLoading()
                EasyPost(this@CommunityGroupActivity, "/api_app/client/click_team_activity")
                        .add("user_id", UserInfo(this@CommunityGroupActivity).market)
                        .add("is_commander", "2")
                        .add("latitude", lat.toString())
                        .add("longitude", lng.toString())
                        .post { b: Boolean, s: String ->
                            if (b) {
                                showContainer()
                                // The data object is taken back out as a JSON string so Gson can
                                // map it onto CommunityGroupBean.
                                val d = SafeJson().load(s).o("data").s()
                                mBean = Gson().fromJson(d, CommunityGroupBean::class.java)
                                mCommumityGroupAdapter.setNewData(mBean.goods_data)
                                // An empty goods_data shows the header's empty-state text.
                                if (mBean.goods_data.size == 0) {
                                    mHeaderNoGoodTv.visibility = View.VISIBLE
                                } else {
                                    mHeaderNoGoodTv.visibility = View.GONE
                                }
                                // navi_list feeds the five-column category grid in the header.
                                mCommumityGroupHeaderAdapter.setNewData(mBean.navi_list)
                                initView(mBean)
                                // Seconds left come from the difference of the two fields. For
                                // example, time 1000 and stoptime 4725 give 3725. Because of
                                // mTimeStatus, only the first load gets here with effect.
                                initTimeData(mBean.time, mBean.stoptime)
                                // Rebinds the copy button so the copied text reflects this
                                // response.
                                initCopy(mBean)
                            } else if ("登陆过期,请重新登录" == s || "登录超时，请重新登录" == s) {
                                Pages(this@CommunityGroupActivity, LoginActivity::class.java).open()
                            } else {
                                showRetry(s)
                            }
                        }
            }
        })
    }

    /**
     * Loads the commander photo as a circle and sets the name and market texts. It replaces the
     * share listener on each load, so sharing always uses the latest commander's picture, name and
     * id along with the user's market.
     */
    fun initView(bean: CommunityGroupBean) {
        val commander_message = bean.commander_message
        GlideHelper().circle(this, commander_message.header_pic, mHeaderPhotoIv)
        mHeaderNameTv.text = commander_message.name
        mHeaderMarketTv.text = commander_message.market_name
        mHeaderShardView.setOnClickListener {
            WxShardUtils().shard(this@CommunityGroupActivity, commander_message.header_pic, bean.commander_message.name, UserInfo(this@CommunityGroupActivity).market, bean.commander_message.id)
        }
    }

    /**
     * The text is built only when tapped, from the bean captured at the last load. It holds the
     * commander name, the stop time as a date, a blank line, a heading, then one line per goods
     * item with name and group price, each ending in CRLF. The result goes to the clipboard as
     * plain text.
     */
    fun initCopy(bean: CommunityGroupBean) {
        mHeaderCopyBtn.setOnClickListener {
            val buffer = StringBuffer()
            buffer.append("团长名称：" + bean.commander_message.name)
            buffer.append("\r\n")
            // stoptime is in Unix seconds, so getTime converts it before formatting.
            buffer.append("截团时间：" + getTime(bean.stoptime.toLong()))
            buffer.append("\r\n")
            buffer.append("\r\n")
            buffer.append("今日特惠：")
            buffer.append("\r\n")
            for (goods in bean.goods_data) {
                buffer.apply {
                    append(goods.goods_name)
                    append("   " + goods.group_price)
                    append("\r\n")
                }
            }
            val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val data = ClipData.newPlainText("simple text", buffer.toString())
            manager.setPrimaryClip(data)
            Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes Unix seconds and multiplies by 1000 for the milliseconds Date expects. The time zone
     * and locale are the device defaults, so 0 prints the epoch in local time.
     */
    fun getTime(time: Long): String {
        val simPleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return simPleDateFormat.format(Date(time * 1000L))
    }

    /**
     * Posts the first tick immediately, and that tick already subtracts a second. A stop time at
     * or before the current time gives mTime of 0 or less, and then the chain draws nothing.
     */
    internal fun initTimeData(currentTime: Int, stopTime: Int) {
        if (!mTimeStatus) {
            mTimeStatus = true
            mTime = stopTime - currentTime
            mHandle.sendEmptyMessage(1)
        }
    }

    /**
     * The Handler is created with the activity on the main thread's looper, so each tick can set
     * the header texts directly.
     */
    private val mHandle = Handler(Handler.Callback {
        when (it.what) {
            1 -> {
                // Each tick decrements before drawing, so 3725 first shows 1 : 02 : 04. The chain
                // ends once mTime reaches 0 (or starts below it), when no further message is posted.
                if (mTime > 0) {
                    mTime = mTime - 1
                    // Under ten seconds, hours and minutes read 00 and the seconds get a leading
                    // zero, so 7 shows 00 : 00 : 07.
                    if (mTime < 10) {
                        mHeaderHourTv.setText("00")
                        mHeaderMinuteTv.setText("00")
                        mHeaderSecondTv.setText("0${mTime}")
                    } else if (mTime < 60) {
                        mHeaderHourTv.setText("00")
                        mHeaderMinuteTv.setText("00")
                        mHeaderSecondTv.setText("${mTime}")
                    } else {
                        //分钟
                        if (mTime < 3600) {
                            // In this range, minutes have no leading zero while seconds do when
                            // under ten. For example, 125 shows 00 : 2 : 05.
                            var minute = mTime / 60
                            if (mTime % 60 < 10) {
                                mHeaderHourTv.setText("00")
                                mHeaderMinuteTv.setText("${minute}")
                                mHeaderSecondTv.setText("0${mTime % 60}")
                            } else {
                                mHeaderHourTv.setText("00")
                                mHeaderMinuteTv.setText("${minute}")
                                mHeaderSecondTv.setText("${mTime % 60}")
                            }
                        } else {
                            // Hours are not wrapped at 24, so 90000 shows 25 : 00 : 00. Minutes
                            // and seconds both get a leading zero here, so 3665 shows 1 : 01 : 05.
                            var hours = mTime / 3600
                            var minute = (mTime % 3600) / 60
                            if (mTime % 60 < 10) {
                                mHeaderHourTv.setText("${hours}")
                                if(minute<10){
                                    mHeaderMinuteTv.setText("0"+"${minute}")
                                }else {
                                    mHeaderMinuteTv.setText("${minute}")
                                }
                                mHeaderSecondTv.setText("0${mTime % 60}")
                            } else {
                                mHeaderHourTv.setText("${hours}")
                                if(minute<10){
                                    mHeaderMinuteTv.setText("0"+"${minute}")
                                }else {
                                    mHeaderMinuteTv.setText("${minute}")
                                }
                                mHeaderSecondTv.setText("${mTime % 60}")
                            }

                        }

                    }
                    // Re-posts through the message's own target, so at most one tick is pending at
                    // a time. Removing message 1 therefore stops the whole chain.
                    it.target.sendEmptyMessageDelayed(1, 1000)
                }
            }
        }
        // Returning true marks the message as handled by this callback.
        true
    })

    override fun onDestroy() {
        // Removes the pending tick before teardown, so no later tick writes to the views of a
        // destroyed activity.
        mHandle.removeMessages(1)
        super.onDestroy()
    }

    //    GPS
    private fun openGPS() {
        // The dialog cannot be cancelled, so the user must choose. Cancel finishes the activity.
        // Open launches the system location settings with request code 887, the code
        // onActivityResult checks.
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("开启定位")
                .setCancelable(false)
                .setMessage("请开启定位")
                .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> finish() })
                .setPositiveButton("打开", DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // Request code 887 ties the settings result back to the check in
                    // onActivityResult.
                    startActivityForResult(intent, 887)
                })
                .show()
    }

    /**
     * Other request codes pass through to the superclass only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After returning from location settings, the check runs again and keeps asking until
        // location is enabled or the user cancels. A result that comes while paused leaves it to
        // onResume, which follows and runs the same check.
        if (requestCode == 887 && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (GPSUtils.isOPen(this)) {
                loadData()
            } else {
                openGPS()
            }
        }
    }

    /**
     * Builds the banner over photoBar with two fixed images, each of which runs couponClick when
     * tapped. It uses a 0 dp margin and a 4 dp horizontal margin, and draws each image with a
     * white background, 2 dp elevation and a rounding value of 0.
     */
    private fun initBanner(photoBar: FrameLayout) {
//        InitBanner
        val photoEvents = Array<() -> Unit>(2) { { couponClick() } }
        object : Banner(photoBar, R.drawable.s_banner_point2,
                arrayOf("https://dss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=4094400000,3327666375&fm=26&gp=0.jpg",
                        "https://dss1.bdstatic.com/70cFuXSh_Q1YnxGkpoWK1HF6hhy/it/u=4094400000,3327666375&fm=26&gp=0.jpg"), photoEvents) {
            override fun margin(): Int {
                return MyUtil().dp2px(this@CommunityGroupActivity, 0f)
            }

            override fun marginX(): Int {
                return MyUtil().dp2px(this@CommunityGroupActivity, 4f)
            }

            override fun imageLoad(imageView: ImageView, path: String) {
                imageView.setBackgroundResource(R.drawable.s_white_bgr)
                imageView.elevation = MyUtil().dp2px(this@CommunityGroupActivity, 2f).toFloat()
                GlideHelper().round(this@CommunityGroupActivity, path, imageView, 0)
            }

            override fun height(h: Int): Int {
                // The height is 30 percent of the value Banner passes in, so 1080 gives 324.
                return (h * 0.3).toInt()
            }

            override fun width(height: Int): Int {
                // The width equals that computed height, which makes each slot square.
                return height
            }
        }.build()
    }

    /**
     * First fetches the coupons available to the user's market. A non-empty list opens a dialog
     * listing them, and its button claims through take_coupon before dismissing. An empty list
     * shows a toast. A failed fetch shows nothing.
     */
    fun couponClick() {
        // Local helper used only by the dialog button. On failure it toasts the server's text, or
        // a fixed fallback when that text is empty.
        fun getCoupon() {
            EasyPost(this, "/api_app/client/take_coupon")
                    .add("user_id", UserInfo(this).market)
                    .post { b, s -> if (b) MyUtil().toast(this, "领取成功") else MyUtil().toast(this, if (s.isEmpty()) "出错了" else s) }
        }
        EasyPost(this, "/api_app/client/get_coupon")
                .add("user_id", UserInfo(this).market)
                .post { b, s ->
                    if (b) {
                        // The coupon list sits under data, and its size decides between the dialog
                        // and the toast below.
                        val couponList = SafeJson().load(s).o("data").o("coupon_list")
                        if (couponList.size > 0) {
                            // The dialog is shown with the custom style, and its content is then
                            // replaced by the inflated coupon layout.
                            val dialog = AlertDialog.Builder(this, R.style.CustomDialogStyle).show()
                            val view = LayoutInflater.from(this).inflate(R.layout.dialog_get_coupon, null, false)
                            dialog.setContentView(view)
                            dialog.show()
                            view.findViewById<TextView>(R.id.bt_get_coupon).setOnClickListener {
                                getCoupon()
                                dialog.dismiss()
                            }
                            // ListBuilder draws one row per coupon into fl_content. bindView
                            // stores each row's child views under string keys, and bindData reads
                            // them back by those keys for the row at this["index"].
                            ListBuilder().simple().drawOn(view.findViewById<FrameLayout>(R.id.fl_content))
                                    .onLayout(R.layout.item_get_coupon)
                                    .onSize {
                                        couponList.size
                                    }
                                    .bindView {
                                        // root is the inflated item_get_coupon row supplied by
                                        // ListBuilder. The keys put here are the ones bindData
                                        // casts below.
                                        val root = this["root"] as View
                                        put("iv_image", root.findViewById<View>(R.id.iv_image))
                                        put("tv_name", root.findViewById<View>(R.id.tv_name))
                                        put("tv_coupon_end_time", root.findViewById<View>(R.id.tv_coupon_end_time))
                                        put("tv_coupon_type_name", root.findViewById<View>(R.id.tv_coupon_type_name))
                                        put("tv_reduce_amount", root.findViewById<View>(R.id.tv_reduce_amount))
                                    }
                                    .bindData {
                                        val position = this["index"] as Int
                                        // index runs over couponList, matching the size given by
                                        // onSize. The validity text joins the start and end dates,
                                        // and target_url loads into the image.
                                        val data = couponList.get(position)
                                        (this["tv_name"] as TextView).text = data.s("name")
                                        (this["tv_coupon_end_time"] as TextView).text = "有效期：${data.s("coupon_start_date")}--${data.s("coupon_end_date")}"
                                        (this["tv_coupon_type_name"] as TextView).text = data.s("coupon_type_name")
                                        (this["tv_reduce_amount"] as TextView).text = data.s("reduce_amount")
                                        GlideHelper().load(this@CommunityGroupActivity, data.s("target_url"), this["iv_image"] as ImageView)
                                    }
                                    .build()
                        } else {
                            // Shown when the fetch succeeded but the list is empty.
                            Toast.makeText(this, "暂无优惠劵可领取", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }
}
