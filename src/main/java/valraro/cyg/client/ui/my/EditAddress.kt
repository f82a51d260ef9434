/*
 * Edits a saved address. Intent extras prefill the inputs, AddressSelect picks a new place, and
 * the Next button posts every field to the server. A picked PoiItem comes back through
 * onActivityResult and is passed to callAddress. That closure, built in initial, rewrites the
 * location variables captured there and the address label. The submit click reads those variables
 * when tapped, and isRequesting blocks a second post until the reply arrives.
 */
package valraro.cyg.client.ui.my

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.amap.api.services.core.PoiItem

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost

class EditAddress : PageActivity() {
    override fun layout() = R.layout.mine_editaddress

    /**
     * Starts as a no-op, so a result that arrives before initial has run is dropped. Afterwards it
     * is the closure that updates initial's local variables.
     */
    private var callAddress: (PoiItem) -> Unit = {}

    override fun initial() {

        // Missing string extras become empty strings and missing coordinates become 0.0. Those
        // defaults are what gets posted if the user never picks a place.
        val id = intent.getStringExtra("id") ?: ""
        val nameExtra = intent.getStringExtra("name") ?: ""
        val phone = intent.getStringExtra("phone") ?: ""
        // Declared var, like dis, latitude and longitude, because callAddress reassigns them; the
        // submit click always sends their latest values.
        var accurate_address = intent.getStringExtra("accurate_address") ?: ""
        var accurate_name = intent.getStringExtra("accurate_name") ?: ""
        val buliding_no_address = intent.getStringExtra("buliding_no_address") ?: ""
        var latitude = intent.getDoubleExtra("latitude", 0.0)
        var longitude = intent.getDoubleExtra("longitude", 0.0)
        var dis = intent.getStringExtra("dis") ?: ""


        fun Context.head() = findViewById<View>(R.id.head)

        fun Context.content() = findViewById<View>(R.id.content)

        val context: Context = this

        val click = { _: View -> onBackPressed() }
        findViewById<View>(R.id.back).setOnClickListener(click)

        // The top inset pads the header and the bottom inset pads the content.
        addFitEvent { top, bottom ->
            context.head().setPadding(0, top, 0, 0)
            context.content().setPadding(0, 0, 0, bottom)
        }


        // Reads the two captured variables once, when the label is first filled; later changes
        // reach the label through callAddress setting view.text directly.
        fun TextView.accurate(): TextView {
            val txt = "${accurate_address}${accurate_name}"

            text = getString(R.string.text, txt)

            return this
        }

        val view = findViewById<TextView>(R.id.address).accurate()

        // Parts are joined with no separators. Province A, city B, district C, snippet D and title
        // E give accurate_address "ABCD", accurate_name "E", dis "C" and the label "ABCDE".
        callAddress = {
            accurate_address = it.provinceName + it.cityName + it.adName + it.snippet
            accurate_name = it.title
            dis = it.adName
            latitude = it.latLonPoint.latitude
            longitude = it.latLonPoint.longitude
            view.text = "${it.provinceName}${it.cityName}${it.adName}${it.snippet}${it.title}"
        }

        findViewById<View>(R.id.addressSelect)
                .setOnClickListener {
                    // Passes the current coordinates, which are 0.0 when none were supplied.
                    Pages(context, AddressSelect::class.java)
                            .with("latitude", latitude)
                            .with("longitude", longitude)
                            .open()
                }

        // Shared by the click handler and the post callback; true while a post is in flight.
        var isRequesting = false

        val nameInput = findViewById<EditText>(R.id.name)
                .apply {
                    setText(nameExtra)
                    setSelection(nameExtra.length)
                }

        val phoneInput = findViewById<EditText>(R.id.phone).apply { setText(phone) }

        val detailInput = findViewById<EditText>(R.id.detail).apply { setText(buliding_no_address) }

        val next = findViewById<TextView>(R.id.next)
        next.setOnClickListener {
                    // Taps made while a post is pending do nothing. The button shows the
                    // in-progress text until the callback restores it.
                    if (!isRequesting) {
                        isRequesting = true
                        next.text = getString(R.string.isRequesting)
                        EasyPost(context, "/api_app/client/edit_address")
                                .add("id", id)
                                .add("dis", dis)
                                .add("accurate_address", accurate_address)
                                .add("accurate_name", accurate_name)
                                .add("buliding_no_address", detailInput.text.toString())
                                .add("name", nameInput.text.toString())
                                .add("mobilephone", phoneInput.text.toString())
                                .add("longitude", longitude.toString())
                                .add("latitude", latitude.toString())
                                .add("is_default", "1")
                                .post { success, msg ->
                                    next.text = getString(R.string.editIt)
                                    // Cleared on both outcomes, so a failed post can be retried.
                                    isRequesting = false
                                    if (success) {
                                        // The result is set before closing, so the caller sees
                                        // AppEvent().update.
                                        setResult(AppEvent().update)
                                        onBackPressed()
                                        MyUtil().toast(context, getString(R.string.chgSucc))
                                    } else
                                        MyUtil().toast(context, if (msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg))
                                }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (null != data)
            // Ignores results without newAddress set to true. The address is only applied when
            // both the request code and the result code match the AppEvent values.
            if (data.getBooleanExtra("newAddress", false)) {
                val item = data.getParcelableExtra<Parcelable>("address") as PoiItem
                if (requestCode == AppEvent().event && resultCode == AppEvent().msg)
                    callAddress(item)
            }
    }
}
