/*
 * Reads the guardian service's critical-seconds characteristic and keeps its hexadecimal value as
 * mCriticalSeconds.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadCriticalSecondsCommand extends BTCommand {

	private final static Class logClass = ReadCriticalSecondsCommand.class;
	
	/**
	 * Stays 0 until a parse succeeds.
	 */
	protected int mCriticalSeconds;
	
	public ReadCriticalSecondsCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.CRITICAL_SECONDS_UUID);
		

		// A missing service or characteristic ends the command at once with
		// COMMAND_RESULT_FAIL_BT_UNKNOWN, unless it is already done. Otherwise the value arrives
		// later through onCharacteristicRead, and the base class then calls setCommandResult.
		if (characteristic != null)
			mDeviceHandler.readCharacteristic(characteristic, this);
		else if(!isCommandExecuteDone())
			executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
		
	}

	/**
	 * Parses hex text, e.g. "1e" gives 30. Non-hex text or a null characteristic throws.
	 * The exception is caught, false is returned and mCriticalSeconds keeps its previous value.
	 */
	@Override
	protected boolean setCommandResult(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int commandResult) {

		boolean result = false;

		try {
			String data = characteristic.getStringValue(0);
			mCriticalSeconds = Integer.parseInt(data, 16);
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
