/*
 * A single shared click listener whose onClick does nothing.
 */
package valraro.cyg.client.ui.cart

import android.view.View

internal object NoopClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
