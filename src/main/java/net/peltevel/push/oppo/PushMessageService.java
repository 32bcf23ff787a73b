/*
 * Receives heytap compatible data messages and hands each one to the base class, swapping in the
 * application context first.
 */
package net.peltevel.push.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class PushMessageService extends CompatibleDataMessageCallbackService {

    /**
     * 透传消息回调
     */
    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context.getApplicationContext(), message);
    }

}
