/*
 * Drives the market screen. show builds the goods pop-up, links the load and login actions through
 * shared refs, then runs the load and the coupon request. gotoPage maps a location type code to a
 * page or tab, and the topic and notice flippers are refilled from title lists once context and
 * the flippers are set.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import java.util.HashMap
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.ui.MainEvent
import valraro.cyg.client.ui.UdeskServer

class ShowMarket(val mainEvent: MainEvent,
                 val cartNum: () -> Int
) {
    lateinit var context: Context
    private var myGoodPop: GoodPop? = null
    lateinit var notice: ViewFlipper
    lateinit var topic: ViewFlipper
    /**
     * Does nothing until show replaces it with a ShowMarketShowPop bound to the pop-up built
     * there.
     */
    var showPop: (String, String) -> Unit = ShowMarketNoOpPop
    var build: (FrameLayout, String, ((Int, Int) -> Unit) -> Unit, HashMap<String, (String, () -> Unit) -> Unit>, () -> Unit, Handler, () -> Unit) -> Unit = ShowMarketBuild(this)

    fun getMyGoodPop(): GoodPop? {
        return myGoodPop
    }

    fun setMyGoodPop(myGoodPop: GoodPop?) {
        this.myGoodPop = myGoodPop
    }

    fun show(box: FrameLayout,
             market: String,
             fit: ((Int, Int) -> Unit) -> Unit,
             events: HashMap<String, (String, () -> Unit) -> Unit>) {

        // Sets the lateinit context that buildNewsView reads, so setTopicData and setNoticeData
        // throw if called before show.
        context = box.context
        // The box must sit in a BaseActivity, or this cast throws.
        val activity = box.context as BaseActivity
        val nil: (String, () -> Unit) -> Unit = ShowMarketNilEvent
        // update and login are shared by reference, so the actions see later replacements
        val update = Ref.ObjectRef<() -> Unit>()
        update.element = ShowMarketNoOpUpdate
        val login = Ref.ObjectRef<() -> Unit>()
        login.element = ShowMarketLoginAction(this, update)

        val getCouponList = ShowMarketCouponListNoOp
        // The goods pop-up lives in the activity's goodPop layout, and its cart count changes go
        // to mainEvent.setCartNum.
        val layout: FrameLayout = activity.findViewById(R.id.goodPop)
        val cartNumChanged = { num: Int ->
            mainEvent.setCartNum(num)
        }
        val pop = GoodPop(layout, false, cartNumChanged)
        myGoodPop = pop
        showPop = ShowMarketShowPop(pop)
        // Replaces the placeholder after login was built, so login reaches ShowMarketShowLoad through the
        // shared ref.
        update.element = ShowMarketShowLoad(this, events, nil, market, box, fit, update, login)
        // The load runs before the coupon request, and both use the same market string.
        val takeCoupon = ShowMarketTakeCouponRequest(this, market)
        val showCoupons = ShowMarketCouponRequest(this, market, box, takeCoupon)
        update.element.invoke()
        showCoupons.invoke()
    }

    fun gotoPage(context: Context, type: String, index: String) {
        // Unlisted type codes, including an empty one, do nothing; for example type "3" with index
        // "12" calls gotoCate("12").
        when (type) {
            "1" -> Pages(context, Store::class.java).with("store", index).openM()
            "2" -> Pages(context, WebPage::class.java).with("url", index).open()
            "3" -> mainEvent.gotoCate(index)
            "4" -> Pages(context, StoreList::class.java).open()
            "5" -> mainEvent.gotoMsgTab(index)
            "6" -> UdeskServer(context).open()
        }
    }

    private fun buildNewsView(str: String): View {
        val textView = TextView(context)
        textView.text = str
        textView.textSize = 12F
        textView.maxLines = 1
        textView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        return textView
    }

    fun setTopicData(data: SafeJson) {
        // An empty list adds no views, yet flipping still starts. A rebind replaces the old views.
        topic.removeAllViews()
        for (i in 0..(data.size - 1)) {
            // Each entry's title is formatted into the topic string resource and shown as one row.
            val text = context.getString(R.string.topic, data[i].s("title"))
            val textView = buildNewsView(text)
            topic.addView(textView)
        }

        topic.startFlipping()
    }

    /**
     * Works like setTopicData but fills notice with the notice string resource, so notice must be
     * assigned before calling.
     */
    fun setNoticeData(data: SafeJson) {
        notice.removeAllViews()
        for (i in 0..(data.size - 1)) {
            val text = context.getString(R.string.notice, data[i].s("title"))
            val textView = buildNewsView(text)
            notice.addView(textView)
        }
        notice.startFlipping()
    }
}
