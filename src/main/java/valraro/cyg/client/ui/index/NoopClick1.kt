/*
 * Click listener that does nothing, whatever view is clicked.
 */
package valraro.cyg.client.ui.index

import android.view.View

object NoopClick1:View.OnClickListener{
    override fun onClick(p0:View?){}
}
