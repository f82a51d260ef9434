package valraro.cyg.client.ui

import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import valraro.cyg.client.ui.cart.CartTab
import valraro.cyg.client.ui.cate.CateTab
import valraro.cyg.client.ui.msg.MsgTab

/**
 * Shows each tab when its page is selected; each tab builds itself only the first time, the cart
 * reloads on every later selection.
 */
class PageChangeAction(
    private val build: MainTabPagesBuilder,
    private val cate: CateTab,
    private val msg: MsgTab,
    private val views: Array<View?>,
    private val cart: CartTab
) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        val box = views[position] as FrameLayout
        when (position) {
            MainTab.CATE -> cate.show()
            MainTab.MSG -> msg.show(box)
            MainTab.CART -> {
                build.updateCart.element()
                cart.show(box)
            }
            MainTab.MY -> build.mainTab.myTab?.show(box)
        }
    }
}
