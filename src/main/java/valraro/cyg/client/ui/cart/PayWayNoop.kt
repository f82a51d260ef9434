/*
 * Empty callback passed by PayWayClick, so a choice made there starts no payment.
 */
package valraro.cyg.client.ui.cart

internal object PayWayNoop : () -> Unit {
    override fun invoke() {
    }
}
