/*
 * Ignores its string argument and does nothing; a no-op (String) -> Unit.
 */
package valraro.cyg.client.ui

object GotoMsgTabEmpty: (String) -> Unit {
    override fun invoke(it: String) {
    }
}
