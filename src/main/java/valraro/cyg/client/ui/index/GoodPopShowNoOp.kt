/*
 * Do-nothing callback for slots that take four Strings and return Unit.
 */
package valraro.cyg.client.ui.index

internal object GoodPopShowNoOp : (String, String, String, String) -> Unit
{
	override fun invoke(p1: String, p2: String, p3: String, p4: String) {}
}
