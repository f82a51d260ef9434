/*
 * Wraps a single list of CommanderGood items, with equality and copy generated by the data class.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class CateTabBean(
    val commander_goods: List<CommanderGood>
)
