// Stand-in for the Heytap (OPPO) Push SDK class
// com.heytap.msp.push.service.DataMessageCallbackService, which no registry serves; only the
// members this app calls.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

/**
 * Declared in the manifest with actions com.heytap.mcs.action.RECEIVE_MCS_MESSAGE and
 * com.heytap.msp.push.RECEIVE_MCS_MESSAGE. Each intent started on it is one pass-through message.
 */
public class DataMessageCallbackService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            processMessage(this, new DataMessage());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The SDK itself does nothing with a pass-through message; the app's subclass does. */
    public void processMessage(Context context, DataMessage message) {
    }
}
