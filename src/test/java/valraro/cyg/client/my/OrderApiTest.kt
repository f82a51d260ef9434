/*
 * Calls the backend replacement's order, wallet, coupon and favourites endpoints directly over
 * HTTP, as the app does, and checks both the answers and the store rows they change. Every request
 * goes through post, which puts the session's form fields first unless login is false and parses
 * the JSON reply. The small helpers then pull out the refusal message, the data object, a stored
 * order or the user's money.
 */
package valraro.cyg.client.my

import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import valraro.cyg.client.postForm

/** The rules of the orders' and wallet's endpoints in the backend replacement, asked over HTTP as the app asks. */
class OrderApiTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own backend and
     * store, which stop() ends after the test.
     */
    private val backend = Backend.start(0)
    /**
     * The session belongs to client 1, whose orders are listed and whose money money() reads.
     */
    private val session = backend.store().createSession("1")

    @After
    fun stop() = backend.stop()

    private fun post(path: String, vararg form: Pair<String, String>, login: Boolean = true): JsonObject =
        JsonParser.parseString(postForm(backend, "/api_app/$path", (if (login) session.toList() else emptyList()) + form)).asJsonObject

    private fun refusal(answer: JsonObject) = answer["errorMessage"].asString
    private fun data(answer: JsonObject) = answer.getAsJsonObject("data")
    private fun order(id: String) = backend.store().find("orders", "pay_id", id)
    private fun money() = backend.store().find("users", "client_id", "1")["money"].asString
    private fun pay(id: String, way: String) = post("order/payment", "pay_id" to id, "pay_way" to way, "arrive_time_limit" to "")

    @Test
    fun theListFiltersByStateAndPagesAndTellsWhatEachOrderAllows() {
        // Without the session fields the list is refused with the expired-session message.
        assertEquals("登陆过期,请重新登录", refusal(post("client/get_client_orders", "state" to "0", login = false)))
        val flags = listOf("can_cancel", "can_pay", "can_rebuy", "can_comment", "can_call")
        val rows = data(post("client/get_client_orders", "state" to "0", "page" to "1")).getAsJsonArray("order_list").map { it.asJsonObject }
        // Each row becomes its pay_id plus five 0/1 flags in the order of flags. Order 5 may be
        // cancelled and paid, orders 4 to 2 only called, and order 1 bought again and rated. All
        // five fit on page 1, so page 2 is empty.
        assertEquals(listOf("5:11000", "4:00001", "3:00001", "2:00001", "1:00110"), rows.map { it["pay_id"].asString + ":" + flags.joinToString("") { f -> it[f].asString } })
        assertEquals(listOf("3"), data(post("client/get_client_orders", "state" to "3")).getAsJsonArray("order_list").map { it.asJsonObject["pay_id"].asString })
        assertEquals(0, data(post("client/get_client_orders", "state" to "0", "page" to "2")).getAsJsonArray("order_list").size())
    }

    @Test
    fun onlyTheUsersUnpaidOrderIsCancelledOrPaidAndOnlyOnce() {
        // Handing order 2 to client 2 makes it answer as missing, not as refused.
        order("2").addProperty("client_id", "2")
        assertEquals("订单不存在", refusal(post("order/cancel_order", "pay_id" to "2")))
        assertEquals("该订单不能取消", refusal(post("order/cancel_order", "pay_id" to "4")))
        assertEquals("该订单不能支付", refusal(post("order/check_repay_order", "pay_id" to "4")))
        assertEquals(0, post("order/check_repay_order", "pay_id" to "5")["errorCode"].asInt)
        assertEquals("请选择支付方式", refusal(pay("5", "微信支付")))
        // Pay way 2002 only returns a URL built from the base, the pay way and the pay id; the
        // order stays in state 1.
        assertEquals(backend.base() + "/pay/args?pay_way=2002&pay_id=5", data(pay("5", "2002"))["url"].asString)
        assertEquals("1", order("5")["state"].asString)
        backend.store().find("users", "client_id", "1").addProperty("money", "20.00")
        // Pay way 2000 takes the order's 26.60 from the balance: 20.00 is short, while 30.00 pays
        // it and leaves 30.00 − 26.60 = 3.40, with the order in state 2.
        assertEquals(1, data(pay("5", "2000"))["balance_not_enough"].asInt)
        backend.store().find("users", "client_id", "1").addProperty("money", "30.00")
        assertEquals(1, data(pay("5", "2000"))["order_can_be_paid"].asInt)
        assertEquals(listOf("2", "3.40"), listOf(order("5")["state"].asString, money()))
        // The payment just made comes first, ahead of the entries already in the detail.
        assertEquals(listOf("订单支付:-26.60", "订单支付:-30.00", "充值:+80.00"), post("client/payment_detail").getAsJsonArray("data")
            .map { it.asJsonObject["title"].asString + ":" + it.asJsonObject["money"].asString })
        // Once paid, the order can neither be paid on delivery (2003) nor cancelled.
        assertEquals(1, data(pay("5", "2003"))["pay_fail"].asInt)
        assertEquals("该订单不能取消", refusal(post("order/cancel_order", "pay_id" to "5")))
    }

    @Test
    fun couponsFavouritesAndRechargesRules() {
        val names = { a: JsonObject -> a.getAsJsonArray("data").map { it.asJsonObject["name"].asString } }
        assertEquals(listOf("西山店春季券"), names(post("client/get_my_coupon", "type" to "2", "page" to "1")))
        assertEquals(0, post("client/get_attention_info", "type" to "2", "user_id" to "2", "page" to "1").getAsJsonArray("data").size())
        assertEquals("4", post("client/get_attention_info", "type" to "1", "user_id" to "1", "page" to "1").getAsJsonArray("data")[0].asJsonObject["level"].asString)
        // Zero, a negative amount, more than two decimals and a non-number all get the same
        // refusal.
        for (amount in listOf("0", "-1", "1.005", "十"))
            assertEquals("请输入正确的充值金额", refusal(post("client/recharge", "pay_way" to "2001", "amount" to amount)))
        // Way 2000 is refused for a recharge even with a valid amount.
        assertEquals("请选择支付方式", refusal(post("client/recharge", "pay_way" to "2000", "amount" to "10")))
        assertEquals("手机号与账号不符", refusal(post("client/set_pay_password", "mobilephone" to "13800000002", "password" to "x")))
    }
}
