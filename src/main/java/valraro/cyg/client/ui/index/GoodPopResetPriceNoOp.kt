/*
 * Price callback that ignores the quantity and changes nothing on screen.
 */
package valraro.cyg.client.ui.index

internal object GoodPopResetPriceNoOp : (Int) -> Unit {
    override fun invoke(num: Int) {}
}
