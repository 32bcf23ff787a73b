// Stand-in for the Huawei HMS Scan Kit interface com.huawei.hms.hmsscankit.OnResultCallback,
// which no registry serves; only the members this app calls.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
