/*
 * A singleton no-argument function object; calling it does nothing.
 */
package valraro.cyg.client.ui.my

object MyOrderToUpdate1 : () -> Unit {
    override fun invoke(){}
}
