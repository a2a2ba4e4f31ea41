/*
 * Drives everything from a check that runs on the main looper every CHECK_PERIOD. The check scans
 * only while a tag needs watching, and it turns tags that stay silent into lost ones. Scan
 * results, disconnects and verify results from the Bluetooth layer are reposted to the same
 * looper, so duty states and mConnecting are only changed from one thread. A state changes through
 * change(), which broadcasts an alert only when the data container accepts the new value.
 * setConnector tells both the server and the container when this user starts or stops connecting
 * to a tag.
 */
package com.talmetro.guardian.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.talmetro.bt.Peripheral;
import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.TalmetroBTDeviceHandler;
import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.bt.command.BTCommand;
import com.talmetro.bt.command.guardian.VerifyAndPermissionCommand;
import com.talmetro.guardian.Constants;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.AlarmSoundManager;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.DeviceUpdateGPSCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps scanning while tags are on duty or missing, connects and verifies each on-duty tag it
 * sees, moves duty states (1 on duty, 2 too far, 3 lost, 5 missing and found) and sends the alert
 * broadcast the screens show, with the tag's alarm sound when it goes too far or is lost. All work
 * runs on the main looper.
 */
public class GuardianBackgroundService extends Service {
    private static final Class THIS_CLASS = GuardianBackgroundService.class;
    /**
     * Delay between runs of mCheck, in milliseconds (5000).
     */
    private static final long CHECK_PERIOD = 5 * 1000;
    // A tag that is not connected and sends no advert for this long is lost.
    private static final long LOST_TIME = 30 * 1000;

