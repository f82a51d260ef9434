/*
 * Callback run when an address is chosen: it stores the new ID in the shared ref, which
 * AddressClick and the pay flow read later, then shows the name, phone and address.
 */
package valraro.cyg.client.ui.cart

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AddressPicked(
        private val nameText: TextView,
        private val phoneText: TextView,
        private val addressText: TextView,
        private val addressID: Ref.ObjectRef<String>) : (String, String, String, String) -> Unit {
    override fun invoke(newID: String, name: String, phone: String, address: String) {
        addressID.element = newID
        nameText.text = name
        phoneText.text = phone
        addressText.text = address
    }
}
