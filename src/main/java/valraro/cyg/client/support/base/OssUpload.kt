/*
 * Streams the file at path to the backend's /api_app/upload/file with OkHttp and reports
 * everything through one OssResult. The request body copies the file in 8 KB chunks and posts a
 * progress value each time the whole percent changes. When the response arrives, data.url from its
 * JSON becomes the final result. Every report is posted to the main looper, in the order it was
 * produced.
 */
package valraro.cyg.client.support.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Uploads a file to the backend as the multipart field "file".
 */
class OssUpload {
    interface OssResult {
        /**
         * 0..100 progress, 101 done with the url, -1 failed; always on the main thread.
         */
        fun end(code: Int, url: String?)
    }

    fun put(path: String, context: Context, result: OssResult) {
        val handler = Handler(Looper.getMainLooper())
        val file = File(path)
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

            override fun contentLength(): Long = file.length()

            override fun writeTo(sink: BufferedSink) {
                val total = file.length()
                var sent = 0L
                var last = -1
                file.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        sink.write(buffer, 0, n)
                        sent += n
                        // Whole percent with integer division: 4500 of 10000 bytes gives 45.
                        val percent = if (total > 0) (sent * 100 / total).toInt() else 100
                        // Only changes are posted, so progress reaches the main thread at most 101
                        // times, however many chunks the file has.
                        if (percent != last) {
                            last = percent
                            handler.post { result.end(percent, null) }
                        }
                    }
                }
            }
        }
        val form = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
            .build()
        val request = Request.Builder()
            .url(AppInfo().path(context) + "/api_app/upload/file")
            .post(form)
            .build()
        // enqueue runs the call and its callbacks on OkHttp's own threads. Both callbacks
        // therefore hop to the main thread through handler.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { result.end(-1, null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // load gives an empty wrapper for a null or unparsable body, so the lookups below
                // return "" and -1 instead of throwing.
                val json = SafeJson().load(response.body()?.string())
                val url = json.o("data").s("url")
                handler.post {
                    // Success needs an HTTP 2xx status, errorCode 0 and a non-empty url. A missing
                    // errorCode reads as -1, so that case reports -1.
                    if (response.isSuccessful && json.i("errorCode") == 0 && url != "") result.end(101, url)
                    else result.end(-1, null)
                }
            }
        })
    }
}
