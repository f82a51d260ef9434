package valraro.cyg.client.index

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.cate.CateBase
import valraro.cyg.client.ui.index.StoreList
import java.time.Duration

/** Opens the home tab's pages as its links do. */
abstract class IndexBase : CateBase() {
    /** The page the home's link (the seed's 全部店铺, of type 4 unless a test changes it) opens. */
    fun homeLink(): Intent {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { find(main.window.decorView, "全部店铺") != null }
        tap(main.window.decorView, "全部店铺")
        return opened(main)
    }

    /** Lets answers and pictures still on their way land in this test, not in the next one's start. */
    @After
    fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(30)
    }

    fun openStoreList(): StoreList = open(StoreList::class.java, homeLink())

    /** The list of the store list's tab i. */
    fun storeTab(page: StoreList, i: Int): FrameLayout =
        pagerPage(page.findViewById<FrameLayout>(R.id.storeBox).getChildAt(0) as ViewPager, i)
}
