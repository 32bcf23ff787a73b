// Stand-in for the Vivo Push SDK class com.vivo.push.sdk.OpenClientPushMessageReceiver, which no
// registry serves; only the members this app calls.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

/**
 * Declared in the manifest with action com.vivo.pushclient.action.RECEIVE. An intent with extra
 * "reg_id" reports a new regId; any other is a tap on a notification.
 */
public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String regId = intent.getStringExtra("reg_id");
        if (regId != null) {
            onReceiveRegId(context, regId);
        } else {
            onNotificationMessageClicked(context, new UPSNotificationMessage());
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}
