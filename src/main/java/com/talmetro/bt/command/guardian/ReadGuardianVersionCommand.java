/*
 * Reads the software version string from the device-information service and splits it into three
 * dot-separated decimal numbers. isValidResult tells whether that split succeeded.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine;
import com.talmetro.tools.LOG;

public class ReadGuardianVersionCommand extends BTCommand {

	private final static Class logClass = ReadGuardianVersionCommand.class;
	
	protected int mUniversalVersion;
	protected int mVendorNumber;
	protected int mVendorVersion;
	/**
	 * True only after a string of exactly three parts has fully parsed; it separates a real
	 * version from the zero defaults set in the constructor.
	 */
	protected boolean mValidResult;
	
	public ReadGuardianVersionCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_READ;
		
		mVendorNumber = 0;
		mUniversalVersion = 0;
		mVendorVersion = 0;
		mValidResult = false;
	}

	
	@Override
	public void executeCommand(){
		
		BluetoothGattCharacteristic characteristic = getCharacteristic(
				TalmetroDefine.GuardianDefine.DeviceInfoUUID.SERVICE_UUID,
				TalmetroDefine.GuardianDefine.DeviceInfoUUID.SOFTWARE_VERSION_UUID);
		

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

		// Starts true, so a string without exactly three parts still counts as a successful
		// command, with mValidResult left false; only an exception returns false.
		boolean result = true;

		try {
			String data = characteristic.getStringValue(0);
			// The text is trimmed before splitting, so " 1.2.3 " gives the parts 1, 2 and 3.
			String[] arr = data.trim().split("\\.");
			LOG.d(logClass, "BT", "version ="+data.trim()+", arrLength = "+arr.length);
			
			// "1.2" has two parts and sets nothing. If the second or third part fails to parse,
			// the fields before it already hold new values, but mValidResult stays false.
			if( arr.length == 3 ){
				mUniversalVersion = Integer.parseInt(arr[0]);
				mVendorNumber = Integer.parseInt(arr[1]);
				mVendorVersion = Integer.parseInt(arr[2]);
				
				mValidResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public int getVendorNumber() {
		return mVendorNumber;
	}
	

	public int getUniversalVersion() {
		return mUniversalVersion;
	}


	public int getVendorVersion() {
		return mVendorVersion;
	}
	
	public boolean isValidResult(){
		return mValidResult;
	}

}
