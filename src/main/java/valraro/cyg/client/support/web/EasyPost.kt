/*
 * Wraps MyPost so a post reports one outcome to a callback taking a success flag and text: the raw
 * reply on success, an error message otherwise.
 */
package valraro.cyg.client.support.web

import android.content.Context
import android.os.Handler
import valraro.cyg.client.R
import valraro.cyg.client.support.base.SafeJson

class EasyPost(private val context: Context, url: String) {
    private val myPost = MyPost(context, url)

    fun add(key: String, value: String): EasyPost {
        myPost.add(key, value)
        return this
    }

    fun post(next: (Boolean, String) -> Unit) {

        // Binds to the calling thread's Looper, so next always runs on the thread that called
        // post.
        val handler = Handler()
        val doError: (String) -> Unit = { message: String ->
            handler.post {
                next(false, message)
            }
        }



        myPost
                .doError(doError)
                .doSucc {
                    val json = SafeJson().load(it)
                    // A reply with errorCode 0 succeeds with the raw body; any other code reports
                    // the server's errorMessage.
                    when {
                        json.error -> doError(context.getString(R.string.wrongOnServer))
                        json.i("errorCode") == 0 -> handler.post {
                            next(true, it)
                        }
                        json.i("errorCode") != 0 -> doError(json.s("errorMessage"))
                        else -> doError(context.getString(R.string.wrongOnServer))
                    }
                }
                .post()
    }
}
