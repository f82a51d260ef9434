/*
 * Keeps one advertising picture and its link in app-private storage, refreshed from the server's
 * app info. check() posts to the app info endpoint and compares the server's ad time with the
 * stored one. If the time is new and there is no picture, the flag is cleared; otherwise
 * download() fetches the picture. The "ad" preferences hold the picture flag, the link and the
 * time, and filePath() names the saved file, so callers check imgExist() before loading it.
 */
package valraro.cyg.client.ui.index

import android.content.Context

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.web.EasyPost

class AdPage(private val context: Context) {

    private val sharedPreferences = context.getSharedPreferences("ad", Context.MODE_PRIVATE)

    private val editor = sharedPreferences.edit()

    fun filePath() = "${context.filesDir.path}/${imageName()}"

    private var exist: Boolean
        get() = sharedPreferences.getBoolean("img", false)
        set(value) {
            editor.putBoolean("img", value).apply()
        }

    var click: String
        get() = sharedPreferences.getString("url", "") ?: ""
        set(value) {
            editor.putString("url", value).apply()
        }

    /**
     * Holds the server time of the last ad that was applied; check() refreshes only when the
     * server reports a different value.
     */
    private var date: String
        get() = sharedPreferences.getString("date", "") ?: ""
        set(value) {
            editor.putString("date", value).apply()
        }


    fun check() {
        EasyPost(context, "/api_app/user/get_app_info").post { isSuccess, data ->
            if (isSuccess) {
                val ad = SafeJson().load(data).o("data").o("advertising")
                val sTime = ad.s("time")
                val sImage = ad.s("pic_url")
                val sClick = ad.s("url")

                // Only refresh when the server reports a different ad time
                if (date != sTime) {
                    if (sImage.isEmpty()) {
                        exist = false
                        // Storing the time here stops the same picture-less answer from being
                        // handled again on the next check.
                        date = sTime
                    } else {
                        // The stored time changes only once the download completes, so a failed
                        // download keeps the old time and the next check tries again.
                        download(sImage, sClick, sTime)
                    }
                }
            }
        }
    }

    fun imgExist() = exist

    private fun download(url: String, click: String, time: String) {
        val request = Request.Builder().url(url).build()
        val okHttpClient = OkHttpClient()
        val call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                // An error answer is no picture: it is not kept, and the next check tries again.
                if (!response.isSuccessful) return response.close()
                try {
                    val inputStream = response.body()?.byteStream()
                    inputStream?.let { ins ->
                        context.openFileOutput(
                            imageName(),
                            Context.MODE_PRIVATE
                        ).use { out -> while (true) {
                            // Each pass reads up to 2048 bytes into a new buffer.
                            val bytes = ByteArray(2048)
                            val len = ins.read(bytes)
                            if (len > 0) {
                                out.write(bytes, 0, len)
                            } else {
                                ins.close()
                                out.close()
                                // The flag, time and link are written only after the stream ends.
                                exist = true
                                date = time
                                this@AdPage.click = click
                                break
                            }
                        } }
                    }
                } catch (_: Exception) {

                } finally {
                    // Closing the answer closes its stream too, also when a read failed partway.
                    response.close()
                }
            }
        })
    }

    /**
     * The name is fixed, so each new picture overwrites the previous file.
     */
    fun imageName(): String = "adImage"
}
