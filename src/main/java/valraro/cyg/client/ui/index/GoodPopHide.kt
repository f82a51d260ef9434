/*
 * Closes the popup by clearing the attribute views, resetting the showing flag, sliding the
 * content out for 300 ms, and then letting GoodPopHideRoot hide the root.
 */
package valraro.cyg.client.ui.index

import android.animation.ObjectAnimator
import android.os.Handler
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class GoodPopHide(val pop: GoodPop, private val attrBox: FrameLayout, private val isShowing: Ref.BooleanRef, private val goodContent: FrameLayout, private val translationY: String, private val height: Float) : () -> Unit
{
	override fun invoke() {
		attrBox.removeAllViews()

		isShowing.element = false

		// The content slides from 0 to height along the named property.
		ObjectAnimator.ofFloat(goodContent, translationY, 0f, height).setDuration(300)
				.start()

		// hide the root once the slide-out animation has finished
		Handler().postDelayed(GoodPopHideRoot(this), 300)
	}
}
