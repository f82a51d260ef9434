/*
 * Drives the home tab's endpoints of an in-process Backend over HTTP form posts, with no Android
 * views involved. JUnit builds a new instance for each test method, so each test gets its own
 * backend, a session for client 1 and tables with the cart and coupon-record rows removed, and
 * @After stops that backend. Requests go through text, which puts the session pairs ahead of the
 * test's own fields unless login is false. post then parses the reply as a JSON object, and
 * refusal and data pick its error message or its data object.
 */
package valraro.cyg.client.index

import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import valraro.cyg.client.postForm

/** The rules of the home's endpoints in the backend replacement, asked over HTTP as the app asks. */
class IndexApiTest {
    /**
     * A fresh backend for every test instance, so rows one test changes never reach another test.
     */
    private val backend = Backend.start(0)
    /**
     * The session is created before the initializer clears the tables, and text sends its pairs
     * before the test's fields only when login is true.
     */
    private val session = backend.store().createSession("1")

    init {
        // from an empty cart and no coupon taken (the seed holds cart rows and a taken coupon for the cart's)
        listOf("carts", "coupon_records").forEach { backend.store().table(it).asList().clear() }
    }

    /**
     * Each instance started its own server, so each one must be stopped after its test.
     */
    @After
    fun stop() = backend.stop()

    /** The answer to a form post; signed in as the seed user unless [login] is false. */
    private fun post(path: String, vararg form: Pair<String, String>, login: Boolean = true): JsonObject =
        JsonParser.parseString(text(path, *form, login = login)).asJsonObject

    /** The answer's text. */
    private fun text(path: String, vararg form: Pair<String, String>, login: Boolean = true): String =
        postForm(backend, "/api_app/$path", (if (login) session.toList() else emptyList()) + form)

    /** An add to the cart in market 1, store 1, one piece, unless the fields say otherwise (later fields win). */
    private fun add(vararg f: Pair<String, String>) = post("goods_admin/add_shopping_cart", "user_id" to "1", "store_id" to "1", "goods_amount" to "1", *f)

    /**
     * If errorMessage is missing, get returns null and asString throws, which fails the test
     * rather than passing it silently.
     */
    private fun refusal(answer: JsonObject) = answer["errorMessage"].asString
    /**
     * getAsJsonObject casts, so a data field that holds anything but an object fails the test.
     */
    private fun data(answer: JsonObject) = answer.getAsJsonObject("data")

    @Test
    fun theHomeListsTheMarketsCategoriesWithTheirGoodsAndRefusesAStaleLogin() {
        // The home answers client 1 even without a session, and the cart count is "0" because the
        // initializer cleared carts.
        val one = data(post("user/get_home_by_user_id", "user_id" to "1", login = false))
        assertEquals("0", one.getAsJsonObject("client_info")["goods_amount"].asString)
        // Comparing Pairs checks the category names, their order and each goods count in one
        // assertion.
        assertEquals(listOf("水果" to 4, "蔬菜" to 3, "干果" to 1), one.getAsJsonArray("category_list").map {
            it.asJsonObject["category_name"].asString to it.asJsonObject.getAsJsonArray("goods_list").size() })
        // Signed in as client 1 but asking with user_id 2 returns market 2's home, so user_id
        // chooses the market; here one goods spans all categories.
        val two = data(post("user/get_home_by_user_id", "user_id" to "2"))
        assertEquals(listOf("胡萝卜"), two.getAsJsonArray("category_list").flatMap { c -> c.asJsonObject.getAsJsonArray("goods_list").map { it.asJsonObject["goods_name"].asString } })
        assertEquals("西山社区店盘点通知", two.getAsJsonObject("news").getAsJsonArray("notice")[0].asJsonObject["title"].asString)
        // A session_id of "old" with no other login fields gets the expired-login refusal, so a
        // wrong session is checked even though a missing one is not.
        assertEquals("登陆过期,请重新登录", refusal(post("user/get_home_by_user_id", "user_id" to "1", "session_id" to "old", login = false)))
        // An unknown user_id is refused as a missing market even with a valid session.
        assertEquals("市场不存在", refusal(post("user/get_home_by_user_id", "user_id" to "9")))
    }

    @Test
    fun eachCouponIsTakenOncePerUser() {
        // Lists the coupon names of an answer in the order the backend sent them.
        val names = { a: JsonObject -> data(a).getAsJsonArray("coupon_list").map { it.asJsonObject["name"].asString } }
        // With no store_id only the market-wide coupon is listed, and listing needs no session.
        assertEquals(listOf("全场满50减5"), names(post("client/get_coupon", "user_id" to "1", login = false)))
        // With store_id 1 only store 1's coupon is listed, not the market one.
        assertEquals(listOf("鲜果铺满30减3"), names(post("client/get_coupon", "user_id" to "1", "store_id" to "1")))
        // Taking a coupon needs a session even though listing coupons does not.
        assertEquals("登陆过期,请重新登录", refusal(post("client/take_coupon", "user_id" to "1", login = false)))
        // A take without store_id takes the market coupon and answers errorCode 0.
        assertEquals(0, post("client/take_coupon", "user_id" to "1")["errorCode"].asInt)
        assertEquals(emptyList<String>(), names(post("client/get_coupon", "user_id" to "1")))
        // Once taken, the coupon leaves the signed-in list and a second take is refused because
        // nothing is left to take.
        assertEquals("没有可领取的优惠券", refusal(post("client/take_coupon", "user_id" to "1")))
        // Logged out, the taken coupon is listed again, so the taken filter applies only to a
        // signed-in list.
        assertEquals(listOf("全场满50减5"), names(post("client/get_coupon", "user_id" to "1", login = false)))
        assertEquals(0, post("client/take_coupon", "user_id" to "1", "store_id" to "1")["errorCode"].asInt)
        // There is one record per successful take, in order: market coupon 1, then store coupon 2,
        // and the refused take added none.
        assertEquals(listOf("1", "2"), backend.store().table("coupon_records").map { it.asJsonObject["coupon_id"].asString })
    }

