/*
 * Runs the launch and sign-in screen. One full-screen frame holds the login view, a welcome splash
 * on top of it and, until the user accepts, a privacy-consent view. A stored "_Privacy_" value of
 * "3" marks consent. With it, the login view is built at once; otherwise it is built only in
 * userAcceptPrivacy. Calls that may come from worker threads (auto logon, showException,
 * toMainPage) become message codes on one main-looper handler, which then touches the views.
 * Before moving on, screen and navigation-bar measurements are stored in MainPageActivity statics,
 * then that activity starts and this one finishes.
 */
package net.peltevel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.INotificationPermissionCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.I_ChyActivity;
import net.peltevel.common.UITools;
import net.peltevel.push.OppoPush;

public class LogonActivity extends Activity implements I_ChyActivity {

    public LogonActivity() {
        super();
    }

    private FrameLayout mainFrame = null;
    private LinearLayout loginView = null;

    private boolean isNotShowPrivacy = false;
    private ServerAddress serverAddress = null;

    /**
     * Creates ServerAddress once and keeps it, so a scan result arriving in onActivityResult
     * reaches the same instance. Before the first call, such a result is dropped.
     */
    protected void showSetting() {
        if (serverAddress == null) {
            serverAddress = new ServerAddress();
        }
        serverAddress.showServerSetting(this, mainFrame);
    }

