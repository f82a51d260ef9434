package valraro.cyg.client.support.view

import android.view.View

// Grows the top view by the list's top padding after it has been laid out.
internal class ScrollListPostRunnable(
    private val list: ListBuilder.ScrollList,
    private val topView: View
) : Runnable {
    override fun run() {
        topView.post {
            // Each run adds paddingTop again, because the height is never reset first.
            topView.layoutParams.height += list.paddingTop
            topView.requestLayout()
        }
    }
}
