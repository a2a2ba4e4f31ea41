/*
 * Reads the guardian service's fast-advertising minimum-interval characteristic and parses its
 * hexadecimal text into mMicroSeconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadFastADVMinIntervalCommand extends BTCommand {

	private final static Class logClass = ReadFastADVMinIntervalCommand.class;
	
	protected int mMicroSeconds;
	
	public ReadFastADVMinIntervalCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.FAST_ADV_MIN_INTERVAL_UUID);
		

		// With no characteristic there is no read to wait for, so the command fails at once with
		// COMMAND_RESULT_FAIL_BT_UNKNOWN if it is not already done.
		if (characteristic != null)
			mDeviceHandler.readCharacteristic(characteristic, this);
		else if(!isCommandExecuteDone())
			executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
		
	}

	@Override
	protected boolean setCommandResult(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int commandResult) {

		boolean result = false;

		try {
			String data = characteristic.getStringValue(0);
			// The value is parsed in base 16, e.g. "64" gives 100. A failed parse returns false,
			// which the base class reports as FAIL_PARSE_ERROR.
			mMicroSeconds = Integer.parseInt(data,16);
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
