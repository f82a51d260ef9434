/*
 * Minus-button handler that lowers the shared quantity and then updates its label and the
 * displayed price.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class GoodPopDecrementClick(private val goodNum: Ref.IntRef, private val goodNumView: TextView, private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>) : View.OnClickListener {
    override fun onClick(v: View) {
        // The quantity never drops below 1. A tap at 1 changes nothing and does not refresh the
        // price.
        if (goodNum.element > 1) {
            --goodNum.element
            goodNumView.text = goodNum.element.toString()
            resetGoodPriceWithNum.element(goodNum.element)
        }
    }
}
