/*
 * Tests the list helpers in the view package on plain Robolectric activities: EasyLoadMore's
 * paging, the ListBuilder and TabBox layouts, SpringBackView, ScrollerBind and PopWindow. For
 * paging, build records every page the list asks for in pages and parks its answer callback in
 * answers. A test can then reply with answer in any order and watch which page is asked for next.
 * Scroll events are replayed straight into the RecyclerView's listeners, and the main looper is
 * idled after each step so posted work runs before the checks.
 */
package valraro.cyg.client.support.view

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadMoreTest {
    /**
     * The pages requested, in order, repeats included.
     */
    private val pages = ArrayList<Int>()
    /**
     * Answer callbacks by page; each is removed when it is used.
     */
    private val answers = HashMap<Int, (Boolean, String) -> Unit>()
    private lateinit var list: RecyclerView

    private fun build() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val box = FrameLayout(activity)
        activity.setContentView(box)
        // The loader lambda records the page and keeps its callback. The last lambda receives the
        // built views, of which the third is the list.
        EasyLoadMore().build(box, R.layout.none, {}, { _, _ -> }, { it.a("data") },
            { page, answer -> pages.add(page); answers[page] = answer }, { list = it[2] as RecyclerView })
    }

    private fun answer(page: Int, rows: Int) {
        // Fails with a null error if the page was never asked for or was already answered. A
        // negative count is a failed load with an empty body. Otherwise the body lists that many
        // empty rows, e.g. 2 gives {"data":[{},{}]}.
        answers.remove(page)!!(rows >= 0, if (rows < 0) "" else """{"data":[${List(rows) { "{}" }.joinToString(",")}]}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun listeners(list: RecyclerView) = RecyclerView::class.java.getDeclaredField("mScrollListeners")
        .apply { isAccessible = true }.get(list) as List<RecyclerView.OnScrollListener>

    /** The scroll events the list sends while it settles at its bottom. */
    private fun scrollToBottom() {
        for (state in arrayOf(RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING, RecyclerView.SCROLL_STATE_IDLE))
            // Iterates a copy, so listeners added or removed during the calls don't disturb the
            // loop.
            listeners(list).toList().forEach { it.onScrollStateChanged(list, state) }
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Five boxes of 100px, one under the other. */
    private fun boxes() = Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
        // Each box is MATCH_PARENT (-1) wide and 100px high; settle lets the layout pass run.
        List(5) { FrameLayout(activity).also { column.addView(it, LinearLayout.LayoutParams(-1, 100)) } }.also { settle() }
    }

    @Test
    fun eachPageIsAskedForOnceAndAFailedPageAgain() {
        build()
        answer(1, 2)
        // Page 2 was asked for without any scroll, otherwise its callback would be missing here.
        answer(2, 2)
        scrollToBottom()
        assertEquals(listOf(1, 2, 3), pages)
        // Page 3 fails, and the next scroll to the bottom asks for page 3 again instead of page 4.
        answer(3, -1)
        scrollToBottom()
        assertEquals(listOf(1, 2, 3, 3), pages)
        answer(3, 0)
        // The rows are 2 + 2 + 0 = 4, and the adapter counts two items beyond the rows.
        assertEquals(4, list.adapter!!.itemCount - 2)
    }

    @Test
    fun pullToRefreshStopsTheSpinnerAndReloadsPageOne() {
        build()
        answer(1, 1)
        val refresh = list.parent as SwipeRefreshLayout
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        refresh.isRefreshing = true
        // Calling the listener directly, as a pull would, turns the spinner off at once and asks
        // for page 1 again.
        listener.onRefresh()
        assertFalse(refresh.isRefreshing)
        assertEquals(1, pages.last())
    }

    @Test
    fun listsAndFeetKeepTheirPaddingRowsAndPlace() {
        val boxes = boxes()
        // The paddings 8 and 16 go to the list's top and bottom.
        val padded = ListBuilder().complex().draw(boxes[0]).head(R.layout.none) {}.onLayout(R.layout.none).onSize { 0 }
            .bindView {}.bindData {}.foot(R.layout.none) {}.build(8, 16).recyclerView()
        assertEquals(listOf(8, 16), listOf(padded.paddingTop, padded.paddingBottom))
        // A section that shows its noData row until it has rows
        var rows = 0
        val multi = ListBuilder().multiList().drawOn(boxes[1]).withList(R.layout.item3, { rows },
            { this["text"] = (this["root"] as View).findViewById<TextView>(R.id.text) },
            { (this["text"] as TextView).text = "${this["index"]}" }, R.layout.none).build()
        settle()
        rows = 2
        multi.refresh()
        settle()
        assertEquals("0", multi.recyclerView().getChildAt(0).findViewById<TextView>(R.id.text).text)
        // A foot without a head; foot3 is wrap_content
        TabBox().drawOn(boxes[2]).foot(R.layout.foot3).build()
        TabBox().drawOn(boxes[3]).foot(R.layout.foot3).buildShadow()
        var content: FrameLayout? = null
        TabBox().drawOn(boxes[4]).foot(R.layout.foot3).build { content = this }
        settle()
        val foot = boxes[4].getChildAt(0)
        assertTrue(foot.height > 0)
        // The content's bottom margin equals the foot's height, which keeps the content clear of
        // the foot.
        assertEquals(foot.height, (content!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun pulledViewsSpringBackBarsReachTheirEndsAndSheetsCloseOnBackEachTime() {
        val boxes = boxes()
        var refreshed = false
        SpringBackView().bind(boxes[1])
        SpringBackView().bindWithRefresh(boxes[3], toRefresh = { refreshed = true })
        settle()
        // 400px down moves a view 120px, past the 80px at which the tip says release to refresh
        for (view in listOf(boxes[1], boxes[3])) for ((action, y) in listOf(0 to 0f, 2 to 400f, 1 to 400f))
            (view.parent as View).onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        settle()
        // After the release both views are back at 0, and only the view bound with a refresh could
        // have set refreshed.
        assertEquals(listOf(0f, 0f), listOf(boxes[1].translationY, boxes[3].translationY))
        assertTrue(refreshed)
        // A bar of 120px scrolled up by exactly its height
        val bar = View(boxes[0].context).apply { layout(0, 0, 10, 120) }
        val list = RecyclerView(bar.context)
        ScrollerBind().bar().withBar(bar).withRecycler(list).build()
        // A 120px scroll moves the bar up by its full height, to y = -120.
        listeners(list).forEach { it.onScrolled(list, 0, 120) }
        assertEquals(-120f, bar.y)
        // A sheet closed with the back key twice
        var show = {}
        var sheet: View? = null
        PopWindow().pop(boxes[2], R.layout.handler) { root, s, _ -> sheet = root; show = s }
        settle()
        // Each round shows the sheet and closes it with a back key down and up, so closing must
        // work more than once.
        repeat(2) {
            show()
            settle()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
                sheet!!.rootView.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
            settle()
        }
        // The anchor box's alpha is back at 1 after the second close.
        assertEquals(1f, boxes[2].alpha)
    }
}
