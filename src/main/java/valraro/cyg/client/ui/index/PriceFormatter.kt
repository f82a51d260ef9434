/*
 * Formats a given quantity times the shared unit price into the price label.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

class PriceFormatter internal constructor(
    private val priceValue: Ref.FloatRef,
    private val price: TextView,
    private val context: Context
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Reads the unit price live from the Ref, so attribute changes apply. For example, 2 ×
        // 9.99 gives "19.98".
        val p = String.format("%.2f", i * priceValue.element)
        price.text = context.getString(R.string.price, p)
    }
}
