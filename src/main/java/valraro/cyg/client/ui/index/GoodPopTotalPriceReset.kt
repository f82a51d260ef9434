/*
 * Resets the price text to quantity times unit price using the R.string.price template, so a
 * quantity of 3 at 2.5 gives "7.50".
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

internal class GoodPopTotalPriceReset(private val price: TextView, private val context: Context, private val goodNum: Ref.IntRef, private val priceValue: Ref.FloatRef) : () -> Unit
{
	override fun invoke() {
		price.text = context.getString(R.string.price, "%.2f".format(goodNum.element * priceValue.element))
	}
}
