/*
 * Plain data holder for one category with a nested Level2 list; status is its only mutable field
 * and, unlike the rest, is a Boolean.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class AllCategoryBean(
    val category_id: String,
    val category_name: String,
    val category_type: String,
    val level: String,
    var status: Boolean,
    val level_2: List<Level2>,
    val parent_id: String
)
