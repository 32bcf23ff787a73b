// Stand-in for the AMap search SDK class com.amap.api.services.poisearch.PoiSearch (served as
// com.amap.api:search, whose searches need AMap's servers); only the members this app calls.
// The places come from the OA stand-in server, reached over HTTP through the app's own server
// setting (net.peltevel.Parameter.SERVER_URL) at the site-root path /amap/poi: it answers one
// place per line, "name<TAB>address<TAB>city<TAB>district", nearest first, for the keyword, the
// city, the centre "lng,lat" and the radius in metres, at most one page. The result reaches the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.peltevel.Parameter;

public class PoiSearch {
    /** AMap's codes for a failed request: network failure, other error. */
    private static final int CODE_NETWORK_EXCEPTION = 1806;
    private static final int CODE_UNKNOWN_ERROR = 1900;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String city;
        private int pageSize = 20;

        /** Keyword, category and city ("" for none); the stand-in's places have no category. */
        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.city = city;
        }

        public void setPageSize(int size) {
            this.pageSize = size;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        /** A circle around the centre; the radius in metres. */
        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) throws AMapException {
        if (!ServiceSettings.isPrivacyAgreed()) throw new AMapException("隐私合规校验失败，请先调用ServiceSettings.updatePrivacyShow、updatePrivacyAgree");
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PoiItem> pois = new ArrayList<>();
                int code;
                try {
                    code = search(pois);
                } catch (Exception e) {
                    code = CODE_NETWORK_EXCEPTION;
                }
                final int rCode = code;
                final PoiResult result = new PoiResult(query, pois);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onPoiSearched(rCode == AMapException.CODE_AMAP_SUCCESS ? result : null, rCode);
                    }
                });
            }
        }, "poi-search").start();
    }

    private int search(ArrayList<PoiItem> pois) throws Exception {
        String root = Parameter.SERVER_URL.substring(0, Parameter.SERVER_URL.length() - 4);
        StringBuilder url = new StringBuilder(root).append("/amap/poi?keywords=").append(URLEncoder.encode(query.query == null ? "" : query.query, "UTF-8"))
                .append("&city=").append(URLEncoder.encode(query.city == null ? "" : query.city, "UTF-8"))
                .append("&offset=").append(query.pageSize);
        if (bound != null) {
            url.append("&location=").append(bound.center.getLongitude()).append(',').append(bound.center.getLatitude())
                    .append("&radius=").append(bound.radius);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) return CODE_UNKNOWN_ERROR;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                String[] cells = line.split("\t", -1);
                if (cells.length < 4) continue;
                pois.add(new PoiItem(cells[0], cells[1], cells[2], cells[3]));
            }
            return AMapException.CODE_AMAP_SUCCESS;
        } finally {
            connection.disconnect();
        }
    }
}
