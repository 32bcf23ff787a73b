// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocationClient (served as
// com.amap.api:location, which gives no position here: its positions need a real device and
// AMap's servers); only the members this app calls. Positions come from the device's
// android.location.LocationManager (under Robolectric: the fixes a test gives to its
// ShadowLocationManager) and reach the listener on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private static boolean privacyContains = false;
    private static boolean privacyShown = false;
    private static boolean privacyAgreed = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started = false;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** The privacy terms must have been shown (and contain the location SDK) and agreed before a client is made. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("Context参数不能为null");
        if (!privacyContains || !privacyShown || !privacyAgreed) {
            throw new Exception("请先调用隐私合规接口updatePrivacyShow、updatePrivacyAgree");
        }
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Takes effect at the next startLocation. */
    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    /**
     * Listens to the device's providers of the option's mode, at the option's interval; the last
     * known fix of those providers comes first. Without location permission, or with none of the
     * providers switched on, the listener gets error 12 instead.
     */
    public void startLocation() {
        if (started) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fail(12, "缺少定位权限");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) providers.add(LocationManager.GPS_PROVIDER);
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) providers.add(LocationManager.NETWORK_PROVIDER);
        Location last = null;
        for (String provider : providers) {
            if (!manager.isProviderEnabled(provider)) continue;
            manager.requestLocationUpdates(provider, option.getInterval(), 0, deviceListener, Looper.getMainLooper());
            started = true;
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        if (!started) {
            fail(12, "定位服务没有开启");
            return;
        }
        if (last != null) {
            final Location first = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(first);
                }
            });
        }
    }

    public void stopLocation() {
        if (!started) return;
        started = false;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(deviceListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location location) {
        if (!started || listener == null) return;
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        if (mock && !option.isMockEnable()) {
            listener.onLocationChanged(new AMapLocation(15, "当前返回位置为模拟软件返回"));
            return;
        }
        listener.onLocationChanged(new AMapLocation(location));
    }

    private void fail(final int code, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(new AMapLocation(code, info));
            }
        });
    }
}
