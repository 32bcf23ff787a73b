// Stand-in for the Huawei HMS Push SDK class com.huawei.hms.push.RemoteMessage, which no registry
// serves; only the members this app calls.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
