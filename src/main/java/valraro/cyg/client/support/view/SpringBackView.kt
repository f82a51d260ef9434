/*
 * Adds a spring-back drag effect to a scrollable view by wrapping it in a FrameLayout that takes
 * over vertical drags once the view cannot scroll further that way. Each method swaps the view out
 * of its parent for that wrapper at the same child index and moves the view's background onto the
 * wrapper. While a finger moves, the view follows at 0.3 of the drag distance, and on release it
 * animates back to its original translation over 300 ms. The two bindWithRefresh variants add
 * pull-to-refresh, either through a SwipeRefreshLayout or through a custom text tip and threshold.
 */
package valraro.cyg.client.support.view

import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SpringBackView {
    fun bindWithRefresh(view: View, refresh: (SwipeRefreshLayout) -> Unit) {
        val context = view.context
        val box = object : FrameLayout(context) {
            // Shared between intercept and touch handling: whichever receives ACTION_DOWN records
            // the finger's start Y, and all later offsets are measured from it.
            var lastY = 0f
            // Captured once when the wrapper is built, so it is the translation to spring back to
            // on every release.
            val oldRy = view.translationY
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                val newY = ev.y
                return when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                        false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        // Only upward drags of more than 10 px are taken, and only when the view
                        // is already at its bottom; downward pulls are left to the
                        // SwipeRefreshLayout.
                        if (newY - lastY < -10 && !view.canScrollVertically(1)) {
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        false
                    }
                }
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                val newY = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A 100 px drag moves the view by 30 px, giving the resisting feel.
                        val r = (newY - lastY) * 0.3f
                        view.y = r
                    }
                    MotionEvent.ACTION_UP -> {
                        ObjectAnimator.ofFloat(view, "TranslationY", view.y, oldRy).setDuration(300).start()
                    }
                }
                // The wrapper returns true for every event, so once it takes a gesture it receives
                // the rest of it; performClick keeps click accessibility handling intact.
                performClick()
                return true
            }
        }
        // The view must already be attached to a ViewGroup; the cast fails otherwise.
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeView(view)
        val layout = SwipeRefreshLayout(context)
        layout.setColorSchemeColors(Color.parseColor("#00cc96"), Color.parseColor("#00cc96"))
        // Nesting is parent > box > SwipeRefreshLayout > view, so the box sees touches before the
        // refresh layout does.
        layout.addView(view)
        // The callback receives the layout, presumably so the caller can stop its spinner when
        // done.
        layout.setOnRefreshListener { refresh(layout) }
        box.addView(layout)
        // The background stays on the fixed wrapper and the view becomes transparent, so only the
        // content moves during the drag.
        box.background = view.background
        view.setBackgroundColor(Color.TRANSPARENT)
        parent.addView(box, index)
    }

    /**
     * Java callers also get an overload without textY.
     */
    @JvmOverloads
    fun bindWithRefresh(view: View, toRefresh: () -> Unit, textY: Int = -48) {
        val context = view.context
        // Converts 64 dp to pixels with rounding; it is used only as the tip's height.
        val triggerRefreshY = (64 * context.resources.displayMetrics.density + 0.5f).toInt()
        // At density 2 this is (160 + 0.5).toInt() = 160 px; because the view moves at 0.3 of the
        // finger, a drag of over about 534 px is needed to reach it.
        val triggerMinY = (80 * context.resources.displayMetrics.density + 0.5f).toInt()
        val tip = TextView(context).apply {
            visibility = View.GONE
            text = "下拉刷新"
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, triggerRefreshY)
            // textY is in dp; the default -48 at density 3 gives -143.5 px, above the wrapper's
            // top edge, so the tip is revealed as the content is pulled down.
            y = textY * view.context.resources.displayMetrics.density + 0.5f
        }
        // Shows the tip with its pull prompt; called on every move below the threshold.
        val slideMore = {
            tip.text = "下拉刷新"
            tip.visibility = View.VISIBLE
        }
        // Switches the tip to its release prompt once the threshold is passed.
        val willRefresh = {
            tip.text = "松开刷新"
        }
        val box = object : FrameLayout(context) {
            var lastY = 0f
            val oldRy = view.translationY
            // Read after the tip's y was set above, so it holds the tip's resting position.
            val oldTextY = tip.y // 这个会变，要用oldTextY记录下来
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                val newY = ev.y
                return when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                        false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        // Takes drags of more than 10 px in either direction, but only when the
                        // view is already at that end of its content.
                        if (newY - lastY < -10 && !view.canScrollVertically(1) || newY - lastY > 10 && !view.canScrollVertically(-1)) {
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        false
                    }
                }
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                val newY = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val r = (newY - lastY) * 0.3f
                        view.y = r
                        // The tip moves by the same offset as the view, staying just above the
                        // content.
                        tip.y = oldTextY + r
                        if (r > triggerMinY) {
                            willRefresh()
                        } else {
                            slideMore()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        tip.visibility = View.GONE
                        ObjectAnimator.ofFloat(view, "TranslationY", view.y, oldRy).setDuration(300).start()
                        ObjectAnimator.ofFloat(tip, "TranslationY", tip.y, oldTextY).setDuration(300).start()
                        // Refresh fires only when the released offset is more than triggerMinY,
                        // whatever the last prompt showed.
                        if (view.y - oldRy > triggerMinY) {
                            toRefresh()
                        }
                    }
                }
                performClick()
                return true
            }
        }
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeView(view)
        box.addView(view)
        box.background = view.background
        view.setBackgroundColor(Color.TRANSPARENT)
        // The tip is added after the view, so it is drawn on top of it.
        box.addView(tip)
        parent.addView(box, index)
    }

    fun bind(view: View) {
        val context = view.context
        val box = object : FrameLayout(context) {
            var lastY = 0f
            val oldRy = view.translationY
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                val newY = ev.y
                return when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                        false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                        // Same two-way rule as the tip variant, but no refresh is ever triggered.
                        if (newY - lastY < -10 && !view.canScrollVertically(1) || newY - lastY > 10 && !view.canScrollVertically(-1)) {
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        false
                    }
                }
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                val newY = event.y
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastY = newY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val r = (newY - lastY) * 0.3f
                        view.y = r
                    }
                    MotionEvent.ACTION_UP -> {
                        ObjectAnimator.ofFloat(view, "TranslationY", view.y, oldRy).setDuration(300).start()
                    }
                }
                performClick()
                return true
            }
        }
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeView(view)
        box.addView(view)
        box.background = view.background
        view.setBackgroundColor(Color.TRANSPARENT)
        parent.addView(box, index)
    }
}
