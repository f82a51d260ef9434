package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.SafeJson

/**
 * Rounds up: zero buttons give zero rows, six give two.
 */
class ShowMarketBtnBarCount(
    private val btnBarData: SafeJson
) : () -> Int {

    // Number of rows when five buttons fit in a row
    override fun invoke() = (btnBarData.size + 4) / 5

}
