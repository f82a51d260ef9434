/*
 * Drives MainActivity's home for a saved market against the seeded backend: the rows it shows,
 * where its buttons lead, a refresh by pulling, and the refusal screens with retry for an expired
 * login or an unknown market. opened reads the next activity started for a result and removes it
 * from Robolectric's queue, so successive clicks are checked one at a time. pull fakes the touches
 * of a pull-down on the home's scrolling box.
 */
package valraro.cyg.client.index

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.cate.Search
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store
import valraro.cyg.client.ui.index.StoreList
import valraro.cyg.client.ui.my.Address

@RunWith(RobolectricTestRunner::class)
class MarketHomeTest : HomeBase() {
    private val user get() = UserInfo(RuntimeEnvironment.getApplication())

    /**
     * The !! fails the test when the started intent has no component.
     */
    private fun opened(a: MainActivity): String = shadowOf(a).nextStartedActivityForResult.intent.component!!.className

    /** Pulls the home down and lets it go. */
    private fun pull(a: MainActivity) {
        // The pull goes to the first child of itemBox, as a 1000-pixel drag down from y 0.
        val box = a.findViewById<FrameLayout>(R.id.itemBox).getChildAt(0)
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f))
            box.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
    }

    @Test
    fun theSavedMarketsHomeShowsItsRowsAndTheCartCount() {
        login()
        // Three pieces of goods 1 for client 1, inserted after the @Before clearing, so cartNum
        // must read "3".
        backend.store().insert("carts", "shopping_cart_id", Backend.obj("client_id", "1", "user_id", "1", "goods_id", "1",
            "goods_attr_id", "", "group_goods_id", "", "goods_amount", "3"))
        // The answer comes and is built before the first layout, as at a start with a saved market.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // waitFor keeps polling for three seconds of wall-clock time while the created activity
        // fetches and binds its answer.
        val built = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > built }
        // Starting, resuming and showing only now means the first layout meets rows that are
        // already bound.
        val a = controller.start().resume().visible().get()
        val home = home(a)
        for (t in listOf("东湖社区店", "全部店铺", "水果", "蔬菜", "【话题】本周水果上新", "【公告】节假日配送时间调整", "红富士苹果", "￥12.80", "整箱批发价", "上海青"))
            shown(home, t)
        assertEquals("3", a.findViewById<TextView>(R.id.cartNum).text.toString())
        val page = a.findViewById<View>(R.id.itemBox)
        // After that first layout the item page must span the home's full width and have some
        // height.
        assertEquals(home.width, page.width)
        assertTrue(page.height > 0)
    }

    @Test
    fun theHomesButtonsOpenTheirPages() {
        // Only a market is saved and there is no login, so further down the address button opens
        // LoginActivity.
        user.market = "1"
        val a = start()
        val home = home(a)
        (shown(home, "全部店铺").parent as View).performClick()
        assertEquals(StoreList::class.java.name, opened(a))
        (shown(home, "皇冠梨").parent as View).performClick()
        // The 皇冠梨 row opens Goods with goods_id "2".
        val goods = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Goods::class.java.name, goods.component!!.className)
        assertEquals("2", goods.getStringExtra("goods_id"))
        // The first entry in the first row of divisionBar; its click opens a Store page.
        val division = (a.findViewById<ViewGroup>(R.id.divisionBar).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        division.getChildAt(0).performClick()
        assertEquals(Store::class.java.name, opened(a))
        // That click started no second page.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        (shown(home, "菠菜").parent as View).findViewById<View>(R.id.add).performClick()
        // The add button on the 菠菜 row shows the sold-out refusal as a toast and opens nothing.
        assertEquals("今日已售罄", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.search).performClick()
        assertEquals(Search::class.java.name, opened(a))
        a.findViewById<View>(R.id.addressBtn).performClick()
        assertEquals(LoginActivity::class.java.name, opened(a))
        // With the login flag set, the same button opens Address instead.
        user.login = true
        a.findViewById<View>(R.id.addressBtn).performClick()
        assertEquals(Address::class.java.name, opened(a))
        (shown(home, "水果").parent as View).performClick()
        // Tapping the 水果 category moved the main pager to item 1.
        val pager = a.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        waitFor { pager.currentItem == 1 }
    }

    @Test
    fun pullingDownShowsTheNewAnswerInPlaceOfTheOld() {
        user.market = "1"
        val a = start()
        val home = home(a)
        shown(home, "东湖社区店")
        // Backend rows are changed directly, so only a fresh request can show the new names.
        backend.store().find("markets", "user_id", "1").addProperty("user_name", "东湖社区新店")
        backend.store().find("topics", "topic_id", "2").addProperty("title", "蔬菜保鲜")
        pull(a)
        shown(home, "东湖社区新店")
        val topic = a.findViewById<ViewFlipper>(R.id.topic)
        // After the pull the topic flipper holds both topics with their prefix and the notice
        // flipper still holds one entry, so the old views were replaced rather than added to.
        assertEquals(listOf("【话题】本周水果上新", "【话题】蔬菜保鲜"), (0 until topic.childCount).map { (topic.getChildAt(it) as TextView).text.toString() })
        assertEquals(1, a.findViewById<ViewFlipper>(R.id.notice).childCount)
    }

    @Test
    fun anExpiredLoginRetriesThroughTheLoginPage() {
        // Stored login fields whose session "old" the backend never issued, so the home answers
        // with the expired-login refusal.
        user.apply { market = "1"; login = true; id = "1"; date = "1"; token = "old"; session = "old" }
        val a = start()
        val home = home(a)
        shown(home, a.getString(R.string.errorWith, "登陆过期,请重新登录"))
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(LoginActivity::class.java.name, opened(a))
        // login() stores a real session; then onLogin, called by hand where the login page would
        // call it, reloads the home.
        login()
        LoginActivity.mloginListener!!.onLogin()
        shown(home, "红富士苹果")
    }

    @Test
    fun anUnknownMarketShowsTheRefusalAndItsRetryAsksAgain() {
        // No seeded market has user_id 9.
        user.market = "9"
        val a = start()
        val home = home(a)
        shown(home, a.getString(R.string.errorWith, "市场不存在"))
        // A copy of market 2 stored under user_id 9, so the retry finds a market with market 2's
        // name.
        backend.store().table("markets").add(backend.store().find("markets", "user_id", "2").deepCopy().apply { addProperty("user_id", "9") })
        a.findViewById<View>(R.id.retry).performClick()
        shown(home, "西山社区店")
    }
}
