/*
 * Carries one record of order, goods and user details as an immutable value with generated
 * equality and copy.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

/**
 * Price, stock and times are Strings, so parse them before doing arithmetic.
 */
data class HistorialPerformanceBean(
    val addtime: String,
    val commander_id: String,
    val default_commander: String,
    val goods_id: String,
    val goods_name: String,
    val goods_picture: String,
    val pic: String,
    val grand_id: String,
    val group_id: String,
    val id: String,
    val order_id: String,
    val pay_type: String,
    val price: String,
    val savetime: String,
    val status: String,
    val stock: String,
    val uid: String,
    val user_name: String
)
