/*
 * Stores each option row's R.id.text view under "text", where it is read as a CheckBox.
 */
package valraro.cyg.client.ui.index

import android.view.View

import valraro.cyg.client.R

internal object ChildTextBinder : (HashMap<String, Any>) -> Unit {

    override fun invoke(views: HashMap<String, Any>) {
        views.put("text", (views["root"] as View).findViewById<View>(R.id.text))
    }
}
