/*
 * Routes a button tap through gotoPage using the item's type. The third argument depends on that
 * type.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.base.SafeJson

class ShowMarketTypeClick(
    private val outer: ShowMarketBtnBoxBinder,
    private val item: SafeJson
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Type "2" passes the item's url, while every other type, including an empty one, passes
        // type_id.
        when (item.s("type")) {
            "2" -> {
                outer.outer.outer.outer.gotoPage(
                    outer.outer.context,
                    item.s("type"),
                    item.s("url")
                )
            }
            else -> {
                outer.outer.outer.outer.gotoPage(
                    outer.outer.context,
                    item.s("type"),
                    item.s("type_id")
                )
            }
        }
    }

}
