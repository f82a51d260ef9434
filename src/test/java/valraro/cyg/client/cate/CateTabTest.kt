/*
 * Robolectric tests of the category tab inside MainActivity: level ones with their level twos and
 * goods, switching between them, and the empty, no-market and failed-load panes. Most tests log in
 * first and then wait for 红富士苹果, the first goods of the first category, as the sign that loading
 * finished. One test reaches the tab's CateTab through reflection on the pager's listeners to run
 * the home tab's GotoCateAction. Another logs in as a missing market, then sets the market through
 * UserInfo so that retry succeeds.
 */
package valraro.cyg.client.cate

import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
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
import valraro.cyg.client.ui.GotoCateAction
import valraro.cyg.client.ui.PageChangeAction
import valraro.cyg.client.ui.cate.AllGood
import valraro.cyg.client.ui.cate.CateTab
import valraro.cyg.client.ui.cate.Search

@RunWith(RobolectricTestRunner::class)
class CateTabTest : CateBase() {
    @Test
    fun theTabShowsTheCategoriesAndAGoodsOpensAllGood() {
        login()
        val page = openCateTab()
        waitFor { find(page, "红富士苹果") != null }
        // The first level one's children and their goods show at once, with the price prefixed by
        // ￥.
        assertTrue(texts(page).containsAll(listOf("水果", "蔬菜", "干果", "苹果梨", "柑橘", "瓜类", "皇冠梨", "￥12.80")))
        tap(page, "红富士苹果")
        val intent = opened(main)
        assertEquals(AllGood::class.java.name, intent.component!!.className)
        // The goods hands AllGood a name of "1", its title, is_discount "0" and num 4.
        assertEquals(listOf("1", "红富士苹果", "0", 4),
            listOf(intent.getStringExtra("name"), intent.getStringExtra("title"), intent.getStringExtra("is_discount"), intent.getIntExtra("num", -1)))
    }

    @Test
    fun aLevelOneWithoutLevelTwoShowsItsGoodsTheFirstCanBeChosenAgainAndAnEmptyLevelTwoOffersRefresh() {
        login()
        val page = openCateTab()
        waitFor { find(page, "红富士苹果") != null }
        // 干果 has no level two, so its goods show directly and the level two 苹果梨 disappears.
        tap(page, "干果")
        waitFor { find(page, "苹果干") != null }
        assertNull(find(page, "苹果梨"))
        tap(page, "水果")
        waitFor { find(page, "红富士苹果") != null }
        tap(page, "瓜类")
        // 瓜类 has no goods, so the empty pane shows the nothing text and a refresh button. Tapping
        // refresh brings back 红富士苹果.
        waitFor { find(page, main.getString(R.string.refresh)) != null }
        assertTrue(texts(page).containsAll(listOf("苹果梨", "瓜类", main.getString(R.string.nothing))))
        tap(page, main.getString(R.string.refresh))
        waitFor { find(page, "红富士苹果") != null }
    }

    @Test
    fun aCategoryPickedOnTheHomeTabShowsOnTheFirstVisit() {
        login()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        @Suppress("UNCHECKED_CAST")
        val listeners = ViewPager::class.java.getDeclaredField("mOnPageChangeListeners").apply { isAccessible = true }.get(pager) as List<Any>
        val action = listeners.first { it is PageChangeAction }
        val cate = PageChangeAction::class.java.getDeclaredField("cate").apply { isAccessible = true }.get(action) as CateTab
        // What MainEvent.gotoCate runs, before the tab was ever shown.
        GotoCateAction(cate, pager)("2")
        val page = catePage()
        waitFor { find(page, "上海青") != null }
        assertNull(find(page, "红富士苹果"))
        // Level one "2" selects its first child, 21, so 上海青 shows in place of the apples.
        assertEquals("21", cate.category_id)
        GotoCateAction(cate, pager)("1")
        waitFor { find(page, "红富士苹果") != null }
    }

    @Test
    fun withoutAMarketItsPaneShowsAndSearchOnlyToasts() {
        val page = openCateTab()
        waitFor { page.findViewById<View>(R.id.nomarket).isShown }
        page.findViewById<View>(R.id.searchBtn).performClick()
        assertEquals(main.getString(R.string.noMarketSelect), ShadowToast.getTextOfLatestToast())
        // Drains every started activity, and none of them is Search.
        val started = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent.component?.className }
        assertTrue(Search::class.java.name !in started.toList())
    }

    @Test
    fun aFailedLoadShowsItsReasonAndRetryLoadsAgain() {
        login("9")
        val page = openCateTab()
        waitFor { page.findViewById<View>(R.id.error).isShown }
        // The error pane puts the backend's message into the somethingWrongWith format.
        assertTrue(texts(page).contains(main.getString(R.string.somethingWrongWith, "市场不存在")))
        // Setting the market to "1" before retry lets the next load succeed.
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        page.findViewById<View>(R.id.retry).performClick()
        waitFor { find(page, "红富士苹果") != null }
    }
}