    @Test
    fun theDetailAnswersWhatTheGoodsPageReads() {
        // Goods 2 asked for under store 1, signed in.
        val pear = data(post("goods_admin/goods_detail", "goods_id" to "2", "store_id" to "1"))
        // attention_state is "1" because client 1 already follows goods 2 in the seed, and the
        // spec image URL is built on the running backend's base.
        assertEquals(listOf("鲜果铺", "规格 包装", "1", "11.00", backend.base() + "/img/goods2_spec.png"),
            listOf("store_name", "attr_name_list", "attention_state", "Y_goods_price", "goods_spec_url").map { pear[it].asString })
        // Without a session the same goods reads "0", so attention_state depends on who asks.
        assertEquals("0", data(post("goods_admin/goods_detail", "goods_id" to "2", "store_id" to "1", login = false))["attention_state"].asString)
        // Kept as raw text because the goods page reads this key by cutting the serialized string,
        // not by parsing it.
        val raw = text("goods_admin/goods_detail", "goods_id" to "1", "store_id" to "1")
        // As the goods page cuts it: a quoted value between the key's ':' and the next ','.
        val cut = raw.substring(raw.indexOf("mini_share_path")).let { it.substring(it.indexOf(":") + 2, it.indexOf(",") - 1) }
        // For "mini_share_path":"pages/goods/detail/1/1", the colon's index + 2 skips the colon
        // and the opening quote, and the comma's index - 1 drops the closing quote. The cut fails
        // if a space follows the colon or if the value holds a comma.
        assertEquals("pages/goods/detail/1/1", cut)
        // Reads goods 1's comments, each joined as name, level and content, to check their content
        // and their order.
        val apple = data(post("goods_admin/goods_detail", "goods_id" to "1", "store_id" to "1"))
        assertEquals(listOf("测试用户 5 很甜，个头均匀", "测试用户 4 包装完好，送货快"), apple.getAsJsonArray("comments").map {
            it.asJsonObject.let { c -> "${c["name"].asString} ${c["level"].asString} ${c["content"].asString}" } })
        // Goods 1 asked for under store 2 is refused, so the goods and store pair must match.
        assertEquals("商品不存在", refusal(post("goods_admin/goods_detail", "goods_id" to "1", "store_id" to "2")))
        // The group-buy detail of entry id 1 in group 1.
        val group = data(post("goods_admin/commander_goods_detail_", "id" to "1", "is_commander" to "2", "user_id" to "1", "store_id" to "1", "group_id" to "1"))
        // retail_price carries the group price and Y_goods_price the usual price, with the stock
        // beside them.
        assertEquals(listOf("红富士苹果", "10.80", "12.80", "50"), listOf("goods_name", "retail_price", "Y_goods_price", "stock").map { group[it].asString })
        // The same entry id asked for under group 2 is refused.
        assertEquals("商品不存在", refusal(post("goods_admin/commander_goods_detail_", "id" to "1", "store_id" to "1", "group_id" to "2")))
    }

    @Test
    fun theCartAddsUpPerGoodsAndVariantAndRefusesWhatCannotBeAdded() {
        // The add is refused without a session before any goods rule is checked.
        assertEquals("登陆过期,请重新登录", refusal(post("goods_admin/add_shopping_cart", "user_id" to "1", "goods_id" to "1", "store_id" to "1", "goods_amount" to "1", login = false)))
        // Goods 2 needs a goods_attr_id, so an add without one is refused.
        assertEquals("请选择规格", refusal(add("goods_id" to "2")))
        // An amount of 0 is refused.
        assertEquals("数量不正确", refusal(add("goods_id" to "1", "goods_amount" to "0")))
        // Goods 6 of store 2 is refused as sold out for today.
        assertEquals("今日已售罄", refusal(add("goods_id" to "6", "store_id" to "2")))
        // For user_id 1, goods 8 of store 3 is not found, yet with user_id 2 the same add passes
        // that check and stops at the address rule, so the goods lookup depends on the market that
        // user_id names.
        assertEquals("商品不存在", refusal(add("goods_id" to "8", "store_id" to "3")))
        assertEquals("请添加地址", refusal(add("goods_id" to "8", "store_id" to "3", "user_id" to "2")))
        // carts_amount counts pieces across the whole cart, so it reads 1 after the first add.
        assertEquals(1, data(add("goods_id" to "2", "goods_attr_id" to "21"))["carts_amount"].asInt)
        // The same goods and variant merge into their row: 1 + 2 = 3.
        assertEquals(3, data(add("goods_id" to "2", "goods_attr_id" to "21", "goods_amount" to "2"))["carts_amount"].asInt)
        // A different variant makes a new row, and the total is 3 + 1 = 4.
        assertEquals(4, data(add("goods_id" to "2", "goods_attr_id" to "22"))["carts_amount"].asInt)
        // A group-buy add of goods 1 brings the total to 4 + 1 = 5.
        assertEquals(5, data(add("goods_id" to "1", "id" to "1", "group_id" to "1"))["carts_amount"].asInt)
        // Three rows in the order they were inserted, each written as goods/variant/amount; the
        // group add stored an empty goods_attr_id, hence "1//1".
        assertEquals(listOf("2/21/3", "2/22/1", "1//1"), backend.store().filter("carts", "client_id", "1")
            .map { r -> listOf("goods_id", "goods_attr_id", "goods_amount").joinToString("/") { r[it].asString } })
    }
}