    /**
     * Logs the display cutout's safe insets and bounding rectangles. The work is posted to the
     * decor view because getRootWindowInsets returns null until the view is attached, and it still
     * returns quietly if the insets are null.
     */
    public void getNotchParams() {
        View decorView = getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets == null) {
                    return;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null) {
                    Log.e("test1", "不是刘海屏");
                    return;
                }
                Log.e("test1", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + displayCutout.getSafeInsetLeft());
                Log.e("test1", "安全区域距离屏幕右部的距离 SafeInsetRight:" + displayCutout.getSafeInsetRight());
                Log.e("test1", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + displayCutout.getSafeInsetTop());
                Log.e("test1", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + displayCutout.getSafeInsetBottom());

                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects == null || rects.size() == 0) {
                    Log.e("test1", "不是刘海屏");
                } else {
                    Log.e("test1", "刘海屏数量:" + rects.size());
                    for (Rect rect : rects) {
                        Log.e("TAG", "刘海屏区域：" + rect);
                    }
                }

            }
        });
    }

    /**
     * Logs the full display height from getRealSize, the usable heights from getSize and the
     * display metrics, and the status and navigation bar heights, so they can be compared.
     */
    private void testPrintHeight() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        int windowHeight = point.y;
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int realHeight = dm.heightPixels;
        int statusHeight = UITools.getStatusHeight(this);
        int navigationHeight = UITools.getNavigationBarHeight(this);
        getWindowManager().getDefaultDisplay().getSize(point);
        Log.e("test1", "屏幕高(整体：" + windowHeight + ", 可用:" + point.y + "/" + realHeight + ", + 状态栏：" + statusHeight + ")，导航栏高(" + navigationHeight + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UITools.setStatusTransparent(this);
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams);
        this.setContentView(mainFrame);

        SharedPreferences preferences = getContext().getSharedPreferences("peltevel", MODE_PRIVATE);
        // Only the exact string "3" counts as consent. A missing key yields "", so the consent
        // view is shown.
        isNotShowPrivacy = "3".equals(preferences.getString("_Privacy_", ""));
        // Built before showWelcome, so the welcome frame, added later to the FrameLayout, is drawn
        // over it.
        if (isNotShowPrivacy) createLoginView();

        // A live main page skips the splash, push request and auto logon; only the system-bar
        // flags are set.
        if (MainPageActivity.mainPage == null) {
            showWelcome();
            if (isNotShowPrivacy && OppoPush.isOppo()) {
                HeytapPushManager.requestNotificationAdvance(this, new INotificationPermissionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(int i, String s) {
                    }
                }, 0);
            }
            // Waits 200 ms on a worker thread. doAutoLogon then posts code 1000, so
            // LoginAction.doAutoLogon itself runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                    doAutoLogon();
                }
            }).start();
        } else {
            // The light status-bar and layout flags need API 23. Without a navigation bar, layout
            // also extends into the navigation area.
            if (Build.VERSION.SDK_INT >= 23) {
                if (MyApplication.isHasNavigationBar) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
            }
        }
    }

    /**
     * Later calls only make the existing view visible again, so building the login view and
     * scheduling the two-minute check in MessageJobService happen once per activity instance. The
     * screen density is handed to LoginAction together with this activity.
     */
    private void createLoginView() {
        if (loginView != null) {
            loginView.setVisibility(View.VISIBLE);
            return;
        }

        Context ctx = getBaseContext();
        float screenDensity = ctx.getResources().getDisplayMetrics().density;
        loginView = (LinearLayout) LoginAction.getInstance().getLoginView(this, screenDensity);
        FrameLayout.LayoutParams loginLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loginView.setLayoutParams(loginLayoutParams);
        loginView.setVisibility(View.VISIBLE);
        mainFrame.addView(loginView);
        MessageJobService.startJobService(this);
    }

    /**
     * Main-thread dispatcher. Code 1000 runs auto logon, 100 moves to the main page and -100
     * removes the splash. Any other code shows msg.obj as a dialog title when it is a non-empty
     * string. Code 99, sent by showException, also removes the splash and dismisses LoginAction's
     * dialog. Example: showException("x") shows a dialog titled x and then clears the splash.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                LoginAction.getInstance().doAutoLogon();
                return;
            } else if (msg.what == 100) {
                _toMainPage();
                return;
            } else if (msg.what == -100) {
                removeWelcome(true);
                return;
            } else {
                // The cast requires msg.obj to be null or a String for every code not matched
                // above.
                String exceptionStr = (String) msg.obj;
                if (exceptionStr != null && !"".equals(exceptionStr)) {
                    showExceptionDialog(exceptionStr);
                }
                if (msg.what == 99) {
                    removeWelcome(true);
                    LoginAction.getInstance().dismissDialog();
                }
            }
        }
    };

    /**
     * Can be called from a worker thread, as onCreate does; it only posts code 1000.
     */
    public void doAutoLogon() {
        Message msg = handler.obtainMessage();
        msg.what = 1000;
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // LoginAction's dialog is destroyed before the login view is detached from the frame.
        LoginAction.getInstance().destroyDialog();

        mainFrame.removeView(loginView);
    }

    @Override
    public String getBaseUrl() {
        return Parameter.SERVER_URL;
    }

    @Override
    public Activity getContext() {
        return LogonActivity.this;
    }

    /**
     * Shows a non-cancelable alert whose title is the message. Its one button just closes it.
     */
    private void showExceptionDialog(String exceptionStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogonActivity.this);
        builder.setCancelable(false);
        builder.setTitle(exceptionStr);
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    @Override
    public void showException(String exceptionStr) {
        // Posts code 99 with the message, so the dialog and splash removal run on the main thread.
        Message msg = handler.obtainMessage();
        msg.what = 99;
        msg.obj = exceptionStr;
        handler.sendMessage(msg);
    }

    @Override
    public void relogin() {
    }

    @Override
    public void setCookie() {
        String cookie = LoginAction.getInstance().getCookie();
        if (cookie == null) return;
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String baseUrl = getBaseUrl();
            cookieManager.setCookie(baseUrl, cookie);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
        }
    }

    /**
     * Set by setAlertCount and forwarded to MainPageActivity as the "alert" extra; null means no
     * extra is added.
     */
    private String alertString = null;

    @Override
    public void setAlertCount(String msg) {
        this.alertString = msg;
    }

    @Override
    public void toMainPage() {
        // Only posts code 100; the switch itself happens in _toMainPage on the main thread.
        Message msg = handler.obtainMessage();
        msg.what = 100;
        handler.sendMessage(msg);
    }

    /**
     * Measures how far the frame extends below the visible display area and stores the result in
     * MainPageActivity. A gap under the getDip2Pix(30) threshold sets homeIndicator 10 and
     * bottomNavigator 0. A gap under the getDip2Pix(70) threshold sets bottomNavigator to the gap
     * in dp minus 5. A larger gap sets neither.
     */
    private void _toMainPage() {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        MainPageActivity.realHeight = point.y;

        int viewHeight = mainFrame.getHeight();
        Rect r = new Rect();
        mainFrame.getWindowVisibleDisplayFrame(r);

        // Example: a 2340 px frame whose visible area ends at 2196 gives 144 px. If that falls in
        // the middle band at density 3, bottomNavigator becomes 144 / 3 - 5 = 43.
        int viewMinusHeight = viewHeight - r.bottom;
        MainPageActivity.navHeightMinus = viewMinusHeight;
        if (viewMinusHeight > 0) {
            int lessHeight = MyApplication.getDip2Pix(30);
            int midHeight = MyApplication.getDip2Pix(70);
            if (viewMinusHeight < lessHeight) {
                MainPageActivity.homeIndicator = 10;
                MainPageActivity.bottomNavigator = 0;
            } else if (viewMinusHeight < midHeight) {
                MainPageActivity.homeIndicator = 0;
                DisplayMetrics dm = MyApplication.getContext().getResources().getDisplayMetrics();
                float screenDensity = dm.density;
                int navHeightP = (int) (viewMinusHeight / screenDensity) - 5;
                MainPageActivity.bottomNavigator = navHeightP;
            }
        } else {
            // With no gap, a real display taller than the frame is recorded as hasCanNotUseNav.
            if (point.y > viewHeight) {
                MainPageActivity.hasCanNotUseNav = true;
            }
        }

        try {
            // Any exception here, including a failed class lookup, is swallowed before finish, so
            // this activity then stays open.
            Intent intent = new Intent(LogonActivity.this, Class.forName("net.peltevel.main.MainPageActivity"));
            if (alertString != null) {
                intent.putExtra("alert", alertString);
            }
            startActivity(intent);
            // Passing 0, 0 removes the transition animation, so the main page replaces this screen
            // without a visible switch.
            this.overridePendingTransition(0, 0);
            LogonActivity.this.finish();
        } catch (Exception e) {
        }
    }

    private FrameLayout welcome = null;

    private void showWelcome() {
        welcome = new FrameLayout(LogonActivity.this);
        welcome.setBackgroundColor(Color.WHITE);
        ImageView img = new ImageView(LogonActivity.this);
        Resources resources = this.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int realWidth = dm.widthPixels;
        if (realWidth > 1242) realWidth = 1242;
        // Keeps the image at a 1242:2208 ratio. Example: a 1080 px wide screen gives 1080 * 2208 /
        // 1242 = 1920 px tall; any width above 1242 is capped, giving 2208.
        int realHeight = (int) (realWidth * 2208 / 1242.0F);
        FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(realWidth, realHeight);
        imgLayoutParams.gravity = Gravity.CENTER;
        img.setLayoutParams(imgLayoutParams);
        welcome.addView(img);
        img.setBackgroundResource(R.drawable.welcome_back);
        img.setScaleType(ImageView.ScaleType.CENTER);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        welcome.setLayoutParams(layoutParams);
        mainFrame.addView(welcome);
        // A tap dismisses the splash early, except while LoginAction.isAutoLoginAuth() is true.
        welcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LoginAction.getInstance().isAutoLoginAuth()) return;
                removeWelcome(true);
            }
        });

        // During that auto login the splash gets no timer and no consent view; it stays until the
        // handler removes it or the activity moves on.
        if (LoginAction.getInstance().isAutoLoginAuth()) return;

        if (isNotShowPrivacy) {
            // With consent given, code -100 removes the splash after 2500 ms. It is posted through
            // the handler because this runs on a worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = -100;
                    handler.sendMessage(msg);
                }
            }).start();
        }

        if (!isNotShowPrivacy) {
            // Without consent, the consent view is added last, so it sits above the splash, and no
            // login view exists yet.
            UserConfirmItems uci = new UserConfirmItems();
            View v = uci.getView(LogonActivity.this);
            mainFrame.addView(v);
        }
    }

    public void userAcceptPrivacy() {
        // App-wide init runs first, then the splash goes. Consent "3" is committed synchronously
        // so the next launch skips the consent view, and only then is the login view built. The
        // push permission request is limited to devices OppoPush.isOppo() accepts.
        MyApplication.getInstance().onCreateInit();
        removeWelcome(true);

        SharedPreferences preferences = getSharedPreferences("peltevel", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("_Privacy_", "3");
        editor.commit();

        createLoginView();
        if (OppoPush.isOppo()) {
            HeytapPushManager.requestNotificationPermission();
        }
    }

    private void removeWelcome(boolean anim) {
        // Acts once per splash: welcome is nulled, so later calls from the timer, a tap or code 99
        // do nothing. Clearing FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS restores the status bar.
        // With anim true, the login view is shown and the same system-bar flags as onCreate are
        // applied.
        if (welcome != null) {
            welcome.setVisibility(View.INVISIBLE);
            welcome.removeAllViews();
            welcome = null;

            WindowManager.LayoutParams lp = LogonActivity.this.getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LogonActivity.this.getWindow().setAttributes(lp);
            LogonActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            if (anim) {
                if (loginView != null) {
                    loginView.setVisibility(View.VISIBLE);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    if (MyApplication.isHasNavigationBar) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    }
                }
            }
        }
    }

    /**
     * Confirming stops MessageService, finishes the main page if open, clears SessionObject,
     * finishes this activity and ends the process with System.exit(0). Cancelling resets the
     * back-press count, so exiting again needs two fresh presses.
     */
    public void doExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogonActivity.this);
        builder.setTitle("确定要退出系统吗？");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent serviceIntent = new Intent(MyApplication.getContext(), MessageService.class);
                stopService(serviceIntent);
                try {
                    if (MainPageActivity.mainPage != null) {
                        MainPageActivity.mainPage.finish();
                    }
                } catch (Exception e) {
                }
                SessionObject.remove();
                LogonActivity.this.finish();
                System.exit(0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                backClickTimes = 0;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * lastClickTime and backClickTimes drive the double-back exit. activityClassName holds the
     * simple names that stop the superclass walk in invokeFragmentManagerNoteStateNotSaved.
     */
    private long lastClickTime = -1;
    private int backClickTimes = 0;
    private final String[] activityClassName = { "Activity", "Activity" };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While LoginAction reports it cannot go back, the key is consumed and nothing else
            // happens.
            if (!LoginAction.getInstance().isCanBack()) return true;

            // a second back press within 300 ms asks to exit
            if (System.currentTimeMillis() - lastClickTime > 300) {
                backClickTimes = 0;

            }
            lastClickTime = System.currentTimeMillis();
            // Example: presses at 0 ms and 200 ms count 1 and 2 and open the exit dialog. A press
            // at 500 ms after one at 0 ms resets to 0 first and counts 1. A third quick press
            // makes 3, which is folded back to 1, so a fourth quick press opens the dialog again.
            backClickTimes++;
            if (backClickTimes == 2) {
                doExit();
            }
            if (backClickTimes > 2) {
                backClickTimes = 1;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request and result code 4500 are handled. The scanned text is read from the "param"
        // extra and passed to ServerAddress; other results are ignored.
        if (requestCode == 4500) {
            if (resultCode == 4500) {
                String scanResult = data.getStringExtra("param");
                if (serverAddress != null) {
                    serverAddress.parseScanUrl(scanResult);
                }
            }
        }
    }

    private long permitClickTime = -1;

    protected void cameraPermitClick() {
        // Timestamps the click so onRequestPermissionsResult can tell how soon the answer arrived.
        permitClickTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case UITools.REQUEST_CAMERA:
                // a denial arriving right after the click means the system no longer shows the prompt
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (System.currentTimeMillis() - permitClickTime < 1000) {
                            showSettingConfirm();
                        }
                    }
                }
                // Resetting to -1 makes the elapsed time for any later result without a click
                // exceed 1000 ms, so such a result never opens the settings prompt.
                permitClickTime = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Offers to open this app's system details page, where the camera permission can be switched
     * on; cancel does nothing.
     */
    private void showSettingConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LogonActivity.this);
        builder.setTitle("相机访问权限被禁用，请前往开启设置");
        builder.setCancelable(false);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Context ctx = MyApplication.getContext();
                Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //判断系统字体大小是否发生了改变
        float fontScale = newConfig.fontScale;
        if (fontScale != 1.0) {
            //系统字体有发生修改，重新配置
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup through this activity undoes a non-default font scale. Example: at
        // fontScale 1.3 the configuration is replaced by setToDefaults (scale 1.0), so sp-sized
        // text ignores the system font size.
        Resources resources = super.getResources();
        if (resources.getConfiguration().fontScale != 1.0) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Cached after the first successful lookup, so later calls invoke the method directly.
     */
    private Object fragmentMgr;
    private Method noteStateNotSavedMethod;

    // calls noteStateNotSaved() on the activity's fragment manager via reflection
    private void invokeFragmentManagerNoteStateNotSaved() {
        try {
            if (noteStateNotSavedMethod != null && fragmentMgr != null) {
                noteStateNotSavedMethod.invoke(fragmentMgr);
                return;
            }
            Class cls = getClass();
            // Walks up from this class to the first superclass whose simple name matches
            // activityClassName. If none matches, the walk reaches null and the resulting
            // exception is swallowed by the catch below.
            do {
                cls = cls.getSuperclass();
            } while (!activityClassName[0].equals(cls.getSimpleName()) && !activityClassName[1].equals(cls.getSimpleName()));

            Field fragmentMgrField = prepareField(cls, "mFragments");
            if (fragmentMgrField != null) {
                fragmentMgr = fragmentMgrField.get(this);
                // The method is searched on the field value's own class and its superclasses.
                noteStateNotSavedMethod = getDeclaredMethod(fragmentMgr, "noteStateNotSaved");
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod.invoke(fragmentMgr);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the named field declared directly on c, made accessible. A missing field or a null
     * class throws NoSuchFieldException to the caller.
     */
    private Field prepareField(Class<?> c, String fieldName) throws NoSuchFieldException {
        if (c == null) {
            throw new NoSuchFieldException();
        }
        try {
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } finally {
            c.getSuperclass();
        }
    }

    /**
     * Tries the object's class and each superclass below Object for a declared method with this
     * name and these parameter types. Returns the first match, or null if none is found.
     */
    private Method getDeclaredMethod(Object object, String method, Class<?>... parameterTypes) {
        Method m = null;
        Class clazz = object.getClass();
        while (clazz != Object.class) {
            try {
                m = clazz.getDeclaredMethod(method, parameterTypes);
                break;
            } catch (Exception ex) {
            }
            clazz = clazz.getSuperclass();
        }
        return m;
    }
}
