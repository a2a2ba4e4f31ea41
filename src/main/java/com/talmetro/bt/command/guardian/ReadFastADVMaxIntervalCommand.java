/*
 * Reads the guardian service's fast-advertising maximum-interval characteristic and parses its
 * hexadecimal text into mMicroSeconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadFastADVMaxIntervalCommand extends BTCommand {

	private final static Class logClass = ReadFastADVMaxIntervalCommand.class;
	
	protected int mMicroSeconds;
	
	public ReadFastADVMaxIntervalCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.FAST_ADV_MAX_INTERVAL_UUID);
		

		// A missing characteristic fails the command immediately with
		// COMMAND_RESULT_FAIL_BT_UNKNOWN, unless it is already done; otherwise the result comes
		// through onCharacteristicRead.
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
			// The text is hexadecimal, e.g. "a0" gives 160. Text that is not hex throws, so the
			// method returns false and mMicroSeconds keeps its old value.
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
