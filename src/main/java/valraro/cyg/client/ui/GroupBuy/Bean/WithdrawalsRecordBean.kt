/*
 * Immutable data holder for one record with fourteen fields; all are non-null Strings except
 * savetime, which is typed Any and accepts any non-null value.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class WithdrawalsRecordBean(
    val acc_branch: String,
    val acc_code: String,
    val acc_name: String,
    val acc_type: String,
    val commander_id: String,
    val createtime: String,
    val id: String,
    val kcommission: String,
    val name: String,
    val phone: String,
    val savetime: Any,
    val status: String,
    val x_uid: String,
    val x_uid_name: String
)
