/*
 * Immutable data holder that pairs a bank code and a bank name with an id, all kept as Strings.
 */
package valraro.cyg.client.ui.GroupBuy.Bean

data class BankNameBean(
    val bank_code: String,
    val bank_name: String,
    val id: String
)
