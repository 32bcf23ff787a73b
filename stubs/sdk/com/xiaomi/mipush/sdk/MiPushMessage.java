// Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.MiPushMessage, which no registry
// serves; only the members this app calls.
package com.xiaomi.mipush.sdk;

import java.util.Map;

public class MiPushMessage {
    private final Map<String, String> extra;

    public MiPushMessage(Map<String, String> extra) {
        this.extra = extra;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
