/*
 * Sets the box's top padding and its bottom padding plus the bar height.
 */
package valraro.cyg.client.ui.cate

import android.widget.FrameLayout

internal class BoxPaddingSetter(
    private val box: FrameLayout,
    private val barH: Int,
) : (Int, Int) -> Unit {
    override fun invoke(top: Int, bottom: Int) =
        box.setPadding(0, top, 0, bottom + barH)
}
