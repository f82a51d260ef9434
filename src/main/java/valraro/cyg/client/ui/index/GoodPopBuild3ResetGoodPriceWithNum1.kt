package valraro.cyg.client.ui.index

internal object GoodPopBuild3ResetGoodPriceWithNum1 : (Int) -> Unit
{
	// Does nothing, so a count passed here changes no view.
	override fun invoke(p1: Int) {}
}
