/*
 * Adapts a (Boolean, String) result: success hands the message to doNext, and failure forwards it
 * to next.
 */
package valraro.cyg.client.ui.my

private class PayOrderChain(
    private val doNext: (String) -> Unit,
    private val next: (Boolean, String) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        if (success) doNext(message)
        else    next(false, message)
    }
}
