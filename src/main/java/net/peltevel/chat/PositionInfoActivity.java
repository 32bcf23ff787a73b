/*
 * Shows a full-screen map centred on and marking one point, with a back button at the top left and
 * a white panel at the bottom showing the point's title and subtitle. The title, subtitle and both
 * coordinates arrive together in the "param" intent extra, separated by semicolons. onCreate
 * parses it, builds the views, sets the location privacy flags, and starts a battery-saving
 * location client so the user's own position also shows. It then moves the camera and adds the
 * marker. The lifecycle overrides pass each event on to the MapView, and onDestroy also stops and
 * releases the location client.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.UITools;

public class PositionInfoActivity extends Activity {
    private MapView mMapView = null; //MapView对象
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;
    View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Expected form is "title;subtitle;latitude;longitude", for example "Office;Main
        // Road;31.2;121.4"; the first number is used as latitude.
        String value = getIntent().getStringExtra("param");
        if (value == null || value.length()<4) {
            // The fallback splits into four parts: empty title, empty subtitle, and -1, -1 as
            // coordinates. split keeps leading empty strings and drops only trailing ones.
            value = ";;-1;-1";
        }
        final String[] values = value.split(";");
        final String title = values[0];
        final String subTitle = values[1];
        final String xpos = values[2];
        final String ypos = values[3];
        final double xposition = Double.parseDouble(xpos);
        final double ypostion = Double.parseDouble(ypos);

        // Sizes in dp: buttonSize is the back button's square side, and IMSize / 3 (integer 5) is
        // how far the button is raised into the status bar area.
        int IMSize = 15;
        int buttonSize = 40;

        int w = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int h = getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Must be set before the first getDip2Pix call below.
        scale = getBaseContext().getResources().getDisplayMetrics().density;

        FrameLayout main = new FrameLayout(this);
        FrameLayout.LayoutParams mainparams = new FrameLayout.LayoutParams(w, h);
        mainparams.topMargin = 0;
        mainparams.bottomMargin = 0;
        main.setPadding(0, 0, 0, 0);
        main.setLayoutParams(mainparams);

        UITools.setStatusTransparent(this);
        // From API 23 the status bar icons are dark and content is laid out under the status bar;
        // the layout also extends under the navigation area when no navigation bar is flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MyApplication.isHasNavigationBar) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }

        //获取地图控件引用
        FrameLayout.LayoutParams mapParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mMapView = new MapView(this);
        mMapView.setLayoutParams(mapParam);
        // Set on the same params object after it was attached, so it still applies at layout time.
        mapParam.gravity = Gravity.BOTTOM;
        main.addView(mMapView);
        // The content view is set early; views added to main afterwards still appear.
        setContentView(main);

        int smallMargin = getDip2Pix(5);
        int topSpace = UITools.getStatusHeight(this);

        // 左上角返回键
        LinearLayout backButton = new LinearLayout(this);
        FrameLayout.LayoutParams bblp = new FrameLayout.LayoutParams(getDip2Pix(buttonSize), getDip2Pix(buttonSize));
        bblp.leftMargin = smallMargin;
        // Example at density 2.0 with a 48px status bar: 48 - (int)(5 * 2.0 + 0.5) = 38 px from
        // the top.
        bblp.topMargin = topSpace - getDip2Pix(IMSize/3);
        backButton.setLayoutParams(bblp);
        main.addView(backButton);

        ImageView backView = new ImageView(this);
        backView.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);
        // Rounded, semi-transparent dark background so the icon stays visible over any map tiles.
        backView.setBackground(UITools.createShape(getDip2Pix(10), "#40303030"));
        backView.setImageResource(R.drawable.mark1);
        LinearLayout.LayoutParams backparam = new LinearLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
        backparam.leftMargin = getDip2Pix(10);
        backparam.topMargin = getDip2Pix(5);
        backView.setLayoutParams(backparam);
        backButton.addView(backView);
        backButton.setOnClickListener(backClick);

        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mMapView.onCreate(savedInstanceState);
        // The privacy flags are set before the location client is built, and that constructor can
        // throw.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);

        try {
            //初始化定位
            mLocationClient = new AMapLocationClient(this);
        } catch (Exception e){
            // An early return here leaves only the map and back button: no label panel, camera
            // move or marker.
            return;
        }

        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Battery_Saving低功耗模式
        mLocationOption.setMockEnable(false);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(5000);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 开始定位，在onDestroy中停止
        mLocationClient.startLocation();

        //得到AMap对象
        AMap aMap = mMapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false); // 禁用地图上的缩放控件
        // Shows the user's own position as a blue dot next to the target marker.
        aMap.setMyLocationEnabled(true); // 显示当前位置
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        // 位置属性说明
        int labelHeight = MyApplication.getDip2Pix(60) + topSpace;
        LinearLayout labelView = new LinearLayout(this);
        labelView.setOrientation(LinearLayout.VERTICAL);
        labelView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams labelParam = new FrameLayout.LayoutParams(w, labelHeight);
        labelParam.gravity = Gravity.BOTTOM;
        labelView.setLayoutParams(labelParam);
        main.addView(labelView);
        // 15dp is used both as the top margin and as the left margin of the title.
        int topMargin = getDip2Pix(15);
        TextView name = new TextView(this);
        name.setSingleLine(true);
        // Both labels are the screen width minus 30dp; the title is single-line and the subtitle
        // wraps to at most two lines, with an ellipsis at the end.
        LinearLayout.LayoutParams step4Param = new LinearLayout.LayoutParams(w-MyApplication.getDip2Pix(30), MyApplication.getDip2Pix(20));
        step4Param.topMargin = topMargin;
        step4Param.leftMargin = topMargin;
        name.setLayoutParams(step4Param);
        name.setTextColor(Color.parseColor("#303030"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(title);
        labelView.addView(name);

        TextView subName = new TextView(this);
        subName.setMaxLines(2);
        LinearLayout.LayoutParams step5Param = new LinearLayout.LayoutParams(w-MyApplication.getDip2Pix(30), MyApplication.getDip2Pix(40));
        step5Param.topMargin = MyApplication.getDip2Pix(5);
        step5Param.leftMargin = topMargin;
        subName.setLayoutParams(step5Param);
        subName.setTextColor(Color.parseColor("#909090"));
        subName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subName.setEllipsize(TextUtils.TruncateAt.END);
        subName.setText(subTitle);
        labelView.addView(subName);

        toMapPoint(xposition, ypostion);

        addMarker(xposition, ypostion);
    }

    /**
     * 移动到指定点，并设置缩放比例
     */
    private void toMapPoint(double xposition, double ypostion) {
        AMap aMap = mMapView.getMap();
        // Camera target at the given point, zoom 18, tilt 0, bearing 30 degrees.
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(xposition, ypostion), 18, 0, 30));
        aMap.moveCamera(update);
    }

    /**
     * 在地图上添加marker
     */
    private void addMarker(double xposition, double ypostion) {
        AMap aMap = mMapView.getMap();
        LatLng latlng = new LatLng(xposition, ypostion);
        Marker marker = aMap.addMarker(new MarkerOptions().position(latlng));
        // Attaches 0 as the marker's data object.
        marker.setObject(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLocationClient is null when its construction failed in onCreate, hence both checks.
        if (mLocationClient!=null) mLocationClient.stopLocation();//停止定位
        mMapView.onDestroy(); //在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
        if (mLocationClient!=null) mLocationClient.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume(); //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause(); //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
    }

    /**
     * Screen density set in onCreate; getDip2Pix rounds dp * scale + 0.5 down, so 20dp at density
     * 3.0 gives 60 px.
     */
    protected float scale = 0;
    public int getDip2Pix(double dip) {
        return (int)(dip * this.scale + 0.5);
    }
}
