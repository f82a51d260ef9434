/*
 * Begins a request chain from a new WebSend given the path; MyPost ends it with post.
 */
package valraro.cyg.client.support.web

class WebPost {
    fun url(path:String): WebInterface.DoError {
        return WebSend()
                .url(path)
    }
}
