package valraro.cyg.client

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import valraro.cyg.client.support.base.UserInfo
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

    @After
    fun stopBackend() = backend.stop()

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

    /** The texts a view shows. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
