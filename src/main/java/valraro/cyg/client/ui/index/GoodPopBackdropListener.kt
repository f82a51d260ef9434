/*
 * Click handler that closes the goods pop by sending the tap to the activity's back handling.
 */
package valraro.cyg.client.ui.index

import android.view.View

import valraro.cyg.client.support.activity.BaseActivity

internal class GoodPopBackdropListener(private val activity: BaseActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressed()
    }

}
