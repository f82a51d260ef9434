/*
 * Holds one group-buy goods entry; prices, stock and amounts are all Strings, so callers must
 * parse them before arithmetic.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class UpperShelfBean(
    val attr_amount: String,
    val attr_name_list: String,
    val goods_attr_id: String,
    val goods_id: String,
    val goods_name: String,
    val group_id: String,
    val group_picture: String,
    val group_picture_list: String,
    val group_price: String,
    val id: String,
    val stock: String,
    val store_id: String,
    val store_name: String,
    val user_goods_price: String,
    val user_id: String,
    val user_store_goods_id: String
)
