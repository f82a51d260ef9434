/*
 * Recomputes the shown total from the shared quantity and unit price, both read at call time, to
 * two decimals. For example, 2 × 9.99 gives 19.98.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class GoodPriceUpdater(
        private val price: TextView,
        private val context: Context,
        private val goodNum: Ref.IntRef,
        private val priceValue: Ref.FloatRef) : Function0<Unit> {
    override fun invoke() {
        price.text = context.getString(R.string.price, "%.2f".format(goodNum.element * priceValue.element))
    }
}
