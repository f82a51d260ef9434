/*
 * Plain data holder for one record, in which every field (prices, stock and ids included) is a
 * String, so any arithmetic on them needs parsing first.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class AddUpperShelfBean(
    val attr_amount: String,
    val attr_name_list: String,
    val goods_attr_id: String,
    val goods_id: String,
    val goods_name: String,
    val group_goods_id: String,
    val group_id: String,
    val group_picture: String,
    val group_picture_list: String, // 团购商品选择图片
    val group_price: String,
    val id: String,
    var status: String,
    val stock: String,
    val store_id: String,
    val store_name: String,
    val user_goods_price: String,
    val user_id: String,
    val user_store_goods_id: String,
    val x_uid: String
)
