package valraro.cyg.client.ui.index

import android.content.Context

/**
 * A cell of the market home; outer.outer is the page.
 */
class MarketCell(val outer: ShowMarketBuild, val context: Context)
