// Stand-in for the AMap search SDK class com.amap.api.services.core.AMapException (served as
// com.amap.api:search, whose searches need AMap's servers); only the members this app calls.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;

    public AMapException(String message) {
        super(message);
    }
}
