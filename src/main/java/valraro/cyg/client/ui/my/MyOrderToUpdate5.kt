/*
 * A singleton no-argument function object; calling it does nothing.
 */
package valraro.cyg.client.ui.my

object MyOrderToUpdate5 : () -> Unit {
    override fun invoke(){}
}
