package valraro.cyg.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.base.UserInfo
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Duration

/**
 * Starts the backend replacement for each test and points the app at it.
 */
abstract class WithBackend {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend.start(0)
        RuntimeEnvironment.getApplication().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            .edit().putString("path", backend.base()).commit()
    }

    /** Lets answers and pictures still on their way land in this test, not in the next one's start, then stops the backend. */
    @After
    fun stopBackend() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
        }
        backend.stop()
    }

    /** Signs the seed user (13800000000) in, as the login page stores it, with market 1 chosen. */
    fun login(market: String = "1") {
        val s = backend.store().createSession("1")
        UserInfo(RuntimeEnvironment.getApplication()).apply {
            id = s["login_client_id"]; date = s["login_time"]; token = s["login_token"]; session = s["session_id"]
            phone = "13800000000"; this.market = market; login = true
        }
    }

    /** Runs the main looper, its clock going on, until what holds. */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The page the activity started last (and forgets it), checked to be the class, asked for with AppEvent().event. */
    fun nextStarted(page: Activity, cls: Class<*>): Intent {
        val next = shadowOf(page).nextStartedActivityForResult
        assertEquals(cls.name, next.intent.component!!.className)
        assertEquals(AppEvent().event, next.requestCode)
        return next.intent
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The texts a view shows. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/** The backend replacement's answer to a form posted to its path, as the app posts its forms. */
fun postForm(backend: Backend, path: String, form: List<Pair<String, String>>): String {
    val c = URI(backend.base() + path).toURL().openConnection() as HttpURLConnection
    c.doOutput = true
    c.outputStream.use { o -> o.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
    return c.inputStream.readBytes().toString(Charsets.UTF_8)
}
