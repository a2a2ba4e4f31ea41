/*
 * Reads the slow advertising minimum interval from the Guardian service. executeCommand looks up
 * the characteristic and asks the device handler to read it, and setCommandResult later parses the
 * returned text as hexadecimal into mMicroSeconds for getMicroSeconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadSlowADVMinIntervalCommand  extends BTCommand {
    private static final Class TAG = ReadSlowADVMinIntervalCommand.class;
    protected int mMicroSeconds;
    public ReadSlowADVMinIntervalCommand() {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_READ;
    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.SLOW_ADV_MIN_INTERVAL_UUID);
        // Without the characteristic no read is issued, so the command ends with a fail result
        // unless it is already marked done.
        if (characteristic != null) {
            mDeviceHandler.readCharacteristic(characteristic, this);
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
            // The value is hex text from offset 0, so "a0" becomes 160; text that is not hex
            // throws, is caught, and false is returned with mMicroSeconds left as it was.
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
