/*
 * Walks through MyOrder as opened from the logged-in My tab: its state tabs, the buttons on each
 * order row, paying an unpaid order again, the order detail and the rating page. orders() opens
 * the page and waits for the list's end text. tab, all, states and row then search only the pager
 * page now shown, found by reading ViewPager's child positions through reflection. Several tests
 * change an order in the store after the list has loaded, so the page acts on a stale row and the
 * backend's answer is what shows. The tall screen qualifier lets more rows fit on screen, so more
 * of them are laid out at once.
 */
package valraro.cyg.client.my

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.view.WheelView
import valraro.cyg.client.ui.ConfirmMore
import valraro.cyg.client.ui.cart.CartPage
import valraro.cyg.client.ui.cart.PayIt
import valraro.cyg.client.ui.my.Comment
import valraro.cyg.client.ui.my.MyOrder
import valraro.cyg.client.ui.my.OrderDetail
import java.time.Duration

/** Orders from the My tab: the tabs, a row's actions, paying again, the detail and the rating. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class OrderTest : MyBase() {
    /** MyOrder opened by the My tab's view (seeOrder, or orderBtn's child i), its tab's list loaded. */
    private fun orders(click: (FrameLayout) -> View = { it.findViewById(R.id.seeOrder) }): MyOrder {
        val tab = openMyTabLoggedIn()
        val page = open(main, click(tab), MyOrder::class.java)
        // The list counts as loaded once its end text 没有更多了 shows in the current tab's page.
        waitFor { texts(tab(page)).contains("没有更多了") }
        return page
    }

    /** The shown tab's page. */
    private fun tab(page: MyOrder): View {
        // ViewPager's children are not kept in position order, so the private position field of
        // each child's layout params is read to find the page at currentItem.
        val pager = find(page.findViewById(R.id.listBox), ViewPager::class.java)!!
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { field.getInt(it.layoutParams) == pager.currentItem }
    }

    /**
     * Collects every view with the id, depth first, since each row has its own R.id.state label.
     */
    private fun all(v: View, id: Int): List<View> = when {
        v.id == id -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), id) }
        else -> emptyList()
    }

    private fun states(page: MyOrder) = all(tab(page), R.id.state).map { (it as TextView).text.toString() }

    /** The row (item16) of the shown tab whose state reads the text. */
    private fun row(page: MyOrder, state: String): View {
        // Starts at the first state label with the text and climbs its parents until one contains
        // buttonBar, which makes it the whole row.
        var v = all(tab(page), R.id.state).first { (it as TextView).text == state }
        while (v.findViewById<View>(R.id.buttonBar) == null) v = v.parent as View
        return v
    }

    /** Confirms the open ConfirmMore, waits for its result and closes it (its 300 ms hiding ends). */
    private fun confirm(page: MyOrder, result: String) {
        // next runs the confirm's step, whose result text then shows. After end, the 400 ms idle
        // outlasts the 300 ms hiding, so the next confirm starts from a closed view.
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        waitFor { texts(page.findViewById(R.id.confirm)).contains(result) }
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.end).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun order(id: String) = backend.store().find("orders", "pay_id", id)

    @Test
    fun eachTabListsItsStatesOrdersNewestFirst() {
        // The first tab lists all five orders, newest first; orderBtn's fifth child opens the tab
        // that lists only delivered orders.
        assertEquals(listOf("待付款", "已付款", "拣货中", "配送中", "已送达"), states(orders()))
        val arrived = orders { it.findViewById<ViewGroup>(R.id.orderBtn).getChildAt(4) }
        assertEquals(listOf("已送达"), states(arrived))
        assertTrue(texts(tab(arrived)).containsAll(listOf("红富士苹果", "×2", "上海青", "共2件商品 实付：", "￥34.10", "再来一单", "评价")))
    }

    @Test
    fun aRowCancelsDialsBuysAgainOpensItsDetailAndItsRating() {
        val page = orders()
        // The contact button on the paid row starts an ACTION_DIAL intent for tel:02080000002;
        // nextStartedActivity is read inside the let, after the click.
        assertEquals(Intent.ACTION_DIAL to "tel:02080000002", shadowOf(page).let {
            row(page, "已付款").findViewById<View>(R.id.tv_contact).performClick()
            it.nextStartedActivity.let { i -> i.action to i.dataString } })
        // The store now says state 2 while the row still shows unpaid, so the cancel is refused
        // and the list does not change.
        order("5").addProperty("state", "2")
        row(page, "待付款").findViewById<View>(R.id.cancel).performClick()
        confirm(page, page.getString(R.string.errorWith, "该订单不能取消"))
        assertEquals(listOf("待付款", "已付款", "拣货中", "配送中", "已送达"), states(page))
        // Back in state 1 the cancel succeeds: the store holds state 6, and the reloaded list
        // shows 已取消 first.
        order("5").addProperty("state", "1")
        row(page, "待付款").findViewById<View>(R.id.cancel).performClick()
        confirm(page, "订单已取消")
        waitFor { states(page).first() == "已取消" }
        assertEquals("6", order("5").get("state").asString)

        // Buying the delivered order again adds its goods to the cart and then opens CartPage.
        row(page, "已送达").findViewById<View>(R.id.todo).performClick()
        confirm(page, "已加入购物车")
        assertEquals(CartPage::class.java.name, shadowOf(page).nextStartedActivityForResult.intent.component!!.className)
        // The first three cart rows were there already. The order's goods, 1 ×2 and 5 ×1, are
        // appended as new rows even though a goods 1 row exists.
        assertEquals(listOf("1:2", "3:1", "6:1", "1:2", "5:1"), backend.store().table("carts").map { it.asJsonObject }
            .map { it["goods_id"].asString + ":" + it["goods_amount"].asString })

        // Clicking the row itself opens its detail with the pay id as the id extra; the paid order
        // is 4.
        assertEquals("4", startedIntent(page, row(page, "已付款")).getStringExtra("id"))
        // The rating page gets the whole order as JSON in the data extra, parsed here with
        // MyBase.row.
        val rating = startedIntent(page, row(page, "已送达").findViewById(R.id.comment))
        assertEquals(Comment::class.java.name, rating.component!!.className)
        assertEquals("1", row(rating.getStringExtra("data")!!).get("pay_id").asString)
    }

    @Test
    fun aConfirmWhoseStepEndsAtOnceShowsTheEnd() {
        val page = orders()
        // A new ConfirmMore on the page's confirm view, whose step calls end straight away; the
        // end text must show without any waiting.
        val more = ConfirmMore(page.findViewById(R.id.confirm))
        more.show("?") { more.end("!") {} }
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        assertTrue(texts(page.findViewById(R.id.confirm)).contains("!"))
    }

    /** Pays the unpaid order again: the first date and time, then the pay way's row. */
    private fun payAgain(page: MyOrder, way: Int) {
        row(page, "待付款").findViewById<View>(R.id.todo).performClick()
        waitFor { page.findViewById<View>(R.id.timeSelect).isShown }
        val wheel = page.findViewById<ViewGroup>(R.id.timeBox2).getChildAt(0) as WheelView
        waitFor { wheel.height > 0 }
        // A lone ACTION_UP at 0 makes the wheel settle on its first entry, and the 300 ms idle
        // lets that finish before select is clicked.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        page.findViewById<View>(R.id.select).performClick()
        waitFor { page.findViewById<View>(R.id.payWaySelect).isShown }
        page.findViewById<View>(way).performClick()
        page.findViewById<View>(R.id.payWaySelect).findViewById<View>(R.id.ok).performClick()
    }

    @Test
    fun payingAgainOnDeliveryPaysTheOrderAndReloads() {
        val page = orders()
        payAgain(page, R.id.cashondelivery)
        waitFor { toast() == page.getString(R.string.paySuc) }
        // Way 2003 pays on delivery: order 5 goes to state 3, and its time limit ends with the
        // first slot, 09:00-11:00.
        assertEquals(listOf("3", "2003"), listOf("state", "pay_way").map { order("5").get(it).asString })
        assertTrue(order("5").get("arrive_time_limit").asString.endsWith("09:00-11:00"))
        // After the reload, order 5 shows as 拣货中 above the paid order 4.
        waitFor { states(page).take(2) == listOf("拣货中", "已付款") }
    }

    @Test
    fun payingAgainByWeChatGetsThePayArgumentsAndByWalletTakesThePasswordAndTheBalance() {
        val asked = mutableListOf<String>()
        // Records each request for pay arguments as pay_way:pay_id.
        backend.route("/pay/args") { form, _ -> asked.add(form["pay_way"] + ":" + form["pay_id"]); null }
        val page = orders()
        payAgain(page, R.id.wxpay)
        // WeChat is way 2001; it only asks for the pay arguments, so the order stays unpaid.
        waitFor { asked == listOf("2001:5") }
        assertEquals("1", order("5").get("state").asString)
        // The loading view must be gone before the next attempt starts.
        waitFor { !page.findViewById<View>(R.id.payLoading).isShown }
        payAgain(page, R.id.walletPay)
        var payIt = shadowOf(page).nextStartedActivityForResult.intent
        // The wallet way opens PayIt with the order's price, 26.60. Its password comes back as the
        // result, with AppEvent().msg as result code.
        assertEquals(PayIt::class.java.name to "26.60", payIt.component!!.className to payIt.getStringExtra("price"))
        shadowOf(page).receiveResult(payIt, AppEvent().msg, Intent().putExtra("password", "111111"))
        waitFor { toast() == page.getString(R.string.errorWith, "支付密码错误") }
        // A wrong password is refused and hides the loading view again.
        assertFalse(page.findViewById<View>(R.id.payLoading).isShown)
        payAgain(page, R.id.walletPay)
        payIt = shadowOf(page).nextStartedActivityForResult.intent
        shadowOf(page).receiveResult(payIt, AppEvent().msg, Intent().putExtra("password", "123456"))
        waitFor { toast() == page.getString(R.string.paySuc) }
        // The right password pays the order: state 2, and the balance is lower by the order's
        // 26.60, at 23.40.
        assertEquals(listOf("2", "23.40"), listOf(order("5")["state"].asString, user()["money"].asString))
    }

    @Test
    fun anOrderNoLongerPayableIsCheckedOnceMoreThenRefused() {
        val page = orders()
        // The order turns paid after the list has loaded, so the page checks it once more and
        // shows checkPayOrderFailTip; next then gets the backend's refusal and hides the loading
        // view.
        order("5").addProperty("state", "2")
        row(page, "待付款").findViewById<View>(R.id.todo).performClick()
        waitFor { texts(page.findViewById(R.id.confirm)).contains(page.getString(R.string.checkPayOrderFailTip)) }
        page.findViewById<View>(R.id.confirm).findViewById<View>(R.id.next).performClick()
        waitFor { toast() == "该订单不能支付" }
        assertEquals(View.GONE, page.findViewById<View>(R.id.payLoading).visibility)
    }

    @Test
    fun theDetailShowsTheOrderAndALostOneItsRefusal() {
        val page = orders()
        // Opening the paid order 4 shows its number, times, pickup address, discount and total.
        val detail = open(page, row(page, "已付款"), OrderDetail::class.java)
        waitFor { texts(detail.window.decorView).contains("胡萝卜") }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("已付款", "订单编号：202405061100000004", "下单时间：2024-05-06 11:00:00",
            "送达时间：05月06日16:00-18:00", "配送方式：到店自取", "自取地址：西山大道6号", "×10", "西山店满20减2", "优惠￥2.00", "无", "30.00")))
        // Handing order 4 to another client and reloading through update shows the missing-order
        // refusal.
        order("4").addProperty("client_id", "2")
        detail.update(detail.findViewById(R.id.container))
        waitFor { texts(detail.window.decorView).contains(detail.getString(R.string.errorWith, "订单不存在")) }
    }

    @Test
    fun aRatingOfEachGoodsIsSentOnceAndTheListReloads() {
        val page = orders()
        val comment = open(page, row(page, "已送达").findViewById(R.id.comment), Comment::class.java)
        val rows = rows(comment, 3)
        assertTrue(texts(rows[2]).containsAll(listOf("上海青", "绿叶菜园")))
        // Each row gets its own text, 好0 to 好2, so where each text is stored can be checked.
        rows.forEachIndexed { i, r -> r.findViewById<EditText>(R.id.input).setText("好$i") }
        // An empty comment on the order counts as already rated, so the first send is refused and
        // the tip shows why.
        order("1").addProperty("comment", "")
        comment.findViewById<View>(R.id.ok).performClick()
        waitFor { texts(comment.findViewById(R.id.tip)).contains(comment.getString(R.string.commentFailWith, "该订单不能评价")) }
        comment.findViewById<View>(R.id.end).performClick()
        order("1").remove("comment")
        comment.findViewById<View>(R.id.ok).performClick()
        waitFor { texts(comment.findViewById(R.id.tip)).contains(comment.getString(R.string.commentSuc)) }
        comment.findViewById<View>(R.id.end).performClick()
        // The first two goods comments were there before. Rows 1 and 2 add goods 1 and 5 at level
        // 5, while row 0's text is stored as the order's own comment.
        assertEquals(listOf("1:5:好1", "5:5:好2"), backend.store().table("goods_comments").drop(2).map { it.asJsonObject }
            .map { it["goods_id"].asString + ":" + it["level"].asString + ":" + it["content"].asString })
        assertEquals("好0", order("1").getAsJsonObject("comment")["content"].asString)
        // Handing the result back reloads the list, and the delivered row no longer offers 评价.
        back(comment, page)
        waitFor { !texts(tab(page)).contains("评价") }
    }
}
