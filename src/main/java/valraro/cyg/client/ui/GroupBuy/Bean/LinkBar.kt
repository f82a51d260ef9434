/*
 * Holds one link entry as immutable String fields with value equality.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class LinkBar(
    val icon: String,
    val title: String,
    val type: String,
    val type_id: String,
    val url: String
)
