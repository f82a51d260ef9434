package valraro.cyg.client.ui

/**
 * Ignores the count and does nothing when called.
 */
object SetCartNumEmpty: (Int) -> Unit {
    override fun invoke(cartNum: Int) {
    }
}
