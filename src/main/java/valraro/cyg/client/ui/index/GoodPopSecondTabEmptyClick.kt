/*
 * Click handler for the second tab that does nothing when tapped.
 */
package valraro.cyg.client.ui.index

import android.view.View

internal object GoodPopSecondTabEmptyClick : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
