// Stand-in for the Vivo Push SDK class com.vivo.push.PushClient, which no registry serves; only
// the members this app calls.
package com.vivo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

/**
 * The app id comes from the manifest's application meta-data com.vivo.push.app_id (with
 * com.vivo.push.api_key beside it), as for the real SDK. State codes as the SDK's: 0 done,
 * 102 push not initialised.
 */
public class PushClient {
    private static final int STATE_OK = 0;
    private static final int STATE_NOT_INITIALIZED = 102;
    /** Stands for the device: one id per process. */
    private static final String DEVICE_ID = UUID.randomUUID().toString();
    private static PushClient instance;

    private final Context context;
    private String appId = null;
    private boolean turnedOn = false;

    private PushClient(Context context) {
        this.context = context;
    }

    /** One client per application object. */
    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize(PushConfig config) throws VivoPushException {
        if (!config.agreePrivacyStatement) {
            throw new VivoPushException("privacy statement not agreed");
        }
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (metaData == null || metaData.get("com.vivo.push.app_id") == null || metaData.get("com.vivo.push.api_key") == null) {
            throw new VivoPushException("com.vivo.push.app_id or com.vivo.push.api_key missing in the manifest");
        }
        appId = String.valueOf(metaData.get("com.vivo.push.app_id"));
    }

    public void turnOnPush(IPushActionListener listener) {
        if (appId == null) {
            listener.onStateChanged(STATE_NOT_INITIALIZED);
            return;
        }
        turnedOn = true;
        listener.onStateChanged(STATE_OK);
    }

    /** The regId is made from the package, app id and device, so it stays the same in this process. */
    public void getRegId(IPushQueryActionListener listener) {
        if (!turnedOn) {
            listener.onFail(STATE_NOT_INITIALIZED);
            return;
        }
        String key = context.getPackageName() + "|" + appId + "|" + DEVICE_ID;
        listener.onSuccess(UUID.nameUUIDFromBytes(key.getBytes()).toString());
    }
}
