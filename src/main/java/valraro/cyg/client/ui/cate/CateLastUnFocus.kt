/*
 * Supplies a no-argument callback that does nothing when invoked.
 */
package valraro.cyg.client.ui.cate

object CateLastUnFocus : () -> Unit {

    override fun invoke() {
    }
}
