/*
 * Begins a request chain from a new WebSend given the path; callers end it with get.
 */
package valraro.cyg.client.support.web

class WebGet() {
    fun url(path:String): WebInterface.DoError {
        return WebSend()
                .url(path)
    }
}
