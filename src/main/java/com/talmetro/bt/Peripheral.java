/*
 * Wraps the device's Bluetooth adapter as a single shared object that records whether BLE and
 * classic Bluetooth exist, scans for BLE advertisements and keeps only those whose scan record
 * carries a fixed byte signature. Each matching device gets one TalmetroBTDevice wrapper, held in
 * a list and in two lookup maps, and every matching advertisement is pushed to the registered
 * list-change listeners. scanTalmetroDevice starts, extends or stops a scan; the start itself is
 * posted to a Handler, and a reusable StopScanThread stops the scan once its deadline passes. The
 * thread then sleeps until it is interrupted with a new deadline.
 */
package com.talmetro.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;

import com.talmetro.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * 1. 建議使用 API >= 18 以上， 因為 scan 的 BLE 與 CallBack 都是在 API 18 後的 API
 */
public class Peripheral {

    /**
     * While true, scanTalmetroDevice sets up and updates StopScanThread deadlines whenever a scan
     * starts.
     */
    private final static boolean ENABLE_BT_SCAN_PERIOD = true;
    private final static boolean ALLOW_AUTO_RESTART_BT = false;

    /**
     * The posted start task compares mBTScanFailCount with this threshold before it reports a
     * scan-fail state of false.
     */
    private final static int ALLOW_SCAN_BT_FAIL_COUNT = 10;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * After stopping a scan, StopScanThread sleeps this long unless an interrupt wakes it sooner,
     * so it rechecks its deadline at least hourly.
     */
    private final static long STOP_THREAD_SLEEP_TIME = 60 * 60 * 1000;  // 60 分鐘 睡眠時間(ms)
    private final static long SCAN_FAIL_WAIT_FOR_DISABLE_TIME = 5 * 1000;  // 關閉 BT 後等 5 秒再啟動(ms)
    private final static long SCAN_FAIL_WAIT_FOR_ENABLE_TIME = 15 * 1000;  // 15秒給 BT 回復時間(ms)
    private static final Class THIS_CLASS = Peripheral.class;

    private static Peripheral sSingleton;
    /**
     * The object is created lazily on the first call, so only the first caller's context is kept
     * and later context arguments are ignored.
     */
    public final static Peripheral getInstance(Context context){
        if ( sSingleton == null) sSingleton = new Peripheral(context);
        return sSingleton;
    }

    /**
     * Interface
     */
    public interface TalmetroDeviceListChangeCallback {
        /**
         * Both overloads fire for each matching advertisement: the single-device one first, then
         * this one with the whole list.
         */
        public void onChange(ArrayList<TalmetroBTDevice> mDeviceList);
        public void onChange(TalmetroBTDevice mDevice);
    }
    private ArrayList<TalmetroDeviceListChangeCallback> mTalmetroDeviceListChangeCallbacks;

    /**
     * These are plain ArrayList calls, so registering the same listener twice makes it fire twice,
     * and unregister removes one occurrence.
     */
    public void registerTalmetroDeviceListChangeCallbacks(TalmetroDeviceListChangeCallback mCallback){ mTalmetroDeviceListChangeCallbacks.add(mCallback); }
    public void unregisterTalmetroDeviceListChangeCallbacks(TalmetroDeviceListChangeCallback mCallback){ mTalmetroDeviceListChangeCallbacks.remove(mCallback); }

    public interface BLEScanFailCallback {
        public void onScanFailChange(boolean fail);
    }

    private ArrayList<BLEScanFailCallback> mScanFailCallbacks;
    public void registerBLEScanFailCallback(BLEScanFailCallback mCallback){ mScanFailCallbacks.add(mCallback); }
    public void unregisterBLEScanFailCallback(BLEScanFailCallback mCallback){mScanFailCallbacks.remove(mCallback); }

    public final boolean isSupportBLE(){ return ( mSupportStatus & SUPPORT_STATUS_BLE) == SUPPORT_STATUS_BLE; }

    /**
     * Bit flags ORed into mSupportStatus and tested by isSupportBLE and isSupportBT.
     */
    private static final int SUPPORT_STATUS_BLE = 0x02;
    private static final int SUPPORT_STATUS_BT = 0x01;

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private int mSupportStatus;
    private Handler mHandler;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    // 是否正在掃描藍芽
    private boolean mScanning;

    /**
     * Last scan-fail state sent to BLEScanFailCallback listeners; notifications go out only when
     * it changes.
     */
    private boolean mScanFailState;

