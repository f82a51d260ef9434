/*
 * Uncheck action that does nothing when called.
 */
package valraro.cyg.client.ui.index

internal object EmptyUnFocus : () -> Unit {
    override fun invoke() {
    }
}
