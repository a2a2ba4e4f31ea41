/*
 * Hosts the main screen and its drawer pages. onCreate may ask the system to enable Bluetooth,
 * always shows the dashboard first, and starts long polling without restarting a loop that is
 * already running. The drawer fragment calls onNavigationDrawerItemSelected, which either swaps
 * one page into R.id.container with no back stack or opens the FAQ or contact screen as a separate
 * activity. Because no page is put on a back stack, onBackPressed rebuilds that behaviour itself:
 * it closes the drawer first, then returns to the dashboard, and leaves the activity only from the
 * dashboard.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.tools.LOG;

/**
 * Main screen: the drawer's pages are shown in R.id.container, starting with the dashboard. At
 * start it asks to turn Bluetooth on when BLE is there but off.
 */
public class DeviceListActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Tag passed to LOG for this class's messages.
     */
    private static final Class C = DeviceListActivity.class;
    /**
     * Request code of the Bluetooth enable prompt; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    private SharedPreferences mPreferences;
    private boolean mIsShowEnableBT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Peripheral peripheral = Peripheral.getInstance(this);
        if (peripheral.isSupportBLE() && !peripheral.isBTEnable()) {
            mIsShowEnableBT = true;
            // mIsShowEnableBT is set before the prompt starts, so isShowEnableBT already reads
            // true while the system dialog is up.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        // Runs on every create, including recreation, so the container always starts on the
        // dashboard page.
        onNavigationDrawerItemSelected(0);
        // A stored login reaches here without a poll of its own: keep the data up to date.
        LongPollingProcess.getInstance(this).startLongPolling(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cleared whatever the user chose: accepting and declining both end the showing state.
            mIsShowEnableBT = false;
        }
    }

    /**
     * True while the Bluetooth request made in onCreate has not returned.
     */
    public boolean isShowEnableBT() {
        return mIsShowEnableBT;
    }

    /**
     * True while an update level other than 0 (no update) is stored and the user has not chosen
     * to be reminded later; LandingPageActivity writes both.
     */
    public boolean isCheckUpdate() {
        return mPreferences.getInt("talmetro_key_app_update_type", 0) != 0
                && !mPreferences.getBoolean("talmetro_key_app_update_remind_later", false);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        LOG.d(C, "onNavigationDrawerItemSelected position = " + position);
        // Positions follow the drawer list's order; any position outside 0 to 5 falls through and
        // changes nothing.
        switch (position) {
            case 0:
                showFragment(DashboardFragment.newInstance());
                break;
            case 1:
                showFragment(UserInfoFragment.newInstance());
                break;
            case 2:
                showFragment(ShopFragment.newInstance());
                break;
            case 3:
                // Finishing the add-device flow returns to the dashboard, while a logout from it
                // finishes this activity.
                AddDeviceFragment fragment = AddDeviceFragment.newInstance();
                fragment.setStateChangeCallback(new AddDeviceFragment.FragmentStateChangeCallback() {
                    @Override
                    public void onFinish() {
                        onNavigationDrawerItemSelected(0);
                    }

                    @Override
                    public void onLogout() {
                        finish();
                    }
                });
                showFragment(fragment);
                break;
            case 4:
                startActivity(new Intent(this, FAQActivity.class));
                break;
            case 5:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // The replace is not added to a back stack, so the previous page is dropped; onBackPressed
        // handles Back instead.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFinishApp() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Relies on the layout holding a NavigationDrawerFragment under R.id.navigation_drawer;
        // the cast fails otherwise.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (drawer.isDrawerOpen()) {
            drawer.closeDraw();
        } else if (!(getFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment)) {
            // The drawer's pages keep no back stack: Back on any other page returns to the dashboard.
            onNavigationDrawerItemSelected(0);
        } else {
            // Default Back, which leaves the activity, is reached only with the drawer closed and
            // the dashboard showing.
            super.onBackPressed();
        }
    }
}
