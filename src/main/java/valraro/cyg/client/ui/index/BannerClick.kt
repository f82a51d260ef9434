/*
 * Opens the destination of one banner entry by reading its location_type and location and passing
 * both to gotoPage.
 */
package valraro.cyg.client.ui.index

import valraro.cyg.client.support.base.SafeJson

internal class BannerClick(val index: Int, val cell: MarketCell, val bannerData: SafeJson) : () -> Unit {
   override fun invoke() {
      val showMarket = cell.outer.outer
      val type = bannerData[index].string("location_type")
      val loc = bannerData[index].string("location")
      showMarket.gotoPage(cell.context, type, loc)
   }
}
