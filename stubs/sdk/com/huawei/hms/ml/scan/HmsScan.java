// Stand-in for the Huawei HMS Scan Kit class com.huawei.hms.ml.scan.HmsScan, which no registry
// serves; only the members this app calls.
package com.huawei.hms.ml.scan;

public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;

    public String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }
}
