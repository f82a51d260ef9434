/*
 * Shows a product pop-up by passing both strings to goodPop.showPop.
 */
package valraro.cyg.client.ui.index

internal class ShowMarketShowPop( private val goodPop : GoodPop) : (String,String)->Unit {
    override fun invoke( s: String,  s1: String) {
        goodPop.showPop(s,s1);
    }
}
