// Stand-in for the AMap location SDK interface com.amap.api.location.AMapLocationListener
// (served as com.amap.api:location, whose client gives no position without a real device);
// only the members this app calls.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
