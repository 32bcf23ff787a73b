// Stand-in for the AMap location SDK class com.amap.api.location.AMapLocationClientOption
// (served as com.amap.api:location, whose client gives no position without a real device); only
// the members this app calls.
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Battery_Saving: network positions only; Device_Sensors: satellite only; Hight_Accuracy: both. */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean mockEnable = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    /** Shortest time between two fixes in milliseconds. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** false: positions that the device marks as mock are refused with error 15. */
    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
        return this;
    }

    AMapLocationMode getLocationMode() {
        return locationMode;
    }

    long getInterval() {
        return interval;
    }

    boolean isMockEnable() {
        return mockEnable;
    }
}
