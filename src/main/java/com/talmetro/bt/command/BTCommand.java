/*
 * Base for one Bluetooth GATT operation: a subclass's executeCommand asks the device handler to
 * read or write a characteristic, and the handler's results come back through onCharacteristicRead
 * or onCharacteristicWrite. Both paths end in executeCommandDone. That method works on a new
 * thread: it marks the command done, lets the subclass parse the characteristic through
 * setCommandResult, then calls the execute-done callback, the device result callback and the plain
 * result callback in that order. A write-and-read command turns a successful write into a
 * follow-up read, with this same object as the receiver.
 */
package com.talmetro.bt.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.TalmetroBTDeviceHandler;
import com.talmetro.tools.LOG;

import java.util.UUID;

public class BTCommand {
	private final static Class logClass = BTCommand.class;
	
	/**
	 * Set by each subclass constructor; here only COMMAND_TYPE_WRITE_AND_READ changes behaviour,
	 * in onCharacteristicWrite.
	 */
	public static final int COMMAND_TYPE_READ = 1;
	public static final int COMMAND_TYPE_WRITE = 2;
	public static final int COMMAND_TYPE_WRITE_AND_READ = 3;
	public static final int COMMAND_TYPE_SET_NOTIFICATION = 4;
	
	/**
	 * Result codes handed to every callback; SUCCESS is the only code that triggers parsing, and
	 * FAIL_PARSE_ERROR replaces it when parsing fails.
	 */
	public static final int COMMAND_RESULT_UNKNOWN = 0;
	public static final int COMMAND_RESULT_SUCCESS = 1;
	public static final int COMMAND_RESULT_FAIL_BT_UNKNOWN = 2;
	public static final int COMMAND_RESULT_FAIL_BT_DISCONNECT = 3;
	public static final int COMMAND_RESULT_FAIL_PARSE_ERROR = 4;
	public static final int COMMAND_RESULT_FAIL_EXECUTE_TIMEOUT = 5;
	public static final int COMMAND_RESULT_FAIL_CONNECT_TIMEOUT = 6;
	//로컬 컬백
	public BTCommandExecuteDoneCallback mCommandExecuteDoneCallback;

	//디바이스 결과 컬백. Command 실행후 전달.
	public BTCommandResultCallback mCommandResultDeviceCallback;
	
	/**
	 *    결과 컬백. mCommandResultDeviceCallback 다음에 호출된다.
	 */
	public BTCommandResultCallback mCommandResultCallback;
	
	/**
	 * 20*1000 = 20000 ms, returned by getTimeOut unless a subclass changes mCommandTimeOut.
	 */
	public static final long DEFAULT_COMMAND_TIME_OUT = 20*1000;
	protected long mCommandTimeOut = DEFAULT_COMMAND_TIME_OUT;
	protected int mCommandType;
	/**
	 * Set false by the base executeCommand and true on the completion thread; subclasses check it
	 * before reporting a missing characteristic, so a finished command is not finished again.
	 */
	protected boolean mCommandExecuteDone = false;
	protected int mCommandResultCode;
	/**
	 * Must be set before executeCommand, because lookups, the follow-up read and the callbacks all
	 * dereference it.
	 */
	public TalmetroBTDeviceHandler mDeviceHandler;

	private long mStartExecuteCommandTime;
	private long mStartTryToExecuteCommandTime;

	
	public void setDeviceHandler(TalmetroBTDeviceHandler deviceHandler){
		mDeviceHandler = deviceHandler;
	}
	
	public void setCommandResultDeviceCallback(BTCommandResultCallback commandCallback){
		mCommandResultDeviceCallback  = commandCallback;
	}
	
	public void setCommandResultCallback(BTCommandResultCallback commandCallback){
		mCommandResultCallback  = commandCallback;
	}
	
