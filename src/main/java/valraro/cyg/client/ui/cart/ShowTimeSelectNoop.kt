/*
 * Empty callback passed by ShowTimeSelectClick; it does nothing once a time is chosen.
 */
package valraro.cyg.client.ui.cart

internal object ShowTimeSelectNoop : () -> Unit {
    override fun invoke() {
    }
}
