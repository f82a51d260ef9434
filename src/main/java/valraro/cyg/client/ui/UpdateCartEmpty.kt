package valraro.cyg.client.ui

/**
 * Does nothing when called.
 */
object UpdateCartEmpty: () -> Unit {
    override fun invoke() {
    }
}
