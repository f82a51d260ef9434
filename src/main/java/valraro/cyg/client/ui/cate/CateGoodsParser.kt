/*
 * Turns a category-goods JSON reply into CateItem entries appended to the caller's list, then runs
 * the supplied callback once.
 */
package valraro.cyg.client.ui.cate

import valraro.cyg.client.support.base.SafeJson

internal class CateGoodsParser(private val hadReceive: () -> Unit) : (SafeJson, MutableList<CateTab.CateItem>) -> Unit {
    override fun invoke(js: SafeJson, cate3: MutableList<CateTab.CateItem>) {
        val goods = js.o("data").a("category_goods")
        val len = goods.size
        if (len != 0) {
            for (i in 0 until len) {
                val goodsJson = goods.get(i)
                // Each goods item starts with an empty child list; image and price are set
                // afterwards from the same JSON object.
                val obj = CateTab.CateItem(goodsJson.s("goods_name"), goodsJson.s("goods_id"), goodsJson.s("is_discount"), arrayListOf())
                obj.img = goodsJson.s("goods_picture")
                obj.price = goodsJson.s("retail_price")
                cate3.add(obj)
            }
        }
        // Runs even when category_goods is empty, so every parsed reply signals completion.
        hadReceive()
    }
}
