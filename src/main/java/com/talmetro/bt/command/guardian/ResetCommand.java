/*
 * Sends a reset request to the Guardian service by writing the text "1" to its reset
 * characteristic through the device handler; no reply data is parsed, so setCommandResult reports
 * success for any callback.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ResetCommand extends BTCommand {
    private static final Class TAG = ResetCommand.class;

    public ResetCommand() {
        super();
        mCommandType = BTCommand.COMMAND_TYPE_WRITE;
    }

    @Override
    public void executeCommand() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
                TalmetroDefine.GuardianDefine.GuardianUUID.RESET_UUID);
        // If the characteristic is absent nothing is written, and the command ends with a fail
        // result unless it has already completed.
        if (characteristic != null) {
            characteristic.setValue("1");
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
        // The status argument is ignored as well; true comes back whatever the callback carries.
        return true;
    }

}
