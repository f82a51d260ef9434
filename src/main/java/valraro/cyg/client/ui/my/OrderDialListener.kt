/*
 * Opens the dialer with consultationPhone filled in. ACTION_DIAL leaves placing the call to the
 * user.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.net.Uri
import android.view.View

internal class OrderDialListener(
        private val binder: OrderItemBinder,
        private val consultationPhone : String
) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$consultationPhone"))
        binder.context.startActivity(intent)
    }
}
