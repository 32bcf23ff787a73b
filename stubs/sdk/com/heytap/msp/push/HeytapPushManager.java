// Stand-in for the Heytap (OPPO) Push SDK class com.heytap.msp.push.HeytapPushManager, which no
// registry serves; only the members this app calls, plus init/register for the OPPO push setup.
package com.heytap.msp.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.heytap.msp.push.callback.INotificationPermissionCallback;

import java.util.UUID;

public class HeytapPushManager {
    private static final String TAG = "HeytapPush";
    private static final int CODE_OK = 0;
    private static final int CODE_NO_ACTIVITY = 2000;
    private static final int CODE_NOTIFICATIONS_OFF = 2001;
    private static final int CODE_BAD_KEY = 2002;
    /** Stands for the device: one id per process. */
    private static final String DEVICE_ID = UUID.randomUUID().toString();
    private static Context context = null;
    private static boolean needLog = false;

    public static void init(Context ctx, boolean log) {
        context = ctx.getApplicationContext();
        needLog = log;
    }

    /** The registerID is made from the package, app key and device, so it stays the same in this process. */
    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
        String packageName = ctx.getPackageName();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(CODE_BAD_KEY, null, packageName, null);
            return;
        }
        String key = packageName + "|" + appKey + "|" + DEVICE_ID;
        String registerID = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        if (needLog) {
            Log.d(TAG, "registered " + registerID);
        }
        callback.onRegister(CODE_OK, registerID, packageName, null);
    }

    /**
     * Success when notifications are already allowed; otherwise asks for them (the runtime
     * permission on Android 13+, else the app's notification settings) and reports the failure.
     */
    public static void requestNotificationAdvance(Activity activity, INotificationPermissionCallback callback, int requestCode) {
        if (activity == null) {
            callback.onFail(CODE_NO_ACTIVITY, "no activity");
            return;
        }
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            callback.onSuccess();
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
        } else {
            openNotificationSettings(activity);
        }
        callback.onFail(CODE_NOTIFICATIONS_OFF, "notifications are off");
    }

    /** Opens the app's notification settings when notifications are off; needs init first. */
    public static void requestNotificationPermission() {
        if (context == null || NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }
        openNotificationSettings(context);
    }

    private static void openNotificationSettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
