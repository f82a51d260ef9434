/*
 * Forwards the string to whatever function the shared Ref holds at call time.
 */
package valraro.cyg.client.ui

import kotlin.jvm.internal.Ref

class MainEventGotoCate(
    private val gotoCate: Ref.ObjectRef<(String) -> Unit>
): (String) -> Unit {
    override fun invoke(it: String) {
        gotoCate.element(it)
    }
}
