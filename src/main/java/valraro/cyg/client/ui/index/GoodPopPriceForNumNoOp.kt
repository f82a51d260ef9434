/*
 * Do-nothing callback for slots that take one Int and return Unit.
 */
package valraro.cyg.client.ui.index

internal object GoodPopPriceForNumNoOp : (Int) -> Unit
{
	override fun invoke(p1: Int) {}
}
