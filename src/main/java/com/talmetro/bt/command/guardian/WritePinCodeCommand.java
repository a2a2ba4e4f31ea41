/*
 * Writes a new PIN to the Guardian service and reads back the stored PIN. The constructor checks
 * the target, executeCommand writes its bytes to the PIN characteristic, and setCommandResult
 * keeps the reply text for getPinCode.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;
import com.talmetro.tools.LOG;

public class WritePinCodeCommand extends BTCommand {
    private static final int PIN_CODE_LENGTH = 4;
    private static final Class TAG = WritePinCodeCommand.class;
    private String mTargetPinCode;
    protected int mUserPermission;
    private String mPinCode;

    public WritePinCodeCommand(String targetPinCode) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mTargetPinCode = targetPinCode;
        // A PIN whose length is not 4, or that equals "0000", only logs a warning; the value is
        // still kept and later written. A null PIN throws here.
        if (mTargetPinCode.length() != PIN_CODE_LENGTH || mTargetPinCode.equals("0000")) {
            LOG.w(TAG, "illegal pinCode");
        }
    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.PIN_CODE_UUID);
        if (characteristic != null) {
            // Each digit becomes one byte under Android's UTF-8 default, so "1234" is written as
            // four bytes.
            characteristic.setValue(mTargetPinCode.getBytes());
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
            // Stored as the device returns it; getPinCode gives null until a reply is handled.
            mPinCode = characteristic.getStringValue(0);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getPinCode() {
        return mPinCode;
    }
}
