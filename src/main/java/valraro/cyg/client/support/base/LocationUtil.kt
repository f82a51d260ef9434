package valraro.cyg.client.support.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import valraro.cyg.client.ui.GroupBuy.Utils.LocalUtil

class LocationUtil {
    /**
     * Hands the first LocalUtil result to next on the main thread, once: code 0 with the fix, or
     * the location error code (-1 with no location) and 0.0, 0.0.
     */
    fun get(context: Context, next: (code: Int, lat: Double, lng: Double, address: String) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        val util = LocalUtil(context)
        util.setOnLocationListener { longitude, latitude, location, resultNav, address ->
            util.setOnLocationListener(null)
            val code = if (resultNav.isNullOrEmpty()) 0 else location?.errorCode ?: -1
            handler.post { next(code, latitude, longitude, address ?: "") }
        }
        util.startLocation()
    }
}
