/*
 * Adapts the supplied callback into a no-argument function that just invokes it.
 */
package valraro.cyg.client.ui.cate

internal class CateGoodsError(private val hadReceive: () -> Unit) : () -> Unit {
    override fun invoke() {
        hadReceive()
    }
}
