/*
 * Lets the user pick a place on a separate selection page, fill in name, phone and building
 * detail, and post the result as a new address. The picked place comes back through
 * onActivityResult, which hands it to the callAddress lambda built in initial. That lambda stores
 * the place and its coordinates, shows the address text and marks the form ready. The save button
 * then posts the stored place's fields, with a flag that allows one request at a time.
 */
package valraro.cyg.client.ui.cart

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.my.AddressSelect

class NewAddress : PageActivity() {

    /**
     * Does nothing until initial replaces it, so a place returned before then is dropped.
     */
    private var callAddress: (PoiItem) -> Unit = { _: PoiItem -> }

    override fun initial() {
        // The caller gets 1 if the user leaves without saving; a successful save changes it to 0.
        setResult(AppEvent().msg, Intent().putExtra("newAddress", 1))
        var latitude = 0.0
        var longitude = 0.0

        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        addFitEvent { top : Int, bottom: Int ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, bottom)
        }

        var addressInit = false
        val address = findViewById<TextView>(R.id.address)
        // Placeholder only: the save path reads poi once addressInit is true, so these zero
        // coordinates are never sent.
        var poi = PoiItem("", LatLonPoint(0.0, 0.0), "", "")
        callAddress = {r: PoiItem ->
            addressInit = true
            poi = r
            latitude = poi.latLonPoint.latitude
            longitude = poi.latLonPoint.longitude
            address.text = r.provinceName + r.cityName + r.adName + r.snippet + r.title
        }

        // Sends the last picked coordinates, or 0.0 and 0.0 before any pick.
        findViewById<View>(R.id.addressSelect).setOnClickListener {
            Pages(this, AddressSelect::class.java)
                .with("latitude", latitude)
                .with("longitude", longitude)
                .open()
        }

        var isRequest = false
        val name = findViewById<EditText>(R.id.name)
        val phone = findViewById<EditText>(R.id.phone)
        val detail = findViewById<EditText>(R.id.detail)
        val next = findViewById<TextView>(R.id.next)

        next.setOnClickListener {
            if (!addressInit) {
                MyUtil().toast(this, getString(R.string.noAddressSelect))
            } else {
                // isRequest ignores repeat taps while a post is pending. The callback clears it on
                // success and on failure, so the user can retry.
                if (!isRequest) {
                    isRequest = true
                    next.text = getString(R.string.isRequesting)
                    EasyPost(this, "/api_app/client/add_address")
                        .add("dis", poi.adName)
                        .add("accurate_address", poi.provinceName + poi.cityName + poi.adName + poi.snippet)
                        .add("accurate_name", poi.title)
                        .add("buliding_no_address", detail.text.toString())
                        .add("name", name.text.toString())
                        .add("mobilephone", phone.text.toString())
                        .add("longitude", poi.latLonPoint.longitude.toString())
                        .add("latitude", poi.latLonPoint.latitude.toString())
                        .add("is_default", "1")
                        .post { result: Boolean, msg: String ->
                            next.text = getString(R.string.saveAndNext)
                            isRequest = false
                            if (result) {
                                // Set before onBackPressed so the result that goes back carries 0.
                                setResult(AppEvent().msg, Intent().putExtra("newAddress", 0))
                                name.setText("")
                                phone.setText("")
                                detail.setText("")
                                onBackPressed()
                                MyUtil().toast(this, getString(R.string.addAddrSuc))
                            } else {
                                // With an empty server message the toast shows the generic error
                                // text.
                                MyUtil().toast(this, if (msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg))
                            }
                        }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // Only results flagged newAddress true are read; anything else, including a null data
            // intent, is ignored.
            if (data.getBooleanExtra("newAddress", false)) {
                val res : PoiItem = data.getParcelableExtra("address")
                when {
                    // The place is applied only when both the request code and the result code
                    // match the AppEvent values; other pairs fall through to the empty branch.
                    requestCode == AppEvent().event && resultCode == AppEvent().msg -> callAddress(res)
                    else -> {
                    }
                }
            }
        }
    }

    override fun layout(): Int {
        return R.layout.mine_addaddress
    }
}
