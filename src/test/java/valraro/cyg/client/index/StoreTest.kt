/*
 * Runs StoreList and Store as the home's link opens them, against the seeded backend with rows
 * added per test. openStore taps a store row on the list's first tab and builds the page from the
 * intent it started; with late, the page is kept off screen until its follow button has text, so
 * the first answer arrives before the first layout. Results a page hands back are faked with
 * receiveResult to check what it passes on to its own caller.
 */
package valraro.cyg.client.index

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.index.Store
import valraro.cyg.client.ui.index.StoreList

/** The store list and the store page, opened as the home opens them. */
@RunWith(RobolectricTestRunner::class)
class StoreTest : IndexBase() {
    /** The store's page; with late, shown only once its first answer has come, before its list head exists. */
    private fun openStore(list: StoreList, name: String, late: Boolean = false): Store {
        // The row may appear only after the list's answer, so it is waited for before the tap.
        waitFor { find(storeTab(list, 0), name) != null }
        tap(storeTab(list, 0), name)
        if (!late) return open(Store::class.java, opened(list))
        // Built up to resume without visible(), so the answer arrives while the page's window is
        // not yet attached for layout.
        val page = Robolectric.buildActivity(Store::class.java, opened(list)).create().start().postCreate(null).resume()
        // The follow button gets its text from the first answer, so text there marks that answer's
        // arrival.
        waitFor { page.get().findViewById<TextView>(R.id.follow).text.isNotEmpty() }
        return page.visible().get()
    }

