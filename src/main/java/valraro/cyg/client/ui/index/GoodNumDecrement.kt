/*
 * Lowers the shared quantity by one per click, then updates its text and calls the price callback.
 * A click does nothing once the quantity is 1 or less.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GoodNumDecrement(
        private val goodNum: Ref.IntRef,
        private val goodNumView: TextView,
        private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>) : View.OnClickListener {

    override fun onClick(p0: View?) {
        if (goodNum.element > 1) {
            goodNumView.text = (--goodNum.element).toString()
            resetGoodPriceWithNum.element.invoke(goodNum.element)
        }
    }
}
