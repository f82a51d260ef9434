/*
 * Lets the user pick an address from a map screen and hands the chosen point of interest back to
 * the calling screen as the activity result. onCreate reads latitude and longitude extras. When
 * both are 0.0 it starts live location in initLocate, and each fix runs a nearby search. Otherwise
 * it marks the given point and searches around it once. initial builds the list over the shared
 * `list`. Results reach that list through the replaceable `bindAddress` lambda, or directly from a
 * keyword search, which also cuts off further nearby results.
 */
package valraro.cyg.client.ui.my

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.view.ListBuilder

class AddressSelect:PageActivity(){

    /**
     * Starts as a no-op; initial swaps in a lambda that replaces the list contents and redraws,
     * and the search button swaps back to a no-op so nearby results arriving afterwards are
     * discarded.
     */
    internal var bindAddress:(ArrayList<PoiItem>)->Unit = {}
    /**
     * Like destroyLocate, it only gets a real body once initLocate has created a location client.
     */
    internal var stopLocate:()->Unit = {}
    private var destroyLocate:()->Unit = {}

    override fun initial(){
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        addFitEvent{ top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            findViewById<View>(R.id.content).setPadding(0, 0, 0, bottom)
        }

        val list = ArrayList<PoiItem>()

        // The adapter reads `list.size` on every layout, so any change to `list` must be followed
        // by `controller.refresh()` for the rows to match.
        val controller = ListBuilder().simple().drawOn(findViewById(R.id.listBox)).onLayout(R.layout.address_item)
                .onSize { list.size }
                .bindView {
                    // The child views are cached in the row holder under "address" and "text" so
                    // bindData can fill them without looking them up again.
                    val root = this["root"] as View
                    this["address"] = root.findViewById<View>(R.id.address)
                    this["text"] = root.findViewById<View>(R.id.text)
                }
                .bindData {
                    // The row position indexes straight into `list`, which is valid only while the
                    // list has not shrunk since the last refresh.
                    val pos = this["index"] as Int
                    val item = list[pos]


                    // Province, city, district and snippet are joined with no separator into one
                    // line.
                    val addr = item.provinceName + item.cityName + item.adName + item.snippet

                    (this["address"] as TextView).text = item.toString()
                    (this["text"] as TextView).text = addr


                    (this["root"] as View).setOnClickListener {
                        // The result code comes from AppEvent().msg; the caller receives the flag
                        // "newAddress" = true and the picked PoiItem under "address", then the
                        // screen closes.
                        setResult(AppEvent().msg, Intent()
                                .putExtra("newAddress", true)
                                .putExtra("address", item)
                        )
                        onBackPressed()

                    }
                }.build()

        bindAddress = { v->

            // location updates arrive repeatedly, so replace the previous results
            list.clear()
            list.addAll(v)
            controller.refresh()
        }

        val input = findViewById<EditText>(R.id.input)

        findViewById<View>(R.id.search).setOnClickListener {
            // An empty field only shows a toast; text made only of spaces still counts as input
            // and is searched.
            if(input.text.toString().isNotEmpty()){
                // Stopping location first, and dropping bindAddress, keeps the next fix and a nearby
                // search still on its way from replacing the typed search results.
                stopLocate()
                bindAddress = {}
                MyUtil().closeKeyboard(input)
                // Keyword search with an empty category and an empty city, so it is not tied to
                // the map position.
                val query = PoiSearch.Query(input.text.toString() , "", "")
                // 设置翻页数据
                query.pageSize = 100
                // 设置查第一页
                query.pageNum = 1


                val poiSearcher = PoiSearch(this, query)
                poiSearcher.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                    override fun onPoiSearched(result: PoiResult?, code: Int) {
                        // This writes to `list` directly rather than through bindAddress, which is
                        // why it still works after bindAddress has been set to a no-op; a null
                        // result empties the list.
                        list.clear()
                        list.addAll(result?.pois ?: ArrayList())
                        controller.refresh()
                    }

                    override fun onPoiItemSearched(poi: PoiItem?, code: Int) {

                    }
                })

                poiSearcher.searchPOIAsyn()
            }else MyUtil().toast(this, getString(R.string.whatInputIsNone))
        }

    }

    //地图SDK生命周期管理
    private var mMapView: MapView? = null

    override fun layout(): Int {return R.layout.address_select}

    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)

        // A missing extra reads as 0.0, so only the exact pair (0.0, 0.0) is taken as "no position
        // given" and switches to live location.
        val lat = intent.getDoubleExtra("latitude", 0.0)
        val lng = intent.getDoubleExtra("longitude", 0.0)

        slideEnable(false)

        mMapView = findViewById<MapView>(R.id.mapView)
        // The map view needs each activity lifecycle call forwarded to it, starting here with the
        // saved state; onResume, onPause, onSaveInstanceState and onDestroy do the rest.
        mMapView!!.onCreate(savedInstanceState)

        val aMap = mMapView!!.map

        aMap.isMyLocationEnabled = true

        if(lat == 0.0 && lng == 0.0){
            val myLocationStyle = MyLocationStyle()
            // Refreshes the on-map location marker every 2000 ms.
            myLocationStyle.interval(2000)
            aMap.setMyLocationStyle(myLocationStyle)

            aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
            initLocate()
        }else{
            val latlng = LatLng(lat, lng)
            aMap.addMarker(MarkerOptions().position(latlng).title("当前位置"))

            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(lat, lng), 15f, 0f, 0f)))

            // An empty keyword and category combined with the bound below make this a plain nearby
            // search.
            val query = PoiSearch.Query("", "")
            // 设置翻页数据
            query.pageSize = 20

            val poiSearcher = PoiSearch(this, query)
            // Limits results to a 10000 m radius around the passed-in point, 20 per page.
            poiSearcher.bound = PoiSearch.SearchBound(LatLonPoint(lat, lng), 10000)
            poiSearcher.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResult?, code: Int) {
                    // Routed through bindAddress, so if a keyword search has already started, this
                    // late result is ignored.
                    bindAddress(result?.pois ?: ArrayList())
                }
                override fun onPoiItemSearched(poi: PoiItem?, code: Int) {

                }
            })
            poiSearcher.searchPOIAsyn()
        }

    }

    private fun initLocate(){

        val mLocationClient = AMapLocationClient(this)
        val option = AMapLocationClientOption()

        // Runs on every fix, about every 2000 ms, and each successful fix starts a fresh 10 km
        // nearby search that replaces the list when it returns.
        mLocationClient.setLocationListener {
            location->
            if (location != null) {
                // An error code of 0 means a usable fix; any other code is only logged and the
                // list keeps its previous contents.
                if (location.errorCode == 0) {
                    val locationType = location.locationType
                    val latitude = location.latitude
                    val longitude = location.longitude
                    val accuracy = location.accuracy//定位精度

                    val query = PoiSearch.Query("", "")
                    // 设置翻页数据
                    query.pageSize = 20

                    val poiSearcher = PoiSearch(this, query)
                    poiSearcher.bound = PoiSearch.SearchBound(LatLonPoint(latitude, longitude), 10000)
                    poiSearcher.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                        override fun onPoiSearched(result: PoiResult?, code: Int) {
                            bindAddress(result?.pois ?: ArrayList())
                        }
                        override fun onPoiItemSearched(poi: PoiItem?, code: Int) {

                        }
                    })
                    poiSearcher.searchPOIAsyn()

                } else {
                    MyUtil().log("location Error, ErrCode: "
                            + location.errorCode + ", errInfo:"
                            + location.errorInfo)
                }
            }
        }

        //设置定位模式
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        // Two seconds between fixes, matching the marker refresh interval set in onCreate.
        option.interval = 2000
        option.isOnceLocationLatest = true

        mLocationClient.setLocationOption(option)

        mLocationClient.startLocation()

        // These are no-ops until initLocate runs, so with passed-in coordinates nothing is stopped
        // or destroyed here or in onDestroy.
        stopLocate = {
            mLocationClient.stopLocation()//停止定位后，本地定位服务并不会被销毁
        }
        destroyLocate = {
            mLocationClient.onDestroy()//销毁定位客户端，同时销毁本地定位服务
        }
    }

    /**
     * Stopping comes before destroying the location client, and then the map view is released.
     */
    override fun onDestroy(){
        super.onDestroy()
        //关闭定位
        stopLocate()
        destroyLocate()
        //地图SDK生命周期管理
        mMapView!!.onDestroy()
    }

    override fun onResume(){
        super.onResume()
        //地图SDK生命周期管理
        mMapView!!.onResume()
    }

    override fun onPause(){
        super.onPause()
        //地图SDK生命周期管理
        mMapView!!.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle){
        super.onSaveInstanceState(outState)
        //地图SDK生命周期管理
        mMapView!!.onSaveInstanceState(outState)
    }
}
