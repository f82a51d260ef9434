/*
 * Click handler that draws the "attribute2" array of data into attrBox through buildAttrList.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.FrameLayout

import valraro.cyg.client.support.base.SafeJson

internal class AttrBoxClickListener(
    private val buildAttrList: (SafeJson, FrameLayout) -> Unit,
    private val data: SafeJson,
    private val attrBox: FrameLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        buildAttrList(data.a("attribute2"), attrBox)
    }
}
