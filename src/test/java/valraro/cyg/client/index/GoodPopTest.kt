/*
 * These tests drive GoodPop, the goods choice popup held in R.id.goodPop, either through the
 * home's add buttons or by building a GoodPop on that view and calling showPop with ids directly.
 * Each test reads the popup's name, price, count and variant lists, then checks what an add leaves
 * in the backend's carts table through cart(), which flattens each row into one string. The tests
 * cover variant prices and counts, the way each goods type lays out its choices, sold-out and
 * group goods, a popup closed before its answer comes back, and adds made without a login or an
 * address.
 */
package valraro.cyg.client.index

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.LoginActivity
import valraro.cyg.client.ui.index.GoodPop
import valraro.cyg.client.ui.my.AddAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoodPopTest : HomeBase() {
    /** The popup once it shows the goods' choice. */
    private fun popFor(a: MainActivity, name: String): View {
        val pop = a.findViewById<View>(R.id.goodPop)
        // Waiting on the name as well as the hidden loading view keeps a reused popup from passing
        // while it still shows an earlier goods' name.
        waitFor { pop.findViewById<View>(R.id.loading).visibility == View.GONE && pop.findViewById<TextView>(R.id.name).text == name }
        return pop
    }

    /** Taps the add button of a goods cell of the home. */
    private fun add(a: MainActivity, name: String): View {
        (shown(home(a), name).parent as View).findViewById<View>(R.id.add).performClick()
        return popFor(a, name)
    }

    private fun price(pop: View) = pop.findViewById<TextView>(R.id.price).text.toString()

    private fun close(a: MainActivity) {
        a.onBackPressed()
        waitFor { a.findViewById<View>(R.id.goodPop).visibility == View.GONE }
    }

    /** The user's cart rows as goods_id/goods_attr_id/goods_amount/group_goods_id. */
    private fun cart() = rows("carts").map { r -> listOf("goods_id", "goods_attr_id", "goods_amount", "group_goods_id").joinToString("/") { r[it].asString } }

    @Test
    fun theHomesAddButtonChoosesAVariantAndAddsItToTheCart() {
        login()
        val a = start()
        val pop = add(a, "皇冠梨")
        shown(pop, "规格")
        shown(pop, "包装")
        assertEquals("￥9.90", price(pop))
        // Pressing sub at a count of 1 leaves it at 1.
        pop.findViewById<View>(R.id.sub).performClick()
        assertEquals("1", pop.findViewById<TextView>(R.id.num).text.toString())
        shown(pop, "1kg").performClick()
        assertEquals("￥18.80", price(pop))
        pop.findViewById<View>(R.id.plus).performClick()
        // The plus raises the count to 2, and the price becomes 2 × 18.80 = 37.60.
        assertEquals("￥37.60", price(pop))
        pop.findViewById<View>(R.id.add).performClick()
        // The cart badge reads 2, the count chosen in the popup.
        waitFor { a.findViewById<TextView>(R.id.cartNum).text.toString() == "2" }
        assertEquals(a.getString(R.string.addToCartSucc), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2/23/2/"), cart())
        waitFor { pop.visibility == View.GONE }
    }

    @Test
    fun eachGoodTypeBuildsItsOwnChoice() {
        login()
        val a = start()
        var pop = add(a, "红富士苹果")
        assertEquals("￥12.80", price(pop))
        // This goods type builds no attribute list at all.
        assertEquals(0, pop.findViewById<FrameLayout>(R.id.attrList).childCount)
        close(a)
        pop = add(a, "砂糖橘")
        // For this type the second tab is checked from the start.
        assertTrue(pop.findViewById<RadioButton>(R.id.titleBtn2).isChecked)
        shown(pop, "箱规")
        assertEquals("￥25.00", price(pop))
        close(a)
        pop = add(a, "赣南脐橙")
        shown(pop, "规格")
        assertEquals("￥8.80", price(pop))
        // Switching tab shows the other variant list and its price.
        pop.findViewById<View>(R.id.titleBtn2).performClick()
        shown(pop, "整箱")
        assertEquals("￥78.00", price(pop))
        pop.findViewById<View>(R.id.add).performClick()
        // Added from the second tab, the row holds attribute 43 with a count of 1.
        waitFor { cart() == listOf("4/43/1/") }
    }

    @Test
    fun aDisabledGoodGreysItsAddAndAGroupGoodAddsItsGroupRow() {
        login()
        val a = start()
        // Built directly on the activity's popup view so that showPop can be called with chosen
        // ids.
        val pop = GoodPop(a.findViewById(R.id.goodPop), false) {}
        pop.showPop("6", "2")
        popFor(a, "菠菜").findViewById<View>(R.id.add).performClick()
        // A sold-out goods only shows a toast when add is tapped.
        assertEquals("今日已售罄", ShadowToast.getTextOfLatestToast())
        close(a)
        // Opened with group ids, the same goods shows a price of 10.80 against its plain 12.80,
        // and the cart row carries group_goods_id 1 and group_id 1.
        pop.showPop("1", "1", "1", "1")
        val group = popFor(a, "红富士苹果")
        assertEquals("￥10.80", price(group))
        group.findViewById<View>(R.id.add).performClick()
        waitFor { cart() == listOf("1//1/1") }
        assertEquals("1", rows("carts")[0]["group_id"].asString)
    }

    @Test
    fun aPopClosedBeforeItsAnswerFailsLeavesThePageAndOneOpenedAgainAtOnceStays() {
        login()
        val a = start()
        val root = a.findViewById<FrameLayout>(R.id.goodPop)
        val pop = GoodPop(root, false) {}
        // Each pair of ids includes one the backend does not know; back is pressed before the
        // answer arrives, and the new toast marks the failure coming back.
        for (ids in listOf(listOf("99", "1", "", ""), listOf("1", "1", "99", "1"))) {
            val toasts = ShadowToast.shownToastCount()
            pop.showPop(ids[0], ids[1], ids[2], ids[3])
            a.onBackPressed()
            waitFor { ShadowToast.shownToastCount() > toasts }
        }
        // Neither back press reached the page's press-again-to-leave prompt, so each one went to
        // the popup and the late failure left the page open.
        assertFalse(ShadowToast.showedToast(a.getString(R.string.pressAgainToLeave)))
        pop.showPop("1", "1")
        popFor(a, "红富士苹果")
        // Closing and opening again at once, then letting 400 ms pass, checks that the earlier
        // close does not hide the new popup.
        a.onBackPressed()
        pop.showPop("1", "1")
        popFor(a, "红富士苹果")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, root.visibility)
    }

    @Test
    fun withoutLoginOrAddressTheAddOpensThoseFormsAndRunsAgainAfterTheAddress() {
        // A market is set but no one is logged in, so the add opens the login form.
        UserInfo(RuntimeEnvironment.getApplication()).market = "1"
        val a = start()
        add(a, "红富士苹果").findViewById<View>(R.id.add).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        login()
        // With the user's only address taken away, the add asks for an address first.
        val address = backend.store().table("addresses").remove(0)
        add(a, "红富士苹果").findViewById<View>(R.id.add).performClick()
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val form = shadowOf(a).nextStartedActivityForResult
        assertEquals(AddAddress::class.java.name, form.intent.component!!.className)
        // The form is started with the goCart request code and the isCartBack flag.
        assertEquals(AppEvent().goCart, form.requestCode)
        assertTrue(form.intent.getBooleanExtra("isCartBack", false))
        assertTrue(cart().isEmpty())
        backend.store().table("addresses").add(address)
        // Once the address is back, a cartBack result carrying isAddAddres runs the add again,
        // giving one row and a badge of 1.
        shadowOf(a).receiveResult(form.intent, AppEvent().cartBack, Intent().putExtra("isAddAddres", true))
        waitFor { cart() == listOf("1//1/") }
        waitFor { a.findViewById<TextView>(R.id.cartNum).text.toString() == "1" }
    }
}
