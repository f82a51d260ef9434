/*
 * Robolectric tests of the market Search page, opened the way the category tab's search button
 * opens it. Each test types or taps a word, then polls the two-tab results pager (goods and
 * stores, each with its own inner pager of pages) until rows from the backend appear. Searched
 * words are checked in the "history" shared preferences, where the page keeps them under "data" as
 * a bracketed, comma-joined list. The inherited helpers supply sign-in, view lookup, tapping and
 * polling.
 */
package valraro.cyg.client.cate

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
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
import valraro.cyg.client.R
import valraro.cyg.client.ui.cate.Search
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store

@RunWith(RobolectricTestRunner::class)
class SearchTest : CateBase() {
    /**
     * The same preferences file the page writes; tests seed "data" here and read it back to see
     * what the page stored.
     */
    private val history = RuntimeEnvironment.getApplication().getSharedPreferences("history", Context.MODE_PRIVATE)

    /** Search as the category tab's search button opens it. */
    private fun openSearch(): Search {
        login()
        openCateTab().findViewById<View>(R.id.searchBtn).performClick()
        // Builds Search from the intent the tab's click started, so the page gets whatever extras
        // the tab put on it.
        return Robolectric.buildActivity(Search::class.java, opened(main)).setup().get()
    }

    private fun search(page: Search, word: String) {
        page.findViewById<EditText>(R.id.text).setText(word)
        page.findViewById<View>(R.id.go).performClick()
    }

    /** Page i of the goods (tab 0) or stores (tab 1) results. */
    private fun results(page: Search, tab: Int, i: Int): FrameLayout {
        // The outer pager under listBox picks the tab, then goodBox or storeBox holds the inner
        // pager whose page i is taken; for example results(page, 1, 0) picks storeBox and that
        // pager's first page.
        val box = pagerPage(page.findViewById<FrameLayout>(R.id.listBox).getChildAt(0) as ViewPager, tab)
        return pagerPage(box.findViewById<FrameLayout>(arrayOf(R.id.goodBox, R.id.storeBox)[tab]).getChildAt(0) as ViewPager, i)
    }

    @Test
    fun itFindsTheMarketsGoodsAndStoresWhoseRowsOpenThem() {
        val page = openSearch()
        search(page, "果")
        val goods = results(page, 0, 0)
        val stores = results(page, 1, 0)
        // Both lists load asynchronously, so the asserts only run once a row from each list has
        // shown.
        waitFor { find(goods, "苹果干") != null && find(stores, "鲜果铺") != null }
        assertTrue(texts(goods).containsAll(listOf("红富士苹果", "￥12.80", "15.00", "鲜果铺")))
        assertTrue(texts(stores).contains(page.getString(R.string.timeOfBusiness, "08:00-21:00")))
        // One seeded store must be absent from the store results for this word.
        assertNull(find(stores, "西山果蔬"))
        tap(goods, "红富士苹果")
        val good = opened(page)
        // A goods row starts Goods carrying goods_id "1" and store "1".
        assertEquals(listOf(Goods::class.java.name, "1", "1"),
            listOf(good.component!!.className, good.getStringExtra("goods_id"), good.getStringExtra("store")))
        tap(stores, "鲜果铺")
        val store = opened(page)
        assertEquals(Store::class.java.name to "1", store.component!!.className to store.getStringExtra("store"))
        // Add on a goods row shows the goodPop overlay on this page instead of starting another
        // page.
        row(goods, "苹果干").findViewById<View>(R.id.add).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.goodPop).visibility)
        assertEquals("[果]", history.getString("data", ""))
    }

    @Test
    fun aHistoryWordSearchesAgainAndClearEmptiesTheHistory() {
        history.edit().putString("data", "[梨,果]").commit()
        val page = openSearch()
        val words = page.findViewById<FrameLayout>(R.id.hotWord)
        assertEquals(listOf("梨", "果"), texts(words))
        tap(words, "梨")
        waitFor { find(results(page, 0, 0), "皇冠梨") != null }
        // A repeated word is appended again rather than moved, so "[梨,果]" becomes "[梨,果,梨]".
        assertEquals("[梨,果,梨]", history.getString("data", ""))
        // A fresh page from the same intent rereads the preferences, so all three stored words
        // come back in order.
        val again = Robolectric.buildActivity(Search::class.java, page.intent).setup().get()
        val words2 = again.findViewById<FrameLayout>(R.id.hotWord)
        assertEquals(listOf("梨", "果", "梨"), texts(words2))
        again.findViewById<View>(R.id.clear).performClick()
        assertEquals(0, words2.childCount)
        // Clear leaves "data" as an empty string; the "-" default would only show if the key were
        // gone.
        assertEquals("", history.getString("data", "-"))
    }

    @Test
    fun aWordWithACommaStaysOneHistoryWord() {
        val page = openSearch()
        // Both a real comma and the text "%2C" are typed; after a reload the whole input must
        // still come back as one word, not split at either.
        search(page, "梨,果%2C")
        val again = Robolectric.buildActivity(Search::class.java, page.intent).setup().get()
        assertEquals(listOf("梨,果%2C"), texts(again.findViewById<FrameLayout>(R.id.hotWord)))
    }

    @Test
    fun anEmptyWordOnlyAsksForOne() {
        val page = openSearch()
        // An empty word only raises the input toast: the history box stays up and nothing is
        // stored.
        search(page, "")
        assertEquals(page.getString(R.string.pls_input_content), ShadowToast.getTextOfLatestToast())
        assertTrue(page.findViewById<View>(R.id.hotWordBox).isShown)
        assertEquals("", history.getString("data", ""))
    }

    @Test
    fun aSecondTapOnPriceOrSalesFlipsTheOrderAndItsArrow() {
        val page = openSearch()
        search(page, "果")
        val box = pagerPage(page.findViewById<FrameLayout>(R.id.listBox).getChildAt(0) as ViewPager, 0)
        val names = { i: Int -> texts(results(page, 0, i)).filter { it == "红富士苹果" || it == "苹果干" } }
        // Pass 1 uses radio2 with inner page 1, pass 2 uses radio3 with inner page 2.
        for (i in 1..2) {
            val radio = box.findViewById<RadioButton>(arrayOf(R.id.radio2, R.id.radio3)[i - 1])
            radio.performClick()
            waitFor { names(i) == listOf("红富士苹果", "苹果干") }
            // The second click on the same radio reverses the order and sets its right-hand
            // drawable to sort_down.
            radio.performClick()
            waitFor { names(i) == listOf("苹果干", "红富士苹果") }
            assertEquals(R.drawable.sort_down, shadowOf(radio.compoundDrawables[2]).createdFromResId)
        }
    }

    @Test
    fun aRowLosesItsStruckPriceOnceThePriceNoLongerDrops() {
        val page = openSearch()
        search(page, "果")
        val goods = results(page, 0, 0)
        waitFor { find(goods, "15.00") != null }
        // The original price is drawn struck through and anti-aliased.
        assertTrue(find(goods, "15.00")!!.paint.run { isAntiAlias && isStrikeThruText })
        // Blanking origin_price on goods 1 in the backend, then pulling the list to refresh, must
        // remove the struck text while the rows reload.
        backend.store().find("goods", "goods_id", "1")!!.addProperty("origin_price", "")
        pull(list(goods)!!)
        waitFor { find(goods, "15.00") == null && find(goods, "苹果干") != null }
    }
}
