/*
 * Plus-button handler that raises the shared quantity by one, updates its label and calls the
 * current price callback. No upper limit is enforced.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class GoodPopIncrementClick(private val goodNum: Ref.IntRef, private val goodNumView: TextView, private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>) : View.OnClickListener {
    override fun onClick(v: View) {
        ++goodNum.element
        goodNumView.text = goodNum.element.toString()
        // The callback is read from the ObjectRef on each tap, so a callback swapped in later is
        // the one used.
        resetGoodPriceWithNum.element(goodNum.element)
    }
}
