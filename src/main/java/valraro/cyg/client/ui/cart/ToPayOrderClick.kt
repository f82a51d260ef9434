/*
 * Runs whatever action the shared ref holds at click time, so that action can be set after the
 * listener is created.
 */
package valraro.cyg.client.ui.cart

import android.view.View
import kotlin.jvm.internal.Ref

internal class ToPayOrderClick(private val toPayOrder: Ref.ObjectRef<() -> Unit>) : View.OnClickListener {
    override fun onClick(v: View?) {
        toPayOrder.element.invoke()
    }
}
