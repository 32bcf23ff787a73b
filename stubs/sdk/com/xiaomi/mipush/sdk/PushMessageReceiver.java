// Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.PushMessageReceiver, which no
// registry serves; only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Declared in the manifest with actions com.xiaomi.mipush.RECEIVE_MESSAGE and
 * com.xiaomi.mipush.MESSAGE_ARRIVED. RECEIVE_MESSAGE with extra "command" is a command result
 * ("command_arguments" ArrayList&lt;String&gt;, "result_code" long); without it, a message: a
 * pass-through one when boolean "pass_through" is true, else a tapped notification.
 * MESSAGE_ARRIVED is a notification shown. A message's extras are the HashMap&lt;String,String&gt;
 * in extra "extra".
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction()) && command != null) {
            MiPushCommandMessage message = new MiPushCommandMessage(command,
                    intent.getStringArrayListExtra("command_arguments"), intent.getLongExtra("result_code", 0L));
            if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
            return;
        }
        Map<String, String> extra = (HashMap<String, String>) intent.getSerializableExtra("extra");
        MiPushMessage message = new MiPushMessage(extra != null ? extra : new HashMap<String, String>());
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            if (intent.getBooleanExtra("pass_through", false)) {
                onReceivePassThroughMessage(context, message);
            } else {
                onNotificationMessageClicked(context, message);
            }
        }
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
