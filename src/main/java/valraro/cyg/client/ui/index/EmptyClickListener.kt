/*
 * Click listener that ignores every click.
 */
package valraro.cyg.client.ui.index

import android.view.View

object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
