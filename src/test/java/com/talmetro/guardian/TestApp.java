/*
 * Prepares the test world before TalmetroApplication.onCreate runs: it clears the singletons, then
 * starts or reuses the server so the talmetro.server property is set, and turns on the Bluetooth
 * LE feature and the default adapter.
 */
package com.talmetro.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.talmetro.guardian.utils.TalmetroApplication;

/**
 * The app as a phone with Bluetooth LE switched on. Robolectric makes a new application for every
 * test while the app's singletons stay in the class loader, so they are dropped before it starts.
 */
public class TestApp extends TalmetroApplication {
    @Override
    public void onCreate() {
        Support.resetSingletons();
        Support.server();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        super.onCreate();
    }
}
