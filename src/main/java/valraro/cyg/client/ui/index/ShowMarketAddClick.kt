/*
 * Handles a tap on an enabled add button by calling showPop six levels up the binder chain,
 * passing the item's goods_id and store_id.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.base.SafeJson

class ShowMarketAddClick(
    private val outer: ShowMarketHListBinder,
    private val childItem: SafeJson
) : View.OnClickListener {

    override fun onClick(v: View) {
        outer.outer.outer.outer.outer.outer.showPop(
            childItem.s("goods_id"),
            childItem.s("store_id")
        )
    }

}
