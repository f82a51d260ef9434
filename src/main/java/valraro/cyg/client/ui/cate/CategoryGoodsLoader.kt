/*
 * Posts the category id to the category-goods endpoint and hands the success flag and raw response
 * text straight to the callback, matching the shape of CateTab's requestCate3Pre.
 */
package valraro.cyg.client.ui.cate

import android.content.Context

import valraro.cyg.client.support.web.EasyPost

internal class CategoryGoodsLoader(
    private val c: Context,
) : (String, ArrayList<CateTab.CateItem>, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(category: String, cate: ArrayList<CateTab.CateItem>, onResult: (Boolean, String) -> Unit) {
        EasyPost(c, "/api_app/goods_admin/get_category_goods")
            .add("category_id", category)
            .post { success, result ->
                onResult(success, result)
            }
    }
}
