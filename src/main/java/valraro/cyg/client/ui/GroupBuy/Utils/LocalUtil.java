/*
 * Gets a single position fix through the AMap location SDK and passes it to a registered listener.
 * startLocation builds a client with the options from getDefaultOption and attaches
 * locationListener. The first result, good or bad, goes out through locationSuccess or
 * locationFailure, and then the client is stopped. Successful fixes are also kept in the static
 * latitude and longitude, which all instances share.
 */
package valraro.cyg.client.ui.GroupBuy.Utils;

import android.content.Context;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocalUtil {

    /**
     * These are written only on a successful fix. After a failure they still hold the previous
     * fix, or 0.0 if there has been none.
     */
    public static double latitude;//纬度
    public static double longitude;//经度
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * When this is true, each result also shows a success or failure toast.
     */
    private boolean isRefreshAnim = false;
    private boolean isRefresh = false;

    private Context mContext;
    /**
     * This is read when a result arrives, so it must be set before the first fix comes back. While
     * it is null, results are not forwarded, though a success still updates the static
     * coordinates.
     */
    private OnLocationListener mOnLocationListener = null;

    public LocalUtil(Context context) {
        this.mContext = context;

    }

    // 声明定位回调监听器
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            StringBuffer sb = new StringBuffer();

            if (amapLocation != null) {
                // An error code of 0 is treated as success, and any other code takes the failure
                // path.
                if (amapLocation.getErrorCode() == 0) {
                    if (isRefreshAnim) {
                        Toast.makeText(mContext, "获取实时位置成功", Toast.LENGTH_SHORT)
                                .show();
                    }
                    //解析定位结果，
                    longitude = amapLocation.getLongitude();// 经度
                    latitude = amapLocation.getLatitude();// 纬度
                    //获取详细信息
                    String address = amapLocation.getAddress();
                    // The listener runs before stopLocation, while the client is still active.
                    locationSuccess(longitude, latitude, amapLocation, address);
                    // The client runs continuously at a 2 second interval, so stopping on the
                    // first answer, success or failure, makes this a one-shot fix.
                    locationClient.stopLocation();
                } else {
                    // 定位失败
                    sb.append("定位失败" + "\n");
                    sb.append("错误码:" + amapLocation.getErrorCode() + "\n");
                    sb.append("错误信息:" + amapLocation.getErrorInfo() + "\n");
                    sb.append("错误描述:" + amapLocation.getLocationDetail() + "\n");
                    // Failures reach the listener as 0.0, 0.0 with a non-empty error and an
                    // empty address. A non-empty error is what marks the failure.
                    locationFailure("获取失败", amapLocation);
                    locationClient.stopLocation();
                    if (isRefreshAnim) {
                        Toast.makeText(mContext, "获取实时位置失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else {
                // Here the listener receives a null AMapLocation, so implementations must check
                // for null before using it.
                locationFailure("获取失败", amapLocation);
                locationClient.stopLocation();
                if (isRefreshAnim) {
                    Toast.makeText(mContext, "获取实时位置失败", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };


    /**
     * Each call builds a new client and overwrites the field, so the one started before is stopped
     * first.
     */
    public void startLocation() {
        if (locationClient != null) locationClient.stopLocation();

        //初始化定位
        locationClient = new AMapLocationClient(mContext);
        //初始化定位参数
        locationOption = getDefaultOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }


    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();

        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(true);       // 设置gps优先
        mOption.setHttpTimeOut(30000);   // 设置网络请求超时时间为30秒
        mOption.setInterval(2000);       // 设置定位间隔为2秒
        mOption.setNeedAddress(true);    // 设置返回逆地理地址信息
        mOption.setOnceLocation(false);  // 设置为持续定位
        mOption.setOnceLocationLatest(false);  // 设置不等待wifi刷新
        // This setter is static, so the HTTPS choice applies to every AMap location client in the
        // process, not only to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS); // 设置网络请求的协议为HTTPS
        mOption.setSensorEnable(true);    // 设置使用传感器
        mOption.setWifiScan(true);       // 设置开启wifi扫描
        mOption.setLocationCacheEnable(true);   // 设置使用缓存定位
        return mOption;
    }


    /**
     * error is the fixed text passed in, not the SDK's error info; a caller that needs the code
     * reads it from amapLocation.
     */
    private void locationFailure(String error, AMapLocation amapLocation) {
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocation(0.0, 0.0, amapLocation, error, "");
        }

    }

    /**
     * This method is public and can be called directly; a direct call reaches the listener but
     * leaves the static coordinates unchanged.
     */
    public void locationSuccess(double longitude, double latitude, AMapLocation amapLocation, String address) {
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocation(longitude, latitude, amapLocation, "", address);
        }
    }

    public void setOnLocationListener(OnLocationListener listener) {
        this.mOnLocationListener = listener;
    }

    public interface OnLocationListener {
        void onLocation(double longitude, double latitude, AMapLocation amapLocation, String error, String address);
    }

}
