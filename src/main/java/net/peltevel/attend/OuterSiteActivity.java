/*
 * Shows the locations of one field-work record on an AMap map. onCreate reads a guid and a
 * starting latitude and longitude from the intent, builds a frame with a top bar and a map, starts
 * location updates and requests the record's rows over HTTP. doFetchAction parses the reply into
 * attendData and posts a message to the main-thread handler, which draws one marker per row tagged
 * with its index. Tapping a marker opens the detail panel for that row. The "选择" button, shown
 * only when there are several rows, opens an address list whose items recentre the map. The
 * activity's lifecycle calls are forwarded to the MapView.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.peltevel.attend.view.OuterAddrList;
import net.peltevel.attend.view.OuterDetail;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 外勤详情的页面。
 *
 */
public class OuterSiteActivity extends Activity implements HttpFetchAction {
    /**
     * Root frame of the page; showOuterDetail adds its panel here, so it must be set before any
     * marker can be tapped.
     */
    private FrameLayout mainView = null;
    private AddressList signObject = null;
    private MapView mMapView = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption mLocationOption = null;
    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;

    private TextView rightBtn = null;

    /**
     * Created on the first marker tap and reused after that.
     */
    private OuterDetail outerDetail = null;

    private HttpFetch httpFetch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        String guid = getIntent().getStringExtra("guid");
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");
        // parseDouble throws if either extra is missing or not numeric, so the caller must always
        // pass both as decimal strings.
        initLatitude = Double.parseDouble(latitude);
        initLongitude = Double.parseDouble(longitude);

        // 宽和高
        int width = this.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int height = this.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // 显示到的是FrameLayout
        FrameLayout contentView = new FrameLayout(this);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        contentParams.topMargin = 0;
        contentParams.bottomMargin = 0;
        contentView.setPadding(0, 0, 0, 0);
        contentView.setLayoutParams(contentParams);
        mainView = contentView;

        // 显示标题
        TopNavigator topView = TopNavigator.getTopNavigator(this);
        topView.setTitle("外勤详情");

        // 右边选择按钮，默认隐藏
        rightBtn = new TextView(this);
        rightBtn.setTextColor(Color.parseColor("#FFFFFF"));
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightBtn.setText("选择");
        rightBtn.setGravity(Gravity.CENTER);
        topView.setRightView(rightBtn);
        rightBtn.setOnClickListener(doSelect);
        rightBtn.setVisibility(View.INVISIBLE);

        contentView.addView(topView.getView());

