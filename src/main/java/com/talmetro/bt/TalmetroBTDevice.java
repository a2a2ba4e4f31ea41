/*
 * Wraps an Android BluetoothDevice for the app. It caches the device's name and address and keeps
 * RSSI, battery level and scan, connect and disconnect timestamps that callers set. Connecting,
 * disconnecting, command sending, RSSI polling and command-queue queries are all delegated to a
 * TalmetroBTDeviceHandler that the constructor creates and binds to this object. The isConnected,
 * isConnecting and isDisconnected checks all derive from the handler's connect state.
 * notifyConnectionStateChange passes that state to a registered callback, which subclasses assign
 * through the protected field.
 */
package com.talmetro.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talmetro.bt.command.BTCommand;

public class TalmetroBTDevice {
    private static final Class THIS_CLASS = TalmetroBTDevice.class;

    protected Context mContext;

    protected BluetoothDevice mBTDevice;
    protected TalmetroBTDeviceHandler mDeviceHandler;
    protected int mRSSI;
    protected int mBatteryLevel;
    protected String mDeviceName;
    protected String mDeviceAddress;
    protected String mDeviceUUID;

    protected long mLastScanTime;
    protected long mLastStartConnectedTime;
    protected long mLastDisconnectTime;

    protected ConnectionStateChangeCallback mConnectStateChangeCallback;

    /**
     * The UUID field is filled from the device name, the same value as mDeviceName. RSSI starts at
     * 0 and battery level at -1 until the setters are called.
     */
    public TalmetroBTDevice(Context context, BluetoothDevice btDevice) {
        mContext = context;
        mBTDevice = btDevice;
        mDeviceName = btDevice.getName();
        mDeviceUUID = btDevice.getName();

        mDeviceAddress = btDevice.getAddress();
        // Created after name and address are assigned, so the handler receives an initialized
        // owner through this.
        mDeviceHandler = new TalmetroBTDeviceHandler(mContext, this);
        mRSSI = 0;
        mBatteryLevel = -1;
    }

    public void updateBTDevice() {
        mDeviceHandler.updateBTDevice();
    }

    /**
     * Commands are allowed only once the handler reports that no device update is pending.
     */
    public boolean isCanSendCommand() {
        return ! mDeviceHandler.getNeedUpdateBTDevice();
    }

    public BluetoothDevice getBTDevice() {
        return mBTDevice;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void sendCommand(BTCommand command) {
        mDeviceHandler.sendCommand(command);
    }

    public boolean connect() {
        return mDeviceHandler.connect();
    }

    public boolean disconnect() {
        return mDeviceHandler.disconnect();
    }

    public int getConnectState() {
        return mDeviceHandler.getConnectState();
    }

    public void setRSSI(int rssi) {
        // Only values from -150 to 0 inclusive are stored. For example, -70 is kept, while 5 or
        // -200 are ignored and the previous reading stays.
        if (rssi <=0 && rssi >= -150) {
            mRSSI = rssi;
        }
    }

    public int getRSSI() {
        return mRSSI;
    }

    /**
     * Stricter than isConnected: true only in the handler's ready-to-send state, not in any other
     * connected state.
     */
    public boolean isCanSendCommandImmediate() {
        return mDeviceHandler.getConnectState() == TalmetroBTDeviceHandler.STATE_CONNECTED_SEND_COMMAND_READY;
    }

    public boolean isConnected() {
        int state = mDeviceHandler.getConnectState();
        // Any state other than disconnected or connecting counts as connected, so intermediate
        // link-up states before command readiness return true.
        return state != TalmetroBTDeviceHandler.STATE_DISCONNECTED && state != TalmetroBTDeviceHandler.STATE_CONNECTING;
    }

    public boolean isConnecting() {
        int state = mDeviceHandler.getConnectState();
        return state == TalmetroBTDeviceHandler.STATE_CONNECTING;
    }

    public boolean isDisconnected() {
        int state = mDeviceHandler.getConnectState();
        return state == TalmetroBTDeviceHandler.STATE_DISCONNECTED;
    }

    public void setBatteryLevel(int value) {
        mBatteryLevel = value;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void enableReadRssi(boolean isEnable) {
        mDeviceHandler.enableReadRssi(isEnable);
    }

    public boolean containCommandTypeInQueue(final Class commandClass) {
        return mDeviceHandler.containCommandTypeInQueue(commandClass);
    }

    public void tryExecuteNextCommand() {
        mDeviceHandler.tryExecuteNextCommand();
    }

    /**
     * Does nothing while no callback is registered. Otherwise it reports the handler's current
     * state at the moment of the call.
     */
    public void notifyConnectionStateChange() {
        if (mConnectStateChangeCallback != null) {
            mConnectStateChangeCallback.onConnectionStateChange(this, getConnectState());
        }
    }

    public void setLastScanTime(long lastScanTime) {
        mLastScanTime = lastScanTime;
    }

    public long getLastScanTime() {
        return mLastScanTime;
    }

    public long getLastStartConnectedTime() {
        return mLastStartConnectedTime;
    }

    public void setLastStartConnectedTime(final long lastStartConnectedTime) {
        mLastStartConnectedTime = lastStartConnectedTime;
    }

    public long getLastDisconnectTime() {
        return mLastDisconnectTime;
    }

    public void setLastDisconnectTime(final long mLastDisconnectTime) {
        this.mLastDisconnectTime = mLastDisconnectTime;
    }

    /**
     * Receives the device and the handler's connect-state value whenever
     * notifyConnectionStateChange runs.
     */
    public interface ConnectionStateChangeCallback {
        void onConnectionStateChange(TalmetroBTDevice device, int connectState);
    }
}
