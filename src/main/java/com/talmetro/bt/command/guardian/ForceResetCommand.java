/*
 * Resets a device whose pin code is unknown by chaining sub-commands that all report to one shared
 * callback: VerifyAndPermissionCommand with a fixed password, then ResetCommand, then
 * ReadPinCodeCommand. The callback picks the next step from the type of the command that finished.
 * A pin of "0000", or an empty pin, ends the whole command with success; any other pin leads to
 * another reset, up to three resets. Any failed step ends the command with
 * COMMAND_RESULT_FAIL_BT_UNKNOWN. Each sub-command takes this command's handler, so
 * setDeviceHandler must come first.
 */
package com.talmetro.bt.command.guardian;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.LOG;

/**
 * 패스워드를 알수 없으면 초기화 패스워드로 인증 후 리셋하여
 * 기기의 패스워드를 초기화 시킨다.
 */
public class ForceResetCommand extends BTCommand {

	private final static Class logClass = ForceResetCommand.class;
	
	private final static long READ_PIN_CODE_COMMAND_DELAY = 100;
	/**
	 * Caps the number of resets: after the third reset, a pin that is still not reset fails the
	 * command instead of triggering a fourth reset.
	 */
	private final static int MAX_SEND_RESET_COMMAND_COUNT = 3;
	
	private int sendReadPinCodeCount = 0;
	private int sendResetCommandCount = 0;
	
	public ForceResetCommand() {
		mCommandType = BTCommand.COMMAND_TYPE_WRITE;
	}
	
	
	/**
	 * Runs on each sub-command's completion thread. This command then finishes through its own
	 * executeCommandDone with a null gatt and characteristic, which its setCommandResult ignores.
	 */
	BTCommand.BTCommandResultCallback mCommandCallback = new BTCommand.BTCommandResultCallback() {
		
		@Override
		public void execute(final TalmetroBTDevice device, final BTCommand btCommand, final int result) {
			if( result ==  BTCommand.COMMAND_RESULT_SUCCESS){
				if( btCommand instanceof VerifyAndPermissionCommand)
					sendResetCommand();
				else if( btCommand instanceof ResetCommand)
					sendReadPincodeCommand();
				else if( btCommand instanceof ReadPinCodeCommand){
					// 리셋이 완료되었으면 pin code가 0000이 되기 때문에
					// pin code가 리셋이 된것이다.
					ReadPinCodeCommand readPinCodeCmd = (ReadPinCodeCommand)btCommand;
					
					LOG.d(logClass, "BT", "forceReset Command readPin");
					if( readPinCodeCmd.getPinCode().equals("0000")  || readPinCodeCmd.getPinCode().equals(""))
						ForceResetCommand.this.executeCommandDone(null, null, BTCommand.COMMAND_RESULT_SUCCESS);
					else {
						// The count includes the first reset: at counts 1 and 2 another reset is
						// sent, and at count 3 the command fails.
						if( sendResetCommandCount >= MAX_SEND_RESET_COMMAND_COUNT)
							ForceResetCommand.this.executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
						else
							sendResetCommand();
					}
				}
			}else{
				mCommandResultCode = result;
				ForceResetCommand.this.executeCommandDone(null, null, BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
			}
			
			
		}
	};
	
	private void sendResetCommand(){
		ResetCommand cmd = new ResetCommand();
		cmd.setCommandResultCallback(mCommandCallback);
		cmd.setDeviceHandler(mDeviceHandler);
		
		sendResetCommandCount++;
		cmd.executeCommand();
	}
	
	
	private void sendReadPincodeCommand(){
		ReadPinCodeCommand cmd = new ReadPinCodeCommand();
		cmd.setCommandResultCallback(mCommandCallback);
		cmd.setDeviceHandler(mDeviceHandler);
		// Blocks the calling thread for 100 ms after a reset, before the pin is read.
		sleep(READ_PIN_CODE_COMMAND_DELAY);
		sendReadPinCodeCount++;
		cmd.executeCommand();
	}
	
	
	@Override
	public void executeCommand(){
		// Both counters restart, so the same object can be executed again.
		sendReadPinCodeCount = 0;
		sendResetCommandCount = 0;
		
		VerifyAndPermissionCommand verifyCommand = new VerifyAndPermissionCommand("MASTER_PASSWORD_PLACEHOLDER");
		verifyCommand.setCommandResultCallback(mCommandCallback);
		verifyCommand.setDeviceHandler(mDeviceHandler);
		verifyCommand.executeCommand();
	}
	

	@Override
	protected boolean setCommandResult(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int commandResult) {
		
		return true;
	}
	
	private void sleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


}
