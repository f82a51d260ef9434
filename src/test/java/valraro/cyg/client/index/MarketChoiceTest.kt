/*
 * Checks how MainActivity's home picks a market: from a position injected through the
 * AMapLocationClient.POSITION system property, from a tap in the address list shown when no market
 * is near, and from what the Address page returns. Each test reads the stored choice through a
 * fresh UserInfo, whose market field stays "" until a market is chosen.
 */
package valraro.cyg.client.index

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.BaseActivity
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.my.Address

@RunWith(RobolectricTestRunner::class)
class MarketChoiceTest : HomeBase() {
    /**
     * A getter, so every read builds a new UserInfo and sees the value stored right now.
     */
    private val user get() = UserInfo(RuntimeEnvironment.getApplication())

    @Test
    fun aPositionNearAMarketOpensItsHome() {
        // Latitude, longitude and address, comma separated, for a point near market 1.
        System.setProperty(AMapLocationClient.POSITION, "23.1301,113.2602,东湖路20号")
        val a = start()
        waitFor { a.findViewById<TextView>(R.id.address)?.text == "东湖社区店" }
        assertEquals("1", user.market)
    }

    @Test
    fun farFromEveryMarketTheListIsTitledWithTheAddressAndALogoChoosesOne() {
        // A point far from every seeded market, so no market is saved and the list of addresses is
        // titled with this one.
        System.setProperty(AMapLocationClient.POSITION, "23.5000,113.9000,远郊路1号")
        val a = start()
        val home = home(a)
        val title = shown(home, "远郊路1号")
        assertEquals("", user.market)
        // fitEvent is private to BaseActivity and is read by reflection; the list it holds must
        // not grow when the list below is pulled.
        val fits = { BaseActivity::class.java.getDeclaredField("fitEvent").apply { isAccessible = true }.get(a) as List<*> }
        val n = fits().size
        val list = generateSequence(home.findViewById<View>(R.id.listBox)) { (it as? ViewGroup)?.getChildAt(0) }.first { it is RecyclerView }
        // A down, a 1000-pixel drag and an up, sent to the RecyclerView's parent, make up a
        // pull-down.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f))
            (list.parent as View).onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        // The reload rebuilds the title, so a different TextView instance showing the same text
        // marks the end of the reload.
        waitFor { shown(home, "远郊路1号") !== title }
        assertEquals(n, fits().size)
        (shown(home, "西山大道6号").parent.parent as View).findViewById<View>(R.id.img).performClick()
        // Tapping the logo of the 西山大道6号 row chose market 2, which the shown notice and the saved
        // value both confirm.
        waitFor { texts(home).contains("【公告】西山社区店盘点通知") }
        assertEquals("2", user.market)
    }

    @Test
    fun theAddressPagesAnswerReopensTheChoiceOrReloadsTheMarket() {
        login()
        val a = start()
        val home = home(a)
        shown(home, "东湖社区店")
        a.findViewById<View>(R.id.addressBtn).performClick()
        val address = shadowOf(a).nextStartedActivityForResult
        assertEquals(Address::class.java.name, address.intent.component!!.className)
        assertEquals(true, address.intent.getBooleanExtra("reChoose", false))
        // An answer of "select" clears the saved market and brings the choice list back.
        shadowOf(a).receiveResult(address.intent, AppEvent().msg, Intent().putExtra("market", "select"))
        shown(home, a.getString(R.string.marketSelect))
        assertEquals("", user.market)
        shown(home, "西山社区店")
        // The market is saved first, as the Address page would save it, before its "2" answer
        // makes the home load market 2.
        user.market = "2"
        shadowOf(a).receiveResult(address.intent, AppEvent().msg, Intent().putExtra("market", "2"))
        waitFor { texts(home).contains("【公告】西山社区店盘点通知") }
    }
}
