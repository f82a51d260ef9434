/*
 * Adapts a no-argument callback into a click listener that runs it on every click.
 */
package valraro.cyg.client.ui.cate

import android.view.View

class CateLeftClick(private val select: () -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        select()
    }
}
