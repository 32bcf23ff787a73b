/*
 * On OPPO devices only, registers with Heytap push and, on success, passes the registration id to
 * HttpQueryV2 with an "OP_" prefix. It also keeps a running badge total and writes it to the
 * launcher badge through a content provider call. The total changes on every device, but only OPPO
 * devices get the write.
 */
package net.peltevel.push;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import net.peltevel.Parameter;
import net.peltevel.http.HttpQueryV2;

/**
 * OPPO(Heytap)推送的初始化、机型判断和桌面角标。
 */
public class OppoPush {
    // 此处用户APP_KEY和APP_SECRET
    public static final String APP_KEY = "YOUR_OPPO_APP_KEY";
    public static final String APP_SECRET = "YOUR_OPPO_APP_SECRET";

    /**
     * Running badge total for the life of the process, as on vivo: setBadge adds to it, and only
     * a zero argument resets it.
     */
    private static int badgeCount = 0;

    public static boolean isOppo() {
        // The manufacturer comparison ignores case, so "OPPO" and "oppo" both match, and a null
        // manufacturer gives false.
        return "oppo".equalsIgnoreCase(Parameter.getManufacturer());
    }

    /**
     * 注册成功后推送ID以 "OP_" 开头发送给服务器。
     */
    public static void init(Application application) {
        if (!isOppo()) {
            //不是OPPO手机，不需要向OPPO平台注册
            return;
        }
        HeytapPushManager.init(application, false);
        HeytapPushManager.register(application, APP_KEY, APP_SECRET, new ICallBackResultService() {
            @Override
            public void onRegister(int responseCode, String registerID, String packageName, String miniPackageName) {
                // Success needs response code 0 and a non-null id; any other outcome sends nothing
                // to the server.
                if (responseCode == 0 && registerID != null) {
                    HttpQueryV2.setMobileAppId("OP_" + registerID);
                }
            }
        });
    }

    public static void setBadge(Context context, int count) {
        // For example, setBadge(3) then setBadge(2) shows 5, and setBadge(0) clears it.
        if (count == 0) {
            badgeCount = 0;
        } else {
            badgeCount += count;
        }
        if (!isOppo()) {
            //不是OPPO，无须修改桌面图标
            return;
        }
        try {
            Bundle extras = new Bundle();
            extras.putInt("app_badge_count", badgeCount);
            // Any exception from the provider call is caught and dropped, so a badge update never
            // throws.
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extras);
        } catch (Exception e) {
        }
    }
}
