/*
 * Recomputes the shown total from the shared quantity and unit price refs, reading both at call
 * time. For example, quantity 2 and price 9.99 show "19.98" in the price string.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

class ResetGoodPriceWithPrice(private val price:TextView, private val context:Context, private val goodNum:Ref.IntRef, private val priceValue:Ref.FloatRef):()->Unit{
    override fun invoke(){
        val temp=String.format("%.2f",goodNum.element*priceValue.element)
        price.text=context.getString(R.string.price,temp)
    }
}
