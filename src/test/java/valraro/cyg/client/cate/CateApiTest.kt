/*
 * JUnit tests of the backend replacement's category, goods search and store search endpoints. Each
 * test posts forms through postForm and reads the JSON answers with Gson. The goods and stores
 * helpers post with user_id "1" and keep only the names, so asserts compare ordered name lists.
 * Tests add rows to the backend's store to set up sorting, paging and attention cases.
 */
package valraro.cyg.client.cate

import backend.Backend
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import valraro.cyg.client.postForm

/** The rules of the category and search endpoints of the backend replacement. */
class CateApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which stop()
     * shuts down after the test.
     */
    private val backend = Backend.start(0)

    @After
    fun stop() = backend.stop()

    private fun post(path: String, vararg form: Pair<String, String>): JsonObject =
        JsonParser.parseString(postForm(backend, path, form.toList())).asJsonObject

    /**
     * Maps a JSON array to the string value of one field of each element. It throws if the value
     * is not an array or an element lacks the field.
     */
    private fun JsonElement.names(field: String) = asJsonArray.map { it.asJsonObject[field].asString }

    private fun goods(vararg form: Pair<String, String>) = post("/api_app/goods_admin/search_goods", "user_id" to "1", *form)["data"].names("goods_name")

    private fun stores(vararg form: Pair<String, String>) =
        post("/api_app/user/get_search_store", "user_id" to "1", *form)["data"].asJsonObject["store_list"].names("store_name")

    @Test
    fun categoriesAreTheMarketsLevelOnesWithTheirChildrenAndTheirGoods() {
        val all = post("/api_app/goods_admin/get_all_category", "user_id" to "1")["data"].asJsonArray
        // User 1's market has three level ones in this order; user 2's gets an empty array.
        assertEquals(listOf("水果", "蔬菜", "干果"), all.names("category_name"))
        // 干果 has no level two, so its list is empty.
        assertEquals(listOf(listOf("苹果梨", "柑橘", "瓜类"), listOf("叶菜", "根茎"), listOf()), all.map { it.asJsonObject["level_2"].names("category_name") })
        assertEquals(0, post("/api_app/goods_admin/get_all_category", "user_id" to "2")["data"].asJsonArray.size())
        val goods = post("/api_app/goods_admin/get_category_goods", "category_id" to "11")["data"].asJsonObject["category_goods"]
        assertEquals(listOf("红富士苹果", "皇冠梨"), goods.names("goods_name"))
        assertEquals(listOf("12.80", "9.90"), goods.names("retail_price"))
        // Category 13 (瓜类) has no goods; CateTabTest relies on this for its empty pane.
        assertEquals(0, post("/api_app/goods_admin/get_category_goods", "category_id" to "13")["data"].asJsonObject["category_goods"].asJsonArray.size())
    }

    @Test
    fun searchGoodsTakesTheMarketsGoodsByIdOrNameFiltersDiscountSortsAndPages() {
        assertEquals(listOf("红富士苹果", "苹果干"), goods("goods_name" to "果"))
        // 菠菜 is disabled and stays; 胡萝卜 is another market's.
        assertEquals(listOf("上海青", "菠菜", "土豆"), goods("goods_name" to "", "is_discount" to "1"))
        assertEquals(listOf("上海青"), goods("goods_id" to "5", "is_discount" to "1"))
        // goods_id 5 matches only when is_discount is "1", so is_discount filters results even for
        // an id search.
        assertEquals(listOf<String>(), goods("goods_id" to "5", "is_discount" to "0"))
        val row = post("/api_app/goods_admin/search_goods", "user_id" to "1", "goods_id" to "1")["data"].asJsonArray[0].asJsonObject
        // A search row carries store_name and goods_price at the top, and origin_price nested
        // under data.
        assertEquals(listOf("鲜果铺", "12.80", "15.00"), listOf(row["store_name"].asString, row["goods_price"].asString, row["data"].asJsonObject["origin_price"].asString))
        // Two attentions on goods 7 of store 2, from clients 1 and 2, give that goods a count for
        // the attention-based sort.
        for (c in 1..2) backend.store().table("attentions").add(Backend.obj("attention_id", "1$c", "client_id", "$c", "type", "2", "store_id", "2", "goods_id", "7"))
        // Sort codes run in the order 5, 1, 2, 3, 4, 6, 7, so sorts[0] is code 5 and sorts[1] is
        // code 1. Codes 2 and 4 are the reverses of 1 and 3.
        val sorts = listOf("5", "1", "2", "3", "4", "6", "7").map { goods("goods_name" to "", "sort" to it) }
        assertEquals(listOf("红富士苹果", "皇冠梨", "砂糖橘", "赣南脐橙", "上海青", "菠菜", "土豆", "苹果干"), sorts[0])
        assertEquals(listOf("土豆", "上海青", "菠菜", "砂糖橘", "赣南脐橙", "皇冠梨", "红富士苹果", "苹果干"), sorts[1])
        assertEquals(sorts[1].reversed(), sorts[2])
        assertEquals(listOf("砂糖橘", "皇冠梨", "土豆", "赣南脐橙", "菠菜", "红富士苹果", "苹果干", "上海青"), sorts[3])
        assertEquals(sorts[3].reversed(), sorts[4])
        // Code 6 is checked only on its first three names.
        assertEquals(listOf("苹果干", "土豆", "菠菜"), sorts[5].take(3))
        // After the two attentions, sort code 7 puts 土豆 first.
        assertEquals("土豆", sorts[6][0])
        val more = backend.store().table("goods")
        // Five copies with ids 10 to 14 raise the market's eight goods to 13. That gives a page of
        // 10, then 3, then 0.
        for (i in 10..14) more.add(more[0].asJsonObject.deepCopy().apply { addProperty("goods_id", "$i") })
        assertEquals(listOf(10, 3, 0), (1..3).map { goods("goods_name" to "", "page" to "$it").size })
    }

    @Test
    fun storeSearchTakesTheMarketsStoresByNameAndRecommendAndSortsFourWays() {
        val table = backend.store().table("stores")
        table.add(Backend.obj("store_id", "4", "user_id", "1", "store_name", "果园小铺", "sales_num", "500", "level", "3", "attention_num", "1", "is_recommend", "1"))
        // Two more stores of market 1 with different sales, level, attention and recommend values,
        // so the four sorts give different orders.
        table.add(Backend.obj("store_id", "5", "user_id", "1", "store_name", "山果坊", "sales_num", "10", "level", "5", "attention_num", "30", "is_recommend", "0"))
        // 绿叶菜园 lacks 果 and drops out.
        assertEquals(listOf("鲜果铺", "果园小铺", "山果坊"), stores("store_name" to "果"))
        assertEquals(listOf("鲜果铺", "绿叶菜园", "果园小铺"), stores("store_name" to "", "is_recommend" to "1"))
        assertEquals(listOf(listOf("鲜果铺", "绿叶菜园", "果园小铺", "山果坊"), listOf("果园小铺", "鲜果铺", "绿叶菜园", "山果坊"),
            listOf("鲜果铺", "山果坊", "绿叶菜园", "果园小铺"), listOf("山果坊", "鲜果铺", "绿叶菜园", "果园小铺")),
            (0..3).map { stores("store_name" to "", "sort" to "$it") })
        // All four stores fit on page 1, so page 2 is empty.
        assertEquals(listOf<String>(), stores("store_name" to "", "page" to "2"))
    }

    @Test
    fun aMarketThatIsNotThereIsRefused() {
        for (path in listOf("/api_app/goods_admin/get_all_category", "/api_app/goods_admin/search_goods", "/api_app/user/get_search_store")) {
            val answer = post(path, "user_id" to "9")
            // Market 9 does not exist, and all three endpoints answer with errorCode 2 and the
            // same message.
            assertEquals(2 to "市场不存在", answer["errorCode"].asInt to answer["errorMessage"].asString)
        }
    }
}
