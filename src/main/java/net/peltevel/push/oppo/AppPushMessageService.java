/*
 * Receives heytap data messages and hands each one unchanged to the base class, adding no handling
 * of its own.
 */
package net.peltevel.push.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * @ClassName: AppPushMessageService
 * @Description: 继承DataMessageCallbackService实现下行透传消息的处理回调。
 */
public class AppPushMessageService extends DataMessageCallbackService {

    /**
     * 透传消息回调
     */
    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
    }
}
