/*
 * Robolectric tests of the AllGood page, reached the way a user reaches it: from a goods on
 * MainActivity's category tab. Each test logs in, taps a goods on the tab, and builds AllGood from
 * the intent that the tap started. The page's lists live in a ViewPager, and pagerPage returns
 * them by position. Tests change rows in the backend replacement's store directly, then wait for
 * the page to show the change.
 */
package valraro.cyg.client.cate

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.cate.AllGood
import valraro.cyg.client.ui.index.Goods

@RunWith(RobolectricTestRunner::class)
class AllGoodTest : CateBase() {
    /** AllGood as a goods on the category tab opens it, after a tap on category when given. */
    private fun openAllGood(goods: String, category: String? = null): AllGood {
        login()
        val page = openCateTab()
        // Waits for the first category's goods before tapping another category, so the tap lands
        // on a loaded list.
        waitFor { find(page, "红富士苹果") != null }
        if (category != null) tap(page, category)
        waitFor { find(page, goods) != null }
        tap(page, goods)
        // opened(main) takes the next started intent of the app's own package, so AllGood receives
        // exactly the extras the tab put in.
        return Robolectric.buildActivity(AllGood::class.java, opened(main)).setup().get()
    }

    /**
     * The pager must be the first child of listBox, or the cast throws.
     */
    private fun pager(page: AllGood) = page.findViewById<FrameLayout>(R.id.listBox).getChildAt(0) as ViewPager

    @Test
    fun itListsTheGoodsWhoseRowOpensGoodsAddOpensThePopupAndTheCountGoesBack() {
        val page = openAllGood("红富士苹果")
        val list = pagerPage(pager(page), 0)
        waitFor { find(list, "鲜果铺") != null }
        // "15.00" is the row's origin price, shown next to the retail price.
        assertTrue(texts(list).containsAll(listOf("红富士苹果", "￥12.80", "15.00")))
        tap(list, "红富士苹果")
        val goods = opened(page)
        // The row hands Goods the goods id and the store id as string extras, both "1" for this
        // row.
        assertEquals(listOf(Goods::class.java.name, "1", "1"),
            listOf(goods.component!!.className, goods.getStringExtra("goods_id"), goods.getStringExtra("store")))
        row(list, "红富士苹果").findViewById<View>(R.id.add).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.goodPop).visibility)
        page.findViewById<View>(R.id.shopcart).performClick()
        assertEquals(CartPage::class.java.name, opened(page).component!!.className)
        // Simulates Goods finishing with cartNum 4 under the request code AppEvent().msg. The page
        // shows 4 in its badge and passes the same count on as its own result.
        shadowOf(page).receiveResult(goods, AppEvent().msg, Intent().putExtra("cartNum", 4))
        assertEquals("4", page.findViewById<TextView>(R.id.cartNum).text.toString())
        assertEquals(4, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
    }

    @Test
    fun aSecondTapOnPriceOrSalesFlipsTheOrderAndItsArrow() {
        // The same goods sold by a second store, cheaper and more often ordered.
        val table = backend.store().table("goods")
        // A copy of goods 1 under store 2 gives two rows for one goods, so the two store names
        // show the sort order.
        table.add(backend.store().find("goods", "goods_id", "1")!!.deepCopy().apply {
            addProperty("store_id", "2"); addProperty("retail_price", "11.00"); addProperty("ordered_count", "50")
        })
        val page = openAllGood("红富士苹果")
        val stores = { i: Int -> texts(pagerPage(pager(page), i)).filter { it == "鲜果铺" || it == "绿叶菜园" } }
        // Pairs each pager position with the store order expected after its first tap. Position 1
        // puts 绿叶菜园 first, and position 2 puts 鲜果铺 first.
        for ((i, first) in listOf(1 to listOf("绿叶菜园", "鲜果铺"), 2 to listOf("鲜果铺", "绿叶菜园"))) {
            // Position 1 maps to radio2 and position 2 to radio3.
            val radio = page.findViewById<RadioButton>(arrayOf(R.id.radio2, R.id.radio3)[i - 1])
            radio.performClick()
            waitFor { stores(i) == first }
            radio.performClick()
            waitFor { stores(i) == first.reversed() }
            // Index 2 is the right-hand drawable. The second tap reverses the order and shows
            // sort_down, and a third tap restores the first order with sort_up.
            assertEquals(R.drawable.sort_down, shadowOf(radio.compoundDrawables[2]).createdFromResId)
            radio.performClick()
            waitFor { stores(i) == first }
            assertEquals(R.drawable.sort_up, shadowOf(radio.compoundDrawables[2]).createdFromResId)
        }
    }

    @Test
    fun aDisabledGoodsTellsWhyAndOpensNoPopup() {
        val page = openAllGood("菠菜", "蔬菜")
        // 菠菜 is opened under 蔬菜, and its intent carries is_discount "1".
        assertEquals("1", page.intent.getStringExtra("is_discount"))
        val list = pagerPage(pager(page), 0)
        waitFor { find(list, "绿叶菜园") != null }
        row(list, "菠菜").findViewById<View>(R.id.add).performClick()
        // Tapping add on a disabled row shows this toast, and the popup stays GONE.
        assertEquals("今日已售罄", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, page.findViewById<View>(R.id.goodPop).visibility)
    }

    @Test
    fun aRowLosesItsStruckPriceOnceThePriceNoLongerDrops() {
        val page = openAllGood("红富士苹果")
        val box = pagerPage(pager(page), 0)
        waitFor { find(box, "15.00") != null }
        // The origin price is drawn struck through and anti-aliased.
        assertTrue(find(box, "15.00")!!.paint.run { isAntiAlias && isStrikeThruText })
        // Blanking origin_price and then calling the refresh listener reloads the list. The wait
        // passes only when the struck price is gone while the row itself still shows.
        backend.store().find("goods", "goods_id", "1")!!.addProperty("origin_price", "")
        pull(list(box)!!)
        waitFor { find(box, "15.00") == null && find(box, "鲜果铺") != null }
    }
}
