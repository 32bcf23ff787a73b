/*
 * Handles Huawei push callbacks: a token is handed to the HTTP layer as the app id, and each push
 * message sets a launcher badge, marks shared badge state under MyApplication.lock, then shows a
 * notification.
 */
package net.peltevel.push;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import net.peltevel.MyApplication;
import net.peltevel.common.NotificationUtils;
import net.peltevel.http.HttpQueryV2;

public class HUAWEIPushRevicer extends PushReceiver {

    public static final String ACTION_TOKEN = "action.updateToken";
    public static final String ACTION_UPDATEUI = "action.updateUI";

    @Override
    public void onToken(Context context, String token, Bundle extras) {

        // The id is the token with an HW_ prefix, so token abc becomes HW_abc.
        HttpQueryV2.setMobileAppId("HW_"+token);
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {

        Log.e("test1", "推送的点击了。。。。");
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String s) {
        // Decodes with the platform default charset.
        String message = new String(msg);
        // Any badge failure is swallowed, so the notification below is still shown.
        try {
            //创建一个bundle用来存放之后需要传递的ComponentName
            Bundle bundle = new Bundle();
            //传递包名
            bundle.putString("package", "net.peltevel");
            //传递应用的完整类名
            bundle.putString("class", "net.peltevel.activity.StartActivity");
            //传递badge number
            bundle.putInt("badgenumber", 1);
            //通过桌面应用的ContentProvider设置角标
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
            // Set only when the provider call did not throw.
            synchronized (MyApplication.lock) {
                MyApplication.isHaveBadge = true;
            }
        } catch (Exception e) {

        }
        // Uses the application context, not the callback's context.
        NotificationUtils notificationUtils = new NotificationUtils(MyApplication.getContext());
        notificationUtils.sendNotification("OA系统消息", message, null);
    }
}
