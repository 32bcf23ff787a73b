// Stand-in for the Huawei HMS SDK class com.huawei.hms.aaid.HmsInstanceId, which no registry
// serves; only the members this app calls.
package com.huawei.hms.aaid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;

import java.util.UUID;

public class HmsInstanceId {
    /** The HMS Core app that the real SDK talks to; without it nothing works. */
    private static final String HMS_CORE = "com.huawei.hwid";
    /** Stands for the device: one id per process. */
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** The token is made from the package, app id, scope and device, so it stays the same in this process. */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException("appId is empty");
        }
        if (!hasHmsCore()) {
            throw new ApiException("HMS Core is not installed");
        }
        String key = context.getPackageName() + "|" + appId + "|" + scope + "|" + DEVICE_ID;
        return UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "");
    }

    /** Fails with a resolvable error (open HMS Core in the app store) when HMS Core is missing. */
    public Task<AAIDResult> getAAID() {
        if (hasHmsCore()) {
            return new Task<AAIDResult>(null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HMS_CORE));
        PendingIntent resolution = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Task<AAIDResult>(new ResolvableApiException("HMS Core is not installed", resolution));
    }

    private boolean hasHmsCore() {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
