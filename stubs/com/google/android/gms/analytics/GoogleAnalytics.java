/*
 * Stand-in for Google Analytics' GoogleAnalytics (stubs/, not the real library): its trackers log
 * the hits instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        // configResId is ignored here; the real GoogleAnalytics configures the tracker from that
        // resource.
        return new Tracker();
    }
}
