/*
 * Field check-in screen: a full-screen map under a top navigation bar, driven by an AMap location
 * client that is also the map's location source. Each successful fix moves the blue dot, and the
 * first fix, or any move of more than 100 from the last stored point, starts a 500 m nearby
 * point-of-interest search. The results become address strings shown in an AddressList panel
 * opened by the "签到" button. Once setSign has been called, leaving through the back key or the
 * back button returns result 3355. A network-provider listener closes the screen if that provider
 * is disabled.
 */
package net.peltevel.attend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.amap.api.maps.UiSettings;
import com.amap.api.services.core.AMapException;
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
 * Acts as its own AMap location listener, map location source and POI search listener, so all
 * three kinds of callback update the same fields.
 */
public class OuterAttendActivity extends Activity implements AMapLocationListener, LocationSource,
        PoiSearch.OnPoiSearchListener {
    private FrameLayout mainView = null;
    private AddressList signObject = null;
    //地图相关字段
    private MapView mMapView = null;
    private OnLocationChangedListener mListener;
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;

    /**
     * Set through setSign; it controls whether result 3355 is returned on exit.
     */
    private boolean isHasSign = false;

    public void setSign(){
        isHasSign = true;
    }

    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Key code 4 is the back key; the result is set before the default handling finishes the
        // activity.
        if ((paramInt == 4) &&
                (this.isHasSign)) {
            //当点击"外勤签到"中，"返回"按钮时，如果签到成功，需要给回值
            setResult(3355);
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isHasSign==true) {
                //当点击“外勤签到”中，“返回”按钮，如果签到成功，需要给回值
                setResult(3355);
            }
            finish();
        }
    };
    /**
     * The first tap builds the address panel at screen size, attaches it to mainView and fills it
     * with the current addresses. Later taps only make it visible again. Both paths then run the
     * slide-up animation.
     */
    private final View.OnClickListener signClick = new View.OnClickListener(){
        public void onClick(View param1View) {
            if (signObject == null) {
                int i = getBaseContext().getResources().getDisplayMetrics().widthPixels;
                int j = getBaseContext().getResources().getDisplayMetrics().heightPixels;
                signObject = new AddressList(OuterAttendActivity.this,i,j);
                FrameLayout frameLayout = signObject.getView();
                mainView.addView(frameLayout);
                // If no search has finished yet the list is empty here; onPoiSearched refreshes
                // the panel when results arrive.
                signObject.setListData(addressList);
            } else {
                signObject.getView().setVisibility(View.VISIBLE);
            }
            signObject.doUpAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
        //绘制布局
        //绘制界面
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        frameLayout.setPadding(0,0,0,0);
        frameLayout.setLayoutParams(lp);
        mainView = frameLayout;
        //绘制导航
        TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
        topNavigator.setTitle("外勤签到");
        TextView textView = new TextView(this);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        textView.setText("签到");
        textView.setGravity(Gravity.CENTER);
        topNavigator.setRightView(textView);
        textView.setOnClickListener(signClick);
        frameLayout.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(backClick);
        /**地图库权限**/
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        //绘制地图
        int mapHeight = height-topNavigator.getHeight()-0;
        int tool = height-mapHeight;
        lp = new FrameLayout.LayoutParams(width,mapHeight);
        mMapView = new MapView(this);
        // 9001 is the id ViewSizeObserve uses to find the map view inside frameLayout.
        mMapView.setId(9001);
        mMapView.setLayoutParams(lp);
        frameLayout.addView(mMapView);
        // Mutates the params object already attached to mMapView, so the bottom gravity applies at
        // the next layout.
        lp.gravity = Gravity.BOTTOM;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(frameLayout);
        ViewSizeObserve.createViewSizeObserve(frameLayout,9001,tool);
        // The MapView must receive onCreate here and the matching lifecycle calls in onResume,
        // onPause, onSaveInstanceState and onDestroy.
        mMapView.onCreate(savedInstanceState);// 此方法须覆写，虚拟机需要在很多情况下保存地图绘制的当前状态。
        // If the client cannot be created, onCreate returns before the location source is set, so
        // the map shows no location and no search runs.
        try {
            mLocationClient = new AMapLocationClient(this);
        }catch(Exception ex){
            return;
        }
                //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mLocationClient.setLocationListener(this);
        // 不允许模拟位置
        mLocationOption.setMockEnable(false);
        // 低功耗模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // 定位间隔
        mLocationOption.setInterval(5000);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.startLocation();

        // Because mLocationClient already exists when the map calls activate, activate only stores
        // the listener and starts the network listener; the battery-saving 5000 ms client built
        // above stays in use.
        AMap aMap = mMapView.getMap();
        UiSettings settings = aMap.getUiSettings();
        //不显示缩放按钮
        settings.setZoomControlsEnabled(false);
        //设置定位数据源并显示定位组件
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        //设置定位蓝点的显示类型
        aMap.setMyLocationType(1);
    }

    @Override
    protected void onDestroy() {
        // The client is stopped before the map is destroyed and destroyed after it; the network
        // listener is removed last.
        super.onDestroy();
        // 销毁定位客户端，同时销毁本地定位服务。
        if(mLocationClient!=null) {
            mLocationClient.stopLocation();
        }
        if(mMapView!=null) {
            mMapView.onDestroy();
        }
        if(mLocationClient!=null) {
            mLocationClient.onDestroy();//销毁定位客户端。
        }
        stopNetListener();
    }

    @Override
    protected void onResume(){
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView. onSaveInstanceState (outState)，保存地图当前的状态
        mMapView.onSaveInstanceState(outState);
    }

    private LocationManager locationManager;
    // 当前坐标
    private double latitude = 0f;
    private double longitude = 0f;
    private String cityCode = null;
    /**按距离搜所**/
    private com.amap.api.services.poisearch.PoiSearch.Query query = null;
    /**
     * Holds the formatted addresses from the latest matching POI search; the same list object is
     * given to the address panel.
     */
    private ArrayList<String> addressList = new ArrayList<String>();
    private PoiResult poiResult = null;

    private LocationListener networkListener = null;

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }
    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Failed searches and results for an older query are ignored, so only the most recent
        // doSearch updates the list.
        if (rCode != AMapException.CODE_AMAP_SUCCESS){
            return;
        }
        if(result==null){
            return;
        }else if(result.getQuery()==null){
            return;
        }else if (result.getQuery().equals(query)) {// 是否是同一条
            poiResult = result;
            // Only the first page is used, which holds at most the 15 items set as the page size
            // in doSearch.
            List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
            addressList.clear();
            // One builder is reused and cleared for each item. Each entry joins city, district and
            // title with no separator, so "A", "B" and "C" become "ABC".
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<poiItems.size();i++){
                if(sb.length()>0){
                    sb.delete(0,sb.length());
                }
                PoiItem item = poiItems.get(i);
                sb.append(item.getCityName());
                sb.append(item.getAdName());
                sb.append(item.getTitle());
                addressList.add(sb.toString());
            }
            // If the panel has not been opened yet, it takes addressList when first created
            // instead.
            if(signObject!=null){
                signObject.setListData(addressList);
            }
        }
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                double latitude = amapLocation.getLatitude();
                double longitude = amapLocation.getLongitude();
                amapLocation.getAccuracy();//获取精度信息
                // Passes the fix to the map so the blue location dot moves.
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                cityCode = amapLocation.getCityCode();
                // A fix at the same coordinates as the stored ones skips the distance check and
                // the search.
                if(latitude!=this.latitude || longitude!=this.longitude) {
                    double distance = 0;
                    if(this.longitude!=-1 ||this.latitude!=-1){
                        distance = UITools.getDistance(this.longitude,this.latitude,longitude,latitude);
                    }
                    this.latitude = latitude;
                    this.longitude = longitude;
                    mMapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(16));
                    //如果有一定距离的偏差时才取得数据
                    if(addressList.size()==0 || distance>100) {
                        // An empty keyword makes this a plain nearby search around the stored
                        // coordinates.
                        doSearch("");
                    }
                }
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // A client is created here only when none exists, for example after deactivate; that
        // client uses high-accuracy mode with the default interval.
        mListener = onLocationChangedListener;
        if (mLocationClient == null) {
            try {
                mLocationClient = new AMapLocationClient(this);
            }catch(Exception ex){
                return;
            }
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mLocationClient.startLocation();

        }
        // The network listener is re-registered on every activation.
        initListener();
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Destroying and nulling the client means the next activate builds a fresh one.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    /**搜索
     * 查询
     */
    public void doSearch(String keyword)
    {
        // Privacy consent is recorded before PoiSearch is constructed.
        ServiceSettings.updatePrivacyShow(this,true,true);
        ServiceSettings.updatePrivacyAgree(this,true);
        // A missing city code is replaced by an empty string, so the search relies on the bound
        // instead.
        if(cityCode==null){
            cityCode = "";
        }
        query = new com.amap.api.services.poisearch.PoiSearch.Query(keyword, "", cityCode);
        query.setPageSize(15);// 设置每页最多返回多少条poiitem
        try {
            com.amap.api.services.poisearch.PoiSearch poiSearch = new PoiSearch(OuterAttendActivity.this, query);
            poiSearch.setOnPoiSearchListener(this);
            // The search centres on the last stored coordinates with a 500 m radius.
            LatLonPoint lp = new LatLonPoint(this.latitude, this.longitude);
            //设置周边搜索的中心点以及区域
            poiSearch.setBound(new com.amap.api.services.poisearch.PoiSearch.SearchBound(lp,500));//设置周边搜索区域（中心点与半径的设置）
            // Runs asynchronously and answers through onPoiSearched; construction or start errors
            // are only logged.
            poiSearch.searchPOIAsyn();
        }catch(Exception ex){
            Log.e("AmapError", "poi search Error", ex);
        }
    }

    /**
     * 地址位置发生变化时启动通知
     */
    public void initListener(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, no listener is registered and disabling it later cannot
        // close the screen.
        boolean isNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(isNet) {
            // Removing the previous listener before replacing it prevents duplicate registrations
            // across repeated activations.
            stopNetListener();
            networkListener = new LocationListener() {
                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onLocationChanged(Location location) {
                }

                @Override
                public void onProviderDisabled(String s) {
                    // The listener exists only to close the screen when network location is turned
                    // off; location updates themselves are ignored.
                    finish();
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }
            };
            // Either fine or coarse permission is enough; with neither, the listener is created
            // but never registered.
            int code = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if(code!= PackageManager.PERMISSION_GRANTED) {
                code = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if(code!=PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, networkListener);
        }
    }

    private void stopNetListener(){
        // networkListener is assigned only in initListener after locationManager is set, so the
        // manager is non-null here whenever the listener is.
        if(networkListener!=null){
            locationManager.removeUpdates(networkListener);
        }
    }
}
