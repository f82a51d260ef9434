/*
 * Reports whether location is switched on, returning true when either the GPS provider or the
 * network provider is enabled.
 */
package valraro.cyg.client.ui.GroupBuy.Utils;

import android.content.Context;
import android.location.LocationManager;

public class GPSUtils {

	/**
	 * 判断GPS或网络定位是否开启，任一开启即返回true
	 */
	public static final boolean isOPen(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS定位
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// 网络定位
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The result reflects only the provider settings, not whether a position fix can actually
		// be obtained.
		if (gps || network) {
			return true;
		}
		return false;
	}

}
