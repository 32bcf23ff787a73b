/*
 * Gathers static helpers used across the screens: rounded background shapes, approval-status
 * badges and text, status and navigation bar sizes and transparency, runtime permission checks,
 * battery optimisation status and the distance between two coordinates. The permission checks
 * request whatever is missing and return false at once, and the outcome later reaches the
 * activity's onRequestPermissionsResult under the matching request code. The badge methods look
 * their code up in a shared status table and fall back to showing the code itself in grey.
 */
package net.peltevel.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.peltevel.MyApplication;

/**
 * 界面和设备相关的工具方法：背景形状、状态栏/导航栏、审批状态、权限检查、距离计算。
 */
public final class UITools {
    /**
     * 权限申请的请求码，与各Activity的onRequestPermissionsResult一致：
     * 999 照片访问，2002 相机，9011 定位。
     */
    public static final int REQUEST_STORAGE = 999;
    public static final int REQUEST_CAMERA = 2002;
    public static final int REQUEST_LOCATION = 9011;
    /**
     * The voice request code is private, unlike the others, so activities cannot compare against
     * it by name.
     */
    private static final int REQUEST_VOICE = 2003;

    /**
     * 审批状态：代码、圆圈内的字、完整文字、颜色。
     */
    private static final String[][] CHECK_STATUS = {
            {"0", "审", "审批中", "#F5A623"},
            {"1", "通", "已通过", "#2DBE60"},
            {"2", "否", "未通过", "#F04B4B"},
            {"3", "退", "已退回", "#A0A0A0"}
    };
    private static final String UNKNOWN_STATUS_COLOR = "#909090";

    private static final double EARTH_RADIUS = 6378137.0; // 地球半径(米)

    private UITools() {
    }

    /**
     * 圆角矩形，radius为圆角半径(px)，color形如"#RRGGBB"或"#AARRGGBB"。
     */
    public static GradientDrawable createShape(int radius, String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        // Color.parseColor throws on a malformed colour string.
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    /**
     * 带边框的圆角矩形，strokeWidth为边框宽度(px)。
     */
    public static GradientDrawable createShape(int radius, String color, String strokeColor, int strokeWidth) {
        GradientDrawable drawable = createShape(radius, color);
        // The stroke is drawn on top of the fill built by the two-argument overload.
        drawable.setStroke(strokeWidth, Color.parseColor(strokeColor));
        return drawable;
    }

    /**
     * radii依次为左上、右上、右下、左下四个角的x、y半径(共8个)。
     */
    public static GradientDrawable createShape(float[] radii, String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Eight values are two per corner; for example {r,r,r,r,0,0,0,0} rounds only the top two
        // corners.
        drawable.setCornerRadii(radii);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    private static String[] findCheckStatus(String code) {
        for (String[] status : CHECK_STATUS) {
            if (status[0].equals(code)) return status;
        }
        // null means an unknown code; both setCheckStatus methods then show the code as is in the
        // grey fallback colour.
        return null;
    }

    /**
     * 审核状态圈圈：一个字加彩色圆形背景。空值不显示，未知代码原样显示。
     */
    public static void setCheckStatus(TextView view, String code) {
        if (code == null || "".equals(code)) {
            view.setText("");
            // Clearing the background too keeps a reused list row from showing the previous item's
            // badge.
            view.setBackground(null);
            return;
        }
        String[] status = findCheckStatus(code);
        // 8 dp in pixels, rounded to nearest: density 3 gives 24.5, truncated to 24.
        int radius = (int) (8 * view.getResources().getDisplayMetrics().density + 0.5f);
        if (status == null) {
            view.setText(code);
            view.setBackground(createShape(radius, UNKNOWN_STATUS_COLOR));
        } else {
            view.setText(status[1]);
            view.setBackground(createShape(radius, status[3]));
        }
    }

    /**
     * 审批状态文字，只用颜色区分。空值不显示，未知代码原样显示。
     */
    public static void setCheckStatus1(TextView view, String code) {
        if (code == null || "".equals(code)) {
            // Only the text is cleared here; the text colour stays as it was.
            view.setText("");
            return;
        }
        String[] status = findCheckStatus(code);
        if (status == null) {
            view.setText(code);
            view.setTextColor(Color.parseColor(UNKNOWN_STATUS_COLOR));
        } else {
            view.setText(status[2]);
            view.setTextColor(Color.parseColor(status[3]));
        }
    }

    /**
     * 系统状态栏高度(px)
     */
    public static int getStatusHeight(Activity activity) {
        //获取status_bar_height资源的ID
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // The id comes from the platform's own dimension resources, so the value follows the
        // device.
        return res.getDimensionPixelSize(resourceId);
    }

    /**
     * 系统导航栏高度(px)
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }

    /**
     * 状态栏透明，内容绘制到状态栏下面。
     */
    public static void setStatusTransparent(Activity activity) {
        Window window = activity.getWindow();
        // Clears translucency first, because the translucent flag would overlay its own shade
        // instead of the transparent colour set below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Content drawn under the bar means the caller has to add the top padding itself.
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 状态栏半透明，内容从屏幕顶部开始；返回状态栏高度(px)，调用者在顶部留出这段空间。
     */
    public static int setTopTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        return getStatusHeight(activity);
    }

    /**
     * 导航条(标题栏、底部按钮栏)的最小高度：48dp，与TopNavigator一致。
     */
    public static int getMinNavigatorBarHeight(Activity activity) {
        float scale = activity.getResources().getDisplayMetrics().density;
        // 48 dp rounded to nearest: density 2.75 gives 132.5, truncated to 132.
        return (int) (48 * scale + 0.5f);
    }

    /**
     * 检查权限，缺少的权限向用户申请。全部已授权时返回true。
     */
    private static boolean isGrant(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> lack = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                lack.add(permission);
            }
        }
        // When every permission is granted nothing is requested and the caller can go on at once.
        if (lack.size() == 0) return true;
        // Only the missing permissions are asked for; false here means the answer comes later
        // through onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, lack.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * 存储读写权限(Android 13起为读取图片权限)，未授权时申请。
     */
    public static boolean isGrantExternalRW(Activity activity) {
        String[] permissions;
        // From Android 13 image access uses READ_MEDIA_IMAGES instead of the storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return isGrant(activity, permissions, REQUEST_STORAGE);
    }

    /**
     * 相机权限，未授权时申请。
     */
    public static boolean isGrantCamera(Activity activity) {
        return isGrant(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * 定位权限(精确或大致位置之一即可)，未授权时申请。
     */
    public static boolean isGrantLocation(Activity activity) {
        // Either fine or coarse location is enough; only when both are missing are both requested,
        // leaving the user free to grant just one.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        return false;
    }

    /**
     * 录音权限，未授权时申请。
     */
    public static boolean isGrantVoice(Activity activity) {
        return isGrant(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE);
    }

    /**
     * 是否已忽略电池优化(API 23以下返回false)
     */
    public static boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        // Uses the application context, so it needs no activity.
        Context context = MyApplication.getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * 两个经纬度之间的球面距离(米)
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        // Haversine formula on a sphere with the equatorial radius; note longitude comes first in
        // the parameters.
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Example: same longitude, latitudes 0 and 1 degree gives s = 0.0174533 rad, times 6378137
        // about 111319 metres.
        return s * EARTH_RADIUS;
    }
}
