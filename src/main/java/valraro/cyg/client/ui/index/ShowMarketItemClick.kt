/*
 * Opens the Goods page for the tapped item. It passes the host's current cart count, the goods_id,
 * and the store_id under the key "store".
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.SafeJson

class ShowMarketItemClick(
    private val outer: ShowMarketHListBinder,
    private val childItem: SafeJson
) : View.OnClickListener {

    override fun onClick(v: View) {
        Pages(outer.outer.outer.outer.context, Goods::class.java)
            .with("cartNum", outer.outer.outer.outer.outer.outer.cartNum())
            .with("goods_id", childItem.s("goods_id"))
            .with("store", childItem.s("store_id"))
            .openM()
    }

}
