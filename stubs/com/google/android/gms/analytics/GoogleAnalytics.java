/*
 * Stand-in for the analytics service entry point, written from this app's calls (Utility):
 * keeps nothing, sends nothing; newTracker hands back a Tracker that does nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        // nothing is dispatched
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
