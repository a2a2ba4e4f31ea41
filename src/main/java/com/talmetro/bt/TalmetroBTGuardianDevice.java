/*
 * Extends the Bluetooth device with guardian-specific state: the user's permission level, the
 * advertised broadcast state, and vendor and version information. Every command sent through
 * sendCommand gets an internal result callback attached. That callback writes permission results
 * from verify or read-permission commands, and valid version results, into this object's fields.
 * Permission starts as unknown, and version data counts as read only after a successful, valid
 * version reply. readVersionInfo builds and queues the version command through the same
 * sendCommand path.
 */
package com.talmetro.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.bt.command.guardian.ReadGuardianVersionCommand;
import com.talmetro.bt.command.guardian.ReadPermissionCommand;
import com.talmetro.bt.command.guardian.VerifyAndPermissionCommand;
import com.talmetro.tools.LOG;

public class TalmetroBTGuardianDevice extends TalmetroBTDevice {
    private static final Class THIS_CLASS = TalmetroBTGuardianDevice.class;
    private static final boolean DEBUG_FOR_TEST_UNIVERSAL_VERSION1 = false;
    private static final boolean DEBUG_FOR_TEST_UNIVERSAL_VERSION0 = false;
    /**
     * Permission codes stored in mUserPermission. The callback below resets the field to UNKNOWN
     * on failed permission commands, not to VERIFY_FAIL.
     */
    public static final int USER_PERMISSION_OWNER = 0x0;
    public static final int USER_PERMISSION_TRACKER = 0x1;
    public static final int USER_PERMISSION_GUEST = 0x2;
    public static final int USER_PERMISSION_TEMP_OWNER = 0x3;
    public static final int USER_PERMISSION_VERIFY_FAIL = 0x4;
    public static final int USER_PERMISSION_NEW_CONNECT = 0x5;
    public static final int USER_PERMISSION_UNKNOWN = 0x6; // not yet check

    protected int mUserPermission;
    protected int mBoardcastState;
    protected int mVendorNumber;
    protected int mUniversalVersion;
    protected int mVendorVersion;
    protected boolean mIsReadVersionInfo;
    protected String mPinCode;

    public TalmetroBTGuardianDevice(Context context, BluetoothDevice btDevice) {
        super(context, btDevice);
        mUserPermission = USER_PERMISSION_UNKNOWN;
        // Vendor number stays 0 and the read flag false until a valid version reply arrives.
        mIsReadVersionInfo = false;
        mVendorNumber = 0;
    }

    /**
     * Only OWNER and TRACKER grant tracking. GUEST, TEMP_OWNER and the remaining codes do not.
     */
    public boolean hasTrackerPermission() {
        return mUserPermission == USER_PERMISSION_OWNER || mUserPermission == USER_PERMISSION_TRACKER;
    }

    public void setConnectStateChangeCallback(ConnectionStateChangeCallback callback) {
        mConnectStateChangeCallback = callback;
    }

    public void setBoardcastState(int state) {
        mBoardcastState = state;
    }

    public int getBoardcastState() {
        return mBoardcastState;
    }

    @Override
    public void sendCommand(BTCommand command) {
        // The device callback is attached before queuing, so results of any command sent through
        // this override update the cached permission and version fields.
        command.setCommandResultDeviceCallback(mDeviceResultCallback);
        super.sendCommand(command);
    }

    private BTCommand.BTCommandResultCallback mDeviceResultCallback = new BTCommand.BTCommandResultCallback() {
        @Override
        public void execute(TalmetroBTDevice device, BTCommand command, int resultCode) {
            // Both permission commands are handled alike. On success the permission they report is
            // copied in, and on any other result code the permission reverts to UNKNOWN.
            if (command instanceof VerifyAndPermissionCommand
                    || command instanceof ReadPermissionCommand) {
                if (resultCode == BTCommand.COMMAND_RESULT_SUCCESS) {
                    if (command instanceof VerifyAndPermissionCommand) {
                        VerifyAndPermissionCommand castCommand = (VerifyAndPermissionCommand) command;
                        mUserPermission = castCommand.getUserPrimission();
                    } else if (command instanceof ReadPermissionCommand) {
                        ReadPermissionCommand castCommand = (ReadPermissionCommand) command;
                        mUserPermission = castCommand.getUserPrimission();
                    }
                } else {
                    mUserPermission = USER_PERMISSION_UNKNOWN;
                }
            } else if (command instanceof ReadGuardianVersionCommand) {
                ReadGuardianVersionCommand castCommand = (ReadGuardianVersionCommand) command;
                // Fields change only when the command succeeded and its result is valid. Otherwise
                // the earlier vendor and version values and the read flag are left as they were,
                // though the log line below still runs.
                if (resultCode == BTCommand.COMMAND_RESULT_SUCCESS && castCommand.isValidResult()) {
                    mIsReadVersionInfo = true;
                    mVendorNumber = castCommand.getVendorNumber();
                    mUniversalVersion = castCommand.getUniversalVersion();
                    mVendorVersion = castCommand.getVendorVersion();
                }
                LOG.d(THIS_CLASS, "BT", mDeviceUUID + " device receive readGuardianVersion ="
                        + castCommand.isValidResult()
                        + ", uv = " + castCommand.getUniversalVersion()
                        + ", vn =" + castCommand.getVendorNumber()
                        + ", vv =" + castCommand.getVendorVersion());
            } else {
                // Results of all other command types only get logged here and change no state.
                LOG.d(THIS_CLASS, "BT", mDeviceUUID + " device receive callback ="
                        + command.getClass().getSimpleName()
                        + ", resultCode = " + resultCode);
            }
        }
    };

    public void setUserPermission(int userPermission) {
        mUserPermission = userPermission;
    }

    public int getUserPermission() {
        return mUserPermission;
    }

    public boolean isNewDevice() {
        // Broadcast state 0x30 is the only value treated as a new device.
        return mBoardcastState == 0x30;
    }

    public int getVendorNumber() {
        return mVendorNumber;
    }

    public int getVendorVersion() {
        return mVendorVersion;
    }

    public int getUniversalVersion() {
        return mUniversalVersion;
    }

    public boolean alreadyReadVersionInfo() {
        return mIsReadVersionInfo;
    }

    public void readVersionInfo() {
        readVersionInfo(null);
    }

    /**
     * The caller's callback goes through setCommandResultCallback, a different setter from the one
     * sendCommand then uses for the device callback. Passing null leaves the command with only the
     * device callback.
     */
    public void readVersionInfo(BTCommand.BTCommandResultCallback deviceCallback) {
        ReadGuardianVersionCommand readGuardianVersionCommand = new ReadGuardianVersionCommand();
        if (deviceCallback != null) {
            readGuardianVersionCommand.setCommandResultCallback(deviceCallback);
        }
        sendCommand(readGuardianVersionCommand);
    }
}
