/*
 * Writes a new device name to the Guardian service and reads back the stored name. The constructor
 * checks the name's byte length, executeCommand writes the name bytes, and setCommandResult keeps
 * the reply as text for getDeviceName.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;
import com.talmetro.tools.LOG;

public class WriteDeviceNameCommand extends BTCommand {
    private static final int DEVICE_NAME_LENGTH = 32;
    private static final Class TAG = WriteDeviceNameCommand.class;
    private String mTargetDeviceName;
    protected int mUserPermission;
    private String mDeviceName;

    public WriteDeviceNameCommand(String deivceName) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mTargetDeviceName = deivceName;
        // The check counts bytes in the default charset, not characters; a name over 32 bytes only
        // logs a warning and is still kept and later sent whole.
        if (mTargetDeviceName.getBytes().length > DEVICE_NAME_LENGTH) {
            LOG.w(TAG, "illegal deviceName =" + mTargetDeviceName);
        }
    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.DEVICE_NAME_UUID);
        if (characteristic != null) {
            // The bytes use the platform default charset, the same encoding the length check
            // measured.
            characteristic.setValue(mTargetDeviceName.getBytes());
            mDeviceHandler.writeCharacteristic(characteristic, this);
        } else {
            if (!isCommandExecuteDone()) {
                executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
            }
        }
    }

    @Override
    protected boolean setCommandResult(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic, int status) {
        boolean result = false;
        try {
            // The device's text is stored as returned, so it can differ from mTargetDeviceName;
            // getDeviceName gives null until a reply is handled.
            mDeviceName = characteristic.getStringValue(0);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
