/*
 * Links the pager at views[6] to the radio group. It then builds the six tab pages, views[0] to
 * views[5], each with its radio button, and finally opens the tab given by index.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup

import androidx.viewpager.widget.ViewPager

import valraro.cyg.client.support.view.BindHelper

internal class OrderPagerBinder(
    private val order: MyOrder,
    private val radioGroup: RadioGroup,
    private val radioBtn: Array<Int>,
    private val index: Int
) : (Array<View>) -> Unit {

    override fun invoke(views: Array<View>) {
        val viewPager = views[6] as ViewPager

        BindHelper().bindViewPagerWithRadioGroup(viewPager, radioGroup, radioBtn)

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // slideEnable gets true only while the first page is selected.
                order.slideEnable(position == 0)
            }
        })

        for (k in 0..5) {
            val groupItem = views[k] as FrameLayout
            val radioItem = order.findViewById<View>(radioBtn[k])
            order.build(groupItem, k, radioItem)
        }

        // An index outside 0..5 leaves the pager on whatever page it already shows.
        if (index in 0..5) {
            viewPager.currentItem = index
        }
    }
}
