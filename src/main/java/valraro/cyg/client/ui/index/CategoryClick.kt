/*
 * On click, opens the category named by the item's category_id, through the mainEvent three owners
 * out.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.base.SafeJson

internal class CategoryClick(val row: ShowMarketItemBarBinder, val item: SafeJson) : View.OnClickListener {
   override fun onClick(v: View?) {
      row.outer.outer.outer.mainEvent.gotoCate(item.s("category_id"))
   }
}
