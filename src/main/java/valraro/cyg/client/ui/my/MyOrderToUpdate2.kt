/*
 * A singleton no-argument function object; calling it does nothing.
 */
package valraro.cyg.client.ui.my

object MyOrderToUpdate2 : () -> Unit {
    override fun invoke(){}
}
