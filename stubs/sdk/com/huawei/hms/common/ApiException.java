// Stand-in for the Huawei HMS SDK class com.huawei.hms.common.ApiException, which no registry
// serves; only the members this app calls.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
