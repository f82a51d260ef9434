/*
 * Click handler that passes every click on to the activity's back-press handling.
 */
package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.activity.BaseActivity

class BackClick(private val activity:BaseActivity):View.OnClickListener{
    override fun onClick(p0:View?){activity.onBackPressed()}
}