    private Handler mHandler;
    private Peripheral mPeripheral;
    private GuardianDBDataContainer mDataContainer;
    private TalmetroWebServer mTalmetroWebServer;
    /**
     * Whether the previous check wanted scanning, so an idle check stops the scan once, not on
     * every run.
     */
    private boolean mScanning;
    /**
     * UIDs of tags this user was last reported as connecting to; setConnector uses it to skip
     * repeat reports.
     */
    private final HashSet<String> mConnecting = new HashSet<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.d(THIS_CLASS, "GuardianBackgroundService onCreate");
        mHandler = new Handler(Looper.getMainLooper());
        mPeripheral = Peripheral.getInstance(getApplicationContext());
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        // All three registrations are made before the first check is posted, so no result arriving
        // after it is missed.
        mPeripheral.registerTalmetroDeviceListChangeCallbacks(mDeviceCallback);
        mPeripheral.registerBLEScanFailCallback(mScanFailCallback);
        mDataContainer.registerFinishCallback(mDataCallback);
        mHandler.post(mCheck);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            boolean watch = false;
            long now = SystemClock.elapsedRealtime();
            // Iterates a snapshot of the container's list, so the loop does not depend on that
            // list staying the same while lost() updates states.
            for (TalmetroGuardianWebInfo info : new ArrayList<TalmetroGuardianWebInfo>(mDataContainer.getDevices())) {
                if (info.isDuty() || info.getMissingState() == 1) {
                    watch = true;
                    TalmetroBTDevice device = mPeripheral.findTalmetroDeviceByDeviceUUID(info.getUID());
                    // With LOST_TIME at 30 s, an unconnected tag whose last advert came at 10 s is
                    // declared lost by the first check after 40 s; tags the peripheral has never
                    // seen (null) are skipped.
                    if (device != null && !device.isConnected() && now - device.getLastScanTime() > LOST_TIME) lost(info);
                }
            }
            if (watch) {
                // A scan reported as failed is stopped before start is called again; while
                // watching, start is called on every check.
                if (mPeripheral.isBTScanFail()) mPeripheral.stopScanTalmetroDevice();
                mPeripheral.startScanTalmetroDevice();
            } else if (mScanning) {
                mPeripheral.stopScanTalmetroDevice();
            }
            mScanning = watch;
            // Drops any pending copy first, so posts from update() and the periodic post never
            // stack into several loops; exactly one delayed run stays queued.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, CHECK_PERIOD);
        }
    };

    private final GuardianDBDataContainer.GuardianDBDataContainerCallback mDataCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
        @Override
        public void update() {
            // A container change runs a check at once, so for example a tag put on duty starts the
            // scan without waiting up to 5 s.
            mHandler.post(mCheck);
        }
    };

    private final Peripheral.BLEScanFailCallback mScanFailCallback = new Peripheral.BLEScanFailCallback() {
        @Override
        public void onScanFailChange(boolean fail) {
            // Only a change to failing raises an alert; recovery is silent. Name and UUID are
            // empty because the alert concerns no single tag.
            if (fail) alert(TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL, "", "");
        }
    };

    private final Peripheral.TalmetroDeviceListChangeCallback mDeviceCallback = new Peripheral.TalmetroDeviceListChangeCallback() {
        @Override
        public void onChange(ArrayList<TalmetroBTDevice> deviceList) {
        }

        @Override
        public void onChange(final TalmetroBTDevice device) {
            // Reposted so that seen() runs on the main looper together with every other state
            // change.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    seen(device);
                }
            });
        }
    };

    private final TalmetroBTDevice.ConnectionStateChangeCallback mConnectCallback = new TalmetroBTDevice.ConnectionStateChangeCallback() {
        @Override
        public void onConnectionStateChange(final TalmetroBTDevice device, int connectState) {
            // Only a disconnect matters here; other connection states are ignored.
            if (connectState != TalmetroBTDeviceHandler.STATE_DISCONNECTED) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TalmetroGuardianWebInfo info = mDataContainer.findDevice(device.getDeviceUUID());
                    // A tag that is still advertising after the disconnect counts as present, so
                    // it is not marked lost; a null info (an unknown tag) is skipped.
                    if (info != null && !isPresent(device)) lost(info);
                }
            });
        }
    };

    private final BTCommand.BTCommandResultCallback mVerifyCallback = new BTCommand.BTCommandResultCallback() {
        @Override
        public void execute(final TalmetroBTDevice device, BTCommand btCommand, int result) {
            // Only a successful verify whose device grants tracker permission makes this user the
            // tag's connector; any other result leaves things as they are.
            if (result != BTCommand.COMMAND_RESULT_SUCCESS || !((TalmetroBTGuardianDevice) device).hasTrackerPermission()) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // findDevice may return null for a tag removed in the meantime; setConnector
                    // then does nothing.
                    setConnector(mDataContainer.findDevice(device.getDeviceUUID()), true);
                }
            });
        }
    };

    // Connected, or an advert came after the last disconnect.
    private boolean isPresent(TalmetroBTDevice device) {
        // For example, a disconnect at 100 and an advert at 105 make the tag present, while an
        // advert at 95 does not.
        return device.isConnected() || device.getLastScanTime() > device.getLastDisconnectTime();
    }

    private void seen(TalmetroBTDevice device) {
        TalmetroGuardianWebInfo info = mDataContainer.findDevice(device.getDeviceUUID());
        // Ignores unknown tags and reports that are older than the last disconnect.
        if (info == null || !isPresent(device)) return;
        if (info.getMissingState() == 1) {
            // A missing tag that is seen moves to state 5, and the phone's last location is sent
            // only when that change was accepted.
            if (change(info, 5, TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND)) sendGPS(info.getUID());
        } else if (info.isDuty()) {
            // Far means the RSSI is below the tag's warning level: for example, -85 against a
            // warning level of -80 is far.
            boolean far = device.getRSSI() < info.getWarningRssi();
            // Near always asks for state 1. A far tag in any state other than 2 passes through 1
            // first, so a lost tag seen far goes to 1 and then 2. A tag already at 2 skips the
            // step back to 1 and does not flip between normal and too-far on each advert.
            if (!far || info.getDutyState() != 2) change(info, 1, TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_NORMAL);
            if (far && change(info, 2, TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR)) playSound(info);
            // Every advert from a disconnected on-duty tag starts a new connect().
            if (device.isDisconnected()) connect((TalmetroBTGuardianDevice) device, info);
        }
    }

    private void connect(TalmetroBTGuardianDevice device, TalmetroGuardianWebInfo info) {
        LOG.d(THIS_CLASS, "BT", "connect " + info.getUID());
        // Set before connect(), so the disconnect of this attempt reaches mConnectCallback.
        device.setConnectStateChangeCallback(mConnectCallback);
        device.connect();
        // The verify uses the tag's PIN and this user's web UID, and its result goes to
        // mVerifyCallback; it is queued right after connect, ahead of the version read and RSSI
        // reading.
        VerifyAndPermissionCommand verify = new VerifyAndPermissionCommand(info.getPinCode(), mTalmetroWebServer.getUID());
        verify.setCommandResultCallback(mVerifyCallback);
        device.sendCommand(verify);
        device.readVersionInfo();
        device.enableReadRssi(true);
    }

    private void lost(TalmetroGuardianWebInfo info) {
        // The sound plays only when change() reports the state was set. The connector report is
        // always cleared, which does nothing if this user was not connecting.
        if (change(info, 3, TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST)) playSound(info);
        setConnector(info, false);
    }

    // The tag's chosen alarm sound; the manager rewinds it when it ends.
    private void playSound(TalmetroGuardianWebInfo info) {
        MediaPlayer player = AlarmSoundManager.getInstance(getApplicationContext()).getMediaPlayer(info);
        // A tag with no player gets no sound.
        if (player != null) player.start();
    }

    private boolean change(TalmetroGuardianWebInfo info, int dutyState, int alertType) {
        // When the container refuses the state, no alert is sent and false is returned; callers
        // use that value to decide on sound and GPS.
        if (!mDataContainer.setDeviceDutyState(info.getUID(), dutyState)) return false;
        alert(alertType, info.getName(), info.getUID());
        return true;
    }

    private void alert(int alertType, String name, String uuid) {
        LOG.d(THIS_CLASS, "alert " + alertType + " " + uuid);
        Intent intent = new Intent(Constants.ACTION_ALERT_DIALOG_SHOW);
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(Constants.TALMETRO_KEY_DEVICE_ALERT_TYPE, alertType);
        intent.putExtra(Constants.TALMETRO_KEY_DEVICE_NAME, name);
        intent.putExtra(Constants.TALMETRO_KEY_DEVICE_UUID, uuid);
        sendBroadcast(intent);
    }

    // The container marks me as connector of any ready tag on its own, so what the server was
    // told is kept here.
    private void setConnector(TalmetroGuardianWebInfo info, boolean connecting) {
        String me = mTalmetroWebServer.getUID();
        // Returns early when there is no user UID, no tag, or when mConnecting already matches the
        // request. For example, asking for true on a UID already in the set sends nothing, so the
        // server never gets a duplicate update.
        if (me == null || info == null || mConnecting.contains(info.getUID()) == connecting) return;
        if (connecting) mConnecting.add(info.getUID());
        else mConnecting.remove(info.getUID());
        DeviceUpdateCommand command = new DeviceUpdateCommand();
        command.setDeviceUUID(info.getUID());
        command.setIsUserConnecting(connecting);
        mTalmetroWebServer.sendCommand(command);
        // Updates the container's entry for this user on the tag to match what was just sent to
        // the server.
        mDataContainer.changeUserDeviceBySpecialUD(me, info.getUID(), 0x10, connecting, false);
    }

    // Reports where the phone last was, if any provider knows.
    private void sendGPS(String uuid) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        try {
            // Keeps the newest fix across all providers: a fix with time 5000 replaces one with
            // time 3000.
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
            }
        } catch (SecurityException e) {
            LOG.w(THIS_CLASS, "no location permission");
        }
        // Nothing is sent when no provider has a last fix.
        if (last != null) {
            HashMap<String, Location> gps = new HashMap<String, Location>();
            gps.put(uuid, last);
            mTalmetroWebServer.sendCommand(new DeviceUpdateGPSCommand(gps));
        }
    }
}
