package valraro.cyg.client.ui

/**
 * Ignores the count and does nothing when called.
 */
object SetMsgNumEmpty: (Int) -> Unit {
    override fun invoke(msgNum: Int) {
    }
}
