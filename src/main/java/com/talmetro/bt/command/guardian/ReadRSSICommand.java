/*
 * Reads the guardian service's RSSI characteristic and parses its hexadecimal text into mRSSI.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadRSSICommand extends BTCommand {

	private final static Class logClass = ReadRSSICommand.class;
	
	protected int mRSSI;
	
	public ReadRSSICommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.READ_RSSI_UUID);
		

		// A missing characteristic fails the command at once with COMMAND_RESULT_FAIL_BT_UNKNOWN,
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
			String data = characteristic.getStringValue(0);
			// The text is hexadecimal, e.g. "3c" gives 60. parseInt also accepts a leading minus,
			// so "-3c" gives -60. Text that is not hex returns false.
			mRSSI = Integer.parseInt(data,16);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	public int getRSSI() {
		return mRSSI;
	}

}
