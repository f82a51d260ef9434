/*
 * Wraps the commander_info list of NearbyRegimentBean entries as one immutable value.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class NearbyRegiment(
    val commander_info: List<NearbyRegimentBean>
)
