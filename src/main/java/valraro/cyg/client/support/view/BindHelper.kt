/*
 * Keeps a ViewPager and a RadioGroup in step both ways: selecting a page checks the radio button
 * stored at that page's index in radioButtonIds, and checking a button moves the pager to that
 * button's index.
 */
package valraro.cyg.client.support.view

import android.widget.RadioGroup

import androidx.viewpager.widget.ViewPager

class BindHelper {
    fun bindViewPagerWithRadioGroup(viewPager: ViewPager, radioGroup: RadioGroup, radioButtonIds: Array<Int>) {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // position must be below radioButtonIds.size, or the array access throws.
                radioGroup.check(radioButtonIds[position])
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                viewPager.currentItem = radioButtonIds.indexOf(checkedId)
            }
        })
    }

}
