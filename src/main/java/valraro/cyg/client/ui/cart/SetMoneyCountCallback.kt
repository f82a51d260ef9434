/*
 * A callback object that ignores its Boolean and does nothing.
 */
package valraro.cyg.client.ui.cart

object SetMoneyCountCallback : (Boolean) ->Unit{
    override fun invoke(p1: Boolean) {
        return
    }
}
