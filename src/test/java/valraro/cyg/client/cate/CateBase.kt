package valraro.cyg.client.cate

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend

/** Opens the category tab as the program does and finds and taps what it shows. */
abstract class CateBase : WithBackend() {
    lateinit var main: MainActivity

    /** MainActivity's category tab, opened from its tab button. */
    fun openCateTab(): FrameLayout {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioButton>(R.id.tabbtn2).performClick()
        return catePage()
    }

    fun catePage() = pagerPage(main.findViewById<FrameLayout>(R.id.pagerBox).getChildAt(0) as ViewPager, 1)

    /** The page view a pager shows at a position, once the pager has made it. */
    fun pagerPage(pager: ViewPager, position: Int): FrameLayout {
        val field = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
        val page = { (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { field.getInt(it.layoutParams) == position } }
        waitFor { page() != null }
        return page() as FrameLayout
    }

    /** The shown view whose text is text. */
    fun find(root: View, text: String): TextView? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The view showing text, or the nearest of its parents that takes taps. */
    fun row(root: View, text: String): View {
        var v: View = find(root, text) ?: throw AssertionError("no $text in ${texts(root)}")
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    fun tap(root: View, text: String) = row(root, text).performClick()

    /** The first RecyclerView in view. */
    fun list(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }

    /** Pulls a paged list down to reload it. */
    fun pull(list: RecyclerView) {
        val refresh = list.parent as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The next page of the app the activity asked to open, taken off its list. */
    fun opened(activity: Activity): Intent = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .map { it.intent }.first { it.component?.packageName == activity.packageName }
}
