package valraro.cyg.client.index

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.cate.CateBase
import valraro.cyg.client.ui.MainEvent
import valraro.cyg.client.ui.index.ShowMarket
import valraro.cyg.client.ui.index.StoreList

/** Opens the home tab's pages as its links and banners do. */
abstract class IndexBase : CateBase() {
    /** The page the home's router opens for a link of this type and target. */
    fun gotoPage(type: String, target: String = ""): Intent {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShowMarket(MainEvent({}, {}, {}, {}, {}, {}, {}, { true })) { 0 }.gotoPage(main, type, target)
        return opened(main)
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    fun openStoreList(): StoreList = start(StoreList::class.java, gotoPage("4"))

    /** The list of the store list's tab i. */
    fun storeTab(page: StoreList, i: Int): FrameLayout =
        pagerPage(page.findViewById<FrameLayout>(R.id.storeBox).getChildAt(0) as ViewPager, i)
}
