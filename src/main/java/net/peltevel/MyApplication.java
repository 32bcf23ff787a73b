/*
 * Application object that, once the saved _Privacy_ value equals "3", tracks whether the app is in
 * the foreground, clears the launcher badge when the user returns, and initialises the push
 * helpers, the crash handler and the notification channel. Foreground state comes from activity
 * callbacks, screen-off broadcasts and memory trims, and each switch between background and
 * foreground is reported through a one-shot HttpQueryV2 request. It also keeps the font scale at
 * its default and gives static access to the application, its context, the display density and the
 * navigation bar check.
 */
package net.peltevel;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;

import net.peltevel.chat.ChatDraftManage;
import net.peltevel.chat.ChatList;
import net.peltevel.common.NotificationUtils;
import net.peltevel.common.exception.GlobalException;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.AndroidWebSocket;
import net.peltevel.main.MainPageActivity;
import net.peltevel.push.HuaWei;
import net.peltevel.push.OppoPush;
import net.peltevel.push.VivoPushReceiver;
import net.peltevel.push.XioaMi;

public class MyApplication extends Application {
    /**
     * Set by screen-off, by UI-hidden memory trims and by the stop of the front activity; cleared
     * only in onActivityResumed, which also reports the return.
     */
    private boolean background = false;
    public boolean isBackground(){
        return background;
    }

    public boolean isHuaWei(){
        String manufacturer = Parameter.getManufacturer();
        if (manufacturer == null || manufacturer.length() <= 0){
            manufacturer = "unknown";
        }else{
            manufacturer = manufacturer.toLowerCase();
        }
        return (manufacturer.contains("HUAWEI") || manufacturer.contains("OCE") ||
                manufacturer.contains("huawei") || manufacturer.contains("honor"));
    }

    /**
     * Class name of the most recently resumed activity; this default holds until the first resume.
     */
    private static String runActivityName = "net.peltevel.activity.StartActivity";
    public static String getLastActivityName(){
        return runActivityName;
    }
    private static String bgActivityName = "";
    public static String getBgActivityName(){
        return bgActivityName;
    }


    public static boolean isHaveBadge = true; // 华为有角标，默认true
    public static String lock="1";
    private boolean isClearBadge = true;
    /**
     * True only when isHuaWei matches and the launcher package named here reports a versionCode of
     * at least 63029; without a context the result is false.
     */
    private boolean isHuaweiBadge(){
        boolean hasBadge = isHuaWei(); // 华为需判断版本
        if(hasBadge && context!=null) {
            try{
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
                int vCode = packageInfo.versionCode;
                hasBadge = (vCode>=63029);
            }catch (Exception e){}
        } else {
            hasBadge = false;
        }
        return hasBadge;
    }
    //将dip或dp值转换为px值，保证尺寸大小不变
    private static float scale=1.0f;
    /**
     * Rounds to the nearest pixel using the density stored in onCreate: 8 dp at density 2.75 gives
     * 22 + 0.5, which truncates to 22. Before onCreate the scale is 1.
     */
    public static int getDip2Pix(double dipValue)
    {
        return (int) (dipValue * scale + 0.5);
    }

    /**
     * Does nothing until MainPageActivity.isAuth is set. On the launcher path, isClearBadge allows
     * one clear per return to the foreground, and it is set to false before the provider call, so
     * a failed call is not retried until the next return. When that path does not apply,
     * isClearBadge stays true and the VivoPushReceiver or OppoPush badge is reset on every call.
     */
    public void clearBadge(){
        if(! MainPageActivity.isAuth)return;
        if(isClearBadge && isHuaweiBadge()){
            isClearBadge = false;
            try{
                /****** 华为 *******/
                Bundle extra = new Bundle();
                extra.putString("package","net.peltevel");
                extra.putString("class", "net.peltevel.activity.StartActivity");
                extra.putInt("badgenumber", 0);
                getApplicationContext().getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
                // isHaveBadge is written while holding the public static lock object.
                synchronized (MyApplication.lock){
                    isHaveBadge = false;
                }
            }catch (Exception e){
            }
        }
        if (isClearBadge){
            if(VivoPushReceiver.isVivo())
                VivoPushReceiver.setBadge(getApplicationContext(), 0);
            else if(OppoPush.isOppo())
                OppoPush.setBadge(getApplicationContext(), 0);
        }
    }
    /**
     * Sets the static HttpQueryV2 background flag first, then starts a single non-looping query.
     * When the app moves to the background, an open ChatList is also told to check notices.
     */
    private void notifyBackground(boolean _background){
        HttpQueryV2 hq = new HttpQueryV2(this);
        hq.setLoopRun(false);
        HttpQueryV2.setBackground(_background);
        hq.start();
        if(_background){
            if(ChatList.isOpen()){
                ChatList.setCheckNotice();
            }
        }
    }
    private static MyApplication instance;
    private static Context context;

