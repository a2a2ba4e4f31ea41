/*
 * Lets the user add a nearby guardian device. onCreate loads the saved access token and user, then
 * starts a timed Bluetooth scan. While the fragment is resumed, the peripheral callback passes
 * each scanned device. Guardians with a strong enough signal are added to the adapter, and a
 * device-info web command is sent for each new one; its reply fills in the adapter's info so the
 * row leaves the connecting state. Tapping a row does one of three things: it warns that the
 * device is already linked, opens a request screen for a device that has an owner, or opens a
 * naming screen for one with no owner. onActivityResult reports how those screens ended to the
 * host through FragmentStateChangeCallback. A five-second timer ends the refresh spinner and shows
 * a help panel when nothing was found.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.bt.Peripheral;
import com.talmetro.bt.command.BTCommand;
import com.talmetro.bt.command.guardian.ForceResetCommand;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceInfoCommand;
import com.talmetro.web.command.WebCommand;
import com.facebook.Session;
import com.facebook.SessionState;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class AddDeviceFragment extends Fragment {
    
    public static final String TAG = "AddDeviceActivity";
    
    private static final Class logClass = AddDeviceFragment.class;
    
    /**
     * Host hooks: onFinish runs after the request or naming screen returns OK, and onLogout runs
     * after an expired session has cleared local data.
     */
    public interface FragmentStateChangeCallback {
        public void onFinish();
        public void onLogout();
    }
    
    private TalmetroWebServer mTalmetroWebServer;
    private GuardianDBDataContainer mDataContainer;
    private AddDeviceAdapter mAdapter;
    private PullToRefreshListView mDeviceListView;
    private RelativeLayout mEmptyView;
    private HeaderView mHeaderView;
    private SharedPreferences mPreferences;
    private Peripheral mPeripheral;
    
    private View mRootView;

    // Introduction page of how to use talmetro guardians
    private TextView mAdddeviceHere;
    private RelativeLayout mHelpLayout;
    private CountDownTimer mHelpCountDownTimer;
    
    private FragmentStateChangeCallback mStateChangeCallback;
    
    /**
     * UUIDs waiting for a force reset. mResetCommandResultCallback sends them one at a time, each
     * only after the previous command has reported its result.
     */
    private ArrayList<String> mForceResetQueue;
    /**
     * True while a reset chain is running; the reset callback sets it false when the queue is
     * empty.
     */
    private boolean mIsForceResetingDevice;
    
    private TalmetroUser mUser;
    
    /**
     * Stops repeated taps from opening the naming screen twice. It is cleared when that screen
     * starts and set true again only when the screen returns cancelled.
     */
    private boolean mIsCanGoToAddNameActivity = true;
    
    public static AddDeviceFragment newInstance() {
        AddDeviceFragment fragment = new AddDeviceFragment();
        return fragment;
    }
    
    /**
     * Called when created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        // Uses an empty token when none has been saved.
        mTalmetroWebServer.setAccessToken(mPreferences.getString("talmetro_access_token", ""));
        
        /** Initialize the guardian database container for syncing guardian information */
        mDataContainer = GuardianDBDataContainer.getInstance(getActivity());
        mDataContainer.registerFinishCallback(mGuardianDBDataContainerCallback);
        
        /** Create the adapter */
        mAdapter = new AddDeviceAdapter(getActivity());
        
        /** Get the Peripheral */
        mPeripheral = Peripheral.getInstance(getActivity());
        
        /** Create the force reset queue to reset the device one by one */
        mForceResetQueue = new ArrayList<String>();
        
        mIsForceResetingDevice = false;
        
        // Found by the stored UID. isRelateDevice and the scan callback rely on this user.
        mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
        LOG.d(logClass, "mUser = " + mUser.getName());
        
        // Scan results reach this screen only through mChangeCallback, which is registered in
        // onResume and removed in onPause.
        mPeripheral.startScanTalmetroDeviceForPeriod();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Must run before setClickListener, which attaches listeners to the views found here.
        initView(inflater, container);
        
        setClickListener();

        return mRootView;
    }
    
    private void initView(LayoutInflater inflater, ViewGroup container) {        
        mRootView = inflater.inflate(R.layout.add_device_layout, container, false);
        
        Resources resource = getResources();
        
        mHeaderView = (HeaderView) mRootView.findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.add_new_device));
        mHeaderView.setLeftButtonImage(R.drawable.bar_menu_white_button);
        
        // Initial list view before device found
        mEmptyView = (RelativeLayout) mRootView.findViewById(android.R.id.empty);
        ((TextView)mEmptyView.findViewById(R.id.message)).setText(R.string.search);
        
        mDeviceListView = (PullToRefreshListView) mRootView.findViewById(R.id.pull_to_refresh_listview);
        mDeviceListView.setAdapter(mAdapter);
        mDeviceListView.setEmptyView(mEmptyView);

        // If device can not be found
        mAdddeviceHere = (TextView) mRootView.findViewById(R.id.addDeviceHere);
        // Linkify.ALL turns any web address, email address or phone number in the text into a
        // link.
        mAdddeviceHere.setAutoLinkMask(Linkify.ALL);
        
        mHelpLayout = (RelativeLayout) mRootView.findViewById(R.id.helpLayout);
    }
    
    private void setClickListener() {
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Looks up the drawer fragment in the host activity on each click.
                NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                        getFragmentManager().findFragmentById(R.id.navigation_drawer);
                drawerFragment.openDraw();
            }
        });
        
        mDeviceListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears rows and info and restarts the scan. It also restarts the five-second
                // help timer and hides the help panel, since the scan begins again from empty.
                mAdapter.clearList();
                mPeripheral.stopScanTalmetroDevice();
                mPeripheral.startScanTalmetroDeviceForPeriod();
                mHelpCountDownTimer.cancel();
                mHelpCountDownTimer.start();
                mHelpLayout.setVisibility(View.GONE);
            }
        });
        
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one for the pull-to-refresh header row, which takes list position 0.
                TalmetroBTGuardianDevice device = mAdapter.getItem(position - 1);
                
                TalmetroGuardianWebInfo info = mAdapter.getDeviceWebInfo(device.getDeviceUUID());
                Log.d(TAG, "info == " + info);
                Log.d(TAG, "device == " + device.getDeviceName() + " name = " + device.getDeviceUUID());
                
                // Taps on devices flagged illegal are ignored.
                if (info != null && info.isIllegalDevice()) {
                    return;
                }
                
                // Checked first, so a device the user already watches, tracks or owns gets the
                // dialog even if its info names an owner.
                if (isRelateDevice(device)) {
                    AlertDialog dialog = createAlreadAddedDialog(getActivity());
                    dialog.show();
                }
                else if (info != null && info.getOwner() != null
                        && info.getOwner().getName() != null && !info.getOwner().getName().equals("null")) {
                    // An owner name that is present and not the text "null" leads to the request
                    // screen, started with request code 0.
                    Intent i = new Intent(getActivity(), SendRequestActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("device_uid", info.getUID());
                    bundle.putString("device_name", info.getName());
                    bundle.putString("device_owner", info.getOwner().getName());
                    bundle.putString("device_photo_url", info.getPhotoUrl());
                    i.putExtras(bundle);
                    startActivityForResult(i, 0);
                } else if (info != null && (info.getOwner() == null || info.getOwner().getName() == null ||
                        info.getOwner().getName().equalsIgnoreCase("null"))) {
                    
                    // Reached when info exists but has no owner name. If the info reply has not
                    // arrived, info is null, no branch runs and the tap does nothing.
                    goToAddDeviceNameActivity(device, info);
                }
            }
        });
        
        mHelpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Utils.createHelpWebviewDialog(getActivity()).show();
            }
            
        });
        
        mAdddeviceHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createHelpWebviewDialog(getActivity()).show();
            }
        });
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Runs for 5000 ms in total. The one-second ticks are ignored; only onFinish acts.
        mHelpCountDownTimer = new CountDownTimer(5 * 1000, 1 * 1000) {
            
            @Override
            public void onTick(long millisUntilFinished) {
            }
            
            @Override
            public void onFinish() {
                // Scan results end the refresh spinner; with no tag in range, this does.
                mDeviceListView.onRefreshComplete();
                // The help panel appears only if no row was added within the five seconds.
                if (mAdapter.getCount() == 0) {
                    mHelpLayout.setVisibility(View.VISIBLE);
                } else {
                    mHelpLayout.setVisibility(View.GONE);
                }
            }
        };
        
        mHelpCountDownTimer.start();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Scan updates are handled only while the fragment is resumed. onPause also stops the scan
        // and onResume does not restart it, so after returning from another screen scanning
        // resumes only through pull-to-refresh.
        mPeripheral.registerTalmetroDeviceListChangeCallbacks(mChangeCallback);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mPeripheral.unregisterTalmetroDeviceListChangeCallbacks(mChangeCallback);
        mPeripheral.stopScanTalmetroDevice();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            mStateChangeCallback.onFinish();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mStateChangeCallback.onFinish();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            mIsCanGoToAddNameActivity = true;
        } else if (requestCode == 1 && resultCode == AddDevicePhotoActivity.RESULT_PROCESS_EXPIRED) {
            Session session = Session.getActiveSession();
            
            if (session != null &&
                    !session.isClosed()) {
                session.addCallback(new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state,
                            Exception exception) {
                        if (state.isClosed()) {
                            logoutAndChangeToWelcomePage();
                        }
                    }
                });
                // Closing the session fires the callback added above, and that callback performs
                // the logout.
                session.closeAndClearTokenInformation();
            } else {
                logoutAndChangeToWelcomePage();
            }
        }
    }
    
    private void goToAddDeviceNameActivity(TalmetroBTGuardianDevice device, TalmetroGuardianWebInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("talmetro_key_device_uuid", device.getDeviceUUID());
        bundle.putString("talmetro_key_uid", mPreferences.getString("talmetro_uid", ""));
        // info must be non-null here; the click handler calls this only inside a branch where info
        // != null.
        bundle.putInt("talmetro_key_type", info.getType());
        
        Intent i = new Intent(getActivity(), AddDeviceNameActivity.class);
        i.putExtras(bundle);
        // While the flag is false the bundle is built but nothing starts, so only the first tap
        // opens the screen until a cancel resets the flag.
        if (mIsCanGoToAddNameActivity) {
            mIsCanGoToAddNameActivity = false;
            startActivityForResult(i, 1);
        }
    }
    
    private void logoutAndChangeToWelcomePage() {
        // Clears stored data, opens the welcome screen, removes the four saved session keys,
        // blanks the web server's token and UID, and then tells the host.
        mDataContainer.clearAllData(true);
        Intent i = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(i);
        mPreferences.edit()
            .remove("talmetro_access_token")
            .remove("talmetro_uid")
            .remove("talmetro_user_name")
            .remove("talmetro_user_photo")
            .apply();
        mTalmetroWebServer.setAccessToken("");
        mTalmetroWebServer.setUID("");
        
        mStateChangeCallback.onLogout();
    }
    
    private boolean isRelateDevice(TalmetroBTDevice talmetroDevice) {
        // A device counts as related when the user watches, tracks or owns its UUID.
        return mUser.isWatchedDevice(talmetroDevice.getDeviceUUID()) ||
                mUser.isTrackedDevice(talmetroDevice.getDeviceUUID()) ||
                mUser.isOwnedDevice(talmetroDevice.getDeviceUUID());
    }
    
    /**
     * Data container and peripheral callbacks
     */
    private GuardianDBDataContainer.GuardianDBDataContainerCallback mGuardianDBDataContainerCallback = 
            new GuardianDBDataContainer.GuardianDBDataContainerCallback() {

                @Override
                public void update() {
                }

    };
    
    /**
     * Only the single-device onChange acts; the whole-list overload does nothing.
     */
    private Peripheral.TalmetroDeviceListChangeCallback mChangeCallback = new Peripheral.TalmetroDeviceListChangeCallback() {

        @Override
        public void onChange(ArrayList<TalmetroBTDevice> talmetroDeviceList) {
            
        }

        @Override
        public void onChange(final TalmetroBTDevice talmetroDevice) {
            // The callback may arrive off the UI thread, so adapter and view work is posted to it.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    
                    // Any scan result ends the refresh spinner, even one rejected by the filter
                    // below.
                    mDeviceListView.onRefreshComplete();
                    
                    // Only a nearby guardian device
                    if (talmetroDevice instanceof TalmetroBTGuardianDevice
                            && talmetroDevice.getRSSI() >= -50
                            && talmetroDevice.getRSSI() < 0) {
                        
                        LOG.d(logClass, "deviceUUID = " + talmetroDevice.getDeviceUUID() +
                                ", rssi = " + talmetroDevice.getRSSI() +
                                ", isRelativeDevice =" + isRelateDevice(talmetroDevice));
                        if (mUser != null) {
                            // A new UUID adds a row and requests info for that single UUID. A
                            // known UUID only swaps the stored object in the adapter's map.
                            if (!mAdapter.isDeviceExist((TalmetroBTGuardianDevice) talmetroDevice)) {
                                mAdapter.addDevice((TalmetroBTGuardianDevice)talmetroDevice);
                                Log.d(TAG, "name = " + talmetroDevice.getDeviceUUID() +
                                        " newDevices = " + ((TalmetroBTGuardianDevice)talmetroDevice).isNewDevice() +
                                        " rssi = " + talmetroDevice.getRSSI());
                                
                                
                                // Sends an array holding one UUID; the reply handler reads element
                                // 0 of the results.
                                DeviceInfoCommand command = new DeviceInfoCommand(
                                        new String[] {talmetroDevice.getDeviceUUID()});
                                command.setCommandResultCallback(mDeviceInfoResultCallback);
                                mTalmetroWebServer.sendCommand(command);
                            } else {
                                mAdapter.replaceBTGuardianDeviceByUUID(talmetroDevice.getDeviceUUID(), (TalmetroBTGuardianDevice)talmetroDevice);
                            }
                        }
                    }
                }
            });
        }
    };
    
    /**
     * Web Callbak
     */
    private WebCommand.WebCommandResultCallback mDeviceInfoResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(final WebCommand command, final int result) {
            LOG.d(logClass, "mDeviceInfoResultCallback result == " + result);
            // Only result 0 updates the list; other results leave the row in the connecting state.
            // A reply that arrives after the screen has left is dropped.
            if (result == WebCommand.COMMAND_RESULT_SUCCESS && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        DeviceInfoCommand deviceInfo = (DeviceInfoCommand) command;
                        // Uses only the first returned device, matching the single UUID that was
                        // sent; its UID becomes the adapter key.
                        TalmetroGuardianWebInfo info = deviceInfo.getResultDevices()[0];
                        mAdapter.addDeviceInfo(info);
                    }
                });
            }
        }
    };
    
    /**
     * On success it sets the device's broadcast state to 0x30 and stores the device in the
     * adapter's map. Whatever the result, it then sends a ForceResetCommand to the next queued
     * UUID with this same callback, so resets run strictly one after another.
     */
    private BTCommand.BTCommandResultCallback mResetCommandResultCallback = new BTCommand.BTCommandResultCallback() {

        @Override
        public void execute(TalmetroBTDevice talmetroDevice, BTCommand command,
                int resultCode) {
                                
            LOG.d(logClass, "resultCode resultCode == " + resultCode +
                    " talmetroDevice = " + talmetroDevice.getDeviceUUID() +
                    " new devices " + ((TalmetroBTGuardianDevice)talmetroDevice).isNewDevice());
            if (resultCode == BTCommand.COMMAND_RESULT_SUCCESS) {
                ((TalmetroBTGuardianDevice)talmetroDevice).setBoardcastState(0x30);
                mAdapter.replaceBTGuardianDeviceByUUID(talmetroDevice.getDeviceUUID(), (TalmetroBTGuardianDevice)talmetroDevice);
            }
            
            if (mForceResetQueue.size() > 0) {
                String uuid = mForceResetQueue.remove(0);
                LOG.d(logClass, "force reset " + uuid);
                ForceResetCommand resetCommand = new ForceResetCommand();
                resetCommand.setCommandResultCallback(mResetCommandResultCallback);
                // Fetches the peripheral's current object for that UUID to send the command to.
                mPeripheral.findTalmetroDeviceByDeviceUUID(uuid).sendCommand(resetCommand);
            } else {
                mIsForceResetingDevice = false;
            }
        }
        
    };
    
    /**
     * Must be set before any screen result or logout is handled, because onActivityResult and
     * logoutAndChangeToWelcomePage call it without a null check.
     */
    public void setStateChangeCallback(FragmentStateChangeCallback callback) {
        mStateChangeCallback = callback;
    }
    
    /**
     * OK triggers the activity's back handling to leave the screen; Cancel only dismisses the
     * dialog.
     */
    private AlertDialog createAlreadAddedDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.notice)
            .setMessage(R.string.already_added_this_device);
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        
        return builder.create();
    }
}
