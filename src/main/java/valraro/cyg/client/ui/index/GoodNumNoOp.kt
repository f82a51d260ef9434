/*
 * A quantity callback that ignores the number it receives.
 */
package valraro.cyg.client.ui.index

internal object GoodNumNoOp : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
    }
}