    /**
     * Toasts follow network answers, so the latest one is polled until it matches.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun theStoreListSortsTheRecommendedStoresFourWaysAndARowOpensItsStore() {
        login()
        val stores = backend.store().table("stores")
        // A fourth store, copied from store 1, with 500 sales, so the sales sort puts it first.
        stores.add(stores[0].asJsonObject.deepCopy().apply { addProperty("store_id", "4"); addProperty("store_name", "果园小铺"); addProperty("sales_num", "500") })
        val page = openStoreList()
        // Only the three store names are kept, so the other texts in the rows do not affect the
        // order compared.
        val names = { i: Int -> texts(storeTab(page, i)).filter { it in listOf("鲜果铺", "绿叶菜园", "果园小铺") } }
        waitFor { names(0).size == 3 }
        assertEquals(listOf("鲜果铺", "绿叶菜园", "果园小铺"), names(0))
        // The first row also shows its slogan, a follower count of 12 and the hours formatted
        // through timeOfBusiness.
        assertTrue(texts(storeTab(page, 0)).containsAll(listOf("每日新鲜到货", "12", page.getString(R.string.timeOfBusiness, "08:00-21:00"))))
        // radio2 switches to the list at index 1, sorted by sales.
        page.findViewById<View>(R.id.radio2).performClick()
        waitFor { names(1).size == 3 }
        assertEquals("果园小铺", names(1)[0])
        tap(storeTab(page, 0), "绿叶菜园")
        val store = opened(page)
        // The row of 绿叶菜园 opens Store with the extra "store" set to "2".
        assertEquals(Store::class.java.name to "2", store.component!!.className to store.getStringExtra("store"))
        // A result without cartNum is not passed on, so the list's own result stays
        // RESULT_CANCELED.
        shadowOf(page).receiveResult(store, AppEvent().msg, Intent())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
        // A cartNum result is passed back up with the same count.
        shadowOf(page).receiveResult(store, AppEvent().msg, Intent().putExtra("cartNum", 3))
        assertEquals(3, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for all five goods
    fun theStorePageShowsItsHeadAndGoodsAndItsLikeBoxFollowsTheStore() {
        login()
        val coupons = backend.store().table("coupons")
        // A new store-1 coupon; 鲜果铺满30减3 is already among the seeded records, so the dialog must
        // not list it.
        coupons.add(coupons[1].asJsonObject.deepCopy().apply { addProperty("coupon_id", "5"); addProperty("name", "鲜果铺满60减8") })
        val page = openStore(openStoreList(), "鲜果铺", late = true)
        val box = page.findViewById<FrameLayout>(R.id.listBox)
        // The coupon dialog opens on its own once the page has its answer.
        waitFor { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, "鲜果铺满60减8") } != null }
        assertNull(find(ShadowDialog.getLatestDialog().window!!.decorView, "鲜果铺满30减3"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_get_coupon).performClick()
        toast("领取成功")
        // The seeded records for coupons 2, 3 and 4 stay, and the take adds only coupon 5.
        assertEquals(listOf("2", "3", "4", "5"), backend.store().table("coupon_records").map { it.asJsonObject["coupon_id"].asString })
        waitFor { find(box, page.getString(R.string.endLoad)) != null } // both pages in, none still on its way
        // The head shows the store name, its slogan and both counts, and the goods rows show their
        // prices.
        assertTrue(texts(box).containsAll(listOf("鲜果铺", "当季水果产地直采", "320", "12", "红富士苹果", "￥12.80", "整箱批发价", "￥8.80", "批发另议")))
        assertNull(find(box, "￥6.50"))
        // The follow control is a CheckBox whose text is 关注.
        val like = find(box, "关注") as CheckBox
        assertFalse(like.isChecked)
        like.performClick()
        toast(page.getString(R.string.collectSuc))
        // Pulling the list refetches it, so the head must show the count stored by the backend.
        pull(list(box)!!)
        waitFor { find(box, "13") != null }
        waitFor { find(box, page.getString(R.string.endLoad)) != null } // page 2 rebinds the head
        // After the reload the count reads 13 and the box stays checked, both taken from the new
        // answer.
        assertTrue(find(box, "13") != null && (find(box, "关注") as CheckBox).isChecked)
        find(box, "关注")!!.performClick()
        toast(page.getString(R.string.unCollectSuc))
        // After unfollowing, only the seeded follow of store 2 remains among the type-1 rows.
        assertEquals(listOf("2"), backend.store().filter("attentions", "type", "1").map { it["store_id"].asString })

        // A goods row opens Goods with that goods and this store.
        tap(box, "红富士苹果")
        val goods = opened(page)
        assertEquals(listOf(Goods::class.java.name, "1", "1"),
            listOf(goods.component!!.className, goods.getStringExtra("goods_id"), goods.getStringExtra("store")))
        // The add button of the 苹果干 row opens the goodPop panel on this page and starts no page.
        row(box, "苹果干").findViewById<View>(R.id.add).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.goodPop).visibility)
        // A Goods result with cartNum 2 updates goodNum and is also passed back up.
        shadowOf(page).receiveResult(goods, AppEvent().msg, Intent().putExtra("cartNum", 2))
        assertEquals("2", page.findViewById<TextView>(R.id.goodNum).text.toString())
        assertEquals(2, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
    }

    @Test
    fun aClosedStoreShowsItsReasonInTheListAndOnItsEmptyPageAndALoggedOutLikeIsRefused() {
        // Market 2, with banner 3 and the recommended store 3 moved into it, so the list shows
        // that store.
        UserInfo(RuntimeEnvironment.getApplication()).market = "2"
        backend.store().find("banners", "banner_id", "3")!!.addProperty("user_id", "2")
        backend.store().find("stores", "store_id", "3")!!.addProperty("is_recommend", "1")
        // Goods 8 moves to store 1, which leaves store 3's page showing the nothing text.
        backend.store().find("goods", "goods_id", "8")!!.addProperty("store_id", "1")
        val list = openStoreList()
        // The list row shows the closed store's reason.
        waitFor { find(storeTab(list, 0), "店铺休息中") != null }
        val page = openStore(list, "西山果蔬")
        val box = page.findViewById<FrameLayout>(R.id.listBox)
        waitFor { find(box, page.getString(R.string.nothing)) != null }
        // The page's head begins with the store name and then the same reason.
        assertEquals(listOf("西山果蔬", "店铺休息中"), texts(box).take(2))
        // With no login, the follow attempt is refused as expired and adds no row to the two
        // already there.
        find(box, "关注")!!.performClick()
        toast(page.getString(R.string.errorWith, "登陆过期,请重新登录"))
        assertEquals(2, backend.store().table("attentions").size())
    }
}