    public static MyApplication getInstance() {
        return instance;
    }

    public static HttpQueryV2 httpQuery = null;
    public static AndroidWebSocket webSocket = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        scale = context.getResources().getDisplayMetrics().density;
        // The remaining setup runs only when the stored _Privacy_ value is exactly "3"; otherwise
        // onCreateInit has to be called later, and its _isInit guard makes repeated calls return
        // at once.
        SharedPreferences config = getBaseContext().getSharedPreferences("peltevel",0);
        if(!"3".equals(config.getString("_Privacy_",""))){
            return;
        }else{
            onCreateInit();
        }
    }
    private boolean _isInit = false;
    public boolean isInit(){
        return _isInit;
    }
    public void onCreateInit(){
        if(_isInit)return;
        _isInit = true;
        isHasNavigationBar = checkDeviceHasNavigationBar(context);
        Thread.setDefaultUncaughtExceptionHandler(GlobalException.getInstance());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // 当前在屏幕最前端的activity
            @Override
            public void onActivityResumed(Activity activity) {
                // A resume counts as entering the foreground only if the background flag was set;
                // the badge check runs on every resume.
                runActivityName = activity.getClass().getName();
                if(background){
                    notifyBackground(false);
                    background = false;
                    isClearBadge = true;
                    AndroidWebSocket.notifyValidConnect(); // 应用又处于可连接状态
                }
                clearBadge();
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            // 停止当前界面，那么app处于后台
            @Override
            public void onActivityStopped(Activity activity) {
                String currActivityName = activity.getClass().getName();
                // Only the stop of the most recently resumed activity counts. When A starts B, B
                // resumes before A stops, so A's stop no longer matches and the app stays in the
                // foreground.
                if(runActivityName!=null && runActivityName.equals(currActivityName)){
                    background = true;
                    bgActivityName = currActivityName;
                    notifyBackground(true);
                    if(MainPageActivity.isAuth){
                        ChatDraftManage.getInstance().saveDraftToDisk();
                    }
                }
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // 监听屏幕关闭、开启
        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen-off marks the app as in the background without sending a report; the next
                // activity resume then sends the foreground report and re-enables badge clearing.
                background = true;
            }
        }, screenOffFilter);
        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AndroidWebSocket.notifyValidConnect(); // 应用又处于可连接状态
            }
        }, screenOnFilter);
        HttpQueryV2.loadMobileAppId(this);

        HuaWei.init(this);
        XioaMi.init(this);
        VivoPushReceiver.init(this);
        OppoPush.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUtils(getBaseContext()).createNotificationChannel();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(level == TRIM_MEMORY_UI_HIDDEN){
            // 界面已隐藏，应用处于后台
            background = true;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources applies the reset below before the framework handles the new
        // configuration.
        if (newConfig.fontScale != 1) {//非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Any non-default font scale is replaced through setToDefaults, which resets the whole
     * configuration, so text ignores the system font size setting.
     */
    @Override public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    public static Context getContext(){
        return context;
    }
    public static boolean isHasNavigationBar = false;
    public static boolean isAutoLandScape = false;
    /**
     * 判断设备是否存在虚拟导航栏
     * @param context
     * @return true 有虚拟导航栏 false 无虚拟导航栏
     */
    private static boolean checkDeviceHasNavigationBar(Context context){
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // An id of 0 means the framework resource is absent, which leaves the default of false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0)hasNavigationBar = rs.getBoolean(id);
        // The qemu.hw.mainkeys property, read through reflection, overrides the resource: "1"
        // means no navigation bar and "0" forces one; any other value or a failed lookup keeps the
        // resource value.
        try{
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String)m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if("1".equals(navBarOverride)){
                hasNavigationBar = false;
            }else if ("0".equals(navBarOverride)){
                hasNavigationBar = true;
            }
        }catch (Exception e){}
        return hasNavigationBar;
    }

}
