package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Lambda

/**
 * Placeholder refresh action that does nothing when invoked.
 */
internal object ShowMarketNoOpUpdate : Lambda<Unit>(0) , ()->Unit {
    override fun invoke() {
    }
}
