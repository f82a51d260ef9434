/*
 * Draws one category's options as a horizontal row of checkboxes that act as a single-choice
 * group. Only a change of choice is reported to the callback, together with the category position.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

object BuildChildAttr:(FrameLayout, SafeJson, Int, (Int, HashMap<String, String>) -> Unit)->Unit{
    override fun invoke(box:FrameLayout,list:SafeJson,i:Int,selectAttr:(Int, HashMap<String, String>) -> Unit){
        //取消当前选中项的回调
        var unFocus={}
        ListBuilder().simple().drawOn(box).onLayout(R.layout.attr_item).onSize{list.size}.bindView{
            this["text"]=(this["root"] as View).findViewById<View>(R.id.text)
        }.bindData {
            val index=this["index"] as Int
            val thisData=list[index]
            val text=this["text"] as CheckBox
            text.text=thisData.s("attr_name")
            val mapItem = HashMap<String, String>().apply{
                this["id"]=thisData.s("attr_id")
                this["name"]=thisData.s("attr_name")
            }
            // unFocus holds the uncheck action of the selected item. Comparing it by identity
            // tells whether the clicked item is already the selected one.
            val thisUnFocus={text.isChecked=false}
            if(index==0)unFocus=thisUnFocus
            // Only the first option starts checked, and its uncheck action is the starting
            // unFocus.
            text.isChecked=index==0
            text.setOnClickListener {
                if (unFocus != thisUnFocus) {
                    unFocus()
                    unFocus = thisUnFocus
                    selectAttr(i, mapItem)
                }
                // A checkbox click toggles its state before the listener runs. This line keeps a
                // re-clicked selected item checked instead of cleared.
                text.isChecked=true
            }
        }.buildHori(8,0)
    }
}
