/*
 * Opens the pay-way picker with a callback that does nothing after the user picks.
 */
package valraro.cyg.client.ui.cart

import android.view.View

internal class PayWayClick(private val showPayWaySelect: (() -> Unit) -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        showPayWaySelect(PayWayNoop)
    }
}
