/*
 * Tracks the device position for the attendance screen through two independent sources and reports
 * to the owning DailyAttend. Android LocationManager listeners (GPS, network) keep the latest fix
 * in mLocation, which the latitude and longitude getters read. The AMap client pushes each
 * successful fix straight to DailyAttend.ampLocationUpdate without touching mLocation. init must
 * run first, with location permission granted, because it creates locationManager and registers
 * everything; setEnableGPS only matters if called before init. stop and stopAmpLocation release
 * the two sources separately.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapsInitializer;

import net.peltevel.common.UITools;

public class AttendLocation implements AMapLocationListener {
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;
    private DailyAttend attend = null;
    private Location mLocation;
    private boolean isEnableGPS = true;
    private Activity activity;
    private LocationManager locationManager;
    private LocationListener networkListener = null;

    /**
     * Returns -1 as the "no fix" value, both before any fix arrives and after the GPS provider is
     * disabled.
     */
    public double getLatitude(){
        if(mLocation !=null){
            return mLocation.getLatitude();
        }
        return -1;
    }

    /**
     * Read only inside init, so changing it after init has no effect on which listeners are
     * registered.
     */
    public void setEnableGPS(boolean isGPS){
        isEnableGPS = isGPS;
    }

    public double getLongitude(){
        if(mLocation !=null){
            return mLocation.getLongitude();
        }
        return -1;
    }

    /**
     * GPS listener, registered by init only in its GPS-only branch.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            // Seeds the position from the re-enabled provider's cached fix, keeping the previous
            // value when the provider has none.
            Location location = locationManager.getLastKnownLocation(s);
            if(location!=null){
                mLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String s) {
            // Clearing the fix makes both getters fall back to -1 until a new location arrives.
            mLocation = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // The first GPS fix retires the network listener so GPS alone feeds mLocation
            // afterwards; networkListener is non-null only after initNetLocation has run.
            if(networkListener!=null){
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
        }
    };

    public AttendLocation(DailyAttend attend){
        this.attend = attend;
    }

    public void init(Activity ac){
        // Without location permission, init returns before activity and locationManager are set,
        // so no source is started.
        if(!UITools.isGrantLocation(ac)) {
            return;
        }
        activity = ac;
        locationManager = (LocationManager)ac.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The GPS listener (5000 ms, 50 m) is used only when GPS is allowed and enabled and the
        // network provider is off. With both providers on, this branch is skipped and
        // initNetLocation below handles updates instead.
        if(isEnableGPS==true && isGPS==true && isNet==false) {
            mLocation = locationManager.getLastKnownLocation(getProvider());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 50, mLocationListener);
        }
        /**地图库权限**/
        AMapLocationClient.updatePrivacyShow(ac, true, true);
        // Privacy display and consent are recorded before initAmpLocation constructs the AMap
        // client.
        AMapLocationClient.updatePrivacyAgree(ac, true);
        initAmpLocation();

        // With network location off, the settings prompt appears only for a positive
        // attend.distance; with distance 0 or less nothing more happens.
        if(isNet==false) {//網絡定位没有启动
            if(attend.distance>0) {
                confirmSetting();
            }
        }else{
            initNetLocation();
        }
    }

    /**
     * 停止定位
     */
    public void stopAmpLocation(){
        // 停止定位
        if(mLocationClient!=null) {
            mLocationClient.stopLocation();
        }
    }

    /**
     * If the client constructor throws, the error is logged and mLocationClient stays null, so
     * stopAmpLocation becomes a no-op. Options are applied to the client before startLocation,
     * with mock locations refused, battery-saving mode and a 5000 ms interval.
     */
    private void  initAmpLocation(){
        //初始化client
        try {
            mLocationClient = new AMapLocationClient(activity);
        }catch(Exception ex){
            Log.e("test1", ex.getMessage());
            return;
        }
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();
        // 不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位监听
        mLocationClient.setLocationListener(this);
        // 低功耗模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // 定位间隔
        mLocationOption.setInterval(5000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * 启动网络定位
     */
    protected void initNetLocation(){
        // Seeds mLocation with the best enabled provider's cached fix, which may be null, so the
        // getters have a value before the first network update.
        mLocation = locationManager.getLastKnownLocation(getProvider());
        networkListener = new LocationListener() {
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
                // Losing the network provider is reported to DailyAttend through disAttend.
                attend.disAttend();
            }

            @Override
            public void onLocationChanged(Location location) {
                // Null updates are ignored so an existing fix is not lost.
                if(location!=null){
                    mLocation = location;
                }
            }
        };
        // A failed registration is only logged; mLocation then keeps the seeded value.
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, networkListener);
        }catch(Exception ex){
            Log.e("test1","locationManager.requestLocationUpdates:"+ex.getMessage());
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Only error code 0 counts as success; any other code is dropped silently, and
            // DailyAttend receives no update for it.
            if (amapLocation.getErrorCode() == 0) {
                amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                double latitude = amapLocation.getLatitude();
                double longitude = amapLocation.getLongitude();
                attend.ampLocationUpdate(latitude, longitude);
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Confirming opens the system location
     * settings with request code 3000, which DialyAttendActivity.onActivityResult matches to call
     * dailyAttend.initNetLocation; cancelling does nothing.
     */
    private void confirmSetting(){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("网络定位没有开启，需要设置吗？");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(intent, 3000);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface param1DialogInterface, int param1Int) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unregisters the GPS and network listeners only; the AMap client keeps running until
     * stopAmpLocation is called.
     */
    public void stop(){
        if(locationManager!=null && mLocationListener !=null){
            locationManager.removeUpdates(mLocationListener);
        }
        if(networkListener!=null){
            locationManager.removeUpdates(networkListener);
        }
    }

    /**
     * Picks the best currently enabled provider for fine accuracy at low power, with cost allowed
     * and no altitude or bearing needed.
     */
    private String getProvider(){
        Criteria cri = new Criteria();
        cri.setAccuracy(Criteria.ACCURACY_FINE);
        // 不要求海拔
        cri.setAltitudeRequired(false);
        // 不需要方位
        cri.setBearingRequired(false);
        // 允许产生费用
        cri.setCostAllowed(true);
        // 使用省电模式
        cri.setPowerRequirement(Criteria.POWER_LOW);

        return locationManager.getBestProvider(cri, true);
    }

}
