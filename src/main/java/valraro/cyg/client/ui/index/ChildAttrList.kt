/*
 * Draws a horizontal single-choice row of attribute options into the given box, one checkbox per
 * entry of the list JSON. The first option starts checked, and its uncheck action is stored in
 * unFocus. Tapping another option unchecks the stored one, stores its own action, and reports the
 * group index i with that option's id and name to selectAttr. The first option's initial check is
 * not reported.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

internal object ChildAttrList : Function4<FrameLayout, SafeJson, Int, Function2<Int, HashMap<String, String>, Unit>, Unit> {

    override fun invoke(box: FrameLayout, list: SafeJson, i: Int, selectAttr: Function2<Int, HashMap<String, String>, Unit>) {
        // Unchecks the currently selected attribute; only one stays checked at a time
        var unFocus: () -> Unit = {}
        ListBuilder().simple().drawOn(box).onLayout(R.layout.attr_item)
                .onSize { list.size }
                .bindView {
                    this["text"] = (this["root"] as View).findViewById(R.id.text)
                }
                .bindData {
                    val position = this["index"] as Int
                    val data = list.get(position)
                    val value = this["text"] as CheckBox
                    value.text = data.s("attr_name")
                    val mapItem = HashMap<String, String>()
                    mapItem["id"] = data.s("attr_id")
                    mapItem["name"] = data.s("attr_name")
                    val thisUnFocus = { -> value.isChecked = false }
                    if (position == 0) {
                        unFocus = thisUnFocus
                    }
                    value.isChecked = position == 0
                    value.setOnClickListener({
                        // Comparing lambda identity means a tap on the already selected box skips
                        // the callback.
                        if (unFocus != thisUnFocus) {
                            unFocus()
                            unFocus = thisUnFocus
                            selectAttr(i, mapItem)
                        }
                        // The check is forced back on because a CheckBox toggles itself on click,
                        // so tapping the selected box would otherwise clear it.
                        value.isChecked = true
                    })
                }
                .buildHori(8, 0)
    }
}
