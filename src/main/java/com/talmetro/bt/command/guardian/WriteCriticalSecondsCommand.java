/*
 * Writes a critical-seconds value to the Guardian service and reads back what the device holds.
 * The target is sent as lowercase hex text, and the reply, parsed as hex in setCommandResult, is
 * exposed by getCriticalseconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class WriteCriticalSecondsCommand extends BTCommand {
    private static final Class TAG = WriteCriticalSecondsCommand.class;
    protected int mCriticalSeconds;
    /**
     * The value the caller asked for, kept apart from mCriticalSeconds, which reflects the
     * device's reply.
     */
    protected int mTargetCriticalSeconds;

    public WriteCriticalSecondsCommand(int value) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mTargetCriticalSeconds = value;

    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.CRITICAL_SECONDS_UUID);
        if (characteristic != null) {
            // Sent as hex text, so 30 seconds goes out as "1e".
            characteristic.setValue(Integer.toHexString(mTargetCriticalSeconds));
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
            // Reading "1e" back gives 30; a reply that is not hex throws, is caught, and false is
            // returned with the old value kept.
            mCriticalSeconds = Integer.parseInt(characteristic.getStringValue(0), 16);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getCriticalseconds() {
        return mCriticalSeconds;
    }
}
