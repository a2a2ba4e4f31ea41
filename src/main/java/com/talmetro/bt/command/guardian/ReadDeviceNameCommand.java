/*
 * Reads the guardian service's device-name characteristic and keeps its text, which getDeviceName
 * returns after a successful read.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadDeviceNameCommand extends BTCommand {

	private final static Class logClass = ReadDeviceNameCommand.class;
	
	/**
	 * Null until a read succeeds.
	 */
	protected String mDeviceName;
	
	public ReadDeviceNameCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.DEVICE_NAME_UUID);
		
		// When the characteristic cannot be found, the command fails with
		// COMMAND_RESULT_FAIL_BT_UNKNOWN instead of waiting for a read that is never sent.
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
			// The whole value is taken as text from offset 0. Any exception, such as one from a
			// null characteristic, returns false, so the command reports FAIL_PARSE_ERROR.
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
