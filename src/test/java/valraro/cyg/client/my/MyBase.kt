package valraro.cyg.client.my

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend

/** The My tab and the pages it opens, against the backend replacement. */
abstract class MyBase : WithBackend() {
    lateinit var main: MainActivity

    /** MainActivity switched to its My tab (tabbtn5); the tab's page. */
    fun openMyTab(): FrameLayout {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioButton>(R.id.tabbtn5).performClick()
        val pager = main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager
        waitFor { pager.currentItem == 4 }
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { field.getInt(it.layoutParams) == 4 } as FrameLayout
    }

    /** The logged-in tab, once get_client_info has filled it. */
    fun openMyTabLoggedIn(): FrameLayout {
        login()
        val tab = openMyTab()
        waitFor { texts(tab).contains("测试用户") }
        return tab
    }

    /** Clicks the view, then builds the page it started (of the expected class) from its intent. */
    fun <T : Activity> open(from: Activity, click: View, cls: Class<T>): T {
        click.performClick()
        waitFor { shadowOf(from).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /** The intent of the page the click started. */
    fun startedIntent(from: Activity, click: View): Intent {
        click.performClick()
        waitFor { shadowOf(from).peekNextStartedActivityForResult() != null }
        return shadowOf(from).nextStartedActivityForResult.intent
    }

    /** The class name of the page the click started. */
    fun started(from: Activity, click: View): String = startedIntent(from, click).component!!.className

    /** Hands the result the page set back to the page that opened it. */
    fun back(page: Activity, to: Activity) =
        shadowOf(to).receiveResult(page.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent ?: Intent())

    /** The rows a list page's RecyclerView under R.id.listBox shows, once there are n. */
    fun rows(page: Activity, n: Int): List<View> {
        val list = find(page.findViewById(R.id.listBox), RecyclerView::class.java)!!
        waitFor { list.childCount == n }
        return (0 until n).map { list.getChildAt(it) }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun row(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    fun user(): JsonObject = backend.store().find("users", "client_id", "1")

    fun <T : View> find(root: View, cls: Class<T>): T? = when {
        cls.isInstance(root) -> cls.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), cls) }
        else -> null
    }
}
