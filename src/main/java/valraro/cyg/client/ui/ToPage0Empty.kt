package valraro.cyg.client.ui

/**
 * Does nothing when called.
 */
object ToPage0Empty: () -> Unit {
    override fun invoke() {

    }
}
