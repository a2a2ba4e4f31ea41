/*
 * Reads the guardian service's pin-code characteristic and keeps its text. ForceResetCommand
 * compares that text with "0000" and with the empty string to tell whether a reset took effect.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadPinCodeCommand extends BTCommand {

	private final static Class logClass = ReadPinCodeCommand.class;
	
	/**
	 * Null until a read succeeds.
	 */
	protected String mPinCode;
	
	public ReadPinCodeCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.PIN_CODE_UUID);
		

		// With no characteristic the command fails at once with COMMAND_RESULT_FAIL_BT_UNKNOWN,
		// unless it is already done.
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
			// The text is kept as read, with no trimming, so an exact comparison with "0000"
			// depends on the device sending exactly those characters.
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
