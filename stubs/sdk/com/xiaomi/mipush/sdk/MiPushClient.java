// Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.MiPushClient, which no registry
// serves; only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    /** Stands for the device: one id per process. */
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    /**
     * Sends the "register" result to the app's PushMessageReceiver (the receiver in this package
     * that listens for com.xiaomi.mipush.RECEIVE_MESSAGE): code 0 and the regId made from the
     * package, app id, app key and device, or code 1 and no arguments when an id is empty.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", COMMAND_REGISTER);
        ArrayList<String> arguments = new ArrayList<String>();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("result_code", 1L);
        } else {
            String key = context.getPackageName() + "|" + appId + "|" + appKey + "|" + DEVICE_ID;
            arguments.add(UUID.nameUUIDFromBytes(key.getBytes()).toString());
            intent.putExtra("result_code", 0L);
        }
        intent.putStringArrayListExtra("command_arguments", arguments);
        context.sendBroadcast(intent);
    }
}
