package valraro.cyg.client.index

import android.content.Intent
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.cate.CateBase
import valraro.cyg.client.ui.index.StoreList

/** Opens the home tab's pages as its links do. */
abstract class IndexBase : CateBase() {
    /** The page the home's link (the seed's 全部店铺, of type 4 unless a test changes it) opens. */
    fun homeLink(): Intent {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { find(main.window.decorView, "全部店铺") != null }
        tap(main.window.decorView, "全部店铺")
        return opened(main)
    }

    fun openStoreList(): StoreList = open(StoreList::class.java, homeLink())

    /** The list of the store list's tab i. */
    fun storeTab(page: StoreList, i: Int): FrameLayout =
        pagerPage(page.findViewById<FrameLayout>(R.id.storeBox).getChildAt(0) as ViewPager, i)
}
