/*
 * Size callback that always reports zero entries, whatever the state.
 */
package valraro.cyg.client.support.view

internal object SimpleSizeDefault : () -> Int {
    override fun invoke(): Int = 0
}
