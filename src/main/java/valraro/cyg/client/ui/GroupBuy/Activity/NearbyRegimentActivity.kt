/*
 * Shows the market's group commanders nearest to a location and lets the user choose one. The
 * first update call builds the list page, then either starts a location fix or asks the user to
 * turn location on. Later update calls only run locate again. A fix, or a place picked on the
 * address screen, sets mLatitude and mLongitude, which loadCommanders posts; its reply fills mList
 * and the adapter. A row's choose button posts that row's id and closes the page on success, while
 * onActivityResult handles both the address pick and the return from location settings.
 */
package valraro.cyg.client.ui.GroupBuy.Activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Parcelable
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.services.core.PoiItem
import com.google.gson.Gson

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.activity.WebActivity
import valraro.cyg.client.support.base.SafeJson
import valraro.cyg.client.support.base.UserInfo
import valraro.cyg.client.support.web.EasyPost
import valraro.cyg.client.ui.GroupBuy.Bean.NearbyRegiment
import valraro.cyg.client.ui.GroupBuy.Bean.NearbyRegimentBean
import valraro.cyg.client.ui.GroupBuy.Utils.GPSUtils
import valraro.cyg.client.ui.GroupBuy.Utils.LocalUtil
import valraro.cyg.client.ui.GroupBuy.adapter.NearbyRegimentAdapter
import valraro.cyg.client.ui.my.AddressSelect

class NearbyRegimentActivity : WebActivity(){


    /**
     * Created inside build, so it exists only after the first update call, which must happen
     * before loadCommanders runs.
     */
    private lateinit var mNearbyRegimentAdapter: NearbyRegimentAdapter
    /**
     * Both start at 0.0 and hold the point of the last request, taken from either a fix or a
     * picked address.
     */
    private  var  mLatitude:Double = 0.0
    private  var  mLongitude:Double = 0.0
    /**
     * Set only by a successful loadCommanders; the choose click indexes it by adapter position, so
     * it must match the rows shown.
     */
    private lateinit var mList: List<NearbyRegimentBean>

    // Builds the page on the first update only, then replaces itself with the location load (the retry)
    private var build: (FrameLayout) -> Unit = { container ->
        build = { locate() }
        val confirm = View.inflate(this, R.layout.confirm, null) as FrameLayout
        confirm.visibility = View.GONE
        addFitEvent {t, b ->  confirm.setPadding(0, t, 0, b )   }
        findViewById<FrameLayout>(R.id.main).addView(confirm)
        container.addView(View.inflate(this, layoutID(), null))
        findViewById<RecyclerView>(R.id.mNearbyRegimentRv).layoutManager = LinearLayoutManager(this)
        mNearbyRegimentAdapter = NearbyRegimentAdapter(null)
        findViewById<RecyclerView>(R.id.mNearbyRegimentRv).adapter = mNearbyRegimentAdapter
        mNearbyRegimentAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.mNrChooseBtn) {
                // The choice posts the market from UserInfo with the clicked row's id; success
                // closes the page, and a failure shows the reply through the retry view.
                showLoading()
                EasyPost(this, "/api_app/user/Choice_commander")
                        .add("user_id", UserInfo(this).market)
                        .add("id", mList[position].id)
                        .post { OK, json ->
                            if (OK) {
                                showContainer()
                                finish()
                            } else {
                                showRetry(json)
                            }
                        }
            }
        }

        if(GPSUtils.isOPen(this)) {
            // With location on, a fix starts at once; otherwise a dialog that cannot be cancelled
            // offers the settings screen or closes the page.
            locate()
        }else{
            openGPS()
        }
    }

    override fun update(container: FrameLayout) {
        // Runs whichever lambda build holds now, which is the full page setup the first time and
        // locate after that.
        build(container)
    }

    fun locate(){
        // Each call creates and starts a new LocalUtil, and its listener receives the result.
        LocalUtil(this).also {
            it.startLocation()
            it.setOnLocationListener { longitude, latitude, amapLocation, error, address ->
                // A failed fix (error holds the failure mark) has no point to post.
                if (error.isNotEmpty()) {
                    showRetry(error)
                    return@setOnLocationListener
                }
                mLatitude = latitude
                mLongitude=longitude
                // The address text is filled from the fix before the list arrives.
                findViewById<TextView>(R.id.mNearbyAddressTv).text = address
                loadCommanders()
                // Set again on every fix; it passes the current point to AddressSelect, whose
                // result comes back through onActivityResult.
                findViewById<TextView>(R.id.mNearbyChangeAddressTv).setOnClickListener{
                    Pages(this, AddressSelect::class.java)
                            .with("latitude",mLatitude)
                            .with("longitude",mLongitude)
                            .open()
                }

            }



        }
    }

    /**
     * The market's commanders nearest the point; they replace the rows shown.
     */
    fun loadCommanders() {
        EasyPost(this,"/api_app/user/get_Lately_commander")
                .add("user_id",UserInfo(this).market)
                .add("longitude",mLongitude.toString())
                .add("latitude",mLatitude.toString())
                .post { OK, json ->
                    if(OK){
                        // The data object is taken as a string and parsed with Gson into
                        // NearbyRegiment, keeping only commander_info.
                        val data = SafeJson().load(json).o("data").s()
                        mList = Gson().fromJson(data, NearbyRegiment::class.java).commander_info
                        mNearbyRegimentAdapter.setNewData(mList)
                        showContainer()
                    }else{
                        showRetry(json)
                    }
                }
    }
    fun openGPS(){
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("开启定位")
                .setCancelable(false)
                .setMessage("请开启定位")
                .setNegativeButton("取消", { dialog, which -> finish() })
                .setPositiveButton("打开", { dialog, which ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // The same request code is matched in onActivityResult so that location is
                    // checked again on return.
                    startActivityForResult(intent, 887)
                })
                .show()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // Only a result flagged newAddress carries an address extra, and it is cast to
            // PoiItem.
            if (data.getBooleanExtra("newAddress", false)) {
                val address: PoiItem = data.getParcelableExtra<Parcelable>("address") as PoiItem
                if (requestCode == AppEvent().event && resultCode == AppEvent().msg) {
                    // The province, city, adName and snippet are joined with no separator.
                    findViewById<TextView>(R.id.mNearbyAddressTv).text = address.provinceName + address.cityName + address.adName + address.snippet
                    // The picked place becomes the point the commanders are listed from.
                    mLatitude = address.latLonPoint.latitude
                    mLongitude = address.latLonPoint.longitude
                    loadCommanders()
                }
            }
        }
        // After the settings screen, location is checked again, so the dialog keeps returning
        // until location is on or the page is closed.
        if (requestCode == 887) {
            if(GPSUtils.isOPen(this)) {
                locate()
            }else{
                openGPS()
            }
        }
    }


    /**
     * This is the content layout that build inflates into the container.
     */
    fun layoutID(): Int = R.layout.activity_nearby_regiment


}
