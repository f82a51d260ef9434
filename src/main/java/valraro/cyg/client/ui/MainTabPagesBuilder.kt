/*
 * Wires the main screen once its views exist: invoked with the view array, it links the ViewPager
 * at index 5 to the radio-group tab buttons and builds the index, message, category, cart and my
 * tabs. It stores action objects into the shared Ref holders, so anything holding those same Refs,
 * such as the MainEvent forwarders, reaches the pager and tabs. It also registers an
 * activity-result handler that refreshes the my tab and badges and reacts to login or market
 * changes, plus a back-press handler. Each call adds listeners again.
 */
package valraro.cyg.client.ui

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import kotlin.jvm.internal.Ref
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.cart.CartTab
import valraro.cyg.client.ui.cate.CateTab
import valraro.cyg.client.ui.index.IndexTab
import valraro.cyg.client.ui.msg.MsgTab
import valraro.cyg.client.ui.my.MyTab

class MainTabPagesBuilder (
    val mainTab: MainTab,
    private val radioGroup: RadioGroup,
    private val radioBtnIds: Array<Int>,
    private val toPage0: Ref.ObjectRef<() -> Unit>,
    private val mainEvent: MainEvent,
    private val cartNumValue: Ref.IntRef,
    private val gotoMsgPage: Ref.ObjectRef<() -> Unit>,
    private val gotoMsgTab: Ref.ObjectRef<(String) -> Unit>,
    private val gotoCate: Ref.ObjectRef<(String) -> Unit>,
    val updateCart: Ref.ObjectRef<() -> Unit>,
    private val updateMsg: Ref.ObjectRef<() -> Unit>,
    private val root: FrameLayout,
    val activity: MainActivity,
    private val appContext: Context
    ): (Array<View?>) -> Unit {
    override fun invoke(views: Array<View?>) {
        // Index 5 must be a ViewPager, and indexes 0 and 1 FrameLayouts; a null or other view
        // fails the cast.
        val pager = views[5] as ViewPager
        // Keep the pager and the tab buttons in sync
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Needs one button id per page, or this indexing throws; ViewPager ignores
                // setCurrentItem for the page already shown, so the two listeners do not loop.
                radioGroup.check(radioBtnIds[position])
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // For ids [a,b,c,d,e], checking c gives 2 and jumps there without animation; an
                // unknown id gives -1, which ViewPager clamps to page 0.
                val current = radioBtnIds.indexOf(checkedId)
                pager.setCurrentItem(current, false)
            }
        })
        toPage0.element = ToPage0Action(pager)
        // The lambda reads the shared count on each call, so the tab sees the current value, not a
        // snapshot.
        val indexTab = IndexTab(mainEvent) { cartNumValue.element }
        mainTab.myIndexTab = indexTab
        val msg = MsgTab()
        val cate = CateTab(mainEvent, views[1] as FrameLayout) { cartNumValue.element }
        val cart = CartTab(
            { cartNum -> mainTab.setCartNum(cartNum) },
            { pager.setCurrentItem(0) }
        )
        mainTab.myTab = MyTab(mainEvent)
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        val handler = Handler()
        gotoMsgPage.element = GotoMsgPageAction(handler, msg, pager)
        gotoMsgTab.element = GotoMsgTabAction(msg, pager)
        gotoCate.element = GotoCateAction(cate, pager)
        updateCart.element = UpdateCartAction(cart)
        updateMsg.element = UpdateMsgAction(msg)

        MyUtil().setDoubleClickEvent(root.findViewById(R.id.tabbtn4), DoubleClickAction(cart))

        // Added after the sync listener, so both run on each page change.
        pager.addOnPageChangeListener(PageChangeAction(this, cate, msg, views, cart))

        val index = views[0] as FrameLayout
        indexTab.show(index)

        // Login and market are captured now so the result handler can detect when either changes.
        val info = UserInfo(appContext)
        val isLogin = Ref.BooleanRef()
        isLogin.element = info.login
        val market = Ref.ObjectRef<String>()
        market.element = info.market
        activity.addResultEvent { requestCode, resultCode, data ->
            // A registration answers clearPage with the extra update=true, which counts as update.
            if (requestCode == AppEvent().event && (resultCode == AppEvent().update || data?.getBooleanExtra("update", false) == true)) {
                mainTab.myTab!!.update()
            }
            // Stays -1 when there is no data or no "cartNum" extra; any other count, 0 included,
            // updates the cart badge.
            var goodNum = -1
            if (data != null) {
                goodNum = data.getIntExtra("cartNum", -1)
            }
            if (requestCode == AppEvent().event && resultCode == AppEvent().msg && goodNum >= 0) mainTab.setCartNum(goodNum)
            // Notice hands back how many new messages it showed; they come off the message badge.
            if (requestCode == AppEvent().event && resultCode == AppEvent().msg && data != null)
                // With a badge of 5 and newMsgNum 2 the badge becomes 3; a missing extra subtracts
                // nothing.
                mainTab.setMsgNum(mainTab.msgNumValue.element - data.getIntExtra("newMsgNum", 0))
            // A fresh UserInfo reads the current login; a change either way reloads the cart and
            // zeroes its badge.
            if (UserInfo(appContext).login != isLogin.element) {
                isLogin.element = UserInfo(appContext).login
                cart.update()
                mainTab.setCartNum(0)
            }
            if (market.element != info.market) {
                market.element = info.market
                if (market.element == "") mainTab.setCartNum(0)
            }
        }
        val backTime = Ref.LongRef()
        backTime.element = 0
        val ref = Ref.ObjectRef<() -> Unit>()
        ref.element = { }
        // The action gets the Ref itself, so it can reach its own registered handler through it;
        // the empty placeholder keeps the Ref non-null until then.
        ref.element = BackEventAction(this, pager, backTime, ref)
        activity.addBackEvent(ref.element)
    }
}
