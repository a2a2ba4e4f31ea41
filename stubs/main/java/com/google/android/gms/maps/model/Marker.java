// Stand-in for the Google Maps Marker: keeps its position and whether its info window was asked for.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
    }

    /**
     * Only records it, and nothing is drawn.
     */
    public void showInfoWindow() {
        mInfoWindowShown = true;
    }
}
