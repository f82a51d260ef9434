/*
 * Builds a staged POST whose types force the call order doError, then doSucc, then post; each step
 * stores its callback in a field and returns the next step object.
 */
package valraro.cyg.client.support.web

import android.content.Context

class MyPost(context: Context, path: String) {
    /**
     * Starts with the login fields from WebAdapter.myPostInit; add calls append more before
     * sending.
     */
    private var webPost = WebAdapter().myPostInit(context, path)

    fun add(key: String, value: String): MyPost {
        webPost?.add(key, value)
        return this
    }

    interface Post {
        fun post()
    }

    private val postStep = object : Post {
        override fun post() {
            webPost
                    ?.doError(doError)
                    ?.doSucc(doSucc)
                    ?.post(context)
        }
    }

    interface DoSucc {
        fun doSucc(callback: (String) -> Unit): MyPost.Post
    }

    /**
     * No-op defaults, replaced by the staged calls before postStep hands them on.
     */
    private var doError = { _: String -> }
    private var doSucc = { _: String -> }
    private val doSuccStep = object : DoSucc {
        override fun doSucc(callback: (String) -> Unit): MyPost.Post {
            doSucc = callback
            return postStep
        }
    }


    fun doError(callback: (String) -> Unit): MyPost.DoSucc {
        doError = callback
        return doSuccStep
    }


}
