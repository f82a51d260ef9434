/*
 * Binds one left-menu row from a map holding its index, TextView and root View, and names the row
 * from tab.data[index]. All rows share two Ref holders, one for the selected index and one for the
 * selected row's unFocus. A click on another row therefore restyles both rows and calls
 * tab.showCateMore(index, 0).
 */
package valraro.cyg.client.ui.cate

import android.content.Context
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class LeftRowBinder(private val tab: CateTab, private val context: Context,
                              private val leftBtnSelect: Ref.IntRef,
                              private val lastUnFocus: Ref.ObjectRef<() -> Unit>,
                              private val selectEvent: HashMap<String, Any>)
    : Function1<HashMap<String, Any>, kotlin.Unit> {

    override fun invoke(map: HashMap<String, Any>) {
        val index = map["index"] as Int
        val textView = map["text"] as TextView
        textView.text = tab.data[index].name
        val root = map["root"] as View
        val focus: () -> Unit = {
            root.setBackgroundResource(R.drawable.s_leftmenu_bgr)
            textView.setTextColor(context.resources.getColor(R.color.theme))
        }
        val unFocus: () -> Unit = {
            textView.setTextColor(context.resources.getColor(R.color.deepGray))
            root.setBackgroundColor(context.resources.getColor(R.color.gray3))
        }
        // Only the row at the stored index starts focused, and it records its unFocus for the next
        // click to undo.
        if (index == leftBtnSelect.element) {
            leftBtnSelect.element = index
            focus()
            lastUnFocus.element = unFocus
        } else {
            unFocus()
        }
        val select: () -> Unit = {
            if (leftBtnSelect.element != index) {
                leftBtnSelect.element = index
                focus()
                // Needs the selected row to be bound before any click, or this Ref is still null
                // and throws at !!.
                lastUnFocus.element!!()
                lastUnFocus.element = unFocus
                tab.showCateMore(index, 0)
            }
        }
        // Lets code holding selectEvent select a row by its item id, with the same effect as a
        // click.
        selectEvent[tab.data[index].id] = select
        root.setOnClickListener { select() }
    }
}
