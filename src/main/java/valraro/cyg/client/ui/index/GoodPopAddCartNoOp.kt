/*
 * Stateless do-nothing callback for slots that take no arguments and return Unit.
 */
package valraro.cyg.client.ui.index

internal object GoodPopAddCartNoOp : () -> Unit
{
	override fun invoke() {}
}
