/*
 * Reloads the cart and is stored in the shared updateCart slot.
 */
package valraro.cyg.client.ui

import valraro.cyg.client.ui.cart.CartTab

class UpdateCartAction(private val cart: CartTab) : () -> Unit {
    override fun invoke() {
        cart.update()
    }
}
