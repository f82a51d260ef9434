/*
 * A callback object that ignores its index, strings and amount completely.
 */
package valraro.cyg.client.ui.cart

object ResetCouponCallback : (Int, String,String,Float) ->Unit{
    override fun invoke(p1: Int, p2: String, p3: String, p4: Float) {
        return
    }
}
