/*
 * Fetches a payment string with an asynchronous GET and hands the response body to the callback,
 * or an empty string on failure. Each call builds its own client, and its cookie jar keeps only
 * the latest response's cookies within that client. The callback runs on OkHttp's background
 * thread, not on the caller's thread.
 */
package valraro.cyg.client.pay

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class GetPayArgs {

    //请求并获取支付宝加密串
    fun getPayArgs(url: String, next: (result: String) -> Unit) {
        // A malformed URL fails while the request is built and is caught below; failures after
        // enqueue reach onFailure instead.
        try {
            val client = OkHttpClient().newBuilder()
                    .cookieJar(object : CookieJar {
                        // Replaced, not merged, on each response. It is null until the first
                        // response, so the first request carries no cookies.
                        var mCookies: MutableList<Cookie>? = null
                        override fun saveFromResponse(url: HttpUrl, cookies: MutableList<Cookie>) {
                            mCookies = cookies
                        }

                        override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
                            return mCookies ?: ArrayList()
                        }
                    })
                    .build()
            //创建一个Request
            val request: Request = Request.Builder().get().url(url).build()
            //创建一个Call
            val call = client.newCall(request)
            //执行
            call.enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    next.invoke("")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // string() reads the whole body and closes it. A null response or body becomes
                    // the text "null" through toString().
                    val result: String = response?.body()?.string().toString()
                    Log.e("lsz","111"+result)
                    next.invoke(result)
                }
            })
        } catch (e: Exception) {
            Log.v("DEBUG", "BUG in pay when get alipay key")
            // an empty or bad url: no arguments, as when the request fails
            next.invoke("")
        }
    }
}
