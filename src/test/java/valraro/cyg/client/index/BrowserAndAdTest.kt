/*
 * These Robolectric tests check the market's rules page, the in-app browser and the start ad, each
 * run against a fake backend whose stored app data a test can edit before acting. The rules test
 * and the ad tests start MainActivity themselves; the browser test opens WebPage straight from the
 * home link, after first changing a banner. The ad tests depend on order: a first start stores
 * what it fetches in the "ad" shared preferences and the adImage file, and only a later start
 * shows that stored ad.
 */
package valraro.cyg.client.index

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.MainActivity
import valraro.cyg.client.R
import valraro.cyg.client.ui.index.Rule
import valraro.cyg.client.ui.index.WebPage
import java.io.File
import java.time.Duration

/** The rules page, the in-app browser and the start ad. */
@RunWith(RobolectricTestRunner::class)
class BrowserAndAdTest : IndexBase() {
    private val app = RuntimeEnvironment.getApplication()
    private val ad = app.getSharedPreferences("ad", Context.MODE_PRIVATE)
    private val adFile = File(app.filesDir, "adImage")
    /**
     * A getter rather than a value, so each read reaches the backend's current app object; a
     * change made before a start is what that start is given.
     */
    private val advertising get() = backend.store().app().getAsJsonObject("advertising")

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests have gone out when it returns.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun theMarketListsRulesLinkOpensTheRulesWhoseShadeGoesOnceThePageHasLoaded() {
        main = startMain()
        // The market's name being drawn shows the home's data has arrived before the rule link is
        // tapped.
        waitFor { find(main.window.decorView, "东湖社区店") != null }
        main.findViewById<View>(R.id.rule).performClick()
        val intent = opened(main)
        assertEquals(backend.base() + "/img/activity_rule.png", intent.getStringExtra("url"))
        val page = open(Rule::class.java, intent)
        val view = page.findViewById<WebView>(R.id.webView)
        assertEquals(backend.base() + "/img/activity_rule.png", shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.shade).visibility)
        // Robolectric's WebView shadow loads nothing, so the client's onPageFinished is called by
        // hand; until it runs the shade stays visible.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        assertEquals(View.GONE, page.findViewById<View>(R.id.shade).visibility)
    }

    @Test
    fun theBrowserKeepsLinksInsideAndWalksBackThroughItsHistory() {
        login()
        // Turning banner 3 into type 2 with a url makes the home link lead to WebPage with that
        // address.
        backend.store().find("banners", "banner_id", "3")!!.apply { addProperty("type", "2"); addProperty("url", "https://shop.example/a") }
        val page = open(WebPage::class.java, homeLink())
        val view = page.findViewById<WebView>(R.id.webView)
        val web = shadowOf(view)
        assertEquals("https://shop.example/a", web.lastLoadedUrl)
        // A main-frame GET for another page of the same site, as a tapped link inside the page
        // would send.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://shop.example/b")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // True means the client took the link itself, and the new lastLoadedUrl shows it loaded in
        // the same view.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, link))
        assertEquals("https://shop.example/b", web.lastLoadedUrl)
        // While the view reports history, back steps it back and the page stays; only once there
        // is none does back finish the page.
        web.setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
        web.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun anAdFetchedAtOneStartShowsAtTheNextAndATapOpensItsPage() {
        // The url is set before the first start, which stores it; the second start is the one that
        // shows it.
        advertising.addProperty("url", "https://shop.example/ad")
        startMain()
        waitFor { ad.getString("url", "") == "https://shop.example/ad" }
        // The first start also records a stored picture flag and the ad's date.
        assertEquals(true to "1", ad.getBoolean("img", false) to ad.getString("date", ""))
        main = startMain()
        val view = main.findViewById<ImageView>(R.id.ad)
        assertEquals(View.VISIBLE, view.visibility)
        assertNotNull(view.drawable)
        // Tapping hides the ad and opens WebPage with the stored url.
        view.performClick()
        assertEquals(View.GONE, view.visibility)
        val page = opened(main)
        assertEquals(WebPage::class.java.name to "https://shop.example/ad", page.component!!.className to page.getStringExtra("url"))
    }

    @Test
    fun anAdWithoutPageOnlyHidesAndAFailedPictureIsNotKept() {
        // This first start stores the default ad, which has no page url.
        startMain()
        waitFor { ad.getString("date", "") == "1" }
        // Kept so the stored picture can be compared after the failed download.
        val png = adFile.readBytes()
        // The next start is given a new time and a picture path that the backend has nothing for.
        advertising.addProperty("time", "2")
        advertising.addProperty("pic_url", "/img/none.jpg")
        main = startMain()
        val view = main.findViewById<ImageView>(R.id.ad)
        view.performClick()
        assertEquals(View.GONE, view.visibility)
        // All started activities are drained; none belongs to the app's own package, so a tap on
        // an ad without a page only hides it.
        assertEquals(null, generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.intent.component?.packageName == main.packageName })
        // The failed download has time to come back: nothing of it is kept.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // The stored date and picture are still the ones from the first start.
        assertEquals("1", ad.getString("date", ""))
        assertTrue(png.contentEquals(adFile.readBytes()))
        val next = startMain().findViewById<ImageView>(R.id.ad)
        assertEquals(View.VISIBLE, next.visibility)
        // Three seconds of main looper time are enough for the third start's ad to hide by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, next.visibility)
    }
}
