/*
 * Receives Huawei push callbacks: a refreshed token replaces the stored mobile id with an "HW_"
 * prefix, and data messages are only logged.
 */
package net.peltevel.push;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import net.peltevel.http.HttpQueryV2;

public class HuaWeiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        // Empty or null tokens are skipped, so the previously stored id stays in place.
        super.onNewToken(token);
        //重新设置MobileAppId
        if(!TextUtils.isEmpty(token)) {
            HttpQueryV2.setMobileAppId("HW_"+token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // 收到透传消息，仅记录日志
        Log.e("test1","onMessageReceived:"+message.getData());
    }
}
