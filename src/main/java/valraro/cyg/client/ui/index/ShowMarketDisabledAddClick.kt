/*
 * Shows a toast with the item's disable_reason when a disabled add button is tapped, instead of
 * opening the add popup.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

class ShowMarketDisabledAddClick(
    private val outer: ShowMarketHListBinder,
    private val childItem: SafeJson
) : View.OnClickListener {

    override fun onClick(v: View) {
        MyUtil().toast(outer.outer.outer.outer.context, childItem.s("disable_reason"))
    }

}
