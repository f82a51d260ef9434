package valraro.cyg.client.ui.index

/**
 * Fallback event handler that ignores the message and never runs the action.
 */
internal object ShowMarketNilEvent : (String , ()->Unit)->Unit {
    override fun invoke(s: String, p1: () -> Unit) {
//                do nothing
    }
}
