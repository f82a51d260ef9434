/*
 * Applies inset padding to the order screen: the top value goes to both headers, and the bottom
 * value goes to the footer and to the first child of the time and payment-way selector frames.
 */
package valraro.cyg.client.ui.cart

import android.view.View
import android.widget.FrameLayout

import valraro.cyg.client.R

class BuildPadding : (Int, Int) -> Unit {
    private val order: Order

    constructor(order: Order) {
        this.order = order
    }

    override fun invoke(topPadding: Int, bottomPadding: Int) {
        order.findViewById<View>(R.id.head1).setPadding(0, topPadding, 0, 0)
        order.findViewById<View>(R.id.head2).setPadding(0, topPadding, 0, 0)
        order.findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottomPadding)
        // Both selector frames must already hold a child view when this runs, because
        // getChildAt(0) is padded directly.
        order.findViewById<FrameLayout>(R.id.timeSelect)
                .getChildAt(0).setPadding(0, 0, 0, bottomPadding)
        order.findViewById<FrameLayout>(R.id.payWaySelect)
                .getChildAt(0).setPadding(0, 0, 0, bottomPadding)
    }
}
