/*
 * Does nothing when invoked; a no-op () -> Unit function object.
 */
package valraro.cyg.client.ui

object GotoMsgPageEmpty: () -> Unit {
    override fun invoke() {
    }
}
