/*
 * Builds a horizontal list of attribute items from JSON into the given box, handing row index i
 * and the selection callback to the item listener.
 */
package valraro.cyg.client.ui.index

import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.view.ListBuilder

internal object GoodPopChildAttrBuilder : (FrameLayout, SafeJson, Int, (Int, HashMap<String, String>) -> Unit) -> Unit
{
	override fun invoke(box: FrameLayout, list: SafeJson, i: Int, selectAttr: (Int, HashMap<String, String>) -> Unit) {
		// The holder itself is passed to the listener, so any function stored in it later is what
		// every reader sees.
		val unFocus = Ref.ObjectRef<() -> Unit>()
		unFocus.element = EmptyUnFocus

		ListBuilder().simple().drawOn(box).onLayout(R.layout.attr_item).onSize(
				ChildAttrCount(list)
		).bindView(ChildTextBinder).bindData(
				ChildAttrListener(
						list,
						unFocus,
						selectAttr,
						i
				)
		).buildHori(8, 0)
	}
}
