/*
 * Lowers the shared quantity by one, shows it, and recomputes the price through the shared
 * callback.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DecreaseNumClickListener internal constructor(
    private val goodNum: Ref.IntRef,
    private val goodNumView: TextView,
    private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The quantity never goes below 1; a click at 1 does nothing.
        if (goodNum.element > 1) {
            goodNum.element--
            goodNumView.text = goodNum.element.toString()
            resetGoodPriceWithNum.element(goodNum.element)
        }
    }
}
