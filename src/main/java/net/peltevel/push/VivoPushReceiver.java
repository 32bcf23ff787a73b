/*
 * Handles vivo push. On vivo devices, init sets up the client with the privacy statement agreed,
 * turns push on, and once the state callback reports 0 it fetches the registration id and stores
 * it with a "VI_" prefix. Notification clicks reopen the start activity only while the app is in
 * the background. setBadge keeps a running total and broadcasts it to the vivo launcher.
 */
package net.peltevel.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.util.VivoPushException;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.http.HttpQueryV2;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    /**
     * Running total shared by every setBadge call; only a count of 0 resets it.
     */
    private static int badgeCount = 0;

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        // In the foreground the click is ignored here.
        if (!MyApplication.getInstance().isBackground()){
            return;
        }
        try {
            // The activity class is looked up by name, so a lookup or start failure falls into the
            // empty catch and nothing opens.
            Intent intent = new Intent(context, Class.forName("net.peltevel.activity.StartActivity"));
            // The context here need not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch (Exception ex){
        }

    }

    @Override
    public void onReceiveRegId(Context context, String s) {

    }

    public static void init(Application application) {
        if (!isVivo()){
            //不是VivoPush手机，直接退出
            return;
        }
        try {
            //同意隐私声明，获取用户信息
            PushConfig pushConfig = new PushConfig.Builder().agreePrivacyStatement(true).build();
            PushClient.getInstance(application.getApplicationContext()).initialize(pushConfig);
        } catch (VivoPushException e) {
            e.printStackTrace();
        }
        // turnOnPush runs even if initialize threw, because the catch above only prints the error.
        PushClient.getInstance(application.getApplicationContext()).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // Only state 0 leads to the registration id request; any other state does nothing.
                if (state == 0) {
                    //获取RegID
                    PushClient.getInstance(application.getApplicationContext()).getRegId(new IPushQueryActionListener() {
                        @Override
                        public void onSuccess(String s) {
                            //重新设置MobileAppId
                            HttpQueryV2.setMobileAppId("VI_"+s);
                        }

                        @Override
                        public void onFail(Integer integer) {
                        }
                    });
                }
            }
        });
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Parameter.getManufacturer());
    }

    public static void setBadge(Context context, int toDoCount) {
        // The counter changes before the manufacturer check, so it also accumulates on other
        // devices. For example, setBadge(3) then setBadge(2) broadcasts 5, and setBadge(0) then
        // broadcasts 0.
        if (toDoCount == 0){
            badgeCount = 0;
        }else {
            badgeCount  += toDoCount;
        }
        if (!"vivo".equalsIgnoreCase(Parameter.getManufacturer())){
            //不是VIVO，无须修改桌面图标
            return;
        }
        Intent intent = new Intent();
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", "net.peltevel");
        intent.addFlags(0x01000000);
        intent.putExtra("className", "net.peltevel.activity.StartActivity");
        intent.putExtra("notificationNum", badgeCount);
        context.sendBroadcast(intent);

    }
}
