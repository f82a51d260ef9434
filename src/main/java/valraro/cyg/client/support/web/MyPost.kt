package valraro.cyg.client.support.web

import android.content.Context

class MyPost(context: Context, path: String) {
    private var webPost = WebAdapter().myPostInit(context, path)

    fun add(key: String, value: String): MyPost {
        webPost?.add(key, value)
        return this
    }

    interface Next2 {
        fun post()
    }

    /**
     * doError and doSucc are read when post runs, so the callbacks set through the chain are the
     * ones used.
     */
    private val next2 = object : Next2 {
        override fun post() {
            webPost
                    ?.doError(doError)
                    ?.doSucc(doSucc)
                    ?.post(context)
        }
    }

    interface Next1 {
        fun doSucc(callback: (String) -> Unit): MyPost.Next2
    }

    private var doError = { _: String -> }
    private var doSucc = { _: String -> }
    private val next1 = object : Next1 {
        override fun doSucc(callback: (String) -> Unit): MyPost.Next2 {
            doSucc = callback
            return next2
        }
    }


    /**
     * This starts a fixed chain: doError, then doSucc, then post. Each step exposes only the next
     * one.
     */
    fun doError(callback: (String) -> Unit): MyPost.Next1 {
        doError = callback
        return next1
    }


}
