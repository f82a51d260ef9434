/*
 * A callback object that ignores its four strings and does nothing.
 */
package valraro.cyg.client.ui.cart

object ResetAddressCallback : (String, String, String, String) -> Unit{
    override fun invoke(p1: String, p2: String, p3: String, p4: String) {
        return
    }
}
