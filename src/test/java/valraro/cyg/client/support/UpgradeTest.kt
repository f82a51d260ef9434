/*
 * Tests the version check that rides on backend posts, the upgrade page and the package download,
 * in Robolectric against the WithBackend server. setVersion on the backend store raises the
 * server's version. A post through MyPost then either answers normally, or, when the check runs
 * and finds a newer version, finishes the calling page with AppEvent().closeAll and starts
 * UpgradeActivity instead. AppDownload reports progress through a callback, which the tests read
 * as done at 101 and failed at -1.
 */
package valraro.cyg.client.support

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import valraro.cyg.client.support.activity.AppDownload
import valraro.cyg.client.support.base.AppInfo
import valraro.cyg.client.support.activity.UpgradeActivity
import valraro.cyg.client.support.web.MyPost
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class UpgradeTest : WithBackend() {
    /**
     * Errors are ignored, so answers counts only the posts that reached their success callback.
     */
    private fun post(page: Activity, answers: AtomicInteger) =
        MyPost(page, "/api_app/site/get_version_info").doError {}.doSucc { answers.incrementAndGet() }.post()

    @Test
    fun newerVersionClosesThePageAndDownloadsThePackage() {
        backend.store().setVersion(2, "2.0")
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = AtomicInteger()
        post(page, answers)
        var started: Intent? = null
        // Keeps the started intent so the upgrade page can be built from it.
        waitFor { started = shadowOf(page).nextStartedActivity; started != null }
        assertEquals(UpgradeActivity::class.java.name, started!!.component!!.className)
        assertTrue(page.isFinishing)
        assertEquals(AppEvent().closeAll, shadowOf(page).resultCode)
        // Finding the newer version stops the post's own success callback from running.
        assertEquals(0, answers.get())

        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, started).setup().get()
        assertEquals(upgrade.getString(R.string.version, "2.0"), upgrade.findViewById<TextView>(R.id.versionCode).text.toString())
        val button = upgrade.findViewById<Button>(R.id.upgradeNow)
        button.performClick()
        waitFor { button.text == upgrade.getString(R.string.installNow) }
        // The downloaded package is 48 KiB (49152 bytes), written to app.apk in the files
        // directory.
        assertEquals(48 * 1024L, File(upgrade.filesDir, "app.apk").length())
        button.performClick()
        val install = shadowOf(upgrade).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // Installing opens the package through the app's content provider URI, not a file path.
        assertEquals("content://valraro.cyg.client.provider/files/app.apk", install.data.toString())
    }

    @Test
    fun aDownloadAgainReplacesThePackageAndAnErrorPageIsAFailure() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun download(path: String): Long {
            val last = AtomicLong()
            AppDownload().download(page, backend.base() + path) { last.set(it) }
            // Waits for the done or failed value and returns the last progress seen.
            waitFor { last.get() == 101L || last.get() == -1L }
            return last.get()
        }
        assertEquals(101L, download("/download/app.apk"))
        assertEquals(101L, download("/download/app.apk"))
        // A second download replaces the file instead of adding to it, so the size is still 49152
        // bytes.
        assertEquals(48 * 1024L, File(page.filesDir, "app.apk").length())
        assertEquals(-1L, download("/download/none.apk"))
        // A failed download leaves the earlier package in place.
        assertEquals(48 * 1024L, File(page.filesDir, "app.apk").length())
    }

    @Test
    fun noAppForTheDownloadAddressSaysSoAndANewerVersionIsDownloadedAnew() {
        // From here on, Robolectric fails any start whose intent no activity resolves, as with the
        // browser download here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        AppInfo().setWebVersionInfo(RuntimeEnvironment.getApplication(), "{\"data\":{\"data\":{\"version\":2}}}")
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        upgrade.findViewById<View>(R.id.downloadOnBrowser).performClick()
        assertEquals(upgrade.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        upgrade.hadDownload(true, true)
        // Once a version newer than the downloaded one is announced, the next upgrade page offers
        // to download again instead of to install.
        AppInfo().setWebVersionInfo(upgrade, "{\"data\":{\"data\":{\"version\":3}}}")
        val next = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        assertEquals(next.getString(R.string.upgradeNow), next.findViewById<Button>(R.id.upgradeNow).text.toString())
    }

    @Test
    fun postsGoOnAndOnlyEverySixthAsksForTheVersion() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = AtomicInteger()
        post(page, answers)
        waitFor { answers.get() == 1 }
        backend.store().setVersion(2, "2.0")
        // Posts two to six are still answered and start nothing even though the server is newer,
        // so the check did not run for them.
        for (n in 2..6) {
            post(page, answers)
            waitFor { answers.get() == n }
        }
        assertNull(shadowOf(page).nextStartedActivity)
        // The seventh post runs the check again, finishes the page and is not answered, for six
        // answers in all.
        post(page, answers)
        waitFor { page.isFinishing }
        assertEquals(6, answers.get())
    }
}
