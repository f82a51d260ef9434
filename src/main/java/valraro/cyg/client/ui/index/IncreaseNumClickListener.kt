/*
 * Raises the shared quantity by one, shows it, and recomputes the price through the shared
 * callback.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class IncreaseNumClickListener internal constructor(
    private val goodNum: Ref.IntRef,
    private val goodNumView: TextView,
    private val resetGoodPriceWithNum: Ref.ObjectRef<(Int) -> Unit>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // There is no upper limit here, unlike the lower bound of 1 on decrease.
        goodNum.element++
        goodNumView.text = goodNum.element.toString()
        resetGoodPriceWithNum.element(goodNum.element)
    }
}
