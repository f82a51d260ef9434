/*
 * Quantity callback that ignores the quantity it gets and changes nothing.
 */
package valraro.cyg.client.ui.index

object ResetGoodPriceWithNum:(Int)->Unit{
    override fun invoke(num:Int){}
}
