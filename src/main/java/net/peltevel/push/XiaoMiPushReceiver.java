/*
 * Receives Xiaomi push callbacks. A notification click passes each extra key/value pair to
 * NotificationAction.noticeClicked, then opens StartActivity if the main page does not exist yet
 * or the app is in the background, and BlankActivity otherwise. A successful "register" command
 * stores the first command argument as the mobile id with an "MI_" prefix. The other callbacks do
 * nothing.
 */
package net.peltevel.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.peltevel.MyApplication;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.NotificationAction;

public class XiaoMiPushReceiver extends PushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Map<String, String> hashMap = message.getExtra();
        Set<String> keys = hashMap.keySet();
        for (Iterator<String> it=keys.iterator();it.hasNext();) {
            String key = it.next();
            String value = hashMap.get(key);
            // Null and empty values are skipped, so noticeClicked only receives non-empty values.
            if (value==null || "".equals(value)){
                continue;
            }
            NotificationAction.noticeClicked(key, value);
        }
        //点击后的行为
        if (MainPageActivity.mainPage==null || MyApplication.getInstance().isBackground()) {
            //MainPageActivity还没生成，或者APP在后台，先启动一个Activity
            Intent intentt;
            try {
                intentt = new Intent(context, Class.forName("net.peltevel.activity.StartActivity"));
                intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentt);
            } catch (Exception e1) {
            }
            // Returning here keeps the BlankActivity launch below from also running.
            return;
        }

        // Reached only when the main page exists and the app is in the foreground. Lookup or start
        // failures are swallowed.
        try {
            Intent intentt = new Intent(context, Class.forName("net.peltevel.activity.BlankActivity"));
            intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentt);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Each argument falls back to null when the list is null or too short.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success. Failed results and other commands leave the
            // stored id unchanged.
            if (message.getResultCode() == 0L) {
                //重新设置MobileAppId
                HttpQueryV2.setMobileAppId("MI_"+cmdArg1);
            }
        }
    }
}
