/*
 * Builds a horizontal list inside the given frame with one item layout per goods_list entry.
 * ShowMarketHListViewBinder looks up the views and ShowMarketHListBinder binds them, reading item
 * and height back from this builder.
 */
package valraro.cyg.client.ui.index

import android.widget.FrameLayout
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

class ShowMarketHListBuilder(
    val outer: ShowMarketItemBarBinder,
    val item: SafeJson,
    val height: Int
) : (FrameLayout) -> Unit {

    override fun invoke(it: FrameLayout) {
        ListBuilder().simple().drawOn(it)
            .onLayout(R.layout.item)
            .onSize { item.a("goods_list").size }
            .bindView(ShowMarketHListViewBinder)
            .bindData(ShowMarketHListBinder(this))
            .buildHori(12, 0)
    }

}
