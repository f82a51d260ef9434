package valraro.cyg.client.ui

import valraro.cyg.client.ui.cart.CartTab

/**
 * A double tap on the cart tab button reloads the cart.
 */
class DoubleClickAction(private val cart: CartTab) : () -> Unit {
    override fun invoke() {
        cart.update()
    }
}
