/*
 * A callback object that ignores its string and does nothing.
 */
package valraro.cyg.client.ui.cart

object PayWithWalletCallback : (String) -> Unit{
    override fun invoke(p1: String) {
        return
    }
}
