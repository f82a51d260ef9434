/*
 * These tests check the Goods page, reached the way a user reaches it: openGoods goes from the
 * store list to a store and then to the named goods, following each started intent. Each test
 * works on the page's container and buttons: shown text, collect toggling against the backend's
 * attentions rows, the foot buttons' targets, the countdown and comments of timed goods,
 * logged-out behaviour, the spec and home links that finish with clearPage, and the share panel.
 */
package valraro.cyg.client.index

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store
import valraro.cyg.client.ui.index.WebPage
import valraro.cyg.client.ui.my.CustomServer
import java.time.Duration

/** The goods page, opened from a store page's row. */
@RunWith(RobolectricTestRunner::class)
class GoodsTest : IndexBase() {
    private fun openGoods(name: String): Goods {
        val list = openStoreList()
        waitFor { find(storeTab(list, 0), "鲜果铺") != null }
        tap(storeTab(list, 0), "鲜果铺")
        val store = open(Store::class.java, opened(list))
        waitFor { find(store.findViewById(R.id.listBox), name) != null }
        tap(store.findViewById(R.id.listBox), name)
        val page = open(Goods::class.java, opened(store))
        // The page counts as loaded only once the container is shown and holds the store's name.
        waitFor { page.findViewById<View>(R.id.container).isShown && find(page.findViewById(R.id.container), "鲜果铺") != null }
        return page
    }

    private fun tapId(page: Goods, id: Int) = page.findViewById<View>(id).performClick()

    @Test
    @Config(qualifiers = "h1200dp") // room for the comments under the head
    fun theGoodsPageShowsTheGoodsAndItsCommentsAndItsFootButtonsLeadOn() {
        login()
        val page = openGoods("皇冠梨")
        val box = page.findViewById<FrameLayout>(R.id.container)
        assertTrue(texts(box).containsAll(listOf("皇冠梨  规格 包装", "鲜果铺", "￥9.90/份", "11.00", "8.00",
            page.getString(R.string.countMonth, "12"))))
        assertEquals(View.GONE, page.findViewById<View>(R.id.time_ll).visibility)
        // Both old-price views are drawn struck through and anti-aliased.
        assertTrue(listOf(R.id.old_price_tv, R.id.origin_price).all { page.findViewById<TextView>(it).paint.run { isAntiAlias && isStrikeThruText } })
        tapId(page, R.id.radio2)
        waitFor { find(box, page.getString(R.string.noCommentNow)) != null }

        // This goods starts collected, so the first tap uncollects it and the second collects it
        // again.
        tapId(page, R.id.collect)
        waitFor { ShadowToast.getTextOfLatestToast() == page.getString(R.string.unCollectSuc) }
        tapId(page, R.id.collect)
        waitFor { ShadowToast.getTextOfLatestToast() == page.getString(R.string.collectSuc) }
        // Afterwards the goods-type attention rows hold only goods 2.
        assertEquals(listOf("2"), rows().map { it["goods_id"].asString })

        tapId(page, R.id.shop)
        val shop = opened(page)
        // The shop button opens Store with store extra "1".
        assertEquals(listOf(Store::class.java.name, "1"), listOf(shop.component!!.className, shop.getStringExtra("store")))
        tapId(page, R.id.custom)
        assertEquals(CustomServer::class.java.name to "皇冠梨", opened(page).let { it.component!!.className to it.getStringExtra("goods_name") })
        tapId(page, R.id.shopcart)
        assertEquals(CartPage::class.java.name, opened(page).component!!.className)
        tapId(page, R.id.buy)
        // Buy opens a choice view whose close button then shows.
        waitFor { page.findViewById<View>(R.id.close).isShown }
    }

    /**
     * Attention rows of type "2", which hold collected goods.
     */
    private fun rows() = backend.store().filter("attentions", "type", "2")

    @Test
    @Config(qualifiers = "h1200dp")
    fun theCommentsListAndTheCountdownOfTimedGoods() {
        login()
        // The span is 4725 − 1000 = 3725 s, that is 1 h 2 min 5 s, which is what the hour and
        // minute fields are expected to show.
        backend.store().find("goods", "goods_id", "1")!!.apply { addProperty("start_time", "1000"); addProperty("stop_time", "4725") }
        val page = openGoods("红富士苹果")
        val time = listOf(R.id.hour_tv, R.id.minute_tv, R.id.second_tv).map { page.findViewById<TextView>(it) }
        assertEquals(listOf("1", "02"), time.take(2).map { it.text.toString() })
        val second = time[2].text.toString().toInt()
        // One second of main looper time lowers the seconds field by one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(second - 1, time[2].text.toString().toInt())
        tapId(page, R.id.radio2)
        val box = page.findViewById<FrameLayout>(R.id.container)
        waitFor { find(box, "很甜，个头均匀") != null }
        assertTrue(texts(box).containsAll(listOf("测试用户", "2024-05-05 18:20:00", "包装完好，送货快")))
    }

    @Test
    fun loggedOutTheCollectAsksForLoginAndTheSpecLinkOrHomeLeaveWithClearPage() {
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        val page = openGoods("砂糖橘")
        tapId(page, R.id.collect)
        assertEquals(LoginActivity::class.java.name, opened(page).component!!.className)
        // Logged out, the collect tap opens the login form and the attentions table keeps its one
        // row.
        assertEquals(1, rows().size)
        // With no spec url, the link finishes the page with the clearPage result.
        tapId(page, R.id.link)
        assertEquals(AppEvent().clearPage, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)
        // Once a spec url is set, the link opens it in WebPage instead.
        backend.store().find("goods", "goods_id", "2")!!.addProperty("goods_spec_url", "https://shop.example/spec")
        val other = openGoods("皇冠梨")
        tapId(other, R.id.link)
        assertEquals(WebPage::class.java.name to "https://shop.example/spec", opened(other).let { it.component!!.className to it.getStringExtra("url") })
        // Home also finishes the page with clearPage.
        tapId(other, R.id.home)
        assertEquals(AppEvent().clearPage, shadowOf(other).resultCode)
        assertTrue(other.isFinishing)
    }

    @Test
    fun whenWeChatTakesNoMiniProgramCardShareOffersThePanelThatAButtonCloses() {
        login()
        val page = openGoods("红富士苹果")
        // The share path built for this goods.
        assertEquals("pages/goods/detail/1/1", page.mini_share_path)
        val panel = page.findViewById<View>(R.id.wechat)
        assertFalse(panel.isShown)
        // Share shows the wechat panel, and tapping the panel hides it again once 400 ms have
        // passed.
        tapId(page, R.id.share)
        assertTrue(panel.isShown)
        panel.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(panel.isShown)
    }
}
