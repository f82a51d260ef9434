/*
 * Switches the pager to page 0 using the pager's default scrolling.
 */
package valraro.cyg.client.ui

import androidx.viewpager.widget.ViewPager

class ToPage0Action(private val pager: ViewPager) : () -> Unit {
    override fun invoke() {
        pager.currentItem = 0
    }
}
