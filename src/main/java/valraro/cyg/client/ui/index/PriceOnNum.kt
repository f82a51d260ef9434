/*
 * Shows the total for a given quantity as that quantity times the shared unit price, with two
 * decimals. For example, 3 × 12.5 gives "37.50", which is placed into the price string.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.R

class PriceOnNum(private val priceValue:Ref.FloatRef,private val price:TextView,private val context:Context):
    (Int)->Unit
{
    override fun invoke(num:Int){
        val temp=String.format("%.2f",num*priceValue.element)
        price.text=context.getString(R.string.price,temp)
    }
}
