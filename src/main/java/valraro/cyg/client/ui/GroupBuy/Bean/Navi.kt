/*
 * Holds a name, picture URL, link URL and type as immutable Strings.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class Navi(
    val name: String,
    val pic_url: String,
    val type: String,
    val type_id: String,
    val url: String
)
