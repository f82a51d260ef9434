package valraro.cyg.client

import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest : WithBackend() {
    /** The page view the pager shows at a position. */
    private fun page(pager: ViewPager, position: Int): FrameLayout {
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
        for (i in 4 downTo 0) {
            buttons[i].performClick()
            waitFor { pager.currentItem == i }
            assertTrue("tab $i opens", page(pager, i).childCount > 0)
        }
        for (i in 1..4) {
            pager.currentItem = i
            waitFor { buttons[i].isChecked }
            assertEquals(i, pager.currentItem)
        }
        pager.currentItem = 0
        waitFor { buttons[0].isChecked }
        waitFor { texts(page(pager, 0)).contains(activity.getString(R.string.marketSelect)) }
        assertTrue(texts(page(pager, 0)).contains("东湖社区店"))
    }
}
