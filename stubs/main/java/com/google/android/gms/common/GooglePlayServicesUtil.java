// Stand-in for GooglePlayServicesUtil: answers as a device without Play services does.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /**
     * Always SERVICE_MISSING, whatever the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
