/*
 * Exercises the cart tab, the stand-alone cart page and the checkout against the backend
 * replacement's seeded store, on a tall screen so every row is laid out. Helpers find views by
 * their shown text, climb to the nearest clickable parent or to the enclosing row, and read the
 * pager's private position field to reach the cart tab's page at position 3. Most tests log in,
 * open the cart tab and wait for its rows, then change the store directly and check what the
 * screen and the store show after the app's next request. checkout() keeps the started Order
 * intent in orderIntent so a test can hand the checkout's result back to the main screen.
 */
package valraro.cyg.client.cart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.WheelView
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.cart.ChgAddress
import valraro.cyg.client.ui.cart.CouponSelect
import valraro.cyg.client.ui.cart.NewAddress
import valraro.cyg.client.ui.cart.Order
import valraro.cyg.client.ui.cart.PayWaySelect
import valraro.cyg.client.ui.cart.TimeSelect
import valraro.cyg.client.ui.index.Goods
import valraro.cyg.client.ui.my.AddressSelect
import valraro.cyg.client.ui.my.MyOrder
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** A tall screen, so that every cart row is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CartTest : WithBackend() {
    /**
     * Depth-first search that returns the first shown TextView whose text equals the given text
     * exactly. Hidden views never match, and null means there is no match.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * True when every given text is among the shown texts, in any order. A duplicate given text
     * needs to appear only once.
     */
    private fun shows(v: View, vararg text: String) = texts(v).containsAll(text.toList())

    /**
     * Text of the latest toast in this test, or null when none has been shown since the last
     * reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The pager is the first child of pagerBox, and its positions follow the tab buttons, so the
     * cart tab is position 3.
     */
    private fun pager(main: MainActivity) = main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager

    /** To the home tab and back to the cart tab, as a swipe does (a second tap on the tab button reloads by itself). */
    private fun reshow(main: MainActivity) {
        // The tests rely on the cart tab being shown again to reload its rows, so it goes to home
        // first rather than staying on the cart tab.
        pager(main).currentItem = 0
        pager(main).currentItem = 3
    }

    /** The cart tab's page. */
    private fun tab(main: MainActivity): View {
        // The same reflection as in MainTest: the position field is not public, and child order
        // need not match page order.
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        val pager = pager(main)
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { field.getInt(it.layoutParams) == 3 }
    }

    /** The bar under the cart list: select-all, the total and buy. */
    private fun bar(page: View) = page.findViewById<View>(R.id.buy).parent as View

    /**
     * The total is the price text in the bar, e.g. ￥50.80 when all three seeded rows are ticked.
     */
    private fun total(page: View) = bar(page).findViewById<TextView>(R.id.price).text.toString()

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    private fun tap(page: View, text: String) {
        // Fails the test naming the missing text rather than tapping nothing.
        var v = find(page, text) ?: error("no $text")
        // A text view inside a row may have no listener of its own, so the tap goes to the nearest
        // ancestor that has one.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The main screen on the cart tab, its rows loaded. */
    private fun cartTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabbtn4).performClick()
        // The apple row showing means the cart answer has arrived and been drawn.
        waitFor { shows(main.window.decorView, "红富士苹果") }
        return main
    }

    /** The cart row (item4) showing the goods name. */
    private fun row(page: View, name: String): View {
        var v = find(page, name) ?: error("no $name")
        // The row is the lowest ancestor holding both the minus button and the check box; the
        // name's own text view holds neither.
        while (v.findViewById<View>(R.id.sub) == null || v.findViewById<View>(R.id.checkBox) == null) v = v.parent as View
        return v
    }

    /**
     * Joins each carts record to the goods table by goods_id and picks the one whose goods has
     * this name. first() fails the test when there is none.
     */
    private fun cartOf(name: String): JsonObject = backend.store().table("carts").map { it.asJsonObject }
        .first { backend.store().find("goods", "goods_id", it.get("goods_id").asString).get("goods_name").asString == name }

    /**
     * Set by checkout() and needed later to hand the checkout's result back to the main screen
     * under the same request.
     */
    private lateinit var orderIntent: Intent

    /** From the cart tab: 菠菜 (disabled) unticked, the others bought; the checkout page loaded or on to another. */
    private fun checkout(main: MainActivity = cartTab(), untick: List<String> = listOf("菠菜")): Order {
        // Each click toggles a box, so naming a row that is already unticked would tick it again.
        untick.forEach { row(tab(main), it).findViewById<View>(R.id.checkBox).performClick() }
        tab(main).findViewById<View>(R.id.buy).performClick()
        // buy may first check the cart on the backend, so the Order start can arrive only after
        // that answer.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        // nextStarted also checks the request code is AppEvent().event, and it consumes the
        // started entry so the next call sees a newer one.
        orderIntent = nextStarted(main, Order::class.java)
        val order = open(Order::class.java, orderIntent)
        // Done when the content container shows, or when the checkout itself starts another page,
        // such as the address choice when it has no usable address.
        waitFor { order.findViewById<View>(R.id.container).isShown || shadowOf(order).peekNextStartedActivityForResult() != null }
        return order
    }

    /** In the open time popup: the first date, the slot's time (or the slot's date on timeBox1). */
    private fun pickTime(order: Order, slot: Int = 0, box: Int = R.id.timeBox2) {
        // The wheel is the first child of the chosen box, and it must have a height before a
        // scroll can land on an entry.
        val wheel = order.findViewById<ViewGroup>(box).getChildAt(0) as WheelView
        waitFor { wheel.height > 0 }
        // Entries are treated as 40 dp tall, so slot 1 scrolls 40 dp down to the second entry.
        wheel.scrollTo(0, slot * MyUtil().dp2px(order, 40f))
        // The ACTION_UP ends the simulated drag; 300 ms of looper time then lets any settling
        // finish before select is tapped.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        order.findViewById<View>(R.id.select).performClick()
    }

    /** The pay-way row, then cash on delivery in its popup. */
    private fun payOnDelivery(order: Order) {
        // Opens the pay-way popup, picks cash on delivery and confirms it.
        order.findViewById<View>(R.id.payWay).performClick()
        order.findViewById<View>(R.id.cashondelivery).performClick()
        order.findViewById<View>(R.id.ok).performClick()
    }

    /**
     * Month and day, two digits each, in the pattern the time labels start with.
     */
    private fun today() = LocalDate.now().format(DateTimeFormatter.ofPattern("MM月dd日"))


    @Test
    fun theCartTabListsTheRowsChangesAmountsAndDeletes() {
        // Seeded cart: three rows and four items, two of them apples. Apples 2 × 10.80 = 21.60,
        // plus 25.00 and 4.20, give ￥50.80.
        login()
        val main = cartTab()
        val tab = tab(main)
        val badge = main.findViewById<TextView>(R.id.cartNum)
        assertTrue(shows(tab, "红富士苹果", "鲜果铺", "￥10.80", "2", "砂糖橘", "5斤装", "￥25.00", "菠菜", "绿叶菜园", "￥4.20"))
        assertEquals("￥50.80", total(tab))
        assertEquals("4", badge.text.toString())
        // Tapping a row opens the goods page with goods_id, group_id, id and store all 1 for the
        // apple record.
        row(tab, "红富士苹果").performClick()
        nextStarted(main, Goods::class.java).run {
            assertEquals(listOf("1", "1", "1", "1"), listOf("goods_id", "group_id", "id", "store").map { getStringExtra(it) })
        }
        // Minus from 2 to 1: the badge falls to 3, the total to 50.80 − 10.80 = 40.00, and the
        // stored amount to 1.
        row(tab, "红富士苹果").findViewById<View>(R.id.sub).performClick()
        waitFor { badge.text.toString() == "3" && total(tab) == "￥40.00" }
        assertEquals("1", cartOf("红富士苹果").get("goods_amount").asString)
        // Plus on the 25.00 row: the badge is back at 4 and the total is 40.00 + 25.00 = 65.00.
        row(tab, "砂糖橘").findViewById<View>(R.id.add).performClick()
        waitFor { badge.text.toString() == "4" && total(tab) == "￥65.00" }
        // minus at 1 asks first: cancel keeps the row, confirm deletes it
        val confirm = main.findViewById<FrameLayout>(R.id.confirm)
        // At amount 1, minus asks for confirmation instead of going down to 0.
        row(tab, "红富士苹果").findViewById<View>(R.id.sub).performClick()
        assertTrue(shows(confirm, main.getString(R.string.deleteConfirm)))
        confirm.findViewById<View>(R.id.cancel).performClick()
        // Cancel leaves all three cart records in the store.
        assertEquals(3, backend.store().table("carts").size())
        row(tab, "红富士苹果").findViewById<View>(R.id.sub).performClick()
        // Confirming deletes the apple record; the badge drops by its 1 item to 3 and two records
        // remain.
        confirm.findViewById<View>(R.id.next).performClick()
        waitFor { !shows(tab, "红富士苹果") && shows(tab, "砂糖橘") }
        assertEquals("3", badge.text.toString())
        assertEquals(2, backend.store().table("carts").size())
    }

    @Test
    fun selectionSetsTheTotalAndTheFreeDeliveryBannerAndALeftSwipeDeletes() {
        login()
        val main = cartTab()
        val tab = tab(main)
        val banner = main.findViewById<TextView>(R.id.freeExpressTip)
        assertFalse(banner.isShown)
        // Unticking the orange and spinach rows leaves only the 21.60 apple row counted.
        listOf("砂糖橘", "菠菜").forEach { row(tab, it).findViewById<CheckBox>(R.id.checkBox).performClick() }
        assertEquals("￥21.60", total(tab))
        // The banner shows the shortfall and the freight: with free delivery from 39, 39 − 21.60 =
        // 17.40 is still needed, and the freight is 5.0.
        assertEquals(main.getString(R.string.freeExpress, "17.40", "5.0"), banner.text.toString())
        assertTrue(banner.isShown)
        // The bar's check box ticks every row (50.80), and a second tap unticks them all (0.00).
        bar(tab).findViewById<View>(R.id.checkBox).performClick()
        assertEquals("￥50.80", total(tab))
        bar(tab).findViewById<View>(R.id.checkBox).performClick()
        assertEquals("￥0.00", total(tab))
        // buy with nothing ticked only shows the noGoodSelect toast.
        tab.findViewById<View>(R.id.buy).performClick()
        assertEquals(main.getString(R.string.noGoodSelect), toast())
        // the menu a left swipe shows beside the row
        ((row(tab, "菠菜").parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        main.findViewById<FrameLayout>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        waitFor { !shows(tab, "菠菜") && shows(tab, "砂糖橘") }
        // goods_id 6 is the spinach goods, so its carts record has to be gone.
        assertEquals(null, backend.store().find("carts", "goods_id", "6"))
    }

    @Test
    fun theCartTabAsksToLogInOrForAMarketAndRetriesAfterAnError() {
        // No login() here, so the cart tab shows its log-in prompt.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabbtn4).performClick()
        val tab = tab(main)
        waitFor { tab.findViewById<View>(R.id.toLogin).isShown }
        tab.findViewById<View>(R.id.toLogin).performClick()
        nextStarted(main, LoginActivity::class.java)
        // Signed in but with an empty market, the tab asks for a market instead.
        login("")
        reshow(main)
        waitFor { shows(tab, main.getString(R.string.noMarketSelect)) }
        // gotoShop takes the pager to the home tab at position 0.
        tap(tab, main.getString(R.string.gotoShop))
        assertEquals(0, pager(main).currentItem)
        // a lapsed session: its refusal, then retry loads once signed in again
        login()
        // Dropping the session on the backend makes the next load refused, and the refusal text
        // shows inside errorWith.
        backend.store().dropSession(UserInfo(main).session)
        reshow(main)
        waitFor { shows(tab, main.getString(R.string.errorWith, "登陆过期,请重新登录")) }
        login()
        // retry reloads in place once a fresh session exists, without showing the tab again.
        tap(tab, main.getString(R.string.retry))
        waitFor { shows(tab, "红富士苹果") }
    }

    @Test
    fun theCartTabShowsRowsAddedElsewhereWhenItIsShownAgain() {
        login()
        val main = cartTab()
        // A record added behind the app's back: goods 5 with an amount of 3.
        backend.store().insert("carts", "shopping_cart_id", JsonParser.parseString("""{"client_id": "1", "user_id": "1",
            "goods_id": "5", "goods_attr_id": "", "group_id": "", "group_goods_id": "", "goods_amount": "3"}""").asJsonObject)
        reshow(main)
        waitFor { shows(tab(main), "上海青", "红富士苹果") }
        // Once the tab is shown again, the badge counts 4 + 3 = 7.
        assertEquals("7", main.findViewById<TextView>(R.id.cartNum).text.toString())
    }

    @Test
    fun cartPageHandsTheCountBackAndHomeClearsEvenBeforeALoad() {
        login()
        val main = cartTab()
        val badge = main.findViewById<TextView>(R.id.cartNum)
        // Removes the records of goods 3 and 6, leaving only the apple record, whose amount of 2
        // the minus below brings to 1.
        listOf("3", "6").forEach { backend.store().table("carts").remove(backend.store().find("carts", "goods_id", it)) }
        // opened as Goods, AllGood and the order list open it: emptying the cart hands back 0, which the badge takes
        Pages(main, CartPage::class.java).open()
        val intent = nextStarted(main, CartPage::class.java)
        var page = open(CartPage::class.java, intent)
        waitFor { shows(page.window.decorView, "红富士苹果") }
        row(page.window.decorView, "红富士苹果").findViewById<View>(R.id.sub).performClick()
        // CartPage updates cartNum in its result after each change, not only when it is left.
        waitFor { shadowOf(page).resultIntent?.getIntExtra("cartNum", -1) == 1 && shows(page.window.decorView, "红富士苹果") }
        row(page.window.decorView, "红富士苹果").findViewById<View>(R.id.sub).performClick()
        page.findViewById<FrameLayout>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        waitFor { page.findViewById<View>(R.id.toShopping).isShown }
        // Deleting the last record empties the page, which then offers shopping, and the result
        // count becomes 0.
        assertEquals(0, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
        // Handed that result, the main screen hides the badge for a count of 0.
        shadowOf(main).receiveResult(intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertEquals(View.GONE, badge.visibility)
        // logged out: home still leaves, passing clear on and no count
        UserInfo(main).login = false
        page = open(CartPage::class.java, intent)
        assertTrue(page.findViewById<View>(R.id.toLogin).isShown)
        page.findViewById<View>(R.id.home).performClick()
        assertTrue(page.isFinishing)
        assertTrue(shadowOf(page).resultIntent.getBooleanExtra("clear", false))
        assertEquals(-1, shadowOf(page).resultIntent.getIntExtra("cartNum", -1))
    }

    @Test
    fun buyChecksTheRowsAndOpensTheCheckoutWithThem() {
        login()
        val main = cartTab()
        val tab = tab(main)
        // The spinach goods is disabled in the seed, so buy shows a check tip naming it and stops.
        tab.findViewById<View>(R.id.buy).performClick()
        val tip = tab.findViewById<TextView>(R.id.checkTip)
        waitFor { tip.isShown }
        assertEquals("菠菜：今日已售罄", tip.text.toString())
        // Re-enabling it and giving it an amount of 2 lets checkBtn pass; the check panel hides
        // and all rows ticked total 21.60 + 25.00 + 2 × 4.20 = 55.00.
        backend.store().find("goods", "goods_id", "6").addProperty("is_disabled", "0")
        cartOf("菠菜").addProperty("goods_amount", "2")
        tab.findViewById<View>(R.id.checkBtn).performClick()
        assertEquals(View.GONE, tab.findViewById<View>(R.id.check).visibility)
        waitFor { total(tab) == "￥55.00" }
        // With spinach unticked, the money sent is 21.60 + 25.00 = 46.60.
        row(tab, "菠菜").findViewById<View>(R.id.checkBox).performClick()
        tab.findViewById<View>(R.id.buy).performClick()
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val intent = nextStarted(main, Order::class.java)
        assertEquals(46.6f, intent.getFloatExtra("money", 0f), 0.001f)
        // The freight is 5 and the free-delivery threshold 39; select holds each row's tick in row
        // order.
        assertEquals(listOf(5f, 39f), listOf("express", "expressLimit").map { intent.getFloatExtra(it, 0f) })
        assertEquals(listOf(true, true, false), intent.getSerializableExtra("select"))
        // carts_amount counts the items of every row, ticked or not: 2 + 1 + 2 = 5.
        assertTrue(intent.getStringExtra("data")!!.contains("\"carts_amount\":5"))
    }

    @Test
    fun checkRefusesNamingTheGoodsAndEditRefusesOverStock() {
        login()
        val main = cartTab()
        val tab = tab(main)
        val tip = tab.findViewById<TextView>(R.id.checkTip)
        // Taps buy, waits for the tip, then taps checkBtn; the tip text is read after that second
        // tap.
        fun refusal(): String {
            tab.findViewById<View>(R.id.buy).performClick()
            waitFor { tip.isShown }
            tab.findViewById<View>(R.id.checkBtn).performClick()
            return tip.text.toString()
        }
        backend.store().find("goods", "goods_id", "6").addProperty("is_disabled", "0")
        // An apple amount of 51 is refused for stock, and the reload that follows shows 51.
        cartOf("红富士苹果").addProperty("goods_amount", "51")
        assertEquals("红富士苹果库存不足", refusal())
        waitFor { shows(tab, "51") }
        // Moving the record to another client_id gets it refused as not in this cart, and its row
        // then disappears.
        cartOf("红富士苹果").addProperty("client_id", "2")
        assertEquals("红富士苹果不在您的购物车中", refusal())
        waitFor { !shows(tab, "红富士苹果") }
        // At 40 oranges, plus is refused by the backend for stock and the error shows through
        // errorWith.
        cartOf("砂糖橘").addProperty("goods_amount", "40")
        reshow(main)
        waitFor { shows(tab, "40") }
        row(tab, "砂糖橘").findViewById<View>(R.id.add).performClick()
        waitFor { shows(tab, main.getString(R.string.errorWith, "砂糖橘库存不足")) }
    }

    @Test
    fun theCheckoutShowsAddressTimesPayWayCouponAndTotals() {
        login()
        // The default checkout leaves spinach unticked: goods 46.60, the coupon takes 3.00 off a
        // sum over 30 for 43.60, and delivery is free above 39.
        val order = checkout()
        val page = order.window.decorView
        assertTrue(shows(page, "张三", "13800000000", "广东省广州市天河区东湖路18号东湖花园3栋502", "砂糖橘", "5斤装", "×1", "共3件商品",
            "钱包支付", "鲜果铺满30减3", "运费：￥0（已包邮）", "46.60", "￥43.60", "已优惠￥3.00"))
        // radio2 switches to pick-up: the market's own details and a pick-up time label.
        order.findViewById<View>(R.id.radio2).performClick()
        assertTrue(shows(page, "东湖社区店", "02080000001", "东湖路18号", "自取时间"))
        order.findViewById<View>(R.id.chooseTime).performClick()
        assertTrue(order.findViewById<View>(R.id.timeSelect).isShown)
        // Slot 0 on the first date is 09:00-11:00.
        pickTime(order)
        assertEquals(today() + "09:00-11:00", order.findViewById<TextView>(R.id.chooseTime).text.toString())
        payOnDelivery(order)
        assertEquals("货到付款", order.findViewById<TextView>(R.id.payWay).text.toString())
        // The coupon page opens with index 0, the coupon applied by default.
        order.findViewById<View>(R.id.coupon).performClick()
        val pick = nextStarted(order, CouponSelect::class.java)
        assertEquals(0, pick.getIntExtra("index", -1))
        val coupons = open(CouponSelect::class.java, pick)
        waitFor { shows(coupons.window.decorView, "鲜果铺满30减3", "3.00") }
        // Tapping the applied coupon and confirming leaves none selected, so the total returns to
        // 46.60 with 0.00 saved.
        tap(coupons.window.decorView, "鲜果铺满30减3")
        coupons.findViewById<View>(R.id.ok).performClick()
        shadowOf(order).receiveResult(pick, shadowOf(coupons).resultCode, shadowOf(coupons).resultIntent)
        assertTrue(shows(page, "未选择", "￥46.60", "已优惠￥0.00"))
        order.findViewById<View>(R.id.address).performClick()
        // The address row opens the address change with the shown address's id, 1.
        assertEquals("1", nextStarted(order, ChgAddress::class.java).getStringExtra("id"))
    }

    @Test
    fun underTheFreeDeliveryAmountDeliveryAddsFreightAndPickUpDoesNot() {
        login()
        // Only the 21.60 apple row ticked: below 39, delivery adds 5.0 for 26.60, and the coupon
        // row shows none since 30 is not reached.
        val order = checkout(untick = listOf("砂糖橘", "菠菜"))
        val page = order.window.decorView
        assertTrue(shows(page, "运费：￥5.0", "26.60", "￥26.60", "无"))
        // Pick-up removes the freight again, giving 21.60.
        order.findViewById<View>(R.id.radio2).performClick()
        assertTrue(shows(page, "运费：￥0（已包邮）", "21.60", "￥21.60"))
    }

    @Test
    fun withoutAnAddressOrWithAnotherMarketsTheCheckoutAsksForOne() {
        login()
        // Giving the seed address another user_id leaves no usable address, so the address choice
        // opens with no id.
        backend.store().find("addresses", "dev_id", "1").addProperty("user_id", "2")
        assertEquals(null, nextStarted(checkout(), ChgAddress::class.java).getStringExtra("id"))
        // With no address at all, the checkout opens NewAddress instead.
        backend.store().table("addresses").remove(0)
        val order = checkout()
        val intent = nextStarted(order, NewAddress::class.java)
        // leaving the new address page without saving closes the checkout
        val add = open(NewAddress::class.java, intent)
        // Saving an empty form only shows the noAddressSelect toast.
        add.findViewById<View>(R.id.next).performClick()
        assertEquals(add.getString(R.string.noAddressSelect), toast())
        add.onBackPressed()
        shadowOf(order).receiveResult(intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // Backing out without saving and handing that result back finishes the checkout.
        assertTrue(order.isFinishing)
    }

    @Test
    fun aNewAddressSavedFromTheCheckoutIsTheOneItShows() {
        login()
        backend.store().table("addresses").remove(0)
        val order = checkout()
        val intent = nextStarted(order, NewAddress::class.java)
        val add = open(NewAddress::class.java, intent)
        add.findViewById<View>(R.id.addressSelect).performClick()
        val selectIntent = nextStarted(add, AddressSelect::class.java)
        val select = open(AddressSelect::class.java, selectIntent)
        select.findViewById<EditText>(R.id.input).setText("东湖")
        select.findViewById<View>(R.id.search).performClick()
        waitFor { shows(select.window.decorView, "东湖花园") }
        tap(select.window.decorView, "东湖花园")
        shadowOf(add).receiveResult(selectIntent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The picked search result fills the address line before the rest of the form is typed.
        assertEquals("广东省广州市天河区东湖路20号东湖花园", add.findViewById<TextView>(R.id.address).text.toString())
        add.findViewById<EditText>(R.id.name).setText("李四")
        add.findViewById<EditText>(R.id.phone).setText("13800000001")
        add.findViewById<EditText>(R.id.detail).setText("5栋101")
        add.findViewById<View>(R.id.next).performClick()
        waitFor { add.isFinishing }
        // The new address is stored with user_id 1 and as the default.
        assertEquals(listOf("1", "1"), listOf("user_id", "is_default").map { backend.store().find("addresses", "name", "李四").get(it).asString })
        shadowOf(order).receiveResult(intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // Handed the saved result, the checkout shows the new address with its detail appended.
        waitFor { shows(order.window.decorView, "李四", "13800000001", "广东省广州市天河区东湖路20号东湖花园5栋101") }
    }

    @Test
    fun anotherMarketsDefaultAddressIsSwappedForOneOfThisMarket() {
        login()
        backend.store().find("addresses", "dev_id", "1").addProperty("user_id", "2")
        // Adds a second, non-default address with user_id 1 beside the moved seed address.
        backend.store().table("addresses").add(JsonParser.parseString("""{"dev_id": "2", "client_id": "1", "user_id": "1", "name": "李四",
            "mobilephone": "13800000001", "dis": "天河区", "accurate_address": "广东省广州市天河区东湖路35号", "accurate_name": "东湖小学",
            "buliding_no_address": "门卫室", "latitude": 23.1335, "longitude": 113.2580, "is_default": "0"}""").asJsonObject)
        val order = checkout()
        val intent = nextStarted(order, ChgAddress::class.java)
        val chg = open(ChgAddress::class.java, intent)
        waitFor { shows(chg.window.decorView, "李四", "张三") }
        val texts = texts(chg.window.decorView)
        // Usable addresses are listed before the unusable one.
        assertTrue(texts.indexOf("李四") < texts.indexOf("张三"))
        var other = find(chg.window.decorView, "张三")!!
        while (other.findViewById<View>(R.id.cannotSelect) == null) other = other.parent as View
        // The other address carries the cannotSelect mark.
        assertTrue(other.findViewById<View>(R.id.cannotSelect).isShown)
        tap(chg.window.decorView, "李四")
        chg.findViewById<View>(R.id.ok).performClick()
        shadowOf(order).receiveResult(intent, shadowOf(chg).resultCode, shadowOf(chg).resultIntent)
        waitFor { shows(order.window.decorView, "李四", "广东省广州市天河区东湖路35号东湖小学门卫室") }
        order.findViewById<View>(R.id.address).performClick()
        // The checkout now holds address id 2, and the placed order must record dev_id 2.
        assertEquals("2", nextStarted(order, ChgAddress::class.java).getStringExtra("id"))
        order.findViewById<View>(R.id.chooseTime).performClick()
        pickTime(order)
        payOnDelivery(order)
        order.findViewById<View>(R.id.place).performClick()
        waitFor { order.isFinishing }
        assertEquals("2", backend.store().table("orders").last().asJsonObject.get("dev_id").asString)
    }

    @Test
    fun placeAsksForATimeThenAPayWayThenSubmitsTheOrder() {
        login()
        // With a balance of 0.00, place first asks for a time, then opens the pay-way popup.
        backend.store().find("users", "client_id", "1").addProperty("money", "0.00")
        val main = cartTab()
        val order = checkout(main)
        order.findViewById<EditText>(R.id.note).setText("放门口")
        order.findViewById<View>(R.id.place).performClick()
        assertTrue(order.findViewById<View>(R.id.timeSelect).isShown)
        // Slot 1 is 14:00-16:00, which the stored order must carry.
        pickTime(order, 1)
        waitFor { order.findViewById<View>(R.id.payWaySelect).isShown }
        order.findViewById<View>(R.id.cashondelivery).performClick()
        order.findViewById<View>(R.id.ok).performClick()
        waitFor { order.isFinishing }
        // Placing opens the order list and finishes the checkout.
        nextStarted(order, MyOrder::class.java)
        assertTrue(shadowOf(order).resultIntent.getBooleanExtra("payWallet", false))
        val row = backend.store().table("orders").last().asJsonObject
        // pay_way 2003 is the cash-on-delivery choice made above; actual_amount 43.60 is 46.60
        // less the 3.00 coupon, and extra_price is 0.00.
        assertEquals(listOf("1", "1", "2003", today() + "14:00-16:00", "1", "放门口", "43.60", "46.60", "0.00", "1"),
            listOf("client_id", "user_id", "pay_way", "arrive_time_limit", "takout_type", "beizhu", "actual_amount", "amount",
                "extra_price", "dev_id").map { row.get(it).asString })
        assertEquals(2, row.getAsJsonArray("order_goods").size())
        assertEquals("鲜果铺满30减3", row.getAsJsonArray("coupon_list")[0].asJsonObject.get("name").asString)
        // The used coupon's record gets state 1.
        assertEquals("1", backend.store().find("coupon_records", "coupon_record_id", "1").get("state").asString)
        // Only the unticked spinach record stays in the cart.
        assertEquals(listOf("6"), backend.store().table("carts").map { it.asJsonObject.get("goods_id").asString })
        // the cart tab reloads on the checkout's answer
        shadowOf(main).receiveResult(orderIntent, shadowOf(order).resultCode, shadowOf(order).resultIntent)
        waitFor { !shows(tab(main), "红富士苹果") && shows(tab(main), "菠菜") }
    }

    @Test
    fun submitRefusesASumThePricesNoLongerGive() {
        login()
        val order = checkout()
        order.findViewById<View>(R.id.chooseTime).performClick()
        pickTime(order)
        payOnDelivery(order)
        // Raising a group price after the checkout loaded makes the backend refuse the sum; orders
        // stays at its 5 records and carts at 3.
        backend.store().find("group_goods", "id", "1").addProperty("group_price", "11.80")
        order.findViewById<View>(R.id.place).performClick()
        waitFor { order.findViewById<View>(R.id.retry).isShown }
        assertTrue(shows(order.window.decorView, order.getString(R.string.errorWith, "订单金额有误，请重新下单")))
        assertEquals(5, backend.store().table("orders").size())
        assertEquals(3, backend.store().table("carts").size())
    }

    @Test
    fun theTimeSentIsTheOneOfTheModeShown() {
        login()
        val order = checkout()
        // Delivery gets slot 0, then pick-up gets slot 2; back on delivery, its own time shows and
        // is the one sent.
        order.findViewById<View>(R.id.chooseTime).performClick()
        pickTime(order)
        order.findViewById<View>(R.id.radio2).performClick()
        order.findViewById<View>(R.id.chooseTime).performClick()
        pickTime(order, 2)
        order.findViewById<View>(R.id.radio1).performClick()
        assertEquals(today() + "09:00-11:00", order.findViewById<TextView>(R.id.chooseTime).text.toString())
        payOnDelivery(order)
        order.findViewById<View>(R.id.place).performClick()
        waitFor { order.isFinishing }
        assertEquals(today() + "09:00-11:00", backend.store().table("orders").last().asJsonObject.get("arrive_time_limit").asString)
    }

    @Test
    fun theWalletIsPreselectedOnlyWhenOfferedAndTheBalanceIsKnownAndEnough() {
        login()
        // Without a known balance, the wallet is not preselected.
        backend.store().find("users", "client_id", "1").remove("money")
        assertEquals("请选择", checkout().findViewById<TextView>(R.id.payWay).text.toString())
        backend.store().find("users", "client_id", "1").addProperty("money", "100.00")
        // A balance of 100.00 is enough, but with an app pay_way_list of only 2001 and 2003
        // nothing is preselected.
        backend.store().app().add("pay_way_list", JsonParser.parseString("[\"2001\", \"2003\"]"))
        assertEquals("请选择", checkout().findViewById<TextView>(R.id.payWay).text.toString())
    }

    @Test
    fun withoutDeliveryTimesPlaceAndTheTimeRowSaySo() {
        login()
        // With delivery_slots emptied, place and the time row only toast noTime, and no popup
        // opens.
        backend.store().table("delivery_slots").apply { while (size() > 0) remove(0) }
        val order = checkout()
        order.findViewById<View>(R.id.place).performClick()
        assertEquals(order.getString(R.string.noTime), toast())
        // Clears the toast so the second check cannot pass on the first toast.
        ShadowToast.reset()
        order.findViewById<View>(R.id.chooseTime).performClick()
        assertEquals(order.getString(R.string.noTime), toast())
        assertFalse(order.findViewById<View>(R.id.timeSelect).isShown)
    }

    @Test
    @Config(qualifiers = "+de")
    fun aLocaleWithADecimalCommaStillSendsTheAmountsWithAPoint() {
        login()
        val order = checkout()
        order.findViewById<View>(R.id.chooseTime).performClick()
        pickTime(order)
        payOnDelivery(order)
        order.findViewById<View>(R.id.place).performClick()
        waitFor { order.isFinishing }
        // Under a German locale, which formats with a comma, the stored actual_amount still uses a
        // point.
        assertEquals("43.60", backend.store().table("orders").last().asJsonObject.get("actual_amount").asString)
    }

    @Test
    fun aReloadWithoutAFreeDeliveryAmountHandsTheCheckoutItsFreightNotTheLastOne() {
        login()
        val main = cartTab()
        // free_freight_amount becomes 0 and the apple amount goes back to 1, so after the reload
        // the total is 10.80 + 25.00 + 4.20 = 40.00.
        backend.store().app().addProperty("free_freight_amount", "0")
        cartOf("红富士苹果").addProperty("goods_amount", "1")
        reshow(main)
        waitFor { total(tab(main)) == "￥40.00" }
        val order = checkout(main, listOf("砂糖橘", "菠菜"))
        // The checkout takes its freight from this reload: 10.80 with no freight, not the earlier
        // 5.0.
        assertTrue(shows(order.window.decorView, "运费：￥0（已包邮）", "10.80", "￥10.80"))
    }

    @Test
    fun thePopupsLeaveADateWithoutTimesAndAWalletTheBalanceNoLongerCoversUnpicked() {
        login()
        val order = checkout()
        // Shows the time popup straight from JSON: two dates, the second with no times.
        TimeSelect(order.findViewById(R.id.timeSelect), order)
            .show("""{"data": [[{"name": "a"}, {"name": "b"}], [[{"name": "09:00"}], []]]}""") { error(it) }
        // Picking the second date on the date wheel toasts noTime and keeps the popup open.
        pickTime(order, 1, R.id.timeBox1)
        assertEquals(order.getString(R.string.noTime), toast())
        assertTrue(order.findViewById<View>(R.id.timeSelect).isShown)
        var picked = -1
        // A balance of 10.00 against the 20 passed in: ok picks nothing, so the callback never
        // runs and picked stays -1.
        PayWaySelect(order.findViewById(R.id.payWaySelect), order)
            .show("""{"data": {"balance": "10.00", "pay_way_list": [{"pay_way": "2000"}, {"pay_way": "2003"}]}}""", 1, 20f) { picked = it }
        order.findViewById<View>(R.id.ok).performClick()
        assertEquals(-1, picked)
    }
}
