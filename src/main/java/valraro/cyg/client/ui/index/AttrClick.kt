/*
 * Click handler that hands the stored data's attribute entry and its target box to the supplied
 * builder, which redraws the attribute rows.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.FrameLayout
import valraro.cyg.client.support.base.SafeJson

class AttrClick(private val buildAttrList:(SafeJson,FrameLayout)->Unit,private val data:SafeJson,private val attrBox:FrameLayout):View.OnClickListener{
    override fun onClick(p0:View?){
        buildAttrList(data.a("attribute"),attrBox)
    }
}
