/*
 * Loads the URL passed in the "url" intent extra into a WebView, keeping the shade view over it
 * until the page finishes, with a back button to leave.
 */
package valraro.cyg.client.ui.index

import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity

class Rule : PageActivity() {

    override fun layout(): Int = R.layout.index_rule

    override fun initial() {
        // Insets the header below the status bar and the content above the navigation bar.
        addFitEvent { statusBar, navigationBar ->
            findViewById<View>(R.id.head).setPadding(0, statusBar, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, navigationBar)
        }

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        val url = intent.getStringExtra("url")
        val shade = findViewById<View>(R.id.shade)
        val webView = findViewById<WebView>(R.id.webView)
        // Posted to the current thread's looper, so loading starts after initial() returns.
        Handler().post {
            webView.loadUrl(url)
            // Set in the same posted task as loadUrl, so it is in place before onPageFinished can
            // fire.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    shade.visibility = View.GONE
                }
            }
        }
    }
}
