/*
 * Registers the app with Xiaomi push on devices whose manufacturer is exactly "Xiaomi".
 * Registration happens only from the process whose name equals the package name, so other
 * processes of the app do not register again.
 */
package net.peltevel.push;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import net.peltevel.Parameter;

public class XioaMi {
    public static final String TAG = "net.peltevel";

    // 此处用户APP_ID和APP_KEY
    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";

    public static void init(Application application){
        if (!isMIUI()){
            //不是小米手机，不需要向小米平台注册
            return;
        }

        // 注册push服务，注册成功后会向XiaoMiPushReceiver发送广播
        // 可以从onCommandResult方法中MiPushCommandMessage对象参数中获取注册信息
        if (shouldInit(application.getBaseContext())) {
            MiPushClient.registerPush(application, APP_ID, APP_KEY);
            // 关闭推送文件日志
            Logger.disablePushFileLog(application.getBaseContext());
        }
    }

    public static boolean isMIUI() {
        // The comparison is case-sensitive, unlike the vivo check, which ignores case.
        return "Xiaomi".equals(Parameter.getManufacturer());
    }

    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // A process matches only when both its pid is ours and its name equals the package
            // name. If no entry matches, the method returns false and registration is skipped.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
