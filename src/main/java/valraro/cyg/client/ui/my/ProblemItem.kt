/*
 * Shows a help page that loads the URL from the "url" extra in a WebView, under the title from the
 * "title" extra.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil

class ProblemItem() : PageActivity() {
    override fun initial() {
        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url") ?: ""

        addFitEvent { top, bottom ->
            findViewById<View>(R.id.main).setPadding(0, top, 0, bottom)
        }

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // Only an empty title falls back to the help-center string.
        findViewById<TextView>(R.id.title).text = if (title == "") getString(R.string.helpCenter) else title

        val web = findViewById<WebView>(R.id.webView)
        // Exceptions from loadUrl are logged and not rethrown.
        try {
            web.loadUrl(url)
        } catch (ex: Exception) {
            MyUtil().log("web " + ex.message)
        }
    }

    override fun layout(): Int {
        return R.layout.problem_item
    }
}