    private ArrayList<TalmetroBTDevice> mTalmetroDeviceList;
    /**
     * BluetoothDevice compares by hardware address, so repeated advertisements from one device map
     * to the same wrapper.
     */
    private HashMap<BluetoothDevice, TalmetroBTDevice> mBluetoothDeviceHashMap;
    /**
     * The key is the device name, so a second device with the same name replaces this entry while
     * both stay in mTalmetroDeviceList.
     */
    private HashMap<String, TalmetroBTDevice> mDeviceUUIDHashMap;

    /**
     * 86,400,000 ms, used as the deadline when a running scan is restarted with a period of 0.
     */
    private final static long LONG_SCAN_PERIOD = 1000*60*60*24; // 1天
    private final static long DEFAULT_SCAN_PERIOD = 10000; // 預設掃描時間(ms)

    // 已綁定的藍芽裝置，以裝置名稱為 key
    private HashMap<String, BluetoothDevice> mOldBoundBTDeviceHashMap;

    // 先找掃描到的裝置，找不到時從已綁定的裝置建立
    public TalmetroBTDevice findTalmetroDeviceByDeviceUUID(String strUUID){
        TalmetroBTDevice device = mDeviceUUIDHashMap.get(strUUID);
        if ( device == null ){
            BluetoothDevice btDevice = mOldBoundBTDeviceHashMap.get(strUUID);
            if ( btDevice != null ){
                device = new TalmetroBTGuardianDevice(mContext, btDevice);
                mTalmetroDeviceList.add(device);
                mBluetoothDeviceHashMap.put(btDevice, device);
                mDeviceUUIDHashMap.put(btDevice.getName(),device);
            }
        }
        return device;
    }

    /**
     * BLE support comes from the package feature flag and BT support from a non-null default
     * adapter. new Handler() binds to the calling thread's Looper, so the first getInstance call
     * must come from a thread that has one.
     */
    private Peripheral(Context context){
        mContext = context;
        mSupportStatus = 0;
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) mSupportStatus |= SUPPORT_STATUS_BLE;

        mHandler = new Handler();
        mTalmetroDeviceList = new ArrayList<TalmetroBTDevice>();
        mBluetoothDeviceHashMap = new HashMap<BluetoothDevice, TalmetroBTDevice>();
        mDeviceUUIDHashMap = new HashMap<String, TalmetroBTDevice>();
        mTalmetroDeviceListChangeCallbacks = new ArrayList<TalmetroDeviceListChangeCallback>();
        mScanFailCallbacks = new ArrayList<BLEScanFailCallback>();