	public void setCommandExecuteDoneCallback(BTCommandExecuteDoneCallback callback){
		mCommandExecuteDoneCallback  = callback;
	}

	
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status){
		
		// GATT_SUCCESS becomes COMMAND_RESULT_SUCCESS; any other status becomes
		// COMMAND_RESULT_FAIL_BT_UNKNOWN.
		if( status == BluetoothGatt.GATT_SUCCESS)
			executeCommandDone(gatt, characteristic, COMMAND_RESULT_SUCCESS);
		else
			executeCommandDone(gatt, characteristic, COMMAND_RESULT_FAIL_BT_UNKNOWN);

	}
	
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status){
		if( status == gatt.GATT_SUCCESS ){
			// A successful write does not end a write-and-read command: the same characteristic is
			// read back with this command as receiver, so completion arrives later through
			// onCharacteristicRead.
			if( mCommandType == COMMAND_TYPE_WRITE_AND_READ)
				mDeviceHandler.readCharacteristic(characteristic, this);
			else
				executeCommandDone(gatt, characteristic, COMMAND_RESULT_SUCCESS);
		}else
			executeCommandDone(gatt, characteristic, COMMAND_RESULT_FAIL_BT_UNKNOWN);
	}
	
	/**
	 * Hook for subclasses to copy the characteristic into their own fields. Returning false makes
	 * executeCommandDone report COMMAND_RESULT_FAIL_PARSE_ERROR; the base accepts everything.
	 */
	protected boolean setCommandResult(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status){
		
		return true;
	}
	
	

	
	
	public final BluetoothGattService getGattService(UUID serviceUUID){
		return mDeviceHandler.getGattService(serviceUUID);
	}
	
	/**
	 * Returns null when the service is missing or lacks the characteristic; subclasses treat null
	 * as a failed command.
	 */
	public final BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID){
		BluetoothGattCharacteristic characteristic =null;

		BluetoothGattService gattService = mDeviceHandler.getGattService(serviceUUID);
		if( gattService != null)
		  characteristic = gattService.getCharacteristic(characteristicUUID);
		
		return characteristic;	
	}
	
	public void executeCommand() {
		
		mCommandExecuteDone = false;
	}
	
	public synchronized void executeCommandDone(
			final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic, 
			final int commandResult) {
		
		  // The work runs on a fresh thread, so the caller returns at once and every callback runs
		  // on that thread, not on the caller's.
		  new Thread() {
						public void run() {
		
			LOG.d(logClass, "BT", "start execute commandDone uuid = "+mDeviceHandler.getTalmetroDevice().getDeviceUUID()+ "result ="+commandResult +", command =" + BTCommand.this.getClass().getSimpleName()+ ", mCommandResultDeviceCallback = "+mCommandResultDeviceCallback);
			// The flag and the code are written under the object lock, the same lock that
			// isCommandExecuteDone takes.
			synchronized (BTCommand.this) {
				mCommandExecuteDone = true;
				mCommandResultCode = commandResult;
			}
			
			// Parsing happens only on success. For example, a hex reader given text that is not
			// hex returns false, so SUCCESS becomes FAIL_PARSE_ERROR before any callback sees it.
			if( commandResult == COMMAND_RESULT_SUCCESS) {
				if( setCommandResult(gatt, characteristic, commandResult) == false)
					mCommandResultCode = COMMAND_RESULT_FAIL_PARSE_ERROR;
			}
			
			// The done callback fires before both result callbacks, and both result callbacks
			// receive the same final code.
			if( mCommandExecuteDoneCallback != null) {
				mCommandExecuteDoneCallback.executeDone();
			}

			if (mCommandResultDeviceCallback != null) {
				mCommandResultDeviceCallback.execute(mDeviceHandler.getTalmetroDevice(), BTCommand.this,
						mCommandResultCode);
			}
			
			if( mCommandResultCallback != null)
				mCommandResultCallback.execute(mDeviceHandler.getTalmetroDevice(), BTCommand.this, mCommandResultCode);
			
		}}.start();
		
		
	}


	public long getTimeOut() {
		return mCommandTimeOut;
	}
	
	public synchronized boolean isCommandExecuteDone() {
		return mCommandExecuteDone;
	}



	public interface BTCommandExecuteDoneCallback{
		public void executeDone();
	}
	
	public interface BTCommandResultCallback{
		public void execute( final TalmetroBTDevice device, final BTCommand btCommand, int result);
	}

	public long getStartTryToExecuteCommandTime() {
		return mStartTryToExecuteCommandTime;
	}

	public void setStartTryToExecuteCommandTime(
			long mStartTryToExecuteCommandTime) {
		this.mStartTryToExecuteCommandTime = mStartTryToExecuteCommandTime;
	}

	public long getStartExecuteCommandTime() {
		return mStartExecuteCommandTime;
	}

	public void setStartExecuteCommandTime(long startExecuteCommandTime) {
		this.mStartExecuteCommandTime = startExecuteCommandTime;
	}	

	
	
}
