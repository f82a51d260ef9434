/*
 * Builds the main screen's five tab pages and keeps the cart and message counts along with their
 * badges. The constructor creates Ref slots that hold placeholder callbacks, bundles them into a
 * MainEvent for the tabs, and hands them to MainTabPagesBuilder, which fills them once
 * ViewPagerBuilder has created the pages. setCartNum and setMsgNum store the count first and then
 * call whichever badge updater their slot currently holds.
 */
package valraro.cyg.client.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.view.ViewPagerBuilder
import valraro.cyg.client.ui.index.IndexTab
import valraro.cyg.client.ui.my.MyTab

/**
 * The main screen: five pages under a bar of tab buttons. The slots start empty and are filled
 * once the pages are built.
 */
class MainTab(root: FrameLayout, activity: MainActivity, appContext: Context) {
    var myIndexTab: IndexTab? = null
    var myTab: MyTab? = null

    /**
     * The cart count the tabs read.
     */
    val cartNumValue = Ref.IntRef()

    /**
     * The message count the badge shows.
     */
    val msgNumValue = Ref.IntRef()
    /**
     * Init replaces these with calls that draw the cartNum and msgNum badges, so setCartNum and
     * setMsgNum reach the views only after that assignment.
     */
    private val toSetCartNum = Ref.ObjectRef<(Int) -> Unit>().apply { element = SetCartNumEmpty }
    private val toSetMsgNum = Ref.ObjectRef<(Int) -> Unit>().apply { element = SetMsgNumEmpty }

    fun setCartNum(num: Int) {
        cartNumValue.element = num
        // The value is stored before drawing, so tabs reading cartNumValue see the new count even
        // while the slot still holds its placeholder.
        toSetCartNum.element(num)
    }

    fun setMsgNum(num: Int) {
        msgNumValue.element = num
        toSetMsgNum.element(num)
    }

    init {
        // MainEvent and MainTabPagesBuilder receive the slot objects, not their contents, so the
        // builder's later assignments reach every holder.
        val toPage0 = Ref.ObjectRef<() -> Unit>().apply { element = ToPage0Empty }
        val gotoMsgPage = Ref.ObjectRef<() -> Unit>().apply { element = GotoMsgPageEmpty }
        val gotoMsgTab = Ref.ObjectRef<(String) -> Unit>().apply { element = GotoMsgTabEmpty }
        val gotoCate = Ref.ObjectRef<(String) -> Unit>().apply { element = GotoCateEmpty }
        val updateCart = Ref.ObjectRef<() -> Unit>().apply { element = UpdateCartEmpty }
        val updateMsg = Ref.ObjectRef<() -> Unit>().apply { element = UpdateMsgEmpty }
        val mainEvent = MainEvent(
            { activity.addFitEvent(it) },
            { activity.checkPermission() },
            MainEventToPage0(toPage0),
            MainEventGotoCate(gotoCate),
            MainEventGotoMsgTab(gotoMsgTab),
            { setCartNum(it) },
            { setMsgNum(it) },
            { UserInfo(appContext).login }
        )
        // Hides the badge at zero or below and caps the text, so 5 shows "5" and 150 shows "99+".
        val badge = { view: TextView, num: Int ->
            view.visibility = if (num > 0) View.VISIBLE else View.GONE
            view.text = if (num > 99) "99+" else num.toString()
        }
        val cartNum = root.findViewById<TextView>(R.id.cartNum)
        val msgNum = root.findViewById<TextView>(R.id.msgNum)
        toSetCartNum.element = { badge(cartNum, it) }
        toSetMsgNum.element = { badge(msgNum, it) }
        val tabBar = root.findViewById<View>(R.id.tabBar)
        // Each fit event's second value becomes the tab bar's bottom padding.
        activity.addFitEvent { _, bottom -> tabBar.setPadding(0, 0, 0, bottom) }
        val ids = arrayOf(R.id.tabbtn1, R.id.tabbtn2, R.id.tabbtn3, R.id.tabbtn4, R.id.tabbtn5)
        val radioGroup = root.findViewById<RadioGroup>(R.id.tabs)
        // Creates one page per tab button id, and the page array is cast to Array<View?> for the
        // builder.
        ViewPagerBuilder().drawOn(root.findViewById(R.id.pagerBox)).onSize(ids.size).build {
            @Suppress("UNCHECKED_CAST")
            MainTabPagesBuilder(this@MainTab, radioGroup, ids, toPage0, mainEvent, cartNumValue, gotoMsgPage,
                gotoMsgTab, gotoCate, updateCart, updateMsg, root, activity, appContext)(this as Array<View?>)
        }
    }

    /**
     * These are page positions, and position 0 is the index page.
     */
    companion object {
        const val CATE = 1
        const val MSG = 2
        const val CART = 3
        const val MY = 4
    }
}
