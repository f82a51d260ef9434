/*
 * A callback object that ignores its Float and does nothing.
 */
package valraro.cyg.client.ui.cart

object SetMoneyPayCallback : (Float) ->Unit{
    override fun invoke(p1: Float) {
        return
    }
}
