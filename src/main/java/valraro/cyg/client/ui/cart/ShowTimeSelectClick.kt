/*
 * Opens the time picker with an empty callback, so no payment follows the choice.
 */
package valraro.cyg.client.ui.cart

import android.view.View

internal class ShowTimeSelectClick(private val showTimeSelect: ((() -> Unit) -> Unit)) : View.OnClickListener {

    override fun onClick(v: View?) {
        showTimeSelect(ShowTimeSelectNoop)
    }
}
