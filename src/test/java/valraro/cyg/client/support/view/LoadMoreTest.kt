package valraro.cyg.client.support.view

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.R

@RunWith(RobolectricTestRunner::class)
class LoadMoreTest {
    private val pages = ArrayList<Int>()
    private val answers = HashMap<Int, (Boolean, String) -> Unit>()
    private lateinit var list: RecyclerView

    private fun build() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val box = FrameLayout(activity)
        activity.setContentView(box)
        EasyLoadMore().build(box, R.layout.none, {}, { _, _ -> }, { it.a("data") },
            { page, answer -> pages.add(page); answers[page] = answer }, { list = it[2] as RecyclerView })
    }

    private fun answer(page: Int, rows: Int) {
        answers.remove(page)!!(rows >= 0, if (rows < 0) "" else """{"data":[${List(rows) { "{}" }.joinToString(",")}]}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The scroll events the list sends while it settles at its bottom. */
    private fun scrollToBottom() {
        @Suppress("UNCHECKED_CAST")
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners")
            .apply { isAccessible = true }.get(list) as List<RecyclerView.OnScrollListener>
        for (state in arrayOf(RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING, RecyclerView.SCROLL_STATE_IDLE))
            listeners.toList().forEach { it.onScrollStateChanged(list, state) }
    }

    @Test
    fun eachPageIsAskedForOnceAndAFailedPageAgain() {
        build()
        answer(1, 2)
        answer(2, 2)
        scrollToBottom()
        assertEquals(listOf(1, 2, 3), pages)
        answer(3, -1)
        scrollToBottom()
        assertEquals(listOf(1, 2, 3, 3), pages)
        answer(3, 0)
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
        listener.onRefresh()
        assertFalse(refresh.isRefreshing)
        assertEquals(1, pages.last())
    }
}