        // 返回按钮
        topView.setBackOnClickListener(backClick);

        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);

        // 高德地图显示获取当前默认位置
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(initLatitude, initLongitude))
				.zoom(18).bearing(0).tilt(30).build();
		AMapOptions aMapOptions = new AMapOptions();
		aMapOptions.camera(cameraPosition);
        // The map gets the screen height minus the top bar, e.g. 2000 px screen and 150 px bar
        // gives a 1850 px map.
        int top = topView.getHeight() + 0;
        int mapHeight = height - top;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, mapHeight);
        mMapView = new MapView(this, aMapOptions);
        mMapView.setId(9001);
		mMapView.setLayoutParams(params);
		contentView.addView(mMapView);
        // The MapView keeps this same params object, so setting gravity after addView still takes
        // effect and pins the map to the bottom, under the bar.
        params.gravity = Gravity.BOTTOM;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setContentView(contentView);
        // The third argument equals top, the height the map leaves for the bar above it.
        ViewSizeObserve.createViewSizeObserve(contentView, 9001, height-mapHeight);

        mMapView.onCreate(savedInstanceState);

        try {
            //初始化定位
            mLocationClient = new AMapLocationClient(this);
        } catch (Exception e) {
            // If the location client cannot be built, onCreate stops here: the map is shown but
            // gets no location, no marker listener, no location source and no data fetch.
            return;
        }
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setMockEnable(false);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // Interval in milliseconds, so a fix is requested every 5 seconds.
        mLocationOption.setInterval(5000);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        // 开始定位
        mLocationClient.startLocation();

        AMap aMap = mMapView.getMap();
        // 隐藏缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE); // 定位

        // 单击MMaker。
        aMap.setOnMarkerClickListener(markerClickListener);

        // This source never forwards fixes to the listener; its only use is to centre the camera
        // on the intent's point the first time the map activates it.
        aMap.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener onLocationChangedListener) {
                // activate can be called again, for example after the map is paused and resumed;
                // the flag stops the camera from jumping back to the start point each time.
                if (!isInitPosition) {
                    isInitPosition = true;
                    toMapPoint(initLatitude, initLongitude);
                }
            }

            @Override
            public void deactivate() {
            }
        });

        // The reply is delivered to doFetchAction with type 1.
        String fetchURL = "fetch/loaddata.jsp?idx=58.1&guid=" + guid;
        httpFetch = new HttpFetch(fetchURL, this, 1);
        httpFetch.setNotUserHandler(true);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.setTitle("外勤明细");
        httpFetch.startTask();
    }


    /**
     * Placeholders; onCreate replaces both from the intent before the map or location source uses
     * them.
     */
    private double initLatitude = -1;
    private double initLongitude = -1;

    private boolean isInitPosition = false;

    /**
     * Jumps without animation to the point at the same zoom 18, bearing 0 and tilt 30 used for the
     * initial camera.
     */
    private void toMapPoint(double latitude, double longitude) {
        AMap aMap = mMapView.getMap();
        // 设置地图中心点以及缩放级别。
        CameraUpdate cameraupdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(latitude, longitude), 18, 0, 30));
        aMap.moveCamera(cameraupdate);
    }

    AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The handler stored the row index as the marker's object, so this maps a marker back
            // to its row in attendData.
            int index = (int)marker.getObject();
            // The bounds check skips markers whose index does not fit the current attendData.
            if (attendData != null && index < attendData.size()) {
                String[] item = (String[])attendData.get(index);
                double latitude = Double.parseDouble(item[0]);
                double longitude = Double.parseDouble(item[1]);
                showOuterDetail(item);
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLocationClient is null when its construction failed in onCreate. Location is stopped
        // before the map is destroyed, and the client is released last.
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
        }
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        if(null != mLocationClient){
            mLocationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mMapView.onSaveInstanceState(outState);
    }

    private OuterAddrList outerAddrList = null; // 地址选择的控制对象。

    /**
     * 显示外勤地址列表。
     */
    private void showOuterAddrList() {
        // The list is built only once and then hidden or shown again, so it keeps the attendData
        // it was given on the first open.
        if (outerAddrList != null) {
            outerAddrList.getView().setVisibility(View.VISIBLE);
            outerAddrList.doUpAnimation();
            return;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        outerAddrList = new OuterAddrList(this);
        outerAddrList.setAttendData(attendData);
        outerAddrList.setOnItemClickListener(onItemClickListener);
        // Added with addContentView, so the list covers the whole window, including the top bar.
        // The detail panel, by contrast, goes inside mainView.
        addContentView(outerAddrList.getView(), lp);
        outerAddrList.doUpAnimation();
    }

    // 选中地址后，地图移动到该点。
    private final OuterAddrList.OnItemClickListener onItemClickListener = new OuterAddrList.OnItemClickListener() {
        @Override
        public void itemClick(int index) {
            if (attendData != null && index < attendData.size()) {
                String[] item = (String[])attendData.get(index);
                double latitude = Double.parseDouble(item[0]);
                double longitude = Double.parseDouble(item[1]);
                toMapPoint(latitude, longitude);
            }
        }
    };

    @Override
    public void doFetchAction(int type, int okErr, String result) {
        try {
            // Each row is a String[] with latitude at 0 and longitude at 1. If parsing throws,
            // attendData keeps its previous value and the error is only printed.
            attendData = XmlParser.readXmlData(result);
            // With no rows no message is sent, so no markers appear and the select button stays
            // hidden.
            if (null == attendData || 0 == attendData.size()) {
                return;
            }

            // The work is handed to a handler on the main looper, so that the marker and button
            // changes happen on the UI thread whichever thread calls this.
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        } catch(Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 地图上显示每一个点。
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The select button is shown only for two or more rows; with one row the marker alone
            // is enough.
            if (attendData.size() > 1) {
                rightBtn.setVisibility(View.VISIBLE);
            }
            AMap aMap = mMapView.getMap();
            for (int i = 0; i < attendData.size(); i++) {
                String[] item = (String[])attendData.get(i);
                double latitude = Double.parseDouble(item[0]);
                double longitude = Double.parseDouble(item[1]);
                LatLng point = new LatLng(latitude, longitude);
                Marker marker = aMap.addMarker(new MarkerOptions().position(point));
                // The index i links this marker to attendData row i and is read back in
                // markerClickListener.
                marker.setObject(i);
            }
        }
    };

    /**
     * 单击退回先前页面。
     */
    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OuterSiteActivity.this.finish();
        }
    };

    /**
     * Null until a non-failing fetch. It is shared by the handler, the marker listener and the
     * address list.
     */
    private ArrayList<String[]> attendData = null;

    View.OnClickListener doSelect = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOuterAddrList();
        }
    };

    /**
     * 显示外勤详情对话框。
     * @param data
     */
    private void showOuterDetail(String[] data) {
        // Built and added to mainView on first use only; later taps just swap in the new row's
        // data.
        if (outerDetail == null) {
            outerDetail = new OuterDetail(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            View view = outerDetail.getView();
            view.setLayoutParams(params);
            mainView.addView(view);
        }
        outerDetail.setData(data);
        outerDetail.show();
    }
}
