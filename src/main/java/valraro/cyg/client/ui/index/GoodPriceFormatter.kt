/*
 * Shows the total price for a given quantity: the quantity times the shared unit price, to two
 * decimals. For example, 3 × 1.5 gives 4.50.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class GoodPriceFormatter(private val priceValue: Ref.FloatRef,
                           private val price: TextView,
                           private val context: Context) : (Int) -> Unit{

    override fun invoke(p1: Int) {
        price.text = context.getString(R.string.price, "%.2f".format(p1 * priceValue.element))
    }
}
