// Stand-in for the Google Play services analytics Tracker: keeps its tracking id, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }
}
