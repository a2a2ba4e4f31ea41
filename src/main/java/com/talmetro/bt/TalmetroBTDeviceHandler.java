/*
 * Manages one Bluetooth LE GATT connection for a single TalmetroBTDevice and runs queued BTCommand
 * objects against it one at a time. connect opens the link, and mGattCallback moves
 * mConnectionState through disconnected, connecting, waiting-for-service-list and ready, using
 * updateConnectionState. Once services are present, tryGetService enables battery-level
 * notifications and wakes the command worker. sendCommand appends to mCommandQueue, and an
 * ExecuteCommandTimeoutThread takes commands in order, runs each once the link is usable,
 * reconnects when needed and fails commands that wait or run too long. Read and write results go
 * back to the command stored in mReadExecuteCommand or mWriteExecuteCommand, and battery, RSSI and
 * state changes are pushed to Peripheral on short-lived threads.
 */
package com.talmetro.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.tools.TalmetroDefine.TalmetroBT.TalmetroUUID;
import com.talmetro.tools.TalmetroDefine.GuardianDefine;
import com.talmetro.tools.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TalmetroBTDeviceHandler implements BTCommand.BTCommandExecuteDoneCallback{
	private static Class THIS_CLASS = TalmetroBTDeviceHandler.class;
	/**
	 * 20 s window: while the state is not disconnected, needReConnect refuses a new connect until
	 * this long after the last connect call.
	 */
	private static final long RECONNECT_WHEN_LAST_CONNECTING_DURATION = 20 * 1000;
	/**
	 * A command that cannot start within 10 s of the worker first picking it up is failed with
	 * COMMAND_RESULT_FAIL_CONNECT_TIMEOUT.
	 */
	private static final long EXECUTE_COMMAND_CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Idle sleep of 10 minutes for the worker; in practice it ends early only when
	 * tryExecuteNextCommand interrupts the thread.
	 */
	private static final long EXECUTE_COMMAND_SLEEP_LONG = 10 * 60 * 1000;
	/**
	 * 500 ms poll interval while the worker waits for a usable link, also used as the gap between
	 * battery notification attempts.
	 */
	private static final long EXECUTE_COMMAND_SLEEP_LOOP = 500;
	public static final int INVALD_BATTERY_LEVEL = 0xFF;
	/**
	 * Once this many execute timeouts pile up, isConnectedReady stops treating a
	 * connected-but-not-ready link as usable; connect resets the count.
	 */
	private static final int NEED_RECONNECT_FAIL_COUNT = 3;
	
	/**
	 * Connection states held in mConnectionState; updateConnectionState decides which transitions
	 * between them are accepted.
	 */
	public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED_WAIT_FOR_SERVICE_LIST   = 2;
    public static final int STATE_CONNECTED_SEND_COMMAND_READY   = 3;
    /**
     * Milliseconds between RSSI read requests made by SendReadRssiThread.
     */
    public static final int READ_RSSI_DURATION = 500;
    

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT client; connect replaces it and close sets it to null, so every user checks it
     * for null at the point of use.
     */
    protected BluetoothGatt mBluetoothGatt;
    protected int mConnectionState = STATE_DISCONNECTED;

    protected Context mContext;
    protected TalmetroBTDevice mTalmetroDevice;
    protected BluetoothDevice mBTDevice;
    /**
     * Command the worker is handling; it stays here until it reports done, and becomes null when
     * the queue was empty at the last pick-up.
     */
    protected BTCommand mLastExecuteCommand;
    /**
     * FIFO of pending commands; each access is synchronized on the list itself because callers and
     * the worker thread both touch it.
     */
    protected ArrayList<BTCommand> mCommandQueue;
    /**
     * Last command passed to readCharacteristic; onCharacteristicRead forwards every non-battery
     * read result to it.
     */
    protected BTCommand mReadExecuteCommand;
    /**
     * Last command passed to writeCharacteristic; onCharacteristicWrite forwards every write
     * result to it.
     */
    protected BTCommand mWriteExecuteCommand;
    protected Peripheral mPeripheral;
    /**
     * Set when the worker starts a command; cleared by executeDone, by disconnect, or when a
     * queued command hits the connect timeout.
     */
    protected boolean mIsExcutingCommand;
    /**
     * elapsedRealtime of the last successful connectGatt call; needReConnect measures the 20 s
     * window from it.
     */
    private long lastConnectTime;
    private ExecuteCommandTimeoutThread mCommandThread;
    private long lastGetBatteryTime;
    /**
     * Consecutive execute timeouts; reset by connect and when the worker finds the current command
     * already finished.
     */
    private int mCommandFailCount;
    /**
     * Set after any disconnect or unknown-state callback and cleared by updateBTDevice; it only
     * reaches callers through getNeedUpdateBTDevice.
     */
    private boolean mNeedUpdateBTDevice;
    private SendReadRssiThread mReadRssiThread;
    
    /**
     * The BluetoothDevice is taken from the wrapper once here, and initialize then builds the
     * queue and fetches the adapter. The boolean from initialize is not kept, so a missing adapter
     * only shows later as connect returning false.
     */
    public TalmetroBTDeviceHandler(Context context, TalmetroBTDevice talmetroDevice){
    	mContext = context;
    	mTalmetroDevice = talmetroDevice;
    	mBTDevice = talmetroDevice.getBTDevice();
    	mNeedUpdateBTDevice = false;
    	lastConnectTime = 0;
    	lastGetBatteryTime = 0;
    	mCommandFailCount = 0;
    	initialize();
    }
    
    public void updateBTDevice(){
    	mNeedUpdateBTDevice = false;
    }
    
    public boolean getNeedUpdateBTDevice(){
    	return mNeedUpdateBTDevice;
    }
    
    public TalmetroBTDevice getTalmetroDevice(){
    	return mTalmetroDevice;
    }
    
    /**
     * The queue, Peripheral and busy flag are set up before the BluetoothManager and adapter
     * checks, so sendCommand and the worker have their state even when false is returned.
     */
    private boolean initialize() {
    	mCommandThread = null;
    	mPeripheral = Peripheral.getInstance(mContext);
    	mCommandQueue = new ArrayList<BTCommand>();
    	mIsExcutingCommand = false;
    	
    	if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LOG.e(THIS_CLASS, "BT", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LOG.e(THIS_CLASS, "BT", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }
    
    /**
     * Synchronized so a read here lines up with updateConnectionState running on a callback or
     * worker thread.
     */
    public synchronized int getConnectState(){
    	return mConnectionState;
    }
    
    /**
     * Accepts the link as ready only when the GATT already lists services and
     * updateConnectionState accepts the move to ready, which it does only from
     * waiting-for-service-list. Trace: on the first connect callback the state is still
     * connecting, so this returns false and discovery starts; the later onServicesDiscovered call
     * finds the state waiting, moves it to ready, notifies listeners and returns true.
     */
    private boolean tryGetService(){
    	if(mBluetoothGatt != null){
			List<BluetoothGattService> servicesList = mBluetoothGatt.getServices();
			if((servicesList != null && servicesList.size() > 0) &&
					updateConnectionState(STATE_CONNECTED_SEND_COMMAND_READY)){
				
				mTalmetroDevice.notifyConnectionStateChange();
            	notifyTalmetroDeviceChange();
            	LOG.i(THIS_CLASS, "BT", " tryGetService = true " + mTalmetroDevice.getDeviceUUID() + " onServicesDiscovered from GATT server. connectState = " + mConnectionState);
            	// Enables battery-level updates straight away, setting the local notification flag
            	// and writing ENABLE_NOTIFICATION_VALUE to the characteristic's notification
            	// descriptor so the device starts sending changes.
            	BluetoothGattService battaryService = mBluetoothGatt.
        				getService(GuardianDefine.GATTBatteryUUID.SERVICE_UUID);
    			if (battaryService != null) {
    				BluetoothGattCharacteristic batteryCharacteristic = battaryService
    						.getCharacteristic(GuardianDefine.GATTBatteryUUID.BATTERY_LEVEL_UUID);
    				if(batteryCharacteristic != null){
    					mBluetoothGatt.setCharacteristicNotification(batteryCharacteristic, true);
    					BluetoothGattDescriptor descriptor = batteryCharacteristic.
    							getDescriptor(TalmetroUUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
    					if(descriptor != null){
    						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    						mBluetoothGatt.writeDescriptor(descriptor);
    					}
    					LOG.i(THIS_CLASS, "BT", " setNotification " + mTalmetroDevice.getDeviceUUID());
    				}
    			}
    			
    			// The same notification setup is repeated later on a background thread through
    			// setCharacteristicNotification, which also checks readiness first.
    			setBatteryNotification();
            	// Wakes or starts the worker so commands queued while the link was down run now.
            	tryExecuteNextCommand();
            	return true;
			}
		}
		LOG.i(THIS_CLASS, "BT", " tryGetService = false " + mTalmetroDevice.getDeviceUUID());
		return false;
    }

    
    /**
     * Returns true only when the state really changes, and callers notify listeners only then. A
     * request for the current state is refused. Ready is accepted only from
     * waiting-for-service-list. Connecting and disconnected are accepted from any other state.
     * Waiting is accepted from anything except ready. Example: the state is ready and waiting is
     * requested, so false is returned and the state stays ready.
     */
    private synchronized boolean updateConnectionState(int status){
    	if(mConnectionState == status){
    		return false;
    	}if(status == STATE_CONNECTED_SEND_COMMAND_READY && mConnectionState == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST){
    		mConnectionState = status;
    		return true;
    	}else if(status == STATE_CONNECTING || status == STATE_DISCONNECTED){
    		mConnectionState = status;
    		return true;
    	}else if(status == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST 
    			&& mConnectionState != STATE_CONNECTED_SEND_COMMAND_READY){
    		mConnectionState = status;
    		return true;
    	}
    		
    	return false;
    }
    /**
     * Each notification runs on a new thread so neither the GATT callback thread nor the caller
     * blocks on listeners; the order between several such threads is not fixed.
     */
    private void notifyTalmetroDeviceChange(){
		new Thread(){
			@Override
			public void run() {
				mPeripheral.notifyTalmetroDeviceListChange();
				mPeripheral.notifyTalmetroDeviceChange(mTalmetroDevice);
			}
		}.start();
		
    }
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int intentAction;
            LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Connected to GATT server. connectState = " + mConnectionState + ", status = " + status);
            // Only a connected state reported with GATT_SUCCESS counts as a connection; every
            // other combination falls to the disconnect branches below.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            	boolean hasService = tryGetService();
            	if(hasService == false){
            		LOG.i(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Connected to GATT server. connectState = " + mConnectionState);
            		// discoverServices is called inside the log text and its boolean is only
            		// logged; the outcome arrives later in onServicesDiscovered.
            		LOG.i(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Attempting to start service discovery:" +
            				mBluetoothGatt.discoverServices());
            		
            		// Moves connecting to waiting-for-service-list; listeners hear of it only when
            		// the state actually changed.
            		if(updateConnectionState(STATE_CONNECTED_WAIT_FOR_SERVICE_LIST)){
            			mTalmetroDevice.notifyConnectionStateChange();
                		notifyTalmetroDeviceChange();
            		}
            	}else{
            		LOG.i(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Connected to GATT server. connection ready, connectState = " + mConnectionState);
            	}
            	
            	// Recorded on every successful connect callback, whether or not the services were
            	// ready yet.
            	mTalmetroDevice.setLastStartConnectedTime(SystemClock.elapsedRealtime());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = STATE_DISCONNECTED;
                // The earlier state is read before the update so a disconnect time is stored only
                // when a link was actually established, not after a failed attempt from
                // connecting.
                int lastState = mConnectionState;
                
                if(updateConnectionState(intentAction)){
                	if(lastState == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST || lastState == STATE_CONNECTED_SEND_COMMAND_READY){
                		mTalmetroDevice.setLastDisconnectTime(SystemClock.elapsedRealtime());
                	}
                	mTalmetroDevice.notifyConnectionStateChange();
                	notifyTalmetroDeviceChange();
                }
                LOG.i(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Disconnected from GATT server. connectState = " + mConnectionState + ", time = " + SystemClock.elapsedRealtime());
                // Stops RSSI polling, marks the device for refresh and releases the GATT;
                // close(false) leaves the state alone since it was already set above.
                enableReadRssi(false);
                mNeedUpdateBTDevice = true;
                close(false);
            }else{
            	// Any other state, including connected with a non-success status, is handled like
            	// a disconnect, with the same state change, cleanup and refresh flag.
            	intentAction = STATE_DISCONNECTED;
            	int lastState = mConnectionState;
            	if(updateConnectionState(intentAction)){
            		if(lastState == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST || lastState == STATE_CONNECTED_SEND_COMMAND_READY){
                		mTalmetroDevice.setLastDisconnectTime(SystemClock.elapsedRealtime());
                	}
            		notifyTalmetroDeviceChange();
                	mTalmetroDevice.notifyConnectionStateChange();
            	}
            	enableReadRssi(false);
            	mNeedUpdateBTDevice = true;
            	close(false);
            	LOG.i(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Unknown gatee State ="
            			+ newState + " connectState = " 
            			+ mConnectionState + ", "
            			+ SystemClock.elapsedRealtime());
            }
            
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the service list is checked again; tryGetService moves waiting to ready
            // and starts the command flow.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	tryGetService();
            } else {
            	// On failure discovery is requested again at once; the return value of that call
            	// only goes to the log.
            	LOG.w(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " onServicesDiscovered error received: " + status +
            			", rediscoverServices "+ gatt.discoverServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        	LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " onCharacteristicRead " + "  state == " + status +
        			" characteristic  UUID =" +  characteristic.getUuid().toString()
        			+ ", value =" + (new String(characteristic.getValue())));
            if(characteristic.getUuid().equals(GuardianDefine.GATTBatteryUUID.BATTERY_LEVEL_UUID)){
            	// Reads the first byte as unsigned, 0 to 255. Only 1 to 100 is stored, so a 0 or
            	// 0xFF reading leaves the saved level and listeners untouched.
            	int readBattery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                LOG.d(THIS_CLASS, "BT", mBTDevice.getName() + " readBattery =" + readBattery);
                if(readBattery > 0  && readBattery <= 100){
                	mTalmetroDevice.setBatteryLevel(readBattery);
                	notifyTalmetroDeviceChange();
                }
            }else{
            	// Any other read belongs to the command that issued it through readCharacteristic.
            	mReadExecuteCommand.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic
                                                    characteristic) {
        	 LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " onCharacteristicChanged");
            // Notification path for the battery level, with the same 1 to 100 filter; changes on
            // any other characteristic are only logged here.
            if(characteristic.getUuid().equals(GuardianDefine.GATTBatteryUUID.BATTERY_LEVEL_UUID)){
            	int readBattery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            	if(readBattery > 0  && readBattery <= 100){
                	mTalmetroDevice.setBatteryLevel(readBattery);
                	notifyTalmetroDeviceChange();
                }
            }
        }
        
        @Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Every write completion goes to the last command passed to writeCharacteristic,
			// whatever the characteristic.
			mWriteExecuteCommand.onCharacteristicWrite(gatt, characteristic, status);
			LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " onCharacteristicWrite "
					+ "  state == " + status +
					" characteristic  UUID =" +  characteristic.getUuid().toString()
					+ ", value =" + (new String(characteristic.getValue())));
		}
        
        @Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// A successful RSSI read updates the device and notifies listeners; a failure is only
			// logged and the old value stays.
			if(status == BluetoothGatt.GATT_SUCCESS){
				mTalmetroDevice.setRSSI(rssi);
				notifyTalmetroDeviceChange();
			}else{
				LOG.w(THIS_CLASS, "BT", "device UUID = " + mTalmetroDevice.mDeviceUUID + ", read RSSI fail");
			}
		}
    };


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect() {
        if (mBluetoothAdapter == null || mBTDevice == null) {
            LOG.w(THIS_CLASS, "BT", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " Trying to create a new connection., needUpdateBTDevice = " + mNeedUpdateBTDevice);
        try{
        	// The old link is torn down below without waiting for a callback, so the disconnect
        	// time is recorded here when a connection existed.
        	if(mConnectionState == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST || mConnectionState == STATE_CONNECTED_SEND_COMMAND_READY){
        		mTalmetroDevice.setLastDisconnectTime(SystemClock.elapsedRealtime());
        	}
        	// The old GATT is closed first so the handler holds a single client; autoConnect false
        	// asks for a direct connection attempt.
        	close(false);
        	mBluetoothGatt = mBTDevice.connectGatt(mContext, false, mGattCallback);
        	// A new connection clears the execute-timeout count, which opens the waiting-state
        	// path in isConnectedReady again.
        	mCommandFailCount = 0;
        	// Opens a reliable-write session on the new client; the worker calls
        	// executeReliableWrite after each command and abortReliableWrite on an execute
        	// timeout.
        	mBluetoothGatt.beginReliableWrite();
        	lastConnectTime = SystemClock.elapsedRealtime();
        }catch(Exception e){
        	e.printStackTrace();
        }
        
       
        updateConnectionState(STATE_CONNECTING);
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean disconnect() {
    	// Pending commands are dropped, the worker is told to stop and the busy flag is cleared. The
    	// next sendCommand starts a new worker.
    	synchronized (mCommandQueue) {
			mCommandQueue.clear();
		}
		if(mCommandThread != null){
			mCommandThread.mInRunning = false;
		}
		mIsExcutingCommand = false;
		// If a disconnect callback still arrives afterwards, updateConnectionState refuses it as a
		// repeat and listeners are not notified a second time.
		updateConnectionState(STATE_DISCONNECTED);
    	return close(false);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    private synchronized boolean close(boolean changeState) {
    	if(changeState)
    		updateConnectionState(STATE_DISCONNECTED);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            return true;
        }
        return false;
    }

    public BluetoothGatt getBluetoothGatt(){
    	return mBluetoothGatt;
    }
    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic, BTCommand readCommand) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LOG.w(THIS_CLASS, "BT", "BluetoothAdapter not initialized");
            return;
        }
        // Stored before the readiness check so the command is also the one told about the failure
        // below.
        mReadExecuteCommand = readCommand;
        boolean isReady = isConnectedReady();
        if( isReady){
        	LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " read characteristic uuid = " + characteristic.getUuid().toString());
            mBluetoothGatt.readCharacteristic(characteristic);
        }else{
        	// When the link is not usable the command is finished at once with
        	// COMMAND_RESULT_FAIL_BT_DISCONNECT, unless it has already reported done.
        	if(!mReadExecuteCommand.isCommandExecuteDone()){
        		mReadExecuteCommand.executeCommandDone(mBluetoothGatt, null, BTCommand.COMMAND_RESULT_FAIL_BT_DISCONNECT);
        	}
        	LOG.w(THIS_CLASS, "BT", "when readCharacteristic device " + mBTDevice.getName() + " can't connect");
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
                                                  
    	// Returns false without a GATT or when the link is not usable. Otherwise it sets the local
    	// flag and writes the matching enable or disable value to the notification descriptor.
    	boolean result = false;                                          
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LOG.w(THIS_CLASS, "BT", "BluetoothAdapter not initialized");
            return result;
        }
        
        if(isConnectedReady()){
        	mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        	boolean setCharacteristicNotificationResult = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
            		TalmetroUUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            boolean writeDescriptorResult = false;
            if(descriptor != null){
            	descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            	writeDescriptorResult = mBluetoothGatt.writeDescriptor(descriptor);
            }
            
            // True only when both the local flag call and queuing the descriptor write succeed; a
            // characteristic without the descriptor gives false.
            result = setCharacteristicNotificationResult && writeDescriptorResult;
            
        }
        
        return result;
    }
    /**
     * 
     * @param service_UUID vrp service uuid
     * @param characteristic_UUID vrp characteristic uuid
     * @param enabled enable notification
     * @return enable notification success or fail
     */
    public boolean setCharacteristicNotification(UUID service_UUID, UUID characteristic_UUID, boolean enabled){
    	// Looks up the service and characteristic on the current GATT; a missing GATT, service or
    	// characteristic gives false without touching anything.
    	if(mBluetoothGatt == null){
    		return false;
    	}
    	BluetoothGattService service = getGattService(service_UUID);
    	if(service != null){
    		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristic_UUID);
    		if(characteristic != null){
    			return setCharacteristicNotification(characteristic, enabled);
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
    
    /**
     * Returns whether the GATT queued the write; when the link is not usable the command is failed
     * with COMMAND_RESULT_FAIL_BT_DISCONNECT and false is returned.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic
    		, BTCommand writeCommand){
    	
    	boolean isReady = false;
    	mWriteExecuteCommand = writeCommand;
    	isReady = isConnectedReady();
    	if(isReady){
        	LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " write characteristic uuid = " 
        			+ characteristic.getUuid().toString());
        	return mBluetoothGatt.writeCharacteristic(characteristic);
    	
        }else{
        	if(!mWriteExecuteCommand.isCommandExecuteDone()){
        		mWriteExecuteCommand.executeCommandDone(mBluetoothGatt, null, BTCommand.COMMAND_RESULT_FAIL_BT_DISCONNECT);
        	}
        	LOG.w(THIS_CLASS, "BT", "when setCharacteristicNotification device " + mBTDevice.getName() + " can't connect");
        }
		
		return false;
    }
    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when no GATT is open, which differs from an empty list on an open link.
        if (mBluetoothGatt == null){
        	return null;
        }else{
        	return mBluetoothGatt.getServices();
        }
    }
    public BluetoothGattService getGattService(UUID uuid){
    	if (mBluetoothGatt == null){
        	return null;
        }else{
        	return mBluetoothGatt.getService(uuid);
        }
    }
    
    /**
     * The worker is woken only when no command is running; otherwise executeDone or the timeout
     * check picks up the new entry later.
     */
    public void sendCommand(BTCommand command){
    	synchronized (mCommandQueue) {
    		mCommandQueue.add(command);
    	}
    	
    	if(mIsExcutingCommand == false){
    		tryExecuteNextCommand();
    	}
    }
    /**
     * Drops pending commands only; the command the worker already holds keeps running.
     */
    public void clearCommand(){
    	synchronized (mCommandQueue) {
    		mCommandQueue.clear();
    	}
    }
    
    /**
     * A live worker is interrupted so it leaves its current sleep and checks again. After
     * disconnect or an exception ends the loop, mInRunning is false and a new worker thread is
     * started instead.
     */
    public void tryExecuteNextCommand(){
		if(mCommandThread != null && mCommandThread.mInRunning){
			mCommandThread.interrupt();
		}else{
			mCommandThread = new ExecuteCommandTimeoutThread();
			mCommandThread.start();
		}

    }
    /**
     * True when disconnected, or when some other state has lasted past the 20 s window since the
     * last connect. Example: connecting for 25 s gives true, for 5 s gives false.
     */
    private boolean needReConnect(){
    	boolean need = true;
    	if(getConnectState() != STATE_DISCONNECTED){
    		long now = SystemClock.elapsedRealtime();
    		if(now - lastConnectTime <= RECONNECT_WHEN_LAST_CONNECTING_DURATION){
    			need = false;
    		}
    	}
    	return need;
    }
    
    private boolean hasCommand(){
    	synchronized (mCommandQueue) {
    		return mCommandQueue.size() > 0 ? true : false;
		}
    }
    
    public boolean isConnected(){
    	int state = getConnectState();
    	return state == STATE_CONNECTED_WAIT_FOR_SERVICE_LIST || state == STATE_CONNECTED_SEND_COMMAND_READY;
    }
    
    /**
     * The ready state always counts. In connected-but-waiting, the link is still used when the
     * GATT already holds GuardianUUID.SERVICE_UUID, unless the execute-timeout count has reached
     * 3. Example: waiting with three timeouts gives false, so the worker takes its reconnect path.
     */
    public boolean isConnectedReady() {
    	boolean isConnected = getConnectState() == STATE_CONNECTED_SEND_COMMAND_READY;
    	if(isConnected == false && mBluetoothGatt != null && isConnected()){
    		if(mCommandFailCount >= NEED_RECONNECT_FAIL_COUNT){
				return false;
			}
    		BluetoothGattService vrpService = mBluetoothGatt.getService(TalmetroUUID.GuardianUUID.SERVICE_UUID);
    		if( vrpService != null){
    			LOG.d(THIS_CLASS, "BT", "not receive serviceUUID but can send command");
    			return true;
    		}else{
    			return false;
    		}
    	}else{
    		return isConnected;
    	}
	}
    
    /**
     * Single worker loop that runs until mInRunning is cleared. When idle it picks and runs
     * commands or waits for a connection; when busy it enforces the running command's timeout.
     * Sleeps are cut short by interrupts from tryExecuteNextCommand.
     */
    class ExecuteCommandTimeoutThread extends Thread{
    	boolean mInRunning = true;
    	@Override
    	public void run() {
    		while(mInRunning){
    			if(!mIsExcutingCommand){
    				LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID()  + " try to execute Command" + " , connectState =" + mConnectionState 
    				+ ", mLastExecuteCommand =" + mLastExecuteCommand);
    				// A command that has not reported done stays current and is tried again
    				// instead of being replaced by the next queued one.
    				if(mLastExecuteCommand == null 
    						|| mLastExecuteCommand.isCommandExecuteDone()){
    					synchronized (mCommandQueue) {
    						if(mCommandQueue.size() > 0){
            					// Each command gets this handler as its done-callback and device
            					// handler, and the start-try time begins its 10 s connect timeout.
            					mLastExecuteCommand = mCommandQueue.remove(0);
            					mLastExecuteCommand.setCommandExecuteDoneCallback(TalmetroBTDeviceHandler.this);
            					mLastExecuteCommand.setDeviceHandler(TalmetroBTDeviceHandler.this);
            					mLastExecuteCommand.setStartTryToExecuteCommandTime(SystemClock.elapsedRealtime());
            				} else mLastExecuteCommand = null;
						}
    					
    				}
    				
    				// Runs the command and commits the reliable write, then sleeps for the
    				// command's timeout unless executeDone interrupts sooner.
    				if(isConnectedReady() && mBluetoothGatt != null && mLastExecuteCommand != null){
    					mIsExcutingCommand = true;
    					try {
    						mLastExecuteCommand.setStartExecuteCommandTime(SystemClock.elapsedRealtime());
    						mLastExecuteCommand.executeCommand();
    						if(mBluetoothGatt != null)
    							mBluetoothGatt.executeReliableWrite();
    					} catch (Exception e) {
    						LOG.w(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID()  + " execute command "
        						 + mLastExecuteCommand.getClass().getSimpleName() + " occur error");
    					}
    					LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + "really execute Command type ="
    					 + mLastExecuteCommand.getClass().getCanonicalName());
    					try {
    						Thread.sleep(mLastExecuteCommand.getTimeOut());
    					} catch (InterruptedException e) {
    						LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + "CommandThread be interrupt after execute command");
    					}
    				}else{
    					if(mLastExecuteCommand != null){
	    					// A command still not runnable 10 s after it was first picked up is
	    					// failed, and the busy flag is cleared.
	    					if(SystemClock.elapsedRealtime() - mLastExecuteCommand.getStartTryToExecuteCommandTime() > EXECUTE_COMMAND_CONNECT_TIMEOUT){
	    						mLastExecuteCommand.executeCommandDone(mBluetoothGatt, null, BTCommand.COMMAND_RESULT_FAIL_CONNECT_TIMEOUT);
	    						mIsExcutingCommand = false;
	    					}
	    					
	    					
	    					// Reconnects while the link is unusable, at most once per 20 s window
	    					// unless the state is disconnected.
	    					if(needReConnect()){
	    						connect();
	    					}
	    					
	    					try {
	    						Thread.sleep(EXECUTE_COMMAND_SLEEP_LOOP);
	    					} catch (InterruptedException e) {
	    						LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + "CommandThread be interrupt after reconnnect");
	    					}
    					}else{
    						// No command is held and none was queued, so the loop sleeps long
    						// until new work interrupts it.
    						LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + "no command, sleep");
    						try {
    							Thread.sleep(EXECUTE_COMMAND_SLEEP_LONG);
    						} catch (InterruptedException e) {
    							LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + "CommandThread be interrupt");
    						}
    					}
    				}
    			}else{
    				// Busy branch, reached when the worker is woken while a command is still
    				// marked as running.
    				if(!mLastExecuteCommand.isCommandExecuteDone()){
    					// Past its timeout, the command counts as a failure, is finished with
    					// COMMAND_RESULT_FAIL_EXECUTE_TIMEOUT, the reliable write is aborted and
    					// the link is rebuilt.
    					if(SystemClock.elapsedRealtime() - mLastExecuteCommand.getStartExecuteCommandTime() > mLastExecuteCommand.getTimeOut()){
    						mCommandFailCount ++;
    						mLastExecuteCommand.executeCommandDone(mBluetoothGatt, null, BTCommand.COMMAND_RESULT_FAIL_EXECUTE_TIMEOUT);
    						if(mBluetoothGatt != null){
								mBluetoothGatt.abortReliableWrite(mBTDevice);
							}
    						connect();
    					}else{
    						// Sleeps out the rest of the timeout. Example: started at 1000 ms with
    						// a 3000 ms timeout and now at 2500 ms, it sleeps 1500 ms.
    						long sleepTime = mLastExecuteCommand.getStartExecuteCommandTime()
    								+ mLastExecuteCommand.getTimeOut() - SystemClock.elapsedRealtime(); 
    						if(sleepTime > 0){
    							LOG.d(THIS_CLASS, "BT", "execute command be interrupt, still sleep");
    							try {
    								Thread.sleep(sleepTime);
    							} catch (InterruptedException e) {
    								LOG.d(THIS_CLASS, "BT", "CommandThread be interrupt");
    							}
    						}
    					}
    				}else{
    					// The command has finished but the busy flag is still set, so the failure
    					// count is reset and the loop waits for an interrupt.
    					mCommandFailCount = 0;
    					LOG.d(THIS_CLASS, "BT", "execute command be interrupt, still sleep");
    					try {
							Thread.sleep(EXECUTE_COMMAND_SLEEP_LONG);
						} catch (InterruptedException e) {
							LOG.d(THIS_CLASS, "BT", "CommandThread be interrupt");
						}
    				}
    			}
    		}
    		LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " execute thread done");
    		// Marks the thread as finished so tryExecuteNextCommand starts a fresh worker instead
    		// of interrupting this one.
    		mInRunning = false;
    	}
    }
    @Override
    public void executeDone() {
    	mIsExcutingCommand = false;
    	tryExecuteNextCommand();
    }

    /**
     * Starts a poller only when none is running; disabling just flips its flag, so the loop ends
     * within one 500 ms interval.
     */
    public void enableReadRssi(boolean enable){
    	if(enable){
    		if(mReadRssiThread == null || mReadRssiThread.connect == false){
    			mReadRssiThread = new SendReadRssiThread();
    			mReadRssiThread.start();
    		}
    	}else{
    		if(mReadRssiThread != null && mReadRssiThread.connect){
    			mReadRssiThread.connect = false;
    		}
    	}
    }
    
    /**
     * Asks for RSSI every 500 ms while the link is usable; results arrive in onReadRemoteRssi. Any
     * exception ends the loop and clears its flag.
     */
    class SendReadRssiThread extends Thread{
    	boolean connect = true;
		@Override
		public void run() {
			try {
				while(connect){
					if(isConnectedReady()){
						mBluetoothGatt.readRemoteRssi();
					}
					Thread.sleep(READ_RSSI_DURATION);
				}
			} catch ( Exception e) {
				e.printStackTrace();
				connect = false;
			}
			
		}
    }
    
    /**
     * Matches the exact class only, not subclasses, and only pending entries, not the command
     * already taken by the worker.
     */
    public boolean containCommandTypeInQueue(Class commandType){
    	synchronized (mCommandQueue) {
			for (BTCommand command : mCommandQueue) {
				if(command.getClass().equals(commandType)){
					return true;
				}
			}
		}

    	return false;
    }
    
    /**
     * Makes ten attempts 500 ms apart, about 5 s in all, from a separate thread; each result is
     * only logged and the attempts continue after a success.
     */
    public void setBatteryNotification(){
        Thread setNotificationThread = new Thread(){
            @Override
            public void run() {
                for(int i = 0; i < 10; i++){
                    try {
                        
                        Thread.sleep(EXECUTE_COMMAND_SLEEP_LOOP);
                        
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " set VRP notification, start " + i);
                    boolean notificationResult =
                        setCharacteristicNotification(TalmetroUUID.GATTBatteryUUID.SERVICE_UUID
                            , TalmetroUUID.GATTBatteryUUID.BATTERY_LEVEL_UUID
                            , true);
                        LOG.d(THIS_CLASS, "BT", "" + mTalmetroDevice.getDeviceUUID() + " set VRP notification, end " + i + " notificationResult = " + notificationResult);
                }
            }
        };
        setNotificationThread.start();
    }
}
