/*
 * Fades head2 in over the first 64dp of a RecyclerView's scroll, using the sum of every vertical
 * scroll delta as the offset.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import valraro.cyg.client.support.base.MyUtil

class BuildHeadScroll : RecyclerView.OnScrollListener {
    val dp64: Int
    /**
     * Running sum of dy; only this listener changes it, so the offset is counted from when the
     * listener was attached.
     */
    var mY = 0
    private val head2: View
    private val context: Context

    constructor(head2: View, context: Context) {
        this.head2 = head2
        this.context = context
        dp64 = MyUtil().dp2px(context, 64f)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        //滚动前64dp内head2逐渐显现
        mY += dy
        if (mY < dp64) {
            // Linear ramp: if dp64 were 128px, mY = 64 gives alpha 0.5.
            head2.alpha = mY.toFloat() / dp64
        } else {
            head2.alpha = 1f
        }
    }
}
