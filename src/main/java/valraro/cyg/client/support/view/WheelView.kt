/*
 * Lays the items out as fixed 40 dp text rows in a vertical LinearLayout inside the ScrollView.
 * Blank rows are added at both ends so the first and last real items can reach the middle row.
 * Every scroll recolours the middle row. After a touch ends, checkStop polls until scrolling
 * stops, snaps to the nearest row and reports a new selection. setOffset has to come before
 * setItems, because the number of blank rows is fixed when setItems runs.
 */
package valraro.cyg.client.support.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import valraro.cyg.client.support.base.MyUtil

/**
 * A vertical picker: offset blank rows above and below the items, 2 * offset + 1 rows shown, and
 * the middle row is the selection. It snaps to a row when scrolling stops.
 */
class WheelView(context: Context) : ScrollView(context) {
    open class OnWheelViewListener {
        /**
         * selectedIndex counts the blank rows, so the first item is at offset.
         */
        open fun onSelected(selectedIndex: Int, item: String) {
        }
    }

    private val box = LinearLayout(context)
    private val itemHeight = MyUtil().dp2px(context, 40f)
    /**
     * The default of 1 shows three rows.
     */
    private var offset = 1
    private val items = ArrayList<String>()
    private var selectedIndex = 1
    private var listener: OnWheelViewListener? = null

    /**
     * lastY starts at -1, and scrollY is never negative here, so the first run always waits
     * another 50 ms. Only two equal readings in a row count as stopped.
     */
    private val checkStop = object : Runnable {
        var lastY = -1

        override fun run() {
            if (scrollY != lastY) {
                lastY = scrollY
                postDelayed(this, 50)
                return
            }
            lastY = -1
            // With 120 px rows and scrollY 250, 250/120 is about 2.08, which rounds to 2 and snaps
            // to 240.
            val index = Math.round(scrollY.toFloat() / itemHeight)
            smoothScrollTo(0, index * itemHeight)
            // With offset 1, row 2 at the top puts items[3] in the middle. That is the third real
            // item, since items[0] is blank.
            val selected = index + offset
            // The range check keeps blank rows from being reported. Landing on the current
            // selection reports nothing.
            if (selected != selectedIndex && selected in offset until items.size - offset) {
                selectedIndex = selected
                listener?.onSelected(selectedIndex, items[selectedIndex])
            }
        }
    }

    init {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        box.orientation = LinearLayout.VERTICAL
        addView(box)
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    fun setItems(list: List<String>) {
        items.clear()
        repeat(offset) { items.add("") }
        items.addAll(list)
        repeat(offset) { items.add("") }
        box.removeAllViews()
        for (item in items) {
            val text = TextView(context)
            text.text = item
            text.gravity = Gravity.CENTER
            text.textSize = 16f
            text.setSingleLine()
            box.addView(text, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight))
        }
        // The selection goes back to the first real item and the view scrolls to the top, so that
        // item sits in the middle. The listener is not called here.
        selectedIndex = offset
        scrollTo(0, 0)
        highlight()
        requestLayout()
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always exactly 2 * offset + 1 rows, whatever the parent offers. With
        // offset 1 and 120 px rows it is 360 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY))
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Runs on every scroll change, including during the snap from smoothScrollTo.
        highlight()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Removing the callback first keeps a single pending check across repeated touches.
            removeCallbacks(checkStop)
            postDelayed(checkStop, 50)
        }
        // A fling keeps scrolling after ACTION_UP, which is why checkStop waits for scrollY to
        // settle.
        return super.onTouchEvent(ev)
    }

    private fun highlight() {
        // Uses the same rounding as checkStop, so the highlighted row is the one the snap will
        // select.
        val middle = Math.round(scrollY.toFloat() / itemHeight) + offset
        for (i in 0 until box.childCount) {
            (box.getChildAt(i) as TextView).setTextColor(if (i == middle) Color.BLACK else Color.LTGRAY)
        }
    }
}
