/*
 * A second click listener that also ignores every click.
 */
package valraro.cyg.client.ui.index

import android.view.View

object EmptyClickListenerB : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
