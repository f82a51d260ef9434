/*
 * Holds one nearby regiment entry with every field as a String, so distance, latitude and
 * longitude need parsing before any math.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class NearbyRegimentBean(
    val city_name: String,
    val distance: String,
    val id: String,
    val introduce: String,
    val latitude: String,
    val longitude: String,
    val market_name: String,
    val name: String,
    val province_name: String,
    val user_id: String,
    val header_pic: String,
    val x_uid: String
)
