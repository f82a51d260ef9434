// Stand-in for the AMap location library (com.amap.api:location): the device's position and AMap's
// location server are not here. Only the members the app calls; see AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
