/*
 * When built, waits for the frame's layout, then sets its height and adds a ViewPager of
 * centre-cropped pictures with per-picture taps. With more than one picture it also adds a row of
 * dots that follows the current page. A subclass can change the padding, the gap, the sizes and
 * the image loading by overriding the open methods. show reads these methods while laying out.
 */
package valraro.cyg.client.support.view

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.support.base.GlideHelper
import valraro.cyg.client.support.base.MyUtil

/**
 * A pager of pictures with indicator dots (drawable pointRes, the current one selected) added to
 * frame. Tapping picture i runs clicks[i].
 */
open class Banner(
    private val frame: FrameLayout,
    private val pointRes: Int,
    private val urls: Array<String>,
    private val clicks: Array<() -> Unit>
) {
    /**
     * One handler for every picture; it receives the picture's index.
     */
    constructor(frame: FrameLayout, pointRes: Int, urls: Array<String>, click: (Int) -> Unit) :
            this(frame, pointRes, urls, Array(urls.size) { i -> { click(i) } })

    /**
     * Padding around the pictures.
     */
    open fun margin(): Int = 0

    /**
     * Gap between two pictures.
     */
    open fun marginX(): Int = 0

    /**
     * Loads only when the frame's context is an Activity. With any other context the picture stays
     * empty.
     */
    open fun imageLoad(iv: ImageView, url: String) {
        (frame.context as? Activity)?.let { GlideHelper().load(it, url, iv) }
    }

    /**
     * Height of the banner for the frame's width; by default the frame keeps its set or laid-out
     * height, or else takes half its width.
     */
    open fun height(width: Int): Int {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not above 0, so both fall through to the
        // laid-out height.
        val set = frame.layoutParams?.height ?: 0
        // With no set height, a laid-out height of 0 and a width of 1080 px, this gives 540.
        return if (set > 0) set else if (frame.height > 0) frame.height else width / 2
    }

    /**
     * Width of a picture for the picture height; by default the frame's width less the margins.
     */
    open fun width(height: Int): Int = frame.width - margin() * 2

    /**
     * Builds once the frame has been laid out.
     */
    fun build() {
        // post delays show until after layout, so frame.width is known. Each call adds another
        // pager and dot row.
        frame.post { show() }
    }

    private fun show() {
        val context = frame.context
        // Uses the screen width when the frame still has no width.
        val frameWidth = if (frame.width > 0) frame.width else MyUtil().width(context)
        val frameHeight = height(frameWidth)
        frame.layoutParams?.let {
            // Writes the computed height back, so the frame takes that height.
            it.height = frameHeight
            frame.layoutParams = it
        }
        val margin = margin()
        // Side padding centres each picture. A 1080 px frame with a 900 px picture gives a side of
        // 90. min caps the picture at the frame's width, and max keeps the side from going below
        // 0.
        val side = Math.max(0, (frameWidth - Math.min(width(frameHeight - margin * 2), frameWidth)) / 2)

        val pager = ViewPager(context)
        // Lets the neighbouring pictures show inside the side padding.
        pager.clipToPadding = false
        pager.setPadding(side, margin, side, margin)
        pager.pageMargin = marginX()
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = urls.size

            // Each page object is its ImageView, so identity is the right test.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val iv = ImageView(context)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                // getOrNull makes a tap on a picture with no matching handler do nothing.
                iv.setOnClickListener { clicks.getOrNull(position)?.invoke() }
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                imageLoad(iv, urls[position])
                return iv
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Pages outside the pager's kept range come here and are removed. instantiateItem
                // builds them again when they are needed.
                container.removeView(obj as View)
            }
        }
        frame.addView(pager, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // A single picture gets no dots.
        if (urls.size > 1) {
            val dots = LinearLayout(context)
            val gap = MyUtil().dp2px(context, 3f)
            for (i in urls.indices) {
                val dot = ImageView(context)
                dot.setImageResource(pointRes)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.setMargins(gap, 0, gap, 0)
                dots.addView(dot, params)
            }
            val select = { position: Int ->
                for (i in 0 until dots.childCount) {
                    val dot = dots.getChildAt(i)
                    // isSelected lets pointRes be a state-list drawable. The alpha dims every
                    // other dot to half.
                    dot.isSelected = i == position
                    dot.alpha = if (i == position) 1f else 0.5f
                }
            }
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
            // Puts the dots 8 dp above the pictures' bottom padding.
            params.bottomMargin = margin + MyUtil().dp2px(context, 8f)
            frame.addView(dots, params)
            // The first page shown fires no page-change event, so its dot is marked here by hand.
            select(0)
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    select(position)
                }
            })
        }
    }
}
