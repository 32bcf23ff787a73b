// Stand-in for the AMap search SDK class com.amap.api.services.poisearch.PoiResult (served as
// com.amap.api:search, whose searches need AMap's servers); only the members this app calls.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {
    private final PoiSearch.Query query;
    private final ArrayList<PoiItem> pois;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
        this.query = query;
        this.pois = pois;
    }

    /** The query this result answers. */
    public PoiSearch.Query getQuery() {
        return query;
    }

    /** The places of the first page, nearest first. */
    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
