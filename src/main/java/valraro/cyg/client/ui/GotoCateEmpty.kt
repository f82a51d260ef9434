/*
 * Does nothing with its string argument; a no-op (String) -> Unit.
 */
package valraro.cyg.client.ui

object GotoCateEmpty: (String) -> Unit {
    override fun invoke(it: String) {
    }
}
