/*
 * Holds one immutable record of profile, location and money details. All values are plain strings,
 * so latitude, longitude and amounts are never parsed or checked here.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

/**
 * Data class equality, hashCode and copy cover all twenty-four properties, and none of them is
 * nullable.
 */
data class CommanderMessage(
        val above_id: String,
        val add_time: String,
        val city_name: String,
        val commisson: String,
        val detail_address: String,
        val district_name: String,
        val header_pic: String,
        val id: String,
        val introduce: String,
        val kcommission: String,
        val latitude: String,
        val longitude: String,
        val market_name: String,
        val mobilephone: String,
        val name: String,
        val province_name: String,
        val rozen_commisson: String,
        val sale_momey: String,
        val save_time: String,
        val status: String,
        val total_commisson: String,
        val upper_id: String,
        val user_id: String,
        val x_uid: String
)
