/*
 * Callback taking one string that ignores it and does nothing when invoked.
 */
package valraro.cyg.client.ui.cate

internal object EmptyShowRetry : (String) -> Unit {
    override fun invoke(p1: String) {}
}
