/*
 * Shows the total price as quantity times unit price with two decimals, e.g. 3 × 12.5 gives
 * "37.50".
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

class GoodPriceTextSetter internal constructor(
    private val price: TextView,
    private val context: Context,
    private val goodNum: Ref.IntRef,
    private val priceValue: Float
) : () -> Unit {
    /**
     * priceValue is a plain Float fixed at construction, while the quantity is read live from
     * goodNum.
     */
    override fun invoke() {
        price.text = context.getString(R.string.price, String.format("%.2f", goodNum.element * priceValue))
    }
}
