package valraro.cyg.client.ui.index

import android.view.View

internal object EmptyClickListenerB : View.OnClickListener {

    /**
     * Click handler that performs no action.
     */
    override fun onClick(v: View) {}
}
