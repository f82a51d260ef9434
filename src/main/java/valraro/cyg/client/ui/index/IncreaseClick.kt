/*
 * Click handler that raises the shared quantity by one with no upper limit. It then shows the new
 * number and calls the quantity price refresh held in the ref.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class IncreaseClick(private val goodNum:Ref.IntRef,private val goodNumView:TextView,private val resetGoodPriceWithNum:Ref.ObjectRef<((Int)->Unit)?>):
    View.OnClickListener
{
    override fun onClick(p0:View?){
        goodNum.element++
        goodNumView.text=goodNum.element.toString()
        resetGoodPriceWithNum.element!!.invoke(goodNum.element)
    }
}
