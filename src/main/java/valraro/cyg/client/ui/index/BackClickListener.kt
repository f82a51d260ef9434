/*
 * Forwards a click on the view to the activity's back-press handling.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.activity.BaseActivity

class BackClickListener internal constructor(private val activity: BaseActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressed()
    }
}
