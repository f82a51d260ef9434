/*
 * A do-nothing callback, usable wherever a no-argument action is required.
 */
package valraro.cyg.client.ui.index

internal object ShowMarketCouponListNoOp : ()->Unit {
    override fun invoke() {
    }
}
