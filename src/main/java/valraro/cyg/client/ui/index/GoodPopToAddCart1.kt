package valraro.cyg.client.ui.index

internal object GoodPopToAddCart1 : () -> Unit
{
	// Does nothing when invoked; no add-to-cart work happens here.
	override fun invoke() {}
}
