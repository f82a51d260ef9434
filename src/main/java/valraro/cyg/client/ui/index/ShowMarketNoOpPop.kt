package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Lambda

/**
 * Two-string popup callback that shows nothing and ignores both arguments.
 */
internal object ShowMarketNoOpPop : Lambda<Unit>(2) , (String,String)->Unit {
    override fun invoke(s: String, s1: String) {
//            do nothing
    }
}
