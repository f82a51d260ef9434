/*
 * Robolectric tests of the community group-buy pages: the home opened from the market home's
 * button, the nearby commander list, category tabs, goods search, and sharing from the Goods page.
 * The device position is set through the system property named by AMapLocationClient.POSITION as
 * "lat,lng,address"; without it, location yields no fix. Pages are opened by tapping a view and
 * rebuilding the recorded intent, then polled through their window texts and RecyclerView holders.
 * Backend rows are edited between steps to make a load fail, empty or change.
 */
package valraro.cyg.client.group

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.index.HomeBase
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.GroupBuy.Activity.CateTabActivity
import valraro.cyg.client.ui.GroupBuy.Activity.CommunityGroupActivity
import valraro.cyg.client.ui.GroupBuy.Activity.NearbyRegimentActivity
import valraro.cyg.client.ui.GroupBuy.Activity.SearchActivity
import valraro.cyg.client.ui.GroupBuy.Utils.LocalUtil
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.my.AddressSelect
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** A tall screen, so that every row of the lists is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class GroupBuyTest : HomeBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * market1 is near the first commander; nearZhao matches the second commander's spot, 0.0km
     * away in the nearby list.
     */
    private val market1 = "23.1300,113.2600,东湖路18号"
    private val nearZhao = "23.1450,113.2750,东湖北路2号"

    /**
     * Tests set this before a page starts, or before a retry, so that location reports this
     * position.
     */
    private fun at(position: String) = System.setProperty(AMapLocationClient.POSITION, position)

    /** The group-buy home, opened by the market home's button (ShowMarketBuild.kt:183); before runs just ahead of the tap. */
    private fun groupHome(before: () -> Unit = {}): ActivityController<CommunityGroupActivity> {
        val a = start()
        waitFor { home(a).findViewById<View>(R.id.mGroupBuyingIv) != null }
        // before runs after the market home has loaded but ahead of the tap, so a change it makes
        // hits only the group-buy home's load.
        before()
        home(a).findViewById<View>(R.id.mGroupBuyingIv).performClick()
        return started(a, CommunityGroupActivity::class.java)
    }

    private fun <T : Activity> started(from: Activity, cls: Class<T>): ActivityController<T> {
        val s = shadowOf(from).peekNextStartedActivityForResult()
        assertEquals(cls.name, s.intent.component!!.className)
        // Unlike the commander tests, this builder does not check a request code.
        return Robolectric.buildActivity(cls, s.intent).setup()
    }

    private fun <T : Activity> click(page: Activity, view: View, cls: Class<T>): ActivityController<T> {
        view.performClick()
        return started(page, cls)
    }

    private fun shown(page: Activity) = texts(page.window.decorView)
    private fun shows(page: Activity, vararg t: String) = waitFor { shown(page).containsAll(t.toList()) }
    private fun retried(page: Activity, message: String) = shows(page, app.getString(R.string.errorWith, message))
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Busy-waits on the wall clock through waitFor, so timers driven by real time can fire; used
     * to let the countdown tick.
     */
    private fun idle(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitFor { System.currentTimeMillis() > end } }

    /** The row view at the adapter position of the list. */
    private fun row(page: Activity, list: Int, position: Int): View {
        val rv = page.findViewById<RecyclerView>(list)
        // No scrolling is done; the tall screen in @Config keeps every row laid out so that a
        // holder exists.
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The Goods page the last tap opened, with its extras id/goods_id/group_id/store. */
    private fun struck(row: View) = row.findViewById<TextView>(R.id.item_cg_oldprice_tv).paint.run { isAntiAlias && isStrikeThruText }
    private fun goodsOpened(from: Activity): List<String?> {
        val i = shadowOf(from).peekNextStartedActivityForResult().intent
        // getStringExtra gives null for an extra the intent does not carry.
        return listOf(i.component!!.className) + listOf("id", "goods_id", "group_id", "store").map { i.getStringExtra(it) }
    }

    /**
     * Builds the expected list in goodsOpened's order (class, id, goods_id, group_id, store) with
     * store always "1"; for example goods("1", "1", "1").
     */
    private fun goods(id: String, group: String, goods: String) = listOf(Goods::class.java.name, id, goods, group, "1")

    @Test
    fun theHomeShowsTheNearestCommandersGroupAndItsButtonsWork() {
        login()
        at(market1)
        val page = groupHome().get()
        shows(page, "李团长", "东湖社区店", "红富士苹果", "￥10.80", "￥12.80", "上海青", "水果", "蔬菜", "干果")
        // An off-shelf goods does not show, and neither does the empty-list text.
        assertFalse(shown(page).contains("砂糖橘") || shown(page).contains("暂无商品"))
        // The countdown's hour field is filled once the group's stop time has loaded.
        waitFor { page.findViewById<TextView>(R.id.header_cg_hour_tv).text.length > 2 }
        assertTrue(struck(row(page, R.id.mCommumityGroupRv, 1)))
        row(page, R.id.mCommumityGroupRv, 1).performClick()
        assertEquals(goods("1", "1", "1"), goodsOpened(page))
        page.findViewById<View>(R.id.header_cg_copy_btn).performClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        // The expected deadline is the stored milliseconds formatted in the default zone with the
        // page's pattern.
        val deadline = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1893456000000))
        // The copied text joins lines with \r\n: commander, deadline, a blank line, then each
        // goods' name and group price.
        assertEquals("团长名称：李团长\r\n截团时间：$deadline\r\n\r\n今日特惠：\r\n红富士苹果   10.80\r\n上海青   2.90\r\n",
            (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        page.findViewById<View>(R.id.shard_view).performClick() // WeChat's SDK answers false here: nothing shows
        click(page, page.findViewById(R.id.mCgSearchLl), SearchActivity::class.java)
        // The search and nearby entries are only checked for the page class they start.
        click(page, page.findViewById(R.id.nearby_view), NearbyRegimentActivity::class.java)
    }

    @Test
    fun theBannerOffersTheMarketsCouponsUntilTaken() {
        login()
        at(market1)
        val page = groupHome().get()
        shows(page, "李团长")
        waitFor { ShadowDialog.getLatestDialog() != null }
        val before = ShadowDialog.getLatestDialog() // the market home's own coupon dialog
        // Searches depth-first for the first ImageView with a click listener, which is the banner
        // image in photoBar.
        fun banner(v: View): View? = if (v is ImageView && v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { banner(g.getChildAt(it)) } }
        banner(page.findViewById(R.id.photoBar))!!.performClick()
        // Waiting for a new latest dialog skips the market home's own dialog.
        waitFor { ShadowDialog.getLatestDialog() != before }
        val dialog = ShadowDialog.getLatestDialog()
        waitFor { texts(dialog.window!!.decorView).contains("全场满50减5") }
        dialog.findViewById<View>(R.id.bt_get_coupon).performClick()
        toast("领取成功")
        // Taking the coupon writes a single coupon_records row, for coupon 1.
        assertEquals(listOf("1"), rows("coupon_records").map { it["coupon_id"].asString })
        banner(page.findViewById(R.id.photoBar))!!.performClick()
        // With that coupon taken, a second banner tap finds none left.
        toast("暂无优惠劵可领取")
    }

    @Test
    fun withoutAFixTheHomeAndNearbyShowRetryWhichLoadsOnceThereIsOne() {
        login()
        val page = groupHome().get()
        // With no position set, the home shows a failure with retry; setting it before the retry
        // lets the load succeed.
        retried(page, "获取失败")
        at(market1)
        page.findViewById<View>(R.id.retryBtn).performClick()
        shows(page, "李团长", "红富士苹果")
        // Clearing the position again makes the nearby page fail on its first load too.
        System.clearProperty(AMapLocationClient.POSITION)
        val nearby = click(page, page.findViewById(R.id.nearby_view), NearbyRegimentActivity::class.java).get()
        retried(nearby, "获取失败")
        at(market1)
        nearby.findViewById<View>(R.id.retryBtn).performClick()
        // Distances are measured from the market1 position.
        shows(nearby, "东湖路18号", "李团长", "离我0.2km", "赵团长", "离我2.3km")
    }

    @Test
    fun anExpiredLoginGoesToLoginAPastDeadlineStopsAtZeroAndNoGoodsSaysSo() {
        login()
        at(market1)
        // The session is dropped just before the tap, so the home's load gets the expired answer
        // and starts LoginActivity.
        val expired = groupHome { backend.store().dropSession(UserInfo(app).session) }.get()
        waitFor { shadowOf(expired).peekNextStartedActivityForResult()?.intent?.component?.className == LoginActivity::class.java.name }
        login()
        // A stoptime that has already passed, with goods 1 and 2 off the shelf, gives an empty
        // goods list.
        backend.store().find("leaders", "id", "1").addProperty("stoptime", "1700000000")
        for (id in listOf("1", "2")) backend.store().find("group_goods", "id", id).addProperty("status", "2")
        val page = groupHome().get()
        shows(page, "李团长", "水果", "暂无商品")
        // Waiting 2.5 seconds lets the countdown tick; past the deadline it stays at zero.
        idle(2500)
        assertEquals(listOf("00", "00", "00"), listOf(R.id.header_cg_hour_tv, R.id.header_cg_minute_tv, R.id.header_cg_second_tv)
            .map { page.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun withLocationOffTheHomeAsksForSettingsAndCancelCloses() {
        login()
        at(market1)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Turns both the GPS and network providers on or off together.
        fun providers(on: Boolean) = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { lm.setProviderEnabled(it, on) }
        // Only dialogs still showing that carry the enable-location prompt count.
        fun asking() = ShadowDialog.getShownDialogs().filter { it.isShowing && texts(it.window!!.decorView).contains("请开启定位") }
        fun asked(): AlertDialog {
            waitFor { asking().isNotEmpty() }
            return asking().first() as AlertDialog
        }
        providers(false)
        val controller = groupHome()
        val page = controller.get()
        asked().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button starts the settings page with request code 887.
        waitFor { shadowOf(page).peekNextStartedActivityForResult().requestCode == 887 }
        val settings = shadowOf(page).peekNextStartedActivityForResult()
        providers(true)
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Location is back on when the cancelled result arrives, so the home loads.
        shows(page, "李团长")
        providers(false)
        controller.pause().resume()
        asked().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A resume with location off asks again, and the positive button dismisses the prompt.
        waitFor { asking().isEmpty() }
        controller.pause() // back from settings, still off: the result and the resume ask once
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        // Both the settings result and the resume find location off, yet exactly one prompt is
        // showing.
        assertEquals(1, asking().size)
        asked().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button finishes the home.
        waitFor { page.isFinishing }
    }

    @Test
    fun aLocationStopsAfterItsAnswerFixOrNotAndAStartStopsTheOneBefore() {
        var answers = 0
        // Counts every answer from the listener, whether it carries a fix or not.
        val util = LocalUtil(app).apply { setOnLocationListener { _, _, _, _, _ -> answers++ } }
        util.startLocation()
        // The first start, with no position set, still answers once within the five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        at(market1)
        util.startLocation()
        // The second start stops the first, so these two starts add only one answer, for two in
        // all.
        util.startLocation()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, answers)
    }

    @Test
    fun aNavEntryOpensItsCategoryWhoseGoodsOpenTheGoodsPage() {
        login()
        at(market1)
        val home = groupHome().get()
        // Nav row 1 opens the category tab, which shows the subcategories and goods of the second
        // category.
        val page = click(home, row(home, R.id.cgh_rv, 1), CateTabActivity::class.java).get()
        shows(page, "蔬菜", "叶菜", "根茎", "上海青", "￥2.90")
        row(page, R.id.mCtTopRv, 1).performClick()
        shows(page, "暂无商品")
        // Left row 0 switches to another category, whose subcategories and goods replace the list.
        row(page, R.id.mCtLeftRv, 0).performClick()
        shows(page, "苹果梨", "柑橘", "红富士苹果")
        row(page, R.id.mCtBottomRv, 0).performClick()
        assertEquals(goods("1", "1", "1"), goodsOpened(page))
        row(page, R.id.mCtTopRv, 1).performClick()
        shows(page, "暂无商品") // 砂糖橘 is off the shelf
        click(page, page.findViewById(R.id.mCateTabLl), SearchActivity::class.java)
    }

    @Test
    fun aCategoryWithoutChildrenListsItsOwnGoodsAndWithoutCategoriesTheGridIsEmpty() {
        login()
        at(nearZhao)
        val home = groupHome().get()
        shows(home, "赵团长", "苹果干", "皇冠梨")
        val page = click(home, row(home, R.id.cgh_rv, 2), CateTabActivity::class.java).get()
        shows(page, "干果", "苹果干", "￥15.80")
        row(page, R.id.mCtLeftRv, 0).performClick()
        shows(page, "苹果梨", "皇冠梨")
        // Emptying categories from the backend makes the next category tab find nothing, so its
        // grid shows the empty text.
        backend.store().table("categories").apply { while (size() > 0) remove(0) }
        val empty = click(home, row(home, R.id.cgh_rv, 0), CateTabActivity::class.java).get()
        // The wait gives the empty load time to finish before the text is checked.
        idle(1500)
        shows(empty, "暂无商品")
    }

    @Test
    fun aFailedCategoryLoadIsRetried() {
        login()
        at(market1)
        val home = groupHome().get()
        shows(home, "李团长")
        // An unknown market id makes the category load fail; restoring market "1" lets the retry
        // succeed.
        UserInfo(app).market = "9"
        val page = click(home, row(home, R.id.cgh_rv, 0), CateTabActivity::class.java).get()
        retried(page, "市场不存在")
        UserInfo(app).market = "1"
        page.findViewById<View>(R.id.retryBtn).performClick()
        shows(page, "苹果梨", "红富士苹果")
    }

    @Test
    fun theSearchFindsTheCurrentCommandersGoods() {
        login()
        at(market1)
        val home = groupHome().get()
        shows(home, "李团长")
        val page = click(home, home.findViewById(R.id.mCgSearchLl), SearchActivity::class.java).get()
        val name = page.findViewById<EditText>(R.id.mCgSearchEdt)
        val go = page.findViewById<View>(R.id.mCgSearchTv)
        // A word of only spaces counts as empty and gets the toast.
        name.setText("  ")
        go.performClick()
        toast("请输入商品名后搜索")
        name.setText("苹果")
        go.performClick()
        shows(page, "红富士苹果", "￥10.80")
        assertFalse(shown(page).contains("苹果干")) // 赵团长's
        assertTrue(struck(row(page, R.id.mSearchRv, 0)))
        row(page, R.id.mSearchRv, 0).performClick()
        assertEquals(goods("1", "1", "1"), goodsOpened(page))
        // With the session dropped the search fails; after login() the retry runs the same word
        // and reports no match.
        backend.store().dropSession(UserInfo(app).session)
        name.setText("榴莲")
        go.performClick()
        retried(page, "登陆过期,请重新登录")
        login()
        page.findViewById<View>(R.id.retryBtn).performClick()
        shows(page, "没有找到相关商品")
    }

    @Test
    fun nearbyListsTheMarketsCommandersAndChoosingOneReloadsTheHome() {
        login()
        at(market1)
        val homeController = groupHome()
        val home = homeController.get()
        shows(home, "李团长")
        val page = click(home, home.findViewById(R.id.nearby_view), NearbyRegimentActivity::class.java).get()
        shows(page, "东湖路18号", "李团长", "离我0.2km", "广东省广州市东湖社区店", "赵团长", "离我2.3km")
        // Choosing row 1 finishes the nearby page; the home, on resume, reloads with the second
        // commander's group and goods.
        row(page, R.id.mNearbyRegimentRv, 1).findViewById<View>(R.id.mNrChooseBtn).performClick()
        waitFor { page.isFinishing }
        homeController.pause().resume()
        shows(home, "赵团长", "苹果干", "皇冠梨")
        assertFalse(shown(home).contains("红富士苹果"))
    }

    @Test
    fun aPickedPlaceListsFromThereAndAGoneCommanderIsRefused() {
        login()
        at(market1)
        val home = groupHome().get()
        val page = click(home, home.findViewById(R.id.nearby_view), NearbyRegimentActivity::class.java).get()
        shows(page, "离我0.2km")
        page.findViewById<View>(R.id.mNearbyChangeAddressTv).performClick()
        val pick = shadowOf(page).peekNextStartedActivityForResult().intent
        // The address picker gets the current fix's latitude and longitude as extras.
        assertEquals(listOf(AddressSelect::class.java.name, 23.13, 113.26), listOf(pick.component!!.className) + listOf("latitude", "longitude").map { pick.getDoubleExtra(it, 0.0) })
        val place = PoiItem("7", LatLonPoint(23.1450, 113.2750), "东湖北", "东湖北路2号").apply { provinceName = "广东省"; cityName = "广州市"; adName = "天河区" }
        // The picked place comes back as the result of request AppEvent().msg, flagged with
        // newAddress.
        shadowOf(page).receiveResult(pick, AppEvent().msg, Intent().putExtra("newAddress", true).putExtra("address", place))
        // The address is shown as province, city, district and street; the distances are measured
        // again from the picked point, which puts the second commander first.
        shows(page, "广东省广州市天河区东湖北路2号", "离我0.0km", "离我2.1km")
        assertEquals("赵团长", row(page, R.id.mNearbyRegimentRv, 0).findViewById<TextView>(R.id.item_nearby_name_tv).text)
        // Removes the second leaders row, which the test expects to be the commander in row 0;
        // choosing it is then refused and the page stays open.
        backend.store().table("leaders").remove(1)
        row(page, R.id.mNearbyRegimentRv, 0).findViewById<View>(R.id.mNrChooseBtn).performClick()
        retried(page, "团长不存在")
        assertFalse(page.isFinishing)
    }

    @Test
    fun aMarketWithoutCommandersIsSaid() {
        login("2")
        at(market1)
        // Signed in with "2", the backend finds no commander near market1.
        retried(groupHome().get(), "附近暂无团长")
    }

    @Test
    fun theGoodsPagesShareHandsTheCardToWeChat() {
        login()
        at(market1)
        val home = groupHome().get()
        val goods = click(home, row(home, R.id.mCommumityGroupRv, 1), Goods::class.java).get()
        // Share listeners are set only once the Goods page has loaded.
        waitFor { goods.findViewById<View>(R.id.wechat).hasOnClickListeners() }
        for (button in listOf(R.id.wechat, R.id.friend)) goods.findViewById<View>(button).performClick()
        // Without the WeChat app the SDK refuses the request: WXShare reports a failure, which ShareUtil logs.
        assertEquals(listOf("fail", "fail"), ShadowLog.getLogsForTag("DEBUG").map { it.msg })
    }
}
