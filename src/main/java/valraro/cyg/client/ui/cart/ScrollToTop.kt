/*
 * Posts a jump to the first row of the controller's RecyclerView and returns whether the post was
 * queued.
 */
package valraro.cyg.client.ui.cart

import android.os.Handler
import valraro.cyg.client.support.view.LbController

internal class ScrollToTop(private val controller: LbController) : () -> Boolean {
    override fun invoke(): Boolean {
        return Handler().post {
            // The scroll is skipped when the list already sits at its top.
            if (controller.recyclerView().canScrollVertically(-1)) {
                controller.recyclerView().scrollToPosition(0)
            }
        }
    }
}
