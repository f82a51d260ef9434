package valraro.cyg.client.ui.index

import android.view.View
import valraro.cyg.client.support.activity.BaseActivity

internal class BackClickListener(private val activity: BaseActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Behaves like the system back key, so the activity's own back handling runs.
        activity.onBackPressed()
    }
}
