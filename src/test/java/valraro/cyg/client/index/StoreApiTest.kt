/*
 * Checks the store page and follow endpoints of a per-test Backend by posting forms and reading
 * the JSON answers. Unlike IndexApiTest, post adds no session: the pairs for client 1 are built
 * once as an array and spread into a form only where a call passes them.
 */
package valraro.cyg.client.index

import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import valraro.cyg.client.postForm

/** The rules of the store page and attention endpoints of the backend replacement. */
class StoreApiTest {
    private val backend = Backend.start(0)
    /**
     * An array, so the pairs can be spread with * into the vararg calls.
     */
    private val session = backend.store().createSession("1").toList().toTypedArray()

    @After
    fun stop() = backend.stop()

    private fun post(path: String, vararg form: Pair<String, String>): JsonObject =
        JsonParser.parseString(postForm(backend, "/api_app/$path", form.toList())).asJsonObject

    /**
     * Page number page of store 1 for user 1; login pairs are sent only if they are given.
     */
    private fun detail(page: Int, vararg login: Pair<String, String>) =
        post("user/get_store_detail", "store_id" to "1", "user_id" to "1", "page" to "$page", *login)["data"].asJsonObject

    /**
     * The code comes back with the message, so a login refusal (1) can be told apart from a rule
     * refusal (2).
     */
    private fun refusal(answer: JsonObject) = answer["errorCode"].asInt to answer["errorMessage"].asString

    @Test
    fun theStoreDetailHasTheStoreOnEveryPageAndItsGoodsPageByPage() {
        val goods = backend.store().table("goods")
        // Eight copies of the first goods, added to the goods already there, make the counts of
        // 10, 3 and 0 over three pages.
        for (i in 10..17) goods.add(goods[0].asJsonObject.deepCopy().apply { addProperty("goods_id", "$i") })
        val pages = (1..3).map { detail(it) }
        assertEquals(listOf(10, 3, 0), pages.map { it["goods_data"].asJsonArray.size() })
        // The store header comes with every page, even the empty third one.
        assertEquals(List(3) { "鲜果铺" }, pages.map { it["store_data"].asJsonObject["store_name"].asString })
        // Page one's third goods, read by name and good_type, shows the order and fields of the
        // seeded goods.
        assertEquals("砂糖橘" to "2", pages[0]["goods_data"].asJsonArray[2].asJsonObject.let { it["goods_name"].asString to it["good_type"].asString })
        // An unknown store is a code-2 refusal, and no session is needed to get it.
        assertEquals(2 to "店铺不存在", refusal(post("user/get_store_detail", "store_id" to "9", "page" to "1")))
    }

    @Test
    fun aShopperFollowsAStoreOrGoodsOnceAndTheCountAndStateFollow() {
        // Every follow call carries client 1's session after the target fields.
        fun follow(path: String, vararg target: Pair<String, String>) = post("client/$path", "user_id" to "1", *target, *session)
        // Reads the follower count and the caller's follow state from page 1, signed in.
        val head = { detail(1, *session)["store_data"].asJsonObject.let { it["attention_num"].asString to it["attention_state"].asString } }
        // The seed gives 12 followers, and client 1 is not one of them.
        assertEquals("12" to "0", head())
        assertEquals(0, follow("add_attention", "type" to "1", "store_id" to "1")["errorCode"].asInt)
        assertEquals("13" to "1", head())
        // Without a session the count is 13 but the state reads "0", so the state is per caller.
        assertEquals("13" to "0", detail(1)["store_data"].asJsonObject.let { it["attention_num"].asString to it["attention_state"].asString })
        // Following twice is refused with code 2.
        assertEquals(2 to "已经关注过了", refusal(follow("add_attention", "type" to "1", "store_id" to "1")))
        assertEquals(0, follow("del_attention", "type" to "1", "store_id" to "1")["errorCode"].asInt)
        assertEquals("12" to "0", head())
        // Unfollowing a store that is not followed is refused with code 2.
        assertEquals(2 to "尚未关注", refusal(follow("del_attention", "type" to "1", "store_id" to "1")))
        assertEquals(0, follow("add_attention", "type" to "2", "goods_id" to "1", "store_id" to "1")["errorCode"].asInt)
        // Goods 2 was already followed, so after following goods 1 the type-2 rows read "2" then
        // "1".
        assertEquals(listOf("2", "1"), backend.store().filter("attentions", "type", "2").map { it["goods_id"].asString })
        assertEquals(0, follow("del_attention", "type" to "2", "goods_id" to "2", "store_id" to "1")["errorCode"].asInt)
        // Unknown goods and an unknown type are code-2 refusals.
        assertEquals(2 to "商品不存在", refusal(follow("add_attention", "type" to "2", "goods_id" to "99")))
        assertEquals(2 to "关注类型错误", refusal(follow("add_attention", "type" to "3", "store_id" to "1")))
        // Without a session both follow and unfollow are refused with code 1, whatever the store.
        assertEquals(1 to "登陆过期,请重新登录", refusal(post("client/add_attention", "type" to "1", "store_id" to "1")))
        assertEquals(1 to "登陆过期,请重新登录", refusal(post("client/del_attention", "type" to "1", "store_id" to "2")))
    }
}
