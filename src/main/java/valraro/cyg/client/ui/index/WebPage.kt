/*
 * Shows the page named by the url extra in a WebView with JavaScript on, and keeps clicked links
 * inside the same view. Back walks the page history and closes the screen only when no history is
 * left; initial installs that back action.
 */
package valraro.cyg.client.ui.index

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity

class WebPage : PageActivity() {

    override fun layout() = R.layout.webview_page

    private var backEvent: () -> Unit = {}

    override fun initial() {

        // A missing extra becomes an empty string, which is still passed to loadUrl.
        val url = intent.getStringExtra("url") ?: ""

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.foot).setPadding(0, 0, 0, bottom)
        }

        val webView = findViewById<WebView>(R.id.webView).apply {

            settings.apply {
                javaScriptEnabled = true
                // 从网络加载图片。
                blockNetworkImage = false
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                    view?.apply { loadUrl(request?.url.toString()) }

                    // Returning true after loading the target keeps each navigation in this
                    // WebView.
                    return true
                }

            }


            backEvent = {
                if (canGoBack()) {
                    goBack()
                } else {
                    finish()
                }
            }
        }


        try {
            webView.loadUrl(url)
        } catch (e: Exception) {

        }


    }

    override fun onBackPressed() {
        // super is not called, so all back handling goes through backEvent.
        backEvent.invoke()
    }


}
