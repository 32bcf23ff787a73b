// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocation (served as
// com.amap.api:location, whose client gives no position without a real device); only the members
// this app calls. A fix is the device's android.location.Location as the platform gave it: the
// coordinates are not shifted to AMap's map datum and no address is looked up.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {
    private int errorCode = 0;
    private String errorInfo = "success";

    /** A fix from the device's LocationManager. */
    public AMapLocation(Location location) {
        super(location);
    }

    /** A failed location: no coordinates, only the code and its text. */
    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    /** 0 = success, 12 = no location permission or location switched off, 15 = mock location refused. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** 1 = satellite (gps provider), 12 = network provider, 0 = no fix. */
    public int getLocationType() {
        if (errorCode != 0) return 0;
        return LocationManager.GPS_PROVIDER.equals(getProvider()) ? 1 : 12;
    }

    /** No address lookup is made here, so no city code is known. */
    public String getCityCode() {
        return "";
    }
}
