package valraro.cyg.client.ui

import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.ui.cate.CateTab

/**
 * Goes to the category tab with the given category selected.
 */
class GotoCateAction(private val cate: CateTab, private val pager: ViewPager) : (String) -> Unit {
    override fun invoke(id: String) {
        pager.setCurrentItem(MainTab.CATE, false)
        cate.gotoCate(id)
    }
}
