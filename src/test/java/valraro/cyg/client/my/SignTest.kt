package valraro.cyg.client.my

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import valraro.cyg.client.R
import valraro.cyg.client.ui.my.ProblemItem
import valraro.cyg.client.ui.my.SignActivity
import java.net.URL
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SignTest : MyBase() {
    private fun openSign(): SignActivity {
        val tab = openMyTabLoggedIn()
        return open(main, tab.findViewById(R.id.tv_sing), SignActivity::class.java)
    }

    private fun TextView.shows(text: String) = waitFor { this.text.toString() == text }

    @Test
    fun aDaysSignInGivesPointsOnceAndCountsTheSignedDays() {
        val page = openSign()
        val days = page.findViewById<TextView>(R.id.tv_sign_days)
        days.shows("连续签到0天")
        assertEquals("再连续签到7天可领取20积分", page.findViewById<TextView>(R.id.tv_seven_day_reward_2).text.toString())
        val home = ShadowDialog.getLatestDialog()
        page.findViewById<View>(R.id.bt_sign).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== home }
        assertEquals("5", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_integral_2).text.toString())
        days.shows("连续签到1天")
        assertEquals("105", user().get("score").asString)
        assertEquals("+5", backend.store().find("score_records", "client_id", "1").get("score").asString)

        page.findViewById<View>(R.id.bt_sign).performClick()
        waitFor { toast() == page.getString(R.string.errorWith, "今天已签到") }
        assertEquals("105", user().get("score").asString)

        val rule = open(page, page.findViewById(R.id.tv_sign_rule), ProblemItem::class.java)
        val url = shadowOf(rule.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(URL(url).readText().contains("连续签到第7天得20积分"))
    }

    @Test
    fun theSeventhDayInARowGivesTheRedPacket() {
        for (d in 1L..6L) backend.store().table("signs").add(row("""{"sign_id": "$d", "client_id": "1", "date": "${LocalDate.now().minusDays(d)}"}"""))
        val page = openSign()
        page.findViewById<TextView>(R.id.tv_sign_days).shows("连续签到6天")
        val home = ShadowDialog.getLatestDialog()
        page.findViewById<View>(R.id.bt_sign).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== home }
        val dialog = ShadowDialog.getLatestDialog()
        assertNull(dialog.findViewById<View>(R.id.tv_integral_2))
        assertEquals("20", dialog.findViewById<TextView>(R.id.tv_integral).text.toString())
        page.findViewById<TextView>(R.id.tv_sign_days).shows("连续签到7天")
        assertEquals("120", user().get("score").asString)
    }
}
