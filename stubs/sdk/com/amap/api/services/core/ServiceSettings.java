// Stand-in for the AMap search SDK class com.amap.api.services.core.ServiceSettings (served as
// com.amap.api:search, whose searches need AMap's servers); only the members this app calls.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
    private static boolean privacyContains = false;
    private static boolean privacyShown = false;
    private static boolean privacyAgreed = false;

    /** The privacy terms must have been shown (and contain the search SDK) and agreed before a search is made. */
    public static synchronized void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static synchronized void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static synchronized boolean isPrivacyAgreed() {
        return privacyContains && privacyShown && privacyAgreed;
    }
}
