// Stand-in for the AMap search SDK class com.amap.api.services.core.PoiItem (served as
// com.amap.api:search, whose searches need AMap's servers); only the members this app calls.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String adName;

    /** A place: its name, its street address, its city and its district. */
    public PoiItem(String title, String snippet, String cityName, String adName) {
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.adName = adName;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district. */
    public String getAdName() {
        return adName;
    }
}
