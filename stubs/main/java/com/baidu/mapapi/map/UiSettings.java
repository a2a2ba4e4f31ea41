// Stand-in for the Baidu map UiSettings: keeps the compass setting.
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean mCompassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }
}
