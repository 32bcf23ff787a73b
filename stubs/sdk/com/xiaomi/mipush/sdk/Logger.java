// Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.Logger, which no registry
// serves; only the members this app calls.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class Logger {
    /** The stand-in writes no push log file, so there is nothing to switch off. */
    public static void disablePushFileLog(Context context) {
    }
}
