package valraro.cyg.client.ui

/**
 * Does nothing when called.
 */
object UpdateMsgEmpty: () -> Unit {
    override fun invoke() {
    }
}
