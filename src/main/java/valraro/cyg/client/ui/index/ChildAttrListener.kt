/*
 * Binds one option of category i as a CheckBox and keeps the category single-select. The shared
 * unFocus holds the uncheck action of the option now chosen. Option 0 starts checked and registers
 * itself. A click on another option unchecks the previous one, takes its place and reports the
 * choice through selectAttr.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.CheckBox

import kotlin.jvm.internal.Ref

import valraro.cyg.client.support.base.SafeJson

internal class ChildAttrListener(
    private val list: SafeJson,
    private val unFocus: Ref.ObjectRef<() -> Unit>,
    private val selectAttr: (Int, HashMap<String, String>) -> Unit,
    private val i: Int
) : (HashMap<String, Any>) -> Unit {

    override fun invoke(views: HashMap<String, Any>) {
        val index = views["index"] as Int
        val data = list[index]
        val text = views["text"] as CheckBox
        text.text = data.s("attr_name")
        val selected = HashMap<String, String>()
        selected["id"] = data.s("attr_id")
        selected["name"] = data.s("attr_name")
        val thisUnFocus: () -> Unit = {
            text.isChecked = false
        }
        if (index == 0)
            unFocus.element = thisUnFocus
        text.isChecked = index == 0
        text.setOnClickListener {
            // Compares closures by identity, so clicking the option already chosen does not call
            // selectAttr again.
            if (unFocus.element != thisUnFocus) {
                // 触发原先的选项 unfocus
                unFocus.element()
                // 将当前 focus 写入 unfocus
                unFocus.element = thisUnFocus
                // 触发选择动作
                selectAttr(i, selected)
            }
            // A CheckBox click toggles its state first, so this keeps a re-clicked option checked.
            text.isChecked = true
        }
    }
}
