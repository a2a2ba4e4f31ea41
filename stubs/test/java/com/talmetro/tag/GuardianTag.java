// Stand-in for a Guardian Bluetooth LE tag, for tests and the start example: it advertises to the
// app's scan callback and serves the Guardian, battery and device-information services through
// Robolectric's Bluetooth shadows. Tests need @Config(shadows = ShadowGuardianGatt.class).
package com.talmetro.tag;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.tools.TalmetroDefine.GuardianDefine;
import com.talmetro.tools.TalmetroDefine.GuardianDefine.GuardianUUID;
import com.talmetro.tools.TalmetroDefine.TalmetroBT.TalmetroUUID;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GuardianTag {
    private static final String MASTER_KEY = "MASTER_PASSWORD_PLAC";
    private static final long ADVERT_PERIOD = 1000;
    private static final HashMap<BluetoothGattService, GuardianTag> sTags = new HashMap<>();
    private static int sCount;

    public final String uid;
    public final BluetoothDevice device;
    /**
     * Answer to a verify with its pin + hex(account) or the master key; any other key gets 4. A new
     * tag (pin "0000") takes the pin of the first verify that is not the master key.
     */
    public int permission = TalmetroBTGuardianDevice.USER_PERMISSION_OWNER;

    private final BluetoothGattService mGuardian = new BluetoothGattService(GuardianUUID.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService mBattery = new BluetoothGattService(GuardianDefine.GATTBatteryUUID.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService mInfo = new BluetoothGattService(GuardianDefine.DeviceInfoUUID.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mLevel = new BluetoothGattCharacteristic(GuardianDefine.GATTBatteryUUID.BATTERY_LEVEL_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRssi;
    private boolean mAdvertising;

    /** A null or "0000" pin is a new tag (advert byte 21 = 0x30). */
    public GuardianTag(String uid, String pin) {
        this.uid = uid;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:%02X:%02X", sCount / 256, sCount % 256));
        sCount++;
        shadowOf(device).setName(uid);
        add(mGuardian, GuardianUUID.PIN_CODE_UUID, pin == null ? "0000" : pin);
        add(mGuardian, GuardianUUID.DEVICE_NAME_UUID, "Guardian");
        add(mGuardian, GuardianUUID.VERY_AND_PERMISSON_UUID, "5");
        add(mGuardian, GuardianUUID.RESET_UUID, "0");
        add(mGuardian, GuardianUUID.CRITICAL_SECONDS_UUID, "1e");
        add(mGuardian, GuardianUUID.FAST_ADV_MIN_INTERVAL_UUID, "a0");
        add(mGuardian, GuardianUUID.FAST_ADV_MAX_INTERVAL_UUID, "a0");
        add(mGuardian, GuardianUUID.SLOW_ADV_MIN_INTERVAL_UUID, "a0");
        add(mGuardian, GuardianUUID.SLOW_ADV_MAX_INTERVAL_UUID, "a0");
        add(mGuardian, GuardianUUID.READ_RSSI_UUID, "");
        add(mInfo, GuardianDefine.DeviceInfoUUID.SOFTWARE_VERSION_UUID, "1.2.3");
        mLevel.setValue(new byte[]{100});
        mLevel.addDescriptor(new BluetoothGattDescriptor(TalmetroUUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mBattery.addCharacteristic(mLevel);
        setRssi(-60);
        synchronized (sTags) {
            sTags.put(mGuardian, this);
        }
        // Runs inside the app's connectGatt: the GATT is not yet the app's, so no callback here.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(mGuardian);
            shadowOf(gatt).addDiscoverableService(mBattery);
            shadowOf(gatt).addDiscoverableService(mInfo);
            shadowOf(gatt).allowCharacteristicNotification(mLevel);
            shadowOf(gatt).setRssi(mRssi);
        });
    }

    private static void add(BluetoothGattService service, UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    static GuardianTag of(BluetoothGattCharacteristic c) {
        synchronized (sTags) {
            return sTags.get(c.getService());
        }
    }

    /** Text of a Guardian characteristic: pin, name, critical seconds and ADV intervals as written. */
    public String value(UUID uuid) {
        return mGuardian.getCharacteristic(uuid).getStringValue(0);
    }

    // A written characteristic keeps what the app wrote, except verify (answers a permission, and
    // gives a new tag its pin) and reset (pin back to "0000").
    void onWrite(BluetoothGattCharacteristic c) {
        if (c.getUuid().equals(GuardianUUID.VERY_AND_PERMISSON_UUID)) {
            String written = c.getStringValue(0);
            if ("0000".equals(value(GuardianUUID.PIN_CODE_UUID)) && !written.equals(MASTER_KEY) && written.length() >= 4) {
                mGuardian.getCharacteristic(GuardianUUID.PIN_CODE_UUID).setValue(written.substring(0, 4));
            }
            boolean right = written.startsWith(value(GuardianUUID.PIN_CODE_UUID)) || written.equals(MASTER_KEY);
            c.setValue(String.valueOf(right ? permission : TalmetroBTGuardianDevice.USER_PERMISSION_VERIFY_FAIL));
        } else if (c.getUuid().equals(GuardianUUID.RESET_UUID)) {
            mGuardian.getCharacteristic(GuardianUUID.PIN_CODE_UUID).setValue("0000");
        }
    }

    /** Sends an advert now and every second on the main looper until lose(). */
    public void advertise(int rssi) {
        setRssi(rssi);
        mAdvertising = true;
        mHandler.removeCallbacks(mAdvert);
        mAdvert.run();
    }

    private final Runnable mAdvert = new Runnable() {
        @Override
        public void run() {
            if (!mAdvertising) return;
            byte[] record = new byte[31];
            System.arraycopy(new byte[]{2, 1, 6, 3, 3, (byte) 0xD7, 0x1A, 0x17, (byte) 0xFF}, 0, record, 0, 9);
            record[21] = (byte) ("0000".equals(value(GuardianUUID.PIN_CODE_UUID)) ? 0x30 : 0x31);
            for (BluetoothAdapter.LeScanCallback callback : scanCallbacks()) {
                callback.onLeScan(device, mRssi, record);
            }
            mHandler.postDelayed(this, ADVERT_PERIOD);
        }
    };

    // The app starts and stops scans on its own threads while Robolectric keeps the callbacks in a plain
    // HashSet, whose size can then go wrong: walk it (again if it changed meanwhile) instead of copying it.
    private static List<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        while (true) {
            List<BluetoothAdapter.LeScanCallback> all = new ArrayList<>();
            try {
                for (BluetoothAdapter.LeScanCallback c : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                    if (c != null) all.add(c);
                }
                return all;
            } catch (ConcurrentModificationException e) {
                // changed while walked
            }
        }
    }

    /** The latest GATT the app opened to this tag, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Call after the app's connect(): CONNECTED, then a second discovery so the link is ready. */
    public void connect() {
        BluetoothGatt gatt = gatt();
        // On a phone, Android calls onConnectionStateChange itself when the link comes up;
        // Robolectric's shadow does not, so here the app's callback is called by hand. connect()
        // must therefore follow the app's own connectGatt, or gatt() gives null.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        gatt.discoverServices();
    }

    /** RSSI of the adverts, of readRemoteRssi and (hex, unsigned) of the READ_RSSI characteristic. */
    public void setRssi(int rssi) {
        mRssi = rssi;
        mGuardian.getCharacteristic(GuardianUUID.READ_RSSI_UUID).setValue(Integer.toHexString(rssi & 0xFF).toUpperCase());
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    public void notifyBattery(int level) {
        mLevel.setValue(new byte[]{(byte) level});
        BluetoothGatt gatt = gatt();
        // On a phone, Android calls onCharacteristicChanged when the remote tag sends a
        // notification; here the new level reaches the app only through this direct call, which
        // needs a GATT the app has opened.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mLevel);
    }

    /** Out of range: adverts stop and an open link gets DISCONNECTED. */
    public void lose() {
        mAdvertising = false;
        mHandler.removeCallbacks(mAdvert);
        BluetoothGatt gatt = gatt();
        if (gatt != null) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
