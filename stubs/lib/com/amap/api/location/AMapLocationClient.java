// Stand-in for the AMap location library (com.amap.api:location): the device's position (GPS) and
// AMap's location server are not here. This client answers on the main thread as soon as it is
// started, with the position of the system property "amap.location" ("latitude,longitude[,address]",
// set by a run with -Damap.location=... or by a test), or with error code 13 when none is set.
// Like the real client it answers again every interval until stopped, unless set to answer once.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    /** The system property that holds the position: "latitude,longitude[,address]". */
    public static final String POSITION = "amap.location";
    /** The error code of an answer without a position (the real client's "no fix" code). */
    public static final int NO_FIX = 13;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            if (listener != null) listener.onLocationChanged(locate());
            if (started && !option.isOnceLocation() && option.getInterval() > 0)
                handler.postDelayed(this, option.getInterval());
            else started = false;
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        handler.removeCallbacks(answer);
        handler.post(answer);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(answer);
    }

    /** Stops the client for good, as the real one also ends its local location service. */
    public void onDestroy() {
        stopLocation();
    }

    /** The answer the setting gives now. */
    private static AMapLocation locate() {
        String[] parts = System.getProperty(POSITION, "").split(",", 3);
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return new AMapLocation(0, "success", lat, lng, parts.length > 2 ? parts[2].trim() : "");
        } catch (RuntimeException e) {
            return new AMapLocation(NO_FIX, "no position: " + POSITION + " is not set", 0, 0, "");
        }
    }
}
