// Stand-in for the Google Maps UiSettings: keeps the zoom-controls setting.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    /**
     * Only stored here, and no controls appear.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }
}
