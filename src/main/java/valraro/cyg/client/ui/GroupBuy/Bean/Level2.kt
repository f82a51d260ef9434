/*
 * Holds one category entry; status is mutable and changes its hashCode.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class Level2(
    val category_id: String,
    val category_name: String,
    val category_type: String,
    var status: Boolean,
    val level: String,
    val parent_id: String
)
