/*
 * Collects a new delivery address and posts it as the default address. The picked location arrives
 * through onActivityResult, which passes a PoiItem to the callAddress closure set up in initial.
 * That closure stores the point, coordinates and display text in locals that the click handlers
 * also capture. The save button needs a picked location and ignores repeat taps while a request is
 * in flight. On success it sets a result chosen by the isCartBack extra and closes the page.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.os.Parcelable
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

class AddAddress: PageActivity() {

    /**
     * Starts as a no-op, so a picked address delivered before initial assigns the real closure is
     * ignored.
     */
    private var callAddress: (address: PoiItem)->Unit = {}

    override fun layout(): Int {
        return R.layout.mine_addaddress
    }

    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        addFitEvent { topSize, bottomSize ->
            findViewById<View>(R.id.head).setPadding(0, topSize, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, bottomSize)
        }

        /**
         *  选择地址
         */
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        val address = findViewById<TextView>(R.id.address)
        var addressInit = false
        // Placeholder with empty strings and 0,0 coordinates; addressInit stays false until a real
        // pick replaces it, so the save button never posts this placeholder.
        var poiItem: PoiItem = PoiItem("", LatLonPoint(0.0, 0.0), "", "")
        // The display text joins province, city, district, snippet and title with no separators,
        // and the coordinates are kept so the picker reopens at the last pick.
        callAddress = {
            addressInit = true
            poiItem = it
            latitude = poiItem.latLonPoint.latitude
            longitude = poiItem.latLonPoint.longitude
            address.text = it.provinceName + it.cityName + it.adName + it.snippet + it.title
        }
        // Before any pick, the picker receives 0.0 for both latitude and longitude.
        findViewById<View>(R.id.addressSelect).setOnClickListener {
            Pages(this, AddressSelect::class.java)
                    .with("latitude", latitude)
                    .with("longitude", longitude)
                    .open()
        }

        // Guards against double submission; it is cleared in the post callback whether the request
        // succeeded or failed, while the button text shows progress in between.
        var isRequesting = false

        val name = findViewById<EditText>(R.id.name)
        val phone = findViewById<EditText>(R.id.phone)
        val detail = findViewById<EditText>(R.id.detail)
        val next = findViewById<TextView>(R.id.next)

        next.setOnClickListener {
            if(addressInit) {
                if(!isRequesting) {
                    isRequesting = true
                    next.text = getString(R.string.isRequesting)
                    // Coordinates are sent from the PoiItem itself, which after a pick matches the
                    // latitude and longitude locals; accurate_address leaves out the title, which
                    // is sent separately as accurate_name, and the building field comes from the
                    // detail input.
                    EasyPost(this, "/api_app/client/add_address")
                            .add("dis", poiItem.adName)
                            .add("accurate_address", poiItem.provinceName + poiItem.cityName + poiItem.adName + poiItem.snippet)
                            .add("accurate_name", poiItem.title)
                            .add("buliding_no_address", detail.text.toString())
                            .add("name", name.text.toString())
                            .add("mobilephone", phone.text.toString())
                            .add("longitude", poiItem.latLonPoint.longitude.toString())
                            .add("latitude", poiItem.latLonPoint.latitude.toString())
                            .add("is_default", "1")
                            .post { ok, msg ->
                                isRequesting = false
                                next.text = getString(R.string.saveAndNext)
                                if(ok) {
                                    // 点购物车的地址过来的
                                    if(this.intent.getBooleanExtra("isCartBack", false)) {
                                        // Pages opened from the cart get cartBack with the
                                        // isAddAddres flag; every other caller gets update.
                                        setResult(AppEvent().cartBack, Intent().putExtra("isAddAddres", true))
                                    } else {
                                        setResult(AppEvent().update)
                                    }
                                    // The inputs are cleared after the result has been set and
                                    // before the page is left.
                                    name.setText("")
                                    phone.setText("")
                                    detail.setText("")
                                    onBackPressed()
                                    MyUtil().toast(this, getString(R.string.addAddrSuc))
                                } else {
                                    // An empty server message falls back to the generic error
                                    // text; otherwise the message is shown through the errorWith
                                    // format.
                                    MyUtil().toast(this, if(msg.isEmpty()) getString(R.string.error) else getString(R.string.errorWith, msg))
                                }
                            }
                }
            } else {
                MyUtil().toast(this, getString(R.string.noAddressSelect))
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(data != null) {
            val newAddress = data.getBooleanExtra("newAddress", false)
            if(newAddress) {
                // The cast runs as soon as newAddress is true, before the request and result codes
                // are checked.
                val address = data.getParcelableExtra<Parcelable>("address") as PoiItem
                // The address is applied only when the request code is event and the result
                // code is msg.
                if (requestCode == AppEvent().event && resultCode == AppEvent().msg) {
                    callAddress(address)
                }
            }
        }
    }

}
