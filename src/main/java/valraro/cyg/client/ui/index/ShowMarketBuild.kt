/*
 * Builds the market home screen inside a given FrameLayout from JSON held in a shared holder. It
 * inflates the main layout and creates a single-item header list whose bind step lays out the
 * banner, link icons, button grid, news flippers, division images and category rows, then wires
 * the address and search buttons. While it runs, market.build is MarketBuildNoop; at the end it
 * becomes a MarketLoad that receives the data holder, header, address view and callbacks, and that
 * MarketLoad is invoked at once with the same arguments. The header's bind reads data.element each
 * time it runs, so re-binding item 0 rebuilds the header from whatever JSON the holder has then.
 */
package valraro.cyg.client.ui.index

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import java.util.HashMap
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.Banner
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.ui.GroupBuy.Activity.CommunityGroupActivity

/**
 * Implements a seven-argument function type, so a ShowMarket can store this object in its build
 * slot and call it like a plain function.
 */
class ShowMarketBuild(val market: ShowMarket): (FrameLayout, String, ((Int, Int)->Unit)->Unit, HashMap<String, (data: String, set: ()->Unit)->Unit>, ()->Unit, Handler, ()->Unit)->Unit {
    val outer get() = market

    /**
     * The parameters are, in order: the target container, the content string, a fit function that
     * takes an inset callback, named event handlers, a refresh callback, a Handler, and a
     * continuation; all of them except fit are handed on to MarketLoad.
     */
    override fun invoke(box: FrameLayout, content: String, fit: (((Int, Int) -> Unit) -> Unit), events: HashMap<String, (data: String, set: () -> Unit) -> Unit>, update: () -> Unit, handler: Handler, next: () -> Unit) {
        // Puts the no-op build in place first, so any call to market.build while this setup is
        // running does not start a second build.
        market.build = MarketBuildNoop

        val context = box.context
        val activity = box.context as BaseActivity

        //标记
        val data = Ref.ObjectRef<SafeJson>()
        // The holder starts with an empty SafeJson and is shared with MarketLoad, so the bind
        // lambda below always sees the holder's current content rather than a copy taken here.
        data.element = SafeJson()
        //创建容器
        box.addView(View.inflate(context, R.layout.market_main, null))
        //搭建头部
        val header = ListBuilder().single()
                .drawOn(box.findViewById<FrameLayout>(R.id.itemBox))
                .onLayout(R.layout.market_main_item)
                .bind {
                    // Runs on every bind of the header item; everything below is rebuilt from
                    // data.element at that moment.
                    item ->
                    var pic = data.element.a("home_pic_url");
                    // One URL slot per banner picture, filled with pic_url in the loop below.
                    var url = Array(pic.size, { i -> "" })
                    for (i in 0 until url.size){
                        url[i] = pic[i].string("pic_url")
                    }
                    // One click action per picture, each reading pic[i] only when tapped; type "2"
                    // passes the url field, and every other type passes type_id.
                    var clicks=Array(pic.size,
                            {i -> fun(){
                                when(pic[i].s("type")){
                                    "0"->{
                                        market.gotoPage(context,pic[i].s("type"),pic[i].s("type_id"))
                                    }
                                    "2"->{//url
                                        market.gotoPage(context,pic[i].s("type"),pic[i].s("url"))
                                    }
                                    else->{
                                        market.gotoPage(context,pic[i].s("type"),pic[i].s("type_id"))
                                    }
                                }
                            }})
                    // The banner is kept at half the screen width, for example 540 px tall on a
                    // 1080 px wide screen.
                    item.photoBar.layoutParams.height = MyUtil().width(context)/2
                    // Clears the previous banner so that a re-bind does not stack a second Banner
                    // on top of the old one.
                    item.photoBar.removeAllViews()
                    Banner(item.photoBar, R.drawable.s_banner_point,url,clicks).build()
                    //搭建链接
                    val iconBar = data.element.a("link_bar")
                    // Fills at most the first four children of linkBar; with fewer entries, the
                    // remaining children keep their layout visibility.
                    for(i in 0 until Math.min(iconBar.size, 4)){
                        val icon = item.linkBar.getChildAt(i) as LinearLayout
                        val img = icon.getChildAt(0) as ImageView
                        val text = icon.getChildAt(1) as TextView
                        GlideHelper().load(activity, iconBar[i].s("icon"), img)
                        text.text = iconBar[i].s("title")
                        icon.visibility = View.VISIBLE
                        icon.setOnClickListener {
                            when(iconBar[i].s("type")){
                                "2"->{//url
                                    market.gotoPage(context,iconBar[i].s("type"),iconBar[i].s("url"))
                                }
                                else->{
                                    market.gotoPage(context,iconBar[i].s("type"),iconBar[i].s("type_id"))
                                }
                            }
                        }
                    }
                    //搭建按钮
                    val btn = data.element.a("navi_list")
                    // Lays out the navigation buttons in rows of five.
                    ListBuilder().simple()
                            .drawOn(item.btnBar)
                            .onLayout(R.layout.index_btnbar)
                            .onSize { (btn.size + 4) / 5 }
                            .bindView {}
                            .bindData {
                                val pos = this["index"] as Int
                                val container = this["root"] as ViewGroup
                                for (i in 0 until 5) {
                                    // Maps a row and column to a button index. For row 2, i=0..4
                                    // gives 10..14, and with 12 buttons only 10 and 11 exist, so
                                    // the guard below skips the rest.
                                    val ind = pos * 5 + i
                                    if (ind < btn.size) {
                                        val item = btn[ind]
                                        val view = container.getChildAt(i) as ViewGroup
                                        val text = view.getChildAt(0) as TextView
                                        text.text = item.s("name")
                                        // Posted so the view has been measured; a zero width or
                                        // height would make createBitmap fail.
                                        view.post {
                                            // Captures the cell with its title drawn into a
                                            // bitmap. The title is then detached so the icon can
                                            // load, and it is added back once the drawable is
                                            // ready.
                                            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                                            val canvas = Canvas(bmp)
                                            view.draw(canvas)
                                            view.removeView(text)
                                            GlideHelper().load(activity, item.s("icon"),
                                                    object : SimpleTarget<GlideDrawable>() {
                                                        override fun onResourceReady(resource: GlideDrawable?, glideAnimation: GlideAnimation<in GlideDrawable>?) {
                                                            // A GIF is set to loop forever, and its
                                                            // invalidations are routed to the cell view so each
                                                            // frame redraws that view.
                                                            if (resource is GifDrawable) {
                                                                resource.setLoopCount(GlideDrawable.LOOP_FOREVER)
                                                                resource.setCallback(object : Drawable.Callback {
                                                                    override fun invalidateDrawable(who: Drawable?) = view.invalidate()
                                                                    override fun scheduleDrawable(who: Drawable?, what: Runnable?, `when`: Long) {}
                                                                    override fun unscheduleDrawable(who: Drawable?, what: Runnable?) {}
                                                                })
                                                            }
                                                            // The cell background combines the loaded icon with
                                                            // the bitmap snapshot taken above.
                                                            val d = MyBitmapDrawableWrapper(activity, resource, bmp)
                                                            view.background = d
                                                            view.addView(text)
                                                            resource?.start()
                                                        }
                                                    }
                                            )
                                        }
                                        view.setOnClickListener {
                                            // Button taps use location_type and location, unlike
                                            // the banner and link bar, which use type with url or
                                            // type_id.
                                            market.gotoPage(context, item.s("location_type"), item.s("location"))
                                        }
                                    }
                                }
                            }.build()
                    //搭建新闻

                    market.topic = item.findViewById<ViewFlipper>(R.id.topic)
                    // Missing news, topics or notice keys are read through SafeJson accessors; the
                    // lists are passed to the market after the flippers and their slide animations
                    // are set up.
                    var topics = data.element.o("news").a("topics")

                    market.notice = item.findViewById<ViewFlipper>(R.id.notice)
                    var notices = data.element.o("news").a("notice")

                    market.topic.setInAnimation(context, R.anim.news_bottom_in)
                    market.topic.setOutAnimation(context, R.anim.news_bottom_out)

                    market.notice.setInAnimation(context, R.anim.news_bottom_in)
                    market.notice.setOutAnimation(context, R.anim.news_bottom_out)

                    market.setTopicData(topics)
                    market.setNoticeData(notices)

                    item.findViewById<ImageView>(R.id.mGroupBuyingIv).setOnClickListener {
                        Pages(context, CommunityGroupActivity::class.java).open()
                    }
                    //搭建二层
                    val bar = data.element.a("division_show")
                    // The division bar is built only when division_show has rows.
                    if (bar.size != 0) {
                        ListBuilder().simple()
                                .drawOn(item.divisionBar)
                                .onLayout(R.layout.division_bar)
                                .onSize { bar.size }
                                .bindView {}
                                .bindData {
                                    val root = this["root"] as LinearLayout
                                    val pos = this["index"] as Int
                                    val row = bar[pos]
                                    // Empty rows are skipped, which also keeps row.size out of the
                                    // divisor below.
                                    if (row.size > 0) {
                                        val margin = MyUtil().dp2px(context, 12f)
                                        // Reserves row.size+1 margins across the screen width and
                                        // splits the rest evenly. For 3 images, a 1080 px width
                                        // and a 36 px margin: (1080 - 144) / 3 = 312 px each.
                                        val width = (MyUtil().width(context) - margin * (row.size + 1)) / row.size
                                        // A single image is 0.35 of the screen width tall, and
                                        // several are 0.32 of it; on 1080 px that is 378 px or 345
                                        // px (345.6 truncated).
                                        val height = (MyUtil().width(context) * (if (row.size == 1) 0.35 else 0.32)).toInt()

                                        for (x in 0 until row.size) {
                                            val image = ImageView(context)
                                            val lp = LinearLayout.LayoutParams(width, height)
                                            // Only images after the first get a left margin, so n
                                            // images use n-1 inner margins and leave two margins
                                            // of width outside them.
                                            if (x != 0)
                                                lp.setMargins(margin, 0, 0, 0)
                                            image.layoutParams = lp
                                            image.scaleType = ImageView.ScaleType.FIT_XY
                                            root.addView(image)
                                            GlideHelper().load(activity, row[x].s("pic_url"), image)
                                            image.setOnClickListener {
                                                market.gotoPage(context, row[x].s("location_type"), row[x].s("location"))
                                            }
                                        }
                                    }
                                }.build()
                    }
                    //搭建栏目: each category's banner and its row of goods
                    val itemBar = data.element.a("category_list")
                    // Builds one row per category_list entry.
                    ListBuilder().simple()
                            .drawOn(item.itemBar)
                            .onLayout(R.layout.itembar)
                            .onSize { itemBar.size }
                            .bindView(RootBoxCard)
                            .bindData(ShowMarketItemBarBinder(ShowMarketSectionBinder(this@ShowMarketBuild, context, activity), itemBar))
                            .build()
                    //查看更多
                    item.findViewById<View>(R.id.seeMore).setOnClickListener {
                        // Reads category_list again at tap time and opens the category of its
                        // first entry.
                        market.mainEvent.gotoCate(data.element.a("category_list")[0].s("category_id"))
                    }
                }.build()

        // Pull-to-refresh on the header list calls the update callback.
        SpringBackView().bindWithRefresh(header.recyclerView(),update,12)
        //适配顶部
        fit {
            _, height ->
            box.setPadding(0, height, 0, 0)
            // Pads the box by the reported top inset and re-binds the header item, which rebuilds
            // all of its sections.
            header.recyclerView().adapter?.notifyItemChanged(0)
        }

        // Has the same shape as an entry in events and ignores both arguments; it is passed to
        // MarketLoad.
        val nil = {
            _:String, _:()->Unit ->

        }

        //绑定地址
        val address = box.findViewById<TextView>(R.id.address)
        box.findViewById<View>(R.id.addressBtn).setOnClickListener(LoginOrAddressClick(context))

        box.findViewById<View>(R.id.search).setOnClickListener(SearchClick(context))

        //渲染页面
        market.build = MarketLoad(data,content,handler,address,header,events,nil,next)

        // Runs the loader right away with the arguments this build received.
        market.build(box,content,fit,events,update,handler,next)
    }
}

/**
 * Each of these extension lookups calls findViewById on every access; nothing is cached.
 */
private val View.photoBar get() = findViewById<FrameLayout>(R.id.photoBar)
private val View.linkBar get() = findViewById<LinearLayout>(R.id.linkBar)
private val View.btnBar get() = findViewById<FrameLayout>(R.id.btnBar)
private val View.divisionBar get() = findViewById<FrameLayout>(R.id.divisionBar)
private val View.itemBar get() = findViewById<FrameLayout>(R.id.itemBar)
