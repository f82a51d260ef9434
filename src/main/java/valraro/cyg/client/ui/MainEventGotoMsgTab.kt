/*
 * Passes the string on to the function the shared Ref holds when invoked.
 */
package valraro.cyg.client.ui

import kotlin.jvm.internal.Ref

class MainEventGotoMsgTab(
    private val gotoMsgTab: Ref.ObjectRef<(String) -> Unit>
): (String) -> Unit {
    override fun invoke(it: String) {
        gotoMsgTab.element(it)
    }
}
