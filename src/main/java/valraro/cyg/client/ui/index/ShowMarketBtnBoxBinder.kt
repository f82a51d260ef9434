package valraro.cyg.client.ui.index

/**
 * A button box inside a market section.
 */
class ShowMarketBtnBoxBinder(val outer: ShowMarketSectionBinder)
