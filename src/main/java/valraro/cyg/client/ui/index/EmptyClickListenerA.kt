/*
 * A click listener whose handler does nothing with any click.
 */
package valraro.cyg.client.ui.index

import android.view.View

internal object EmptyClickListenerA : View.OnClickListener {

    override fun onClick(v: View) {}
}
