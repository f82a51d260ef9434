package valraro.cyg.client.ui.index

import kotlin.jvm.internal.Lambda

/**
 * Fallback event handler that ignores the message and never runs the action.
 */
internal object ShowMarketNilEvent : Lambda<Unit>(2) , (String , ()->Unit)->Unit {
    override fun invoke(s: String, p1: () -> Unit) {
//                do nothing
    }
}
