package valraro.cyg.client.ui.index

import android.view.View

internal class GoodPopHide11(private val hide: GoodPopHide1) : Runnable
{
	override fun run() {
		// Runs once the slide-out delay ends; GONE also frees the layout space.
		hide.pop.root.visibility = View.GONE
	}
}
