/*
 * Writes the fast advertising maximum interval to the Guardian service and reads the device's
 * value back. executeCommand sends the target as hex text through the device handler, and
 * setCommandResult parses the reply as hex into mMicroSeconds for getMicroSeconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class WriteFastADVMaxIntervalCommand extends BTCommand {
    private static final Class TAG = WriteFastADVMaxIntervalCommand.class;
    protected int mMicroSeconds;
    /**
     * The requested value; mMicroSeconds holds what the device reported.
     */
    protected int mTargetMicroSeconds;

    public WriteFastADVMaxIntervalCommand(int value) {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE_AND_READ;
        mTargetMicroSeconds = value;

    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.FAST_ADV_MAX_INTERVAL_UUID);
        // A missing characteristic skips the write and ends the command with a fail result, unless
        // it has already finished.
        if (characteristic != null) {
            // Written as hex text, e.g. 160 is sent as "a0".
            characteristic.setValue(Integer.toHexString(mTargetMicroSeconds));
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
            // Reverses the write encoding, so "a0" parses to 160. Unparseable text is caught and
            // false is returned, leaving the previous value.
            mMicroSeconds = Integer.parseInt(characteristic.getStringValue(0), 16);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public int getMicroSeconds() {
        return mMicroSeconds;
    }
}
