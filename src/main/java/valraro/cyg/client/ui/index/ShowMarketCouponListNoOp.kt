package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Lambda

/**
 * Do-nothing action for places that need a no-argument callback.
 */
internal object ShowMarketCouponListNoOp : Lambda<Unit>(0) , ()->Unit {
    override fun invoke() {
    }
}
