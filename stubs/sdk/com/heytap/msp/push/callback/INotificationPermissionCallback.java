// Stand-in for the Heytap (OPPO) Push SDK interface
// com.heytap.msp.push.callback.INotificationPermissionCallback, which no registry serves; only the
// members this app calls.
package com.heytap.msp.push.callback;

public interface INotificationPermissionCallback {
    void onSuccess();

    void onFail(int errorCode, String message);
}