        mBTScanFailCount = 0;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) mSupportStatus |= SUPPORT_STATUS_BT;

        mOldBoundBTDeviceHashMap = new HashMap<String, BluetoothDevice>();

        if ( isSupportBLE() ) { initBLE(); }
    }

    /**
     * Replaces the adapter with the BluetoothManager's one, and fills the bonded-device map once,
     * keyed by name, so later bondings are not seen here.
     */
    private void initBLE(){
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter != null ) {
            mSupportStatus |= SUPPORT_STATUS_BT;
            for( BluetoothDevice bd : mBluetoothAdapter.getBondedDevices() ) {
                mOldBoundBTDeviceHashMap.put(bd.getName(), bd);
            }
        }

        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
                // Runs for every advertisement while a scan is active, including non-matching
                // ones, which are only logged.
                boolean isTalmetroDevice = checkIsTalmetroDevice( device, scanRecord );
                if ( isTalmetroDevice ) {
                    TalmetroBTDevice talmetroDevice = mBluetoothDeviceHashMap.get(device);
                    // The first sighting creates and registers a wrapper; later sightings reuse
                    // the wrapper found through the address-keyed map.
                    if(talmetroDevice==null) {
                        talmetroDevice = new TalmetroBTGuardianDevice(mContext,device);

                        mTalmetroDeviceList.add(talmetroDevice);
                        mBluetoothDeviceHashMap.put(device, talmetroDevice);
                        mDeviceUUIDHashMap.put(device.getName(),talmetroDevice);
                    }
                    else talmetroDevice.updateBTDevice();

                    // scanRecord[21] is a signed byte, so formatting it with %d and parsing it
                    // back gives a value in -128..127 (0xFF becomes -1). checkIsTalmetroDevice
                    // already requires length > 22, so index 21 always exists here.
                    int boardcastState = Integer.parseInt(String.format("%d",scanRecord[21]));
                    // RSSI is written only when it differs from the stored value.
                    if (talmetroDevice.getRSSI() != rssi) talmetroDevice.setRSSI(rssi);
                    if (talmetroDevice instanceof TalmetroBTGuardianDevice)
                        ((TalmetroBTGuardianDevice)talmetroDevice).setBoardcastState(boardcastState);

                    // elapsedRealtime keeps counting through deep sleep, so last-scan times stay
                    // comparable with other elapsedRealtime readings.
                    talmetroDevice.setLastScanTime(SystemClock.elapsedRealtime());
                    notifyTalmetroDeviceChange(talmetroDevice);
                    notifyTalmetroDeviceListChange();

                }
                LOG.d(THIS_CLASS,"BT", "receive boardcast log : device " + device.getName() + " isTalmetro =" + isTalmetroDevice + ", now = " + SystemClock.elapsedRealtime());
            }
            private boolean checkIsTalmetroDevice( BluetoothDevice device, byte[] scanRecord ){
                // The length test runs first, so the byte checks at indices 3 to 6, and the later
                // read of index 21, never go out of bounds.
                return scanRecord!=null && scanRecord.length > 22 && scanRecord[3] == 3 && scanRecord[4] == 3 && scanRecord[5] == (byte)0xD7 && scanRecord[6] == (byte)0x1A;
            }
        };
    }

    public final boolean isSupportBT(){ return (mSupportStatus&SUPPORT_STATUS_BT) == SUPPORT_STATUS_BT; }
    /**
     * With no adapter this reports false rather than failing.
     */
    public final boolean isBTEnable(){
        if (mBluetoothAdapter==null) return false;
        else return mBluetoothAdapter.isEnabled() ;
    }

    /**
     * A period of 0 means no deadline is set, so the scan runs until stopped; the no-argument
     * period variant uses DEFAULT_SCAN_PERIOD (10 s).
     */
    public final void stopScanTalmetroDevice(){ scanTalmetroDevice( false, 0 ); }
    public final void startScanTalmetroDevice(){ scanTalmetroDevice( true, 0 ); }
    public final void startScanTalmetroDeviceForPeriod(){ scanTalmetroDevice( true, DEFAULT_SCAN_PERIOD ); }
    public final void startScanTalmetroDeviceForPeriod(long time){ scanTalmetroDevice( true, time ); }
    /**
     * Does nothing without BLE support. There are three cases: starting when idle, extending a
     * scan already running, and stopping.
     */
    private final void scanTalmetroDevice( final boolean enable, long period ) {
        if ( isSupportBLE() ) {
            if (enable && !mScanning) {
                // mScanning is set before the start is posted, so a second call made before the
                // post runs takes the extend branch instead of starting again.
                mScanning = true;
                if (ENABLE_BT_SCAN_PERIOD) {
                    // With a period of 0, no thread is created or woken and a waiting thread's
                    // deadline is put out of reach, so the scan runs until stopScanTalmetroDevice.
                    if (period > 0) {
                        // 非空時為喚醒
                        if (mStopScanThread != null && mStopScanThread.valid) {
                            mStopScanThread.stopTime = SystemClock.elapsedRealtime() + period;
                            // The interrupt wakes the thread from its hour-long sleep so it
                            // re-reads the new stopTime.
                            mStopScanThread.interrupt();
                        }
                        // 空時為創造執行緒
                        else {
                            // A new thread is made when none exists or the previous one has left
                            // its loop and cleared valid.
                            mStopScanThread = new StopScanThread();
                            mStopScanThread.stopTime = SystemClock.elapsedRealtime() + period;
                            mStopScanThread.start();
                        }
                    } else if (mStopScanThread != null && mStopScanThread.valid) mStopScanThread.stopTime = Long.MAX_VALUE;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the Handler's thread. A failed start clears mScanning so the
                        // next start request takes the start branch again.
                        boolean startScanResult = mBluetoothAdapter.startLeScan(mLeScanCallback);
                        boolean scanFail = !startScanResult;
                        if (scanFail) mScanning = false;
                        if (!scanFail) mBTScanFailCount += 1;
                        else mBTScanFailCount = 0;
                        // A failed start notifies true if the state was false. A success reports
                        // false only once mBTScanFailCount reaches ALLOW_SCAN_BT_FAIL_COUNT, and
                        // that count resets to 0 on any failure.
                        if (scanFail || mBTScanFailCount >= ALLOW_SCAN_BT_FAIL_COUNT) if (scanFail != mScanFailState) {
                            mScanFailState = scanFail;
                            notifyScanFailChange();
                        }
                    }
                });
            } else if (enable) {
                // restartScan
                if (period > 0) {
                    // Example: an extension of 5000 at now = 100000 moves the deadline to 105000,
                    // and a period of 0 moves it one day ahead.
                    if ( mStopScanThread != null && mStopScanThread.valid )
                        mStopScanThread.stopTime = SystemClock.elapsedRealtime() + period;
                } else {
                    if ( mStopScanThread != null && mStopScanThread.valid )
                        mStopScanThread.stopTime = SystemClock.elapsedRealtime() +LONG_SCAN_PERIOD;
                }
                // The interrupt makes a sleeping thread recompute its sleep from the updated
                // deadline.
                if ( mStopScanThread != null )
                    mStopScanThread.interrupt();
            } else {
                // A stopTime of 0 is already past, so the thread also calls stopLeScan and goes
                // back to its long sleep; the scan is stopped directly here as well.
                mScanning = false;
                if ( mStopScanThread != null && mStopScanThread.valid ){
                    mStopScanThread.stopTime = 0;
                    mStopScanThread.interrupt();
                }
                if ( mScanFailState ){
                }
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    public boolean isScanning(){ return mScanning; }

    private void clearDeviceList(){
        mTalmetroDeviceList.clear();
        mBluetoothDeviceHashMap.clear();
        mDeviceUUIDHashMap.clear();
    }

    // UI update
    protected void notifyTalmetroDeviceListChange(){
        // Listeners get the live list rather than a snapshot, so they see later additions. The
        // call happens on whatever thread delivers onLeScan.
        for ( TalmetroDeviceListChangeCallback c : mTalmetroDeviceListChangeCallbacks ){
            c.onChange(mTalmetroDeviceList);
        }
    }

    protected void notifyTalmetroDeviceChange( TalmetroBTDevice device ){
        for ( TalmetroDeviceListChangeCallback c : mTalmetroDeviceListChangeCallbacks ){
            c.onChange(device);
        }
    }

    private void notifyScanFailChange(){
        for( BLEScanFailCallback c : mScanFailCallbacks ){
            c.onScanFailChange(mScanFailState);
        }
    }

    public boolean isBTScanFail(){ return mScanFailState; }

    /**
     * A single instance is reused across scans. Deadlines are elapsedRealtime values written from
     * other threads, and interrupts serve only to make the loop re-read them.
     */
    class StopScanThread extends Thread {
        long stopTime;
        boolean valid;
        StopScanThread(){
            stopTime = 0;
            valid = true;
        }
        @Override
        public void run() {
            try{
                while ( valid ){
                    // 判斷目前是否要停止掃描
                    long now = SystemClock.elapsedRealtime();
                    // Past the deadline, the thread stops the scan and parks for an hour; an
                    // interrupt ends the sleep and the loop checks the deadline again.
                    if ( now > stopTime ) {
                        if (mBluetoothAdapter != null) {
                            try {
                                mScanning = false;
                                // 代入相同的 callback 才能停止掃描
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // Thread 自動睡眠一個長時間，等待被 interrupt 喚醒
                        try {
                            Thread.sleep(STOP_THREAD_SLEEP_TIME);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } // end if check stopTime is vaild
                    else {
                        try {
                            // The difference is positive here because this branch runs only when
                            // now is not past stopTime; an interrupt ends the sleep early and the
                            // loop re-evaluates.
                            long remainingDuration = stopTime - now;
                            if (remainingDuration > 0)
                                Thread.sleep(remainingDuration);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    } // end else of "check stopTime is vaild"

                } // end while
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                // The loop never clears valid itself, so this runs only after an exception
                // escapes, letting scanTalmetroDevice start a fresh thread.
                valid = false;
            }
        } // end Run
    } // end StopScanThread

    private StopScanThread mStopScanThread;

    // 某些手機會導致 scan fail，需重開藍芽恢復
    private StartBTRunnable mStartBTRunnable;
    /**
     * Set to 0 in the constructor; the posted start task raises it on each successful start and
     * resets it on each failure.
     */
    private int mBTScanFailCount;

    private long mNextAllowScanTime;
    /**
     * When startLeScan fails, this marks the scan as failed and disables the adapter. It then
     * posts an enable call 5 s later and sets mNextAllowScanTime 20 s ahead (5 s plus 15 s).
     * mAvaliable becomes false after any run.
     */
    class StartBTRunnable implements Runnable {
        boolean mAvaliable = true;
        @Override
        public void run() {
            boolean scanStarted = mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (!scanStarted) {
                mScanFailState = true;
                mBluetoothAdapter.disable();
                LOG.d(THIS_CLASS, "BT", "scan runnable Disable BT");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(THIS_CLASS, "BT", "scan runnable enable BT");
                        mBluetoothAdapter.enable();

                    }
                }, SCAN_FAIL_WAIT_FOR_DISABLE_TIME);
                mNextAllowScanTime = SystemClock.elapsedRealtime() + SCAN_FAIL_WAIT_FOR_DISABLE_TIME + SCAN_FAIL_WAIT_FOR_ENABLE_TIME;
            }
            mAvaliable = false;
        }
    }

}
