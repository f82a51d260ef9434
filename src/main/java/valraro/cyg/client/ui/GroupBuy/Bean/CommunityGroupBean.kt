/*
 * Bundles one CommanderMessage with lists of GoodsData, LinkBar and Navi items, a group id and two
 * Int time values.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class CommunityGroupBean(
        val commander_message: CommanderMessage,
        val goods_data: List<GoodsData>,
        val group_id: String,
        val link_bar: List<LinkBar>,
        val navi_list: List<Navi>,
        val stoptime: Int,
        val time: Int
)
