package valraro.cyg.client.support.web

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class EasyPostTest : WithBackend() {
    private fun post(page: Activity, path: String): Pair<Boolean, String> {
        var answer: Pair<Boolean, String>? = null
        // The callback fills answer, and the test then blocks in waitFor until it is set.
        EasyPost(page, path).post { ok, text -> answer = ok to text }
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun answersFollowTheEnvelope() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ok = post(page, "/api_app/site/get_version_info")
        assertEquals(true, ok.first)
        assertEquals(true, ok.second.contains("\"versionName\":\"1.0\""))
        // Uploading without a file field makes the backend refuse with errorCode 2 and this
        // message, which EasyPost passes through.
        assertEquals(false to "请选择文件", post(page, "/api_app/upload/file"))
        // The backend answers an unknown path with 404, which EasyPost turns into the app's
        // wrongOnServer text.
        assertEquals(false to page.getString(R.string.wrongOnServer), post(page, "/api_app/no/such/path"))
        backend.stop()
        assertEquals(false to "网络请求出错", post(page, "/api_app/site/get_version_info"))
    }

    @Test
    fun aLaterCookieKeepsTheSessionCookie() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.requestURI.query?.let { ex.responseHeaders.add("Set-Cookie", it) }
            val body = (ex.requestHeaders.getFirst("Cookie") ?: "").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        // Clearing the shared static cookie list stops cookies left by earlier requests from
        // showing up in the echoed header.
        WebSend.cookies = ArrayList()
        var answer: String? = null
        // The first response sets sid=1, the second sets x=2, and the third sets none. The third
        // body therefore echoes both cookies, newest first.
        for (query in listOf("?sid=1", "?x=2", "")) {
            answer = null
            WebSend().url("http://127.0.0.1:${server.address.port}/$query").doError {}.doSucc { answer = it }.post(page)
            waitFor { answer != null }
        }
        server.stop(0)
        assertEquals("x=2; sid=1", answer)
    }

    @Test
    fun unicodeEscapesBecomeTextAndOthersStay() {
        assertEquals("中 \\uzzzz", StringUtils().unicodeToUTF_8("\\u4e2d \\uzzzz"))
    }
}
