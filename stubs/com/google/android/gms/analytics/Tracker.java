/*
 * Stand-in for the analytics tracker, written from this app's calls (Utility): the switches are
 * accepted and nothing is reported anywhere.
 */
package com.google.android.gms.analytics;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        // no reporting
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        // no collection
    }

    public void enableAutoActivityTracking(boolean enable) {
        // no tracking
    }
}
