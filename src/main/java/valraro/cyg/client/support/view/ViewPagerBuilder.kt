/*
 * Builds a ViewPager inside a FrameLayout with a fixed number of pages, each backed by an empty
 * FrameLayout created up front. The callback gets an array holding the page frames at indexes 0
 * until size and the pager at index size, so callers can fill pages before they are shown. drawOn
 * must be called first, and the array length is taken from size at the moment build runs.
 */
package valraro.cyg.client.support.view

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class ViewPagerBuilder {
    private var mContainer: FrameLayout? = null
    private var size: Int = 0
    fun drawOn(container: FrameLayout): ViewPagerBuilder {
        mContainer = container
        return this
    }

    fun onSize(size: Int): ViewPagerBuilder {
        this.size = size
        return this
    }

    fun build(next: Array<View>.() -> Unit) {
        mContainer!!.apply {
            // one page view per position, the last slot holds the pager itself
            val views = Array<View>(size + 1) { FrameLayout(context) }
            val adapter = object : PagerAdapter() {
                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    // Each page object is its own view, so plain equality identifies it.
                    return view == obj
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // Removing the frame frees it from its parent, so instantiateItem can add the
                    // same frame again later.
                    container.removeView(obj as View)
                }

                override fun getCount(): Int {
                    return size
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    // The same frame is returned for a position on every call, so page content
                    // persists across swipes.
                    return views[position].apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        container.addView(this)
                    }
                }
            }
            val pager = ViewPager(context)
            pager.adapter = adapter
            pager.overScrollMode = View.OVER_SCROLL_NEVER
            views[size] = pager
            // Index 0 places the pager beneath any children already in the container.
            addView(pager, 0)
            next(views)
        }
    }
}
