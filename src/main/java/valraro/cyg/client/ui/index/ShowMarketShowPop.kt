package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Lambda

/**
 * Adapts GoodPop to a two-string callback, passing both strings in order.
 */
internal class ShowMarketShowPop( private val goodPop : GoodPop) : Lambda<Unit>(2), (String,String)->Unit {
    override fun invoke( s: String,  s1: String) {
        goodPop.showPop(s,s1);
    }
}
