/*
 * Price callback that shows quantity times unit price with two decimals.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView

import valraro.cyg.client.R

internal class GoodPopPriceUpdater(private val priceValue: Float, private val price: TextView, private val context: Context) : (Int) -> Unit {
    override fun invoke(num: Int) {
        // For example, num 3 and priceValue 12.5 give "37.50", which is put into the price string.
        String.format("%.2f", num * priceValue).let {
            price.text = context.getString(R.string.price, it)
        }
    }
}
