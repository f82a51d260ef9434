/*
 * Runnable that sets the popup root to GONE through the hide object's pop.
 */
package valraro.cyg.client.ui.index

import android.view.View

internal class GoodPopHideRoot(private val hide: GoodPopHide) : Runnable
{
	override fun run() {
		hide.pop.root.visibility = View.GONE
	}
}
