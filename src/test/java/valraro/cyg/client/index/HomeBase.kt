package valraro.cyg.client.index

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocationClient
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend

/** The program started from MainActivity, with its home tab, against the backend replacement. */
abstract class HomeBase : WithBackend() {
    /** The home's jobs start from an empty cart and no coupon taken (the seed holds cart rows and a taken coupon for the cart's). */
    @Before
    fun emptyCart() = listOf("carts", "coupon_records").forEach { backend.store().table(it).asList().clear() }

    @After
    fun noPosition() {
        System.clearProperty(AMapLocationClient.POSITION)
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The home tab's page. */
    fun home(a: MainActivity): View {
        val pager = a.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        val position = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { position.getInt(it.layoutParams) == 0 }
    }

    /** The shown TextView with this text, once there is one. */
    fun shown(root: View, text: String): TextView {
        waitFor { find(root, text) != null }
        return find(root, text)!!
    }

    private fun find(v: View, text: String): TextView? = when {
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** The user's (client 1's) rows of a table. */
    fun rows(table: String): List<JsonObject> = backend.store().filter(table, "client_id", "1")
}
