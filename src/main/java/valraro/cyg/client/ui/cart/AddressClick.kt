/*
 * Opens ChgAddress with the address ID under the "id" extra, reading the shared ref at click time
 * so a later pick is the one sent.
 */
package valraro.cyg.client.ui.cart

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref
import valraro.cyg.client.support.activity.Pages

internal class AddressClick(private val addressID: Ref.ObjectRef<String>, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        Pages(context, ChgAddress::class.java).with("id", addressID.element).open()
    }

}
