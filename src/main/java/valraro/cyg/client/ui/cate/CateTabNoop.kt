/*
 * A function object whose invocation has no effect.
 */
package valraro.cyg.client.ui.cate

internal object CateTabNoop : () -> Unit {
    override fun invoke() {
    }
}
