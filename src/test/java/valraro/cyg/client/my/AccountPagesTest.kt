/*
 * Covers the account pages reached from the my tab: help topics, feedback, settings and the invite
 * page. Each page is opened by tapping its entry on a logged-in tab through the inherited
 * openMyTabLoggedIn and open. Assertions read both the screen and the backend store. Some tests
 * change the store or replace a route partway through to reach other branches.
 */
package valraro.cyg.client.my

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.UpgradeActivity
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.ui.my.MyProblem
import valraro.cyg.client.ui.my.MyShare
import valraro.cyg.client.ui.my.ProblemItem
import valraro.cyg.client.ui.my.Setting
import valraro.cyg.client.ui.my.Suggest
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountPagesTest : MyBase() {
    @Test
    fun helpListsItsTopicsAndOpensOneInAWebViewUnderItsTitleOrTheDefault() {
        // A third help row with an empty title, so its page must fall back to the helpCenter
        // string.
        backend.store().table("help").add(row("""{"help_id": "3", "title": "", "body": "无标题"}"""))
        val tab = openMyTabLoggedIn()
        val page = open(main, tab.findViewById(R.id.problem), MyProblem::class.java)
        // The three help rows in list order.
        val rows = rows(page, 3)
        assertEquals("如何选择社区店", texts(rows[0])[0])
        val item = open(page, rows[1], ProblemItem::class.java)
        assertEquals("配送时间说明", item.findViewById<TextView>(R.id.title).text.toString())
        // The WebView is given a URL on the test backend, and fetching it directly checks that the
        // served page holds the topic's body.
        assertTrue(URL(shadowOf(item.findViewById<WebView>(R.id.webView)).lastLoadedUrl).readText().contains("当日下午送达"))
        val untitled = open(page, rows[2], ProblemItem::class.java)
        assertEquals(page.getString(R.string.helpCenter), untitled.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun feedbackIsSentButNotEmptyAndIsCutAt120() {
        val tab = openMyTabLoggedIn()
        val page = open(main, tab.findViewById(R.id.suggest), Suggest::class.java)
        waitFor { page.findViewById<EditText>(R.id.input) != null }
        val input = page.findViewById<EditText>(R.id.input)
        page.findViewById<View>(R.id.next).performClick()
        assertEquals(page.getString(R.string.pls_input_content), toast())
        // 125 characters are typed, but the field keeps 120 and toasts the limit.
        input.setText("好".repeat(125))
        assertEquals(120 to page.getString(R.string.feedbackLimit), input.text.length to toast())
        input.setText("配送很快")
        page.findViewById<View>(R.id.next).performClick()
        // A successful send closes the page, and the feedback is stored under client_id 1.
        waitFor { page.isFinishing }
        assertEquals("配送很快", backend.store().find("feedbacks", "client_id", "1").get("content").asString)
    }

    @Test
    fun settingsClearTheCacheAndCheckTheVersion() {
        // A 2048-byte file in the cache directory makes the shown cache size non-zero.
        val old = File(RuntimeEnvironment.getApplication().cacheDir, "old.bin").apply { writeBytes(ByteArray(2048)) }
        val tab = openMyTabLoggedIn()
        val page = open(main, tab.findViewById(R.id.setting), Setting::class.java)
        waitFor { page.findViewById<TextView>(R.id.tv_CacheSize) != null }
        val size = page.findViewById<TextView>(R.id.tv_CacheSize)
        assertNotEquals("0B", size.text.toString())
        page.findViewById<View>(R.id.clearCache).performClick()
        // Clearing deletes the file, and the label reads 0B.
        assertEquals("0B" to false, size.text.toString() to old.exists())

        page.findViewById<View>(R.id.update).performClick()
        // With the seeded version there is no upgrade.
        waitFor { toast() == page.getString(R.string.noUpgrade) }
        // setVersion makes a newer version available, so the page closes with closeAll and starts
        // UpgradeActivity.
        backend.store().setVersion(2, "2.0")
        page.findViewById<View>(R.id.update).performClick()
        waitFor { page.isFinishing }
        assertEquals(AppEvent().closeAll, shadowOf(page).resultCode)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun theInvitePageShowsItsCodeAndCopiesItsLinkAfterARetry() {
        val tab = openMyTabLoggedIn()
        // A bad token makes the first invite request fail with the expired-login text and show the
        // retry view.
        UserInfo(main).token = "expired"
        val page = open(main, tab.findViewById(R.id.share), MyShare::class.java)
        waitFor { texts(page.window.decorView).contains(page.getString(R.string.errorWith, "登陆过期,请重新登录")) }
        // Logging in again before the retry lets the second request succeed and hides the retry
        // view.
        login()
        page.findViewById<View>(R.id.retryBtn).performClick()
        waitFor { page.findViewById<ImageView>(R.id.qrcode)?.drawable != null }
        assertFalse(page.findViewById<View>(R.id.retry).isShown)
        page.findViewById<View>(R.id.btn).performClick()
        val clip = (page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The copied link is the backend's base address plus the invite path with client_id 1.
        assertEquals(backend.base() + "/page/invite?client_id=1" to page.getString(R.string.copySucc), clip.toString() to toast())

        // The route is replaced to answer with an empty share_url and a qrcode_url pointing at
        // /img/none.
        backend.route("/api_app/client/get_invite_info") { _, _ -> Backend.obj("share_url", "", "qrcode_url", "/img/none") }
        val failed = open(main, tab.findViewById(R.id.share), MyShare::class.java)
        waitFor { texts(failed.window.decorView).contains(page.getString(R.string.error)) } // a code that fails to load offers the retry
    }
}
