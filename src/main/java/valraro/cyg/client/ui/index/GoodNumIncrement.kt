/*
 * Raises the shared quantity by one per click, with no upper bound, and shows it. It then passes
 * the value to whatever price callback the holder contains at that moment.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GoodNumIncrement(
        private val goodNum: Ref.IntRef,
        private val goodNumView: TextView,
        private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>) : View.OnClickListener {

    override fun onClick(p0: View?) {
        goodNumView.text = (++goodNum.element).toString()
        resetGoodPriceWithNum.element.invoke(goodNum.element)
    }
}
