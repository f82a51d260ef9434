/*
 * Drives the checkout (Order) through each pay way in Robolectric against the backend from
 * WithBackend, then checks the orders, carts, users and money_records rows. checkout builds the
 * main screen, opens the cart tab and starts Order from the buy button's intent. pick and place
 * then choose a pay way and submit. password plays the PayIt keypad and feeds its result back into
 * Order. endedWith and endedUnpaid read how Order finished. The order under test is orders()[0],
 * the first row after the seed's five, and the wallet starts at 50.00.
 */
package valraro.cyg.client.pay

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import valraro.cyg.client.ui.cart.Order
import valraro.cyg.client.ui.cart.PayIt
import valraro.cyg.client.ui.my.MyOrder
import valraro.cyg.client.wxapi.WxPayNext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Paying at checkout: the checkout opened from the cart tab with its two rows on sale (43.60 after the coupon). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class PayTest : WithBackend() {
    /**
     * Set by checkout and read by the helpers below; it points at the latest checkout built.
     */
    private lateinit var order: Order

    private fun user() = backend.store().find("users", "client_id", "1")

    /** The orders placed here, after the seed's five. */
    private fun orders() = backend.store().table("orders").map { it.asJsonObject }.drop(5)

    private fun checkout() {
        login()
        // Removes the cart row for goods 6, leaving the two rows that get checked out.
        backend.store().table("carts").remove(backend.store().find("carts", "goods_id", "6"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabbtn4).performClick()
        val pager = main.findViewById<ViewGroup>(R.id.pagerBox).getChildAt(0) as ViewPager
        // ViewPager keeps each page's index in a non-public LayoutParams field. It is read by
        // reflection because the order of the children need not match the order of the pages.
        val position = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        // A lambda, so each use finds the page at position 3 afresh instead of holding an earlier
        // view.
        val tab = { (0 until pager.childCount).map { pager.getChildAt(it) }.first { position.getInt(it.layoutParams) == 3 } }
        waitFor { texts(tab()).contains("砂糖橘") }
        tab().findViewById<View>(R.id.buy).performClick()
        // Order is started for a result and is built from that same intent, so its rows and price
        // match the cart.
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        order = Robolectric.buildActivity(Order::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        // The checkout counts as ready once its container is shown.
        waitFor { shown(R.id.container) }
    }

    private fun shown(id: Int) = order.findViewById<View>(id).isShown

    private fun click(id: Int) = order.findViewById<View>(id).performClick()

    private fun payWay() = order.findViewById<TextView>(R.id.payWay).text.toString()

    /** Picks the pay way's row in its popup and confirms. */
    private fun pick(row: Int) {
        click(R.id.payWay)
        click(row)
        click(R.id.ok)
    }

    /** Place, then the first time offered. */
    private fun place() {
        click(R.id.place)
        click(R.id.select)
    }

    /** On the opened PayIt: types the digits (leaves by back when null) and hands its result to the checkout. */
    private fun password(digits: String?) {
        val started = shadowOf(order).nextStartedActivityForResult
        // Every wallet payment in these tests is for 43.60.
        assertEquals("43.60", started.intent.getStringExtra("price"))
        val payIt = Robolectric.buildActivity(PayIt::class.java, started.intent).setup().get()
        // Waits until the box's first child is visible before typing.
        waitFor { payIt.findViewById<ViewGroup>(R.id.box).getChildAt(0)?.visibility == View.VISIBLE }
        val keys = listOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)
        // Each digit character indexes the key list: '3' - '0' = 3 picks num3. A null string
        // presses back instead.
        digits?.forEach { payIt.findViewById<View>(keys[it - '0']).performClick() } ?: payIt.onBackPressed()
        // Six digits or a back press must end PayIt at once, with payCancel set only when backing
        // out.
        assertTrue(payIt.isFinishing)
        assertEquals(digits == null, shadowOf(payIt).resultIntent.getBooleanExtra("payCancel", false))
        // Hands PayIt's result code and intent to Order as if the system had returned them.
        shadowOf(order).receiveResult(started.intent, shadowOf(payIt).resultCode, shadowOf(payIt).resultIntent)
    }

    /** The checkout finished with the extra, MyOrder opened. */
    private fun endedWith(extra: String) {
        waitFor { order.isFinishing }
        assertEquals(MyOrder::class.java.name, shadowOf(order).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(shadowOf(order).resultIntent.getBooleanExtra(extra, false))
    }

    /** Still on the checkout, nothing reported, the order kept unpaid. */
    private fun endedUnpaid(way: String) {
        assertFalse(order.isFinishing)
        assertNull(shadowOf(order).peekNextStartedActivityForResult())
        assertEquals(listOf(way, "1"), listOf("pay_way", "state").map { orders()[0].get(it).asString })
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun theWalletChecksThePayPasswordAndPaysFromTheBalance() {
        checkout()
        assertEquals("钱包支付", payWay())
        place()
        password("123456")
        endedWith("payWallet")
        // Wallet pay is way 2000 and leaves the order in state 2 with 43.60 charged. 50.00 - 43.60
        // leaves 6.40, and the ledger gets -43.60.
        assertEquals(listOf("2000", "2", "43.60"), listOf("pay_way", "state", "actual_amount").map { orders()[0].get(it).asString })
        assertEquals("6.40", user().get("money").asString)
        assertEquals("-43.60", backend.store().table("money_records").last().asJsonObject["money"].asString)
    }

    @Test
    fun aWrongOrUnsetPayPasswordOrLeavingTheKeypadPlacesNothing() {
        checkout()
        place()
        // A wrong password is refused by the backend and returns to the checkout with its message.
        password("111111")
        waitFor { shown(R.id.container) }
        assertEquals("加载失败：支付密码错误", toast())
        user().addProperty("pay_password", "")
        click(R.id.place)
        password("123456")
        waitFor { shown(R.id.container) && toast() == "加载失败：请先设置支付密码" }
        click(R.id.place)
        password(null)
        // Gives the checkout a second to react after the keypad is left, then expects it still
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shown(R.id.container))
        // None of the three attempts wrote an order, emptied the cart or moved money.
        assertEquals(listOf(0, 2, "50.00"), listOf(orders().size, backend.store().table("carts").size(), user().get("money").asString))
    }

    @Test
    fun submitRefusesAPayWayNoLongerOfferedAndAWalletShortOfTheSum() {
        checkout()
        // The offered ways shrink to the wallet only after the checkout has loaded. The popup
        // therefore still lets cash on delivery be picked, but the submit is refused.
        backend.store().app().add("pay_way_list", JsonParser.parseString("[\"2000\"]"))
        pick(R.id.cashondelivery)
        place()
        waitFor { shown(R.id.retry) }
        assertTrue(texts(order.window.decorView).contains("加载失败：不支持该支付方式"))
        // Retrying reloads the checkout. The next place goes through the keypad without picking a
        // way again.
        click(R.id.retryBtn)
        waitFor { shown(R.id.container) }
        // Being one cent short of 43.60 is enough for the submit to be refused as insufficient.
        user().addProperty("money", "43.59")
        place()
        password("123456")
        waitFor { shown(R.id.retry) }
        assertTrue(texts(order.window.decorView).contains("加载失败：余额不足"))
        // Neither refusal left an order, touched the cart or moved money.
        assertEquals(listOf(0, 2, "43.59"), listOf(orders().size, backend.store().table("carts").size(), user().get("money").asString))
    }

    @Test
    fun cashOnDeliveryPlacesTheOrderToDeliverUnpaid() {
        checkout()
        pick(R.id.cashondelivery)
        place()
        // Cash on delivery ends with the same payWallet extra as the wallet. The order is way 2003
        // in state 3, and the balance stays 50.00.
        endedWith("payWallet")
        assertEquals(listOf("2003", "3"), listOf("pay_way", "state").map { orders()[0].get(it).asString })
        assertEquals("50.00", user().get("money").asString)
    }

    @Test
    fun weChatPayEndsUnpaidUnlessItsAnswerSaysPaid() {
        checkout()
        pick(R.id.wxpay)
        place()
        waitFor { orders().isNotEmpty() && shown(R.id.container) }
        // The order exists as way 2001 in state 1, and Order has neither finished nor started
        // anything.
        endedUnpaid("2001")
        assertNull(toast()) // the arguments were read: no request error
        // Ending the pending WeChat event with true finishes the checkout with the pay extra. The
        // stored order state is not changed by it.
        WxPayNext.event.end(true)
        endedWith("pay")
        assertEquals("1", orders()[0].get("state").asString)
    }

    @Test
    fun alipayEndsUnpaid() {
        checkout()
        pick(R.id.alipay)
        place()
        // PayTask answers at once under 3 s of the device clock, else after some 14 s
        val end = System.currentTimeMillis() + 40000
        // Polls in real time for up to 40 s, idling the main looper in 50 ms steps and sleeping
        // briefly so work on other threads can progress.
        while (!(orders().isNotEmpty() && shown(R.id.container))) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        endedUnpaid("2002")
    }

    @Test
    fun payArgumentsAreWeChatFieldsOrAnOrderStringAndABadUrlGivesNone() {
        // The row added after the seed's five, so orders()[0] is this pay_id 7 order for 9.90.
        backend.store().table("orders").add(JsonParser.parseString("""{"pay_id": "7", "state": "1", "actual_amount": "9.90"}"""))
        // Sends a plain GET to the backend's pay-argument endpoint and parses the JSON body.
        fun args(way: String) = JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI(backend.base() + "/pay/args?pay_way=$way&pay_id=7")).build(), HttpResponse.BodyHandlers.ofString()).body()).asJsonObject
        // WeChat (2001) gets an object with exactly these six fields. Alipay (2002) gets one
        // string, which is checked for a fixed URL-encoded fragment. The wallet (2000) gets an
        // error.
        assertEquals(setOf("appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign"), args("2001")["data"].asJsonObject.keySet())
        assertTrue(args("2002")["data"].asString.contains("%22out_trade_no%22%3A%227%22%2C%22product_code%22%3A%22QUICK_MSECURITY_PAY%22%2C%22total_amount%22%3A%229.90%22"))
        assertEquals("不支持该支付方式", args("2000")["errorMessage"].asString)
        // Asking for arguments leaves the order unpaid.
        assertEquals("1", orders()[0].get("state").asString)
        val got = mutableListOf<String>()
        // An empty or malformed URL still calls back, once each, with an empty string.
        GetPayArgs().getPayArgs("") { got.add(it) }
        GetPayArgs().getPayArgs("no url") { got.add(it) }
        assertEquals(listOf("", ""), got)
    }

    @Test
    fun thePayWayPopupOffersOnlyOfferedRowsAndTicksOne() {
        checkout()
        // A row counts as ticked when its image was created from R.drawable.select.
        val ticked = { img: Int -> shadowOf((order.findViewById<ImageView>(img)).drawable).createdFromResId == R.drawable.select }
        // reopened after tapping cash on delivery without confirming: only the wallet, still the choice, is ticked
        click(R.id.payWay)
        click(R.id.cashondelivery)
        order.onBackPressed()
        click(R.id.payWay)
        assertEquals(listOf(true, false), listOf(ticked(R.id.img1), ticked(R.id.img4)))
        // the wallet not offered: shaded with the message, not pickable; the preselected WeChat stays
        backend.store().app().add("pay_way_list", JsonParser.parseString("[\"2001\", \"2003\"]"))
        // checkout runs again so the new pay_way_list is loaded, and order now points at the fresh
        // checkout.
        checkout()
        click(R.id.payWay)
        assertTrue(order.findViewById<View>(R.id.lessMoney).isShown && order.findViewById<View>(R.id.shade).isShown)
        assertEquals("该订单不支持钱包支付", order.findViewById<TextView>(R.id.lessMoney).text.toString())
        // Tapping the shaded wallet row and confirming keeps WeChat, which was preselected.
        click(R.id.walletPay)
        click(R.id.ok)
        assertEquals("微信支付", payWay())
        // too little money and WeChat hidden: nothing is preselected, ok picks nothing
        user().addProperty("money", "0.00")
        backend.store().app().add("pay_way_list", JsonParser.parseString("[\"2002\", \"2003\"]"))
        checkout()
        click(R.id.payWay)
        click(R.id.ok)
        assertEquals("请选择", payWay())
    }
}
