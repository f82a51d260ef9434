/*
 * Runs whatever no-argument function the shared Ref holds at call time.
 */
package valraro.cyg.client.ui

import kotlin.jvm.internal.Ref

class MainEventToPage0(
    private val toPage0: Ref.ObjectRef<() -> Unit>
): () -> Unit {
    override fun invoke() {
        toPage0.element()
    }
}
