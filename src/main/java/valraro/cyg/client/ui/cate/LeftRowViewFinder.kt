/*
 * Caches the row's text view under "text", found inside the view stored under "root".
 */
package valraro.cyg.client.ui.cate

import android.view.View

import java.util.HashMap

import valraro.cyg.client.R

object LeftRowViewFinder : (HashMap<String, Any>) -> Unit {

    override fun invoke(views: HashMap<String, Any>) {
        views["text"] = (views["root"] as View).findViewById(R.id.text)
    }
}
