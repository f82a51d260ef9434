/*
 * A pop-up handler that ignores both its string arguments entirely.
 */
package valraro.cyg.client.ui.index

internal object ShowMarketNoOpPop : (String,String)->Unit {
    override fun invoke(s: String, s1: String) {
//            do nothing
    }
}
