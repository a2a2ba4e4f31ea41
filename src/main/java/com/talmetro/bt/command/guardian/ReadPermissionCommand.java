/*
 * Reads the guardian service's verify-and-permission characteristic and parses its text as a
 * decimal permission value.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;

public class ReadPermissionCommand extends BTCommand {

	private final static Class logClass = ReadPermissionCommand.class;
	
	protected int mUserPermission;
	
	public ReadPermissionCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.GuardianUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.GuardianUUID.VERY_AND_PERMISSON_UUID);
		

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
			// The text is decimal, unlike the hex readers: "2" gives 2, while "1e" throws and the
			// method returns false, leaving mUserPermission unchanged.
			mUserPermission = Integer.valueOf(data);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	public int getUserPrimission() {
		return mUserPermission;
	}

}
