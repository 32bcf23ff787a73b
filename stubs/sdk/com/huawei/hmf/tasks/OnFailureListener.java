// Stand-in for the Huawei HMF SDK interface com.huawei.hmf.tasks.OnFailureListener, which no
// registry serves; only the members this app calls.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
