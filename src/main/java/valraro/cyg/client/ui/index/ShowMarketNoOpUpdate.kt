/*
 * A no-argument update action whose invocation has no effect at all.
 */
package valraro.cyg.client.ui.index

internal object ShowMarketNoOpUpdate : ()->Unit {
    override fun invoke() {
    }
}
