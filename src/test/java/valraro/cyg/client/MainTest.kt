/*
 * Drives the main screen under Robolectric against the backend replacement set up by WithBackend.
 * The tab buttons and the pager must stay in step both ways. A first back press from another tab
 * returns to the home tab, and only a later press finishes the activity. A result carrying a
 * cartNum extra shows on the cart badge. Pages are found by the pager position stored in each
 * child's layout params, because the child index need not equal the page position.
 */
package valraro.cyg.client

import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.ui.index.Store

@RunWith(RobolectricTestRunner::class)
class MainTest : WithBackend() {
    /** The page view the pager shows at a position. */
    private fun page(pager: ViewPager, position: Int): FrameLayout {
        // ViewPager.LayoutParams keeps the page position in a field that is not public, so
        // reflection opens it. first() fails the test if no child has that position yet.
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { field.getInt(it.layoutParams) == position } as FrameLayout
    }

    @Test
    fun startsSwitchesTabsAndAsksForAMarket() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        val buttons = arrayOf(R.id.tabbtn1, R.id.tabbtn2, R.id.tabbtn3, R.id.tabbtn4, R.id.tabbtn5)
            .map { activity.findViewById<RadioButton>(it) }
        // Clicks from the last tab down to the first, so each page is opened by its own button and
        // must have content once shown.
        for (i in 4 downTo 0) {
            buttons[i].performClick()
            waitFor { pager.currentItem == i }
            assertTrue("tab $i opens", page(pager, i).childCount > 0)
        }
        // The other direction: setting the pager's page must check the matching button, and the
        // page must stay where it was set.
        for (i in 1..4) {
            pager.currentItem = i
            waitFor { buttons[i].isChecked }
            assertEquals(i, pager.currentItem)
        }
        pager.currentItem = 0
        waitFor { buttons[0].isChecked }
        // Home asks for a market once its answer from the backend is drawn; waitFor keeps running
        // the looper until the text appears.
        waitFor { texts(page(pager, 0)).contains(activity.getString(R.string.marketSelect)) }
        assertTrue(texts(page(pager, 0)).contains("东湖社区店"))
    }

    @Test
    fun backGoesToTheHomePageThenASecondBackLeaves() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        pager.currentItem = 3
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        // Now on the home tab, the second back press does not finish the activity; only the third
        // one does.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPageResultWithACartCountShowsItOnTheCartTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val badge = controller.get().findViewById<TextView>(R.id.cartNum)
        assertEquals(View.GONE, badge.visibility)
        Pages(controller.get(), Store::class.java).open()
        val store = shadowOf(controller.get()).peekNextStartedActivityForResult().intent
        // Plays the started page ending with AppEvent().msg as the result code and a cartNum of 3,
        // which the badge must then show.
        shadowOf(controller.get()).receiveResult(store, AppEvent().msg, Intent().putExtra("cartNum", 3))
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
    }
}
