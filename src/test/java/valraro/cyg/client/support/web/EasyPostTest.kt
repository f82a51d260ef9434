package valraro.cyg.client.support.web

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import valraro.cyg.client.R
import valraro.cyg.client.WithBackend

@RunWith(RobolectricTestRunner::class)
class EasyPostTest : WithBackend() {
    private fun post(page: Activity, path: String): Pair<Boolean, String> {
        var answer: Pair<Boolean, String>? = null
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
        assertEquals(false to "请选择文件", post(page, "/api_app/upload/file"))
        assertEquals(false to page.getString(R.string.wrongOnServer), post(page, "/api_app/no/such/path"))
        backend.stop()
        assertEquals(false to "网络请求出错", post(page, "/api_app/site/get_version_info"))
    }
}
