/*
 * Lets the user pick a nearby place and returns it to the caller as "address;latitude;longitude".
 * The screen is built in code: a top bar with a close button and a "选择" button, with an AMap map
 * below it. A location client feeds fixes to onLocationChanged, which records the coordinates and
 * city code, zooms the map and starts an asynchronous POI search within 500 around the fix.
 * onPoiSearched fills addressList. That shared list backs the SendLocationList overlay opened by
 * "选择", and doSelect ends the activity with the chosen entry. A network-provider listener closes
 * the screen if that provider is disabled.
 */
package net.peltevel.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.tools.ViewSizeObserve;

/**
 * One instance serves as the AMap location listener, the map's location source and the POI search
 * listener, so all three callbacks share the fields below.
 */
public class LocationActivity extends Activity implements AMapLocationListener, LocationSource, PoiSearch.OnPoiSearchListener {
    /**
     * Root layout of the screen; the address overlay is added to it later, on top of the map.
     */
    private FrameLayout mainView = null;
    /**
     * Built lazily on the first tap of "选择" and then reused, so its list keeps tracking
     * addressList.
     */
    private SendLocationList sendLocationList = null;

    private MapView mMapView = null;
    /**
     * Supplied by the map in activate and cleared in deactivate; handing fixes to it is what draws
     * the my-location layer.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;


    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * On the first tap, builds the overlay at full screen width and the root's current height,
     * adds it to the root and binds addressList. Later taps only make the existing overlay visible
     * again. The slide-up animation runs on every tap.
     */
    private View.OnClickListener addressSelectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(sendLocationList == null){
                int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
                int height = mainView.getHeight();
                sendLocationList = new SendLocationList(LocationActivity.this, width, height);
                FrameLayout localView = sendLocationList.getView();
                mainView.addView(localView);
                // The same list instance is cleared and refilled by each POI search, so the
                // overlay shows the newest results once setListData is called again.
                sendLocationList.setListData(addressList);
            }else{
                sendLocationList.getView().setVisibility(View.VISIBLE);
            }
            sendLocationList.doUpAnimation();
        }
    };

    //返回格式: 地址;纬度;经度
    public void doSelect(String address){
        // Appends the last stored fix. For example, address "A;B" with fix 39.9, 116.4 yields
        // "A;B;39.9;116.4", so the caller reads the last two fields as coordinates. Both values
        // are 0 if no fix has arrived yet.
        StringBuilder sbAddress = new StringBuilder(address);
        sbAddress.append(";");
        sbAddress.append(latitude);
        sbAddress.append(";");
        sbAddress.append(longitude);

        Intent intent=new Intent();
        intent.putExtra("locationInfo", sbAddress.toString());
        // The caller receives result code 2022 together with the "locationInfo" extra.
        setResult(2022, intent);
        finish();
    }


    /**
     * Coordinates of the last accepted fix. They start at 0 and are also the centre of every POI
     * search.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * City code from the most recent successful fix; doSearch replaces null with an empty string.
     */
    private String cityCode = null;
    /**
     * Kept so that onPoiSearched can ignore results that belong to an older request.
     */
    private PoiSearch.Query query = null;
    /**
     * Each entry reads "city+district+title;city+district+snippet", as built in onPoiSearched.
     */
    private ArrayList<String> addressList = new ArrayList<String>();
    private PoiResult poiResult = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getBaseContext().getResources().getDisplayMetrics().heightPixels;

        FrameLayout mainContentLayout = new FrameLayout(this);
        FrameLayout.LayoutParams mainContentParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        mainContentParams.topMargin = 0;
        mainContentParams.bottomMargin = 0;
        mainContentLayout.setPadding(0, 0, 0, 0);
        mainContentLayout.setLayoutParams(mainContentParams);
        mainView = mainContentLayout;

        TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
        topNavigator.setBackName("关闭", true);
        topNavigator.setTitle("位置发送");
        TextView indexTextView = new TextView(this);
        indexTextView.setTextColor(Color.parseColor("#FFFFFF"));
        indexTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        indexTextView.setText("选择");
        indexTextView.setGravity(Gravity.CENTER);
        topNavigator.setRightView(indexTextView);
        indexTextView.setOnClickListener(addressSelectClick);
        mainContentLayout.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(backClick);

        // The map fills the screen height left below the top navigator.
        int mapViewHeight = screenHeight - topNavigator.getHeight() - 0;
        FrameLayout.LayoutParams mapViewParams = new FrameLayout.LayoutParams(screenWidth, mapViewHeight);
        mMapView = new MapView(this);
        // The same id is handed to ViewSizeObserve below, which finds the map view by it.
        mMapView.setId(9001);
        mMapView.setLayoutParams(mapViewParams);
        mainContentLayout.addView(mMapView);
        // Gravity is set after addView, but the params object is the one attached to the view, so
        // the map still sits at the bottom, under the navigator.
        mapViewParams.gravity = Gravity.BOTTOM;


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(mainContentLayout);

        // Passes the root, the map's id and the navigator's height (screen height minus map
        // height).
        ViewSizeObserve.createViewSizeObserve(mainContentLayout, 9001, screenHeight-mapViewHeight);

        // The map view must get its onCreate before getMap is used further down.
        mMapView.onCreate(savedInstanceState);
        // Privacy consent is recorded before the location client is constructed, as the AMap SDK
        // expects.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        // If construction throws, onCreate returns here, so no location option, listener or map
        // location source is set up and no fixes arrive.
        try {
            mLocationClient = new AMapLocationClient(this);
        }catch (Exception e){
            return;
        }
        mLocationOption = new AMapLocationClientOption();
        mLocationClient.setLocationListener(this);
        // Mock locations are refused for this client.
        mLocationOption.setMockEnable(false);
        //设置定位模式为AMapLocationMode.Battery_Saving，低功耗模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(5000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

        // Zoom buttons are hidden, and the map is wired to this class as its location source.
        AMap aMap = mMapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);// 禁止缩放

        // Registering this class as the source makes the map call activate and deactivate on it.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 可触发定位并显示定位层
        // 设置定位的类型为定位模式
        aMap.setMyLocationType(1);
    }

    /**
     * The client is stopped before it is destroyed. Both checks skip it if deactivate has already
     * destroyed it and set it to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mLocationClient != null){
            mLocationClient.stopLocation();//停止定位
        }

        mMapView.onDestroy();

        if (mLocationClient != null) {
            mLocationClient.onDestroy();//销毁定位客户端
        }
        // Removes the network-provider listener registered in initListener, if there is one.
        stopNetListener();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs the activity's lifecycle events forwarded to it, including resume,
        // pause and state saving.
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        mMapView.onSaveInstanceState(inState);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Only error code 0 is processed; any other code is only logged.
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                int locationType = amapLocation.getLocationType();//获取当前定位结果来源
                double nowLatitude = amapLocation.getLatitude();//获取纬度
                double nowLongitude = amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息

                // Forwards every successful fix to the map so that the location layer moves, even
                // when the coordinates have not changed.
                mListener.onLocationChanged(amapLocation);
                // The city code is refreshed on every fix, so the next search uses the latest
                // city.
                cityCode = amapLocation.getCityCode();
                // Identical repeated fixes stop here, so the zoom and the search run only when the
                // position actually changes.
                if(nowLatitude != latitude || nowLongitude != longitude){
                    double distance = 0;
                    // The distance stays 0 only when both stored values are -1. Otherwise it is
                    // measured from the previous stored point, which is (0, 0) before the first
                    // fix.
                    if(longitude == -1 && latitude == -1){
                        //距离是0
                    }else{
                        distance = UITools.getDistance(longitude, latitude, nowLongitude, nowLatitude);
                    }
                    latitude = nowLatitude;
                    longitude = nowLongitude;

                    AMap aMap = mMapView.getMap();
                    // The map is zoomed to level 16 on each position change.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                    // A search runs when no addresses are loaded yet, or when the distance from
                    // the previous fix exceeds 100. For example, a later move of 40 keeps the
                    // current list.
                    if(addressList.size() == 0 || distance > 100){
                        doSearch("");
                    }
                }
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                String errText = "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo();
                Log.e("AmapError",errText);
            }
        }
    }



    /**
     * Called by the map once setMyLocationEnabled(true) is in effect.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // This branch only runs when no client exists, for instance after deactivate has destroyed
        // it. It builds a new high-accuracy client without the interval or mock settings used in
        // onCreate.
        if (mLocationClient == null) {
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
            try {
                mLocationClient = new AMapLocationClient(this);
            }catch (Exception e){
                // If the client can't be built, the network listener is not registered either.
                return;
            }
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);

            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();

        }

        // Each call registers a new network-provider listener.
        initListener();
    }





    @Override
    public void deactivate() {
        // After this, location callbacks stop, and the next activate builds a fresh client.
        mListener = null;
        if(mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**
     * The search is asynchronous; results arrive in onPoiSearched. The keyword may be empty, which
     * the caller uses for a plain nearby search.
     */
    public void doSearch(String key){
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);
        if(cityCode == null){
            cityCode = "";
        }
        // Stored in the field so that the callback can check whether a result matches the newest
        // request.
        query = new PoiSearch.Query( key, "", cityCode);
        // At most 15 results are requested per page.
        query.setPageSize(15);//15条

        PoiSearch poiSearch = null;
        try {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);

            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // Results are limited to a 500 radius around the stored latitude and longitude.
            PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(latLonPoint, 500);
            poiSearch.setBound(searchBound);

            // If creating or starting the search throws, the error is swallowed and addressList
            // keeps its previous contents.
            poiSearch.searchPOIAsyn();
        }catch (Exception e){
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        //result表示poi搜索返回的结果信息，rcode表示返回结果的状态信息及说明
        if(rCode != 1000){
            // Any result code other than 1000 is ignored, and the old list stays in place.
            return;
        }
        if(result != null && result.getQuery() != null){
            //是否是同一条请求
            if(result.getQuery().equals(query)){
                poiResult = result;
                List<PoiItem>          poiItems = poiResult.getPois();//取得poiitem数据

                // The list is cleared even when the new result holds no POIs, which leaves the
                // overlay empty.
                addressList.clear();
                //遍历返回的poiitem数据，将POI信息存放到集合中
                StringBuilder sbAddressText = new StringBuilder();
                for(int i = 0; i < poiItems.size(); i++){
                    if(sbAddressText.length() > 0){
                        // A single builder is reused and emptied at the start of each item.
                        sbAddressText.delete(0,sbAddressText.length());
                    }
                    PoiItem poiItem = poiItems.get(i);
                    // Builds "city district title;city district snippet" from the item's fields.
                    // doSelect later appends the coordinates to such an entry.
                    sbAddressText.append(poiItem.getCityName()).append(poiItem.getAdName()).append(poiItem.getTitle()).append(";")
                            .append(poiItem.getCityName()).append(poiItem.getAdName()).append(poiItem.getSnippet());
                    addressList.add(sbAddressText.toString());
                }
                // Only pushes the list if the overlay has already been created; a newly created
                // overlay binds the list itself.
                if(sendLocationList != null){
                    sendLocationList.setListData(addressList);
                }
            }
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {
    }

    /**
     * Set in initListener, and read in stopNetListener only when networkListener is non-null, so
     * it is set whenever it is used.
     */
    private LocationManager lm;
    private LocationListener networkListener = null;

    public void initListener(){
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 通过移动网络获取位置
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkListener = new LocationListener() {

                public void onLocationChanged(Location location) {
                }

                public void onProviderDisabled(String provider) {
                    // Disabling the network provider closes the screen without setting a result.
                    finish();
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

            };

            // Without either location permission the method returns and nothing is registered,
            // although networkListener is already assigned.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Requests updates at most every 5000 ms and only after a move of 100 metres. Only the
            // provider-disabled callback does any work.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, networkListener);
        }
    }

    /** 销毁位置监听 */
    private void stopNetListener() {
        if(networkListener != null){
            lm.removeUpdates(networkListener);
        }
    }
}
