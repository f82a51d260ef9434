/*
 * Binds the single see-more slot. It builds the goods list into the slot's box with the injected
 * function, then makes seeMore navigate to the item's category_id.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.FrameLayout
import valraro.cyg.client.support.base.SafeJson

class ShowMarketSeeMoreBinder(
    private val outer: ShowMarketItemBarBinder,
    private val buildHList: (box: FrameLayout) -> Unit,
    private val item: SafeJson
) : (HashMap<String, Any>) -> Unit {

    override fun invoke(it: HashMap<String, Any>) {
        buildHList(it["box"] as FrameLayout)

        (it["seeMore"] as View).setOnClickListener {
            outer.outer.outer.outer.mainEvent.gotoCate(item.s("category_id"))
        }
    }

}
