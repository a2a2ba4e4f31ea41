/*
 * Keeps the app's users, devices, user-device relations and notifications in memory, loads them
 * from the guardian content provider once at start, and writes them back in batches. A
 * LoadDBThread fills the hashes and lists and then wakes MainProcessThreadThread. That thread
 * loops: when the backup flag is set it rewrites the tables, when long-polling results are queued
 * it merges one per pass, and otherwise it sleeps. Most mutators run on short-lived threads,
 * change state under the instance lock, and end in notifyChange, which sets the backup flag and
 * calls the registered callbacks on another thread.
 */
package com.talmetro.guardian.providers;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.utils.AlarmSoundManager;
import com.talmetro.guardian.utils.PhotoLoaderManager;
import com.talmetro.tools.LOG;
import com.talmetro.tools.Utils;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceLongInfoCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per process, obtained through getInstance. Users and devices are each held twice:
 * in a uid-keyed hash for lookup and in an ordered list for display. The adds and removes below
 * update both together.
 */
public class GuardianDBDataContainer {
    private static final Class THIS_CLASS = GuardianDBDataContainer.class;

    public static final int LOCALE_UNKNOWN = 0;
    public static final int LOCALE_IN_CHINA = 1;
    public static final int LOCALE_NOT_IN_CHINA = 2;

    /**
     * One hour in milliseconds (1 × 60 × 60 × 1000 = 3,600,000). The process thread sleeps this
     * long between passes when no long-polling work is queued, and an interrupt from
     * invokeMainProcessThread cuts the sleep short.
     */
    private static final long BACKUP_TO_DB_DURATION = 1 * 60 * 60 * 1000;
    private static final long WAIT_UPDATE_LONG_POLLING_TIME = 10 * 1000;
    /**
     * Created lazily by getInstance; the Context of the first caller is the one the container
     * keeps.
     */
    private static GuardianDBDataContainer sSingleton;

    /**
     * Built on first use by allowChangeDutyState and indexed [old duty state][new duty state] for
     * states 0 to 5.
     */
    private boolean[][] mDutyStateAllowTable;
    private static final boolean ENABLE_UPDATE_DB_IMMEDIATE = false;
    /**
     * Read and replaced inside invokeMainProcessThread under the queue's lock, so a finished
     * thread is swapped for a new one rather than interrupted.
     */
    private MainProcessThreadThread mProcessThread;

    private Context mContext;
    private HashMap<String, TalmetroUser> mUserHash;
    private HashMap<String, TalmetroGuardianWebInfo> mDeviceHash;
    /**
     * Guarded by synchronizing on the list itself in register, unregister, loadDB and
     * notifyChange, so callbacks are never added or removed while a round of update calls is
     * running.
     */
    ArrayList<GuardianDBDataContainerCallback> mCallbacks;
    private PhotoLoaderManager mPhotoLoader;
    /**
     * Set to true by loadDB once all four tables have been read; no method in this class sets it
     * back.
     */
    private boolean mLoadDBDone;
    private SharedPreferences mPreferences;
    private TalmetroWebServer mTalmetroWebServer;

    private ArrayList<TalmetroUser> mUserArrayList;
    private ArrayList<TalmetroGuardianWebInfo> mDeviceArrayList;
    /**
     * Keyed by generateNotificationKey, which joins the request uuid and the device uuid with an
     * underscore, so the map holds one entry per request and device pair.
     */
    private HashMap<String, TalmetroNotification> mNotificationHash;

    /**
     * Holds one of the three LOCALE_ constants, although setLocaleStatus stores any int it is
     * given.
     */
    private int mLocaleStatus = LOCALE_UNKNOWN;

    /**
     * Raised by notifyChange and tryActiviteInvokeBackupToDB and read at the start of every pass
     * of the process thread; when it is true, that pass calls backupToDB.
     */
    private boolean mNeedBackupToDB;

    /**
     * FIFO queue of long-polling results: updateByLongPolling appends and the process thread takes
     * from index 0. The list also serves as the lock for checking and swapping mProcessThread.
     */
    private ArrayList<DeviceLongInfoCommand> mLongPollingUpdateQueue;

    private Peripheral mPeripheral;

    private GuardianDataContainerLongPollingCallback mLongPollingCallback;

    private GuardianListShowHelpChangeCallback mGuardianListShowHelpChangeCallback;

    private boolean mGuardianListShowHelp = false;

    private AlarmSoundManager mAlarmSoundManager;

    /**
     * Creates the collections, then starts two threads. LoadDBThread fills them from the provider,
     * and MainProcessThreadThread runs the backup and long-polling loop. The backup flag starts
     * false and the queue starts empty, so the process thread's first pass goes straight to its
     * long sleep and waits for a wake-up.
     */
    private GuardianDBDataContainer(Context context) {
        LOG.d(THIS_CLASS, "BackDBThread create Instance");
        mDutyStateAllowTable = null;
        mContext = context;
        mUserHash = new HashMap<String, TalmetroUser>();
        mDeviceHash = new HashMap<String, TalmetroGuardianWebInfo>();
        mCallbacks = new ArrayList<GuardianDBDataContainerCallback>();
        mPhotoLoader = PhotoLoaderManager.getInstance(context);
        mLoadDBDone = false;
        mLongPollingUpdateQueue = new ArrayList<DeviceLongInfoCommand>();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mUserArrayList = new ArrayList<TalmetroUser>();
        mDeviceArrayList = new ArrayList<TalmetroGuardianWebInfo>();
        mNotificationHash = new HashMap<String, TalmetroNotification>();

        mPeripheral = Peripheral.getInstance(context);
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mAlarmSoundManager = AlarmSoundManager.getInstance(mContext);
        LOG.d(THIS_CLASS, "BackDBThread try loadDB thread");

        new LoadDBThread().start();
        mProcessThread = new MainProcessThreadThread();
        mProcessThread.start();
    }

    /**
     * Each pass first backs up if flagged, then takes one queued long-polling result, and sleeps
     * only when the queue was empty. Because a non-empty queue skips the sleep, queued results are
     * drained on consecutive passes, with a backup check before each one.
     */
    class MainProcessThreadThread extends Thread {
        boolean alive = true;

        @Override
        public void run() {
            alive = true;
            try {
                while(alive) {
                    LOG.d(THIS_CLASS, "BackDBThread " + needBackupToDB());
                    if(needBackupToDB()) {
                        backupToDB();
                    }

                    if(existUpdateByLongPolling()) {
                        tryUpdateByLongPolling();
                    }
                    else {
                        try {
                            Thread.sleep(BACKUP_TO_DB_DURATION);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception e) {
                alive = false;
            }
            alive = false;
        }
    }

    /**
     * Loads the provider tables away from the constructor's thread, then wakes the process thread
     * so that a pending backup or a queued update is handled.
     */
    class LoadDBThread extends Thread {
        @Override
        public void run() {
            loadDB();
            invokeMainProcessThread();
        }
    }

    /**
     * Interrupts the thread when it is alive, or replaces it when it has ended. An interrupt that
     * arrives while the thread is backing up or processing leaves the interrupt flag set, so its
     * next Thread.sleep throws at once and the loop runs another pass instead of sleeping. alive
     * is true from the thread's creation, and wake-ups take turns on the queue's lock.
     */
    private void invokeMainProcessThread() {
        synchronized(mLongPollingUpdateQueue) {
            if(mProcessThread.alive) {
                mProcessThread.interrupt();
            }
            else {
                mProcessThread = new MainProcessThreadThread();
                mProcessThread.start();
            }
        }
    }

    /**
     * Reads the users, devices, user-device links and notifications tables in that order and
     * merges their rows into the in-memory maps. The order matters: updateUserDeviceByDB resolves
     * each link through mUserHash and mDeviceHash, so a link read before its user or device
     * existed would find no entry and be skipped. Holding the instance lock keeps backupToDB and
     * the synchronized mutators from seeing half-loaded data.
     */
    private synchronized void loadDB() {
        ContentResolver cr = mContext.getContentResolver();

        Cursor c;

        boolean needCallback = false;
        c = cr.query(GuardianDatabaseHelper.User.CONTENT_URI, null, null,
                null, null);
        // This direct round of callbacks runs only when the user table had rows; notifyChange
        // further down calls the callbacks again on its own thread in every case.
        if(c != null && c.getCount() > 0) {
            needCallback = true;
        }
        int userCount = c.getCount();
        updateUserByDB(c);
        c.close();

        c = cr.query(GuardianDatabaseHelper.Device.CONTENT_URI, null, null,
                null, null);
        updateDeviceByDB(c);
        int deviceCount = c.getCount();
        c.close();

        c = cr.query(GuardianDatabaseHelper.UserDevice.CONTENT_URI, null,
                null, null, null);
        updateUserDeviceByDB(c);
        c.close();

        c = cr.query(GuardianDatabaseHelper.Notify.CONTENT_URI, null, null, null, null);
        updateNotifiyByDB(c);
        int notifyCount = c.getCount();
        c.close();

        // Marked done before any callback fires, so callbacks already see the loaded state.
        mLoadDBDone = true;

        if(needCallback) {
            synchronized (mCallbacks) {
                for(GuardianDBDataContainerCallback callback : mCallbacks) {
                    callback.update();
                }
            }
        }
        LOG.d(THIS_CLASS, "BackDBThread load DB done userCount =" + userCount + ", deviceCount = " + deviceCount + ", notifyCount = " + notifyCount);
        // Besides a second round of callbacks, notifyChange raises the backup flag, so the process
        // thread rewrites the tables once after loading.
        notifyChange();
        invokeMainProcessThread();
    }

    /**
     * Does nothing when forceBackup is false. Otherwise it raises the backup flag and wakes the
     * process thread, so the backup runs on the next pass instead of after the hourly sleep.
     */
    public void tryActiviteInvokeBackupToDB(boolean forceBackup) {
        if(forceBackup)
        {
            mNeedBackupToDB = true;
            invokeMainProcessThread();
        }
    }

    private boolean needBackupToDB() {
        return mNeedBackupToDB;
    }

    private boolean existUpdateByLongPolling() {
        synchronized(mLongPollingUpdateQueue) {
            return mLongPollingUpdateQueue.size() > 0;
        }
    }

    /**
     * Takes the oldest queued result under the queue lock and merges it outside that lock, so
     * producers can keep enqueuing during the merge. An input last time of 0 or 1 marks a full
     * snapshot (completeData): relations then go through the addTmp methods, followed by
     * validateTmp on every user. Any larger value, for example 5000, adds relations incrementally
     * instead.
     */
    private void tryUpdateByLongPolling() {
        DeviceLongInfoCommand info = null;
        synchronized(mLongPollingUpdateQueue) {
            if(mLongPollingUpdateQueue.size() > 0) {
                info = mLongPollingUpdateQueue.remove(0);
            }
        }

        if(info != null) {
            boolean completeData = false;

            if(info.getInputLastTime() <= 1) {
                completeData = true;
            }

            processLongPollingUpdate(info, completeData);
        }
    }

    /**
     * Rewrites all four tables from memory in one applyBatch. Stored users or devices no longer in
     * memory are deleted, existing ones are updated and new ones inserted; the link and
     * notification tables are cleared and fully reinserted. Example: memory users {a, b} and
     * stored users {a, c} produce a delete of c, an update of a and an insert of b. Holding the
     * instance lock keeps the maps from changing while the operations are built.
     */
    private synchronized void backupToDB() {
        LOG.d(THIS_CLASS, "BackDBThread backupToDB");
        // Compared case-insensitively with each user's uid to fill the is_me column.
        String accountUUID = mPreferences.getString("talmetro_uid", "");

        String[] userUIDs = mUserHash.keySet().toArray(new String[0]);
        String[] deviceUIDs = mDeviceHash.keySet().toArray(new String[0]);
        // one "?" per uid, the uids go in as selection arguments
        String userPlaceholders = TextUtils.join(",", Collections.nCopies(userUIDs.length, "?"));
        String devicePlaceholders = TextUtils.join(",", Collections.nCopies(deviceUIDs.length, "?"));

        // applyBatch runs the operations in list order, so these deletes come before the updates
        // and inserts appended below.
        ArrayList<ContentProviderOperation> opsForInsert = new ArrayList<ContentProviderOperation>();

        // Link rows are rebuilt from scratch from each device's owner and role lists further down.
        opsForInsert.add(ContentProviderOperation.newDelete(GuardianDatabaseHelper.UserDevice.CONTENT_URI).build());
        opsForInsert.add(ContentProviderOperation.newDelete(GuardianDatabaseHelper.User.CONTENT_URI)
                                                         .withSelection("uuid NOT IN ( " + userPlaceholders + ")", userUIDs).build());
        opsForInsert.add(ContentProviderOperation.newDelete(GuardianDatabaseHelper.Device.CONTENT_URI)
                .withSelection("uuid NOT IN ( " + devicePlaceholders + ")", deviceUIDs).build());
        opsForInsert.add(ContentProviderOperation.newDelete(GuardianDatabaseHelper.UserDevice.CONTENT_URI).withSelection("1=1", null).build());
        opsForInsert.add(ContentProviderOperation.newDelete(GuardianDatabaseHelper.Notify.CONTENT_URI).withSelection("1=1", null).build());

        HashSet<String> existUIDHashSet = new HashSet<String>();
        boolean hit;

        ContentResolver cr = mContext.getContentResolver();

        // Finds which in-memory user uids already have rows, to choose between update and insert
        // for each user; uids not returned here get an insert.
        Cursor c = cr.query(GuardianDatabaseHelper.User.CONTENT_URI, new String[] {"uuid"}, "uuid IN ( " + userPlaceholders + ")", userUIDs, null);
        existUIDHashSet.clear();
        while(c.moveToNext()) {
            existUIDHashSet.add(c.getString(0));
        }
        c.close();
        HashMap<String, Integer> mUserUDRuleMap = new HashMap<String, Integer>();
        for(String uid : mUserHash.keySet()) {
            TalmetroUser user = mUserHash.get(uid);
            ContentValues userValue = new ContentValues();

            // A null name is left out of the values, so an update keeps the stored name. Email,
            // phone and photo_url, by contrast, are explicitly set to NULL when absent.
            String name = user.getName();
            if(name != null) {
                userValue.put("name",
                        name);
            }

            String email = user.getEmergencyEmail();
            if(email != null) {
                userValue.put("email",
                        email);
            } else {
                userValue.putNull("email");
            }

            // A zero update date is omitted rather than written, which matches loadDB applying
            // only positive dates.
            long updateDate = user.getUpdateDate();
            if(user.getUpdateDate() != 0) {
                userValue.put("update_date",
                        updateDate);
            }

            userValue.put("uuid",
                    uid);

            String photoUrl = user.getPhotoUrl();
            // Invalid urls, including the text null and the bare upload base url, are stored as
            // SQL NULL.
            if(isValidPhotoUrl(photoUrl)) {
                userValue.put("photo_url",
                        photoUrl);
            }
            else {
                userValue.putNull("photo_url");
            }

            String phone = user.getEmergencyPhone();
            if(phone != null) {
                userValue.put("phone", phone);
            }
            else {
                userValue.putNull("phone");
            }

            // Uses the user's own getUID against the stored talmetro_uid preference, so is_me
            // follows the account saved on the device.
            userValue.put("is_me", user.getUID().equalsIgnoreCase(accountUUID) ? 1 : 0);

            hit = existUIDHashSet.contains(uid);
            if(hit) {
                opsForInsert.add(ContentProviderOperation.newUpdate(
                        GuardianDatabaseHelper.User.CONTENT_URI)
                        .withValues(userValue).withSelection("uuid = ?", new String[] {uid}).build());
            }
            else {
                opsForInsert.add(ContentProviderOperation.newInsert(
                        GuardianDatabaseHelper.User.CONTENT_URI)
                        .withValues(userValue).build());
            }
        }

        // Same existence check as for users, this time over device uids, deciding between update
        // and insert for each device row.
        c = cr.query(GuardianDatabaseHelper.Device.CONTENT_URI, new String[] {"uuid"}, "uuid IN ( " + devicePlaceholders + ")", deviceUIDs, null);
        existUIDHashSet.clear();
        while(c.moveToNext()) {
            existUIDHashSet.add(c.getString(0));
        }
        c.close();

        // mUserUDRuleMap is cleared for each device, so it only collects the roles that users hold
        // on this device.
        for(String uid : mDeviceHash.keySet()) {
            mUserUDRuleMap.clear();
            TalmetroGuardianWebInfo webInfo = mDeviceHash.get(uid);
            ContentValues deviceValue = new ContentValues();

            deviceValue.put("uuid", webInfo.getUID());
            deviceValue.put("name", webInfo.getName());
            deviceValue.put("pin_code", webInfo.getPinCode());

            String photoUrl = webInfo.getPhotoUrl();
            if(isValidPhotoUrl(photoUrl))
            {
                deviceValue.put("photo_url", photoUrl);
            }
            else
            {
                deviceValue.putNull("photo_url");
            }

            // Latitude and longitude are written together or nulled together; updateDeviceByDB
            // restores a location only when both are non-NULL.
            if(webInfo.getGPS() != null)
            {
                deviceValue.put("gps_lat", webInfo
                        .getGPS().getLatitude());
                deviceValue.put("gps_lon", webInfo
                        .getGPS().getLongitude());
            }
            else
            {
                deviceValue.putNull("gps_lat");
                deviceValue.putNull("gps_lon");
            }

            deviceValue.put("status", webInfo.getMissingState());
            deviceValue.put("type",
                    webInfo.getType());
            deviceValue.put("is_duty",
                    webInfo.isDuty() ? 1 : 0);
            // Negative battery levels are stored as NULL, and updateDeviceByDB likewise ignores
            // negative values on load.
            int batteryLevel = webInfo.getBatteryLevel();
            if(batteryLevel >= 0) {
                deviceValue.put("battery_level",
                        batteryLevel);
            } else {
                deviceValue.putNull("battery_level");
            }

            deviceValue.put("notify_level",
                    webInfo.getNotifyLevel());
            deviceValue.put("universal_version",
                    webInfo.getUniversalVersion());
            deviceValue.put("vendor_number",
                    webInfo.getVendorNumber());
            deviceValue.put("vendor_version",
                    webInfo.getVendorVersion());

            // Only negative rssi values are kept: -70 is stored, while 0 or any positive value
            // becomes NULL. updateDeviceByDB also applies only negative values on load.
            int warningRssi = webInfo.getWarningRssi();
            if(warningRssi < 0)
            {
                deviceValue.put("alarm_rssi",
                        warningRssi);
            }
            else
            {
                deviceValue.putNull("alarm_rssi");
            }

            // existUIDHashSet now holds the stored device uids returned by the query above.
            hit = existUIDHashSet.contains(uid);

            if(hit) {
                opsForInsert.add(ContentProviderOperation.newUpdate(
                        GuardianDatabaseHelper.Device.CONTENT_URI)
                        .withValues(deviceValue).withSelection("uuid = ?", new String[] {webInfo.getUID()}).build());
            }
            else {
                opsForInsert.add(ContentProviderOperation.newInsert(
                        GuardianDatabaseHelper.Device.CONTENT_URI)
                        .withValues(deviceValue).build());
            }

            // rule bits: 1 owner, 2 tracker, 4 reporter, 8 watcher, 16 connector
            int udRule;
            // Each role merges its bit into the user's entry. The first role found sets the bit
            // alone; later roles pass the existing rule and the new bit to Utils.setUDRuleRelation
            // and keep its result. A user who is both owner and tracker is therefore written as
            // one link row, not two.
            if(webInfo.getOwner() != null)
            {
                Integer foundRule = mUserUDRuleMap.get(webInfo.getOwner().getUID());
                if(foundRule == null)
                {
                    udRule = 1;
                }
                else
                {
                    udRule = Utils.setUDRuleRelation(
                        foundRule,
                        1,
                        true);
                }
                mUserUDRuleMap.put(webInfo.getOwner().getUID(), udRule);
            }

            if(webInfo.getTrackers() != null)
            {
                for(TalmetroUser blUser : webInfo.getTrackers())
                {
                    Integer foundRule = mUserUDRuleMap.get(blUser.getUID());
                    if(foundRule == null)
                    {
                        udRule = 2;
                    }
                    else
                    {
                        udRule = Utils.setUDRuleRelation(
                            foundRule,
                            2,
                            true);
                    }
                    mUserUDRuleMap.put(blUser.getUID(), udRule);
                }
            }

            if(webInfo.getWatchers() != null)
            {
                for(TalmetroUser blUser : webInfo.getWatchers())
                {
                    Integer foundRule = mUserUDRuleMap.get(blUser.getUID());
                    if(foundRule == null)
                    {
                        udRule = 8;
                    }
                    else
                    {
                        udRule = Utils.setUDRuleRelation(
                            foundRule,
                            8,
                            true);
                    }
                    mUserUDRuleMap.put(blUser.getUID(), udRule);
                }
            }

            if(webInfo.getConnector() != null)
            {
                for(TalmetroUser blUser : webInfo.getConnector())
                {
                    Integer foundRule = mUserUDRuleMap.get(blUser.getUID());
                    if(foundRule == null)
                    {
                        udRule = 16;
                    }
                    else
                    {
                        udRule = Utils.setUDRuleRelation(
                            foundRule,
                            16,
                            true);
                    }
                    mUserUDRuleMap.put(blUser.getUID(), udRule);
                }
            }

            if(webInfo.getReporters() != null)
            {
                for(TalmetroUser blUser : webInfo.getReporters())
                {
                    Integer foundRule = mUserUDRuleMap.get(blUser.getUID());
                    udRule = foundRule == null ? 4 : Utils.setUDRuleRelation(foundRule, 4, true);
                    mUserUDRuleMap.put(blUser.getUID(), udRule);
                }
            }

            // Writes one UserDevice row per user related to this device, carrying that user's
            // combined rule.
            for(String userUID : mUserUDRuleMap.keySet())
            {
                Integer udRuleInt = mUserUDRuleMap.get(userUID);

                ContentValues ownerValue = new ContentValues();
                ownerValue.put(
                    "user_uuid",
                    userUID);
                ownerValue.put(
                    "device_uuid",
                    webInfo.getUID());
                ownerValue.put(
                    "ud_rule",
                    udRuleInt);
                opsForInsert.add(ContentProviderOperation
                    .newInsert(
                        GuardianDatabaseHelper.UserDevice.CONTENT_URI)
                    .withValues(ownerValue).build());
            }
        }

        // The Notify table was emptied at the start of the batch, so every in-memory notification
        // is inserted, with booleans stored as 0 or 1.
        for (Map.Entry<String, TalmetroNotification> entry : mNotificationHash
                .entrySet())
        {
            TalmetroNotification notification = entry.getValue();
            ContentValues notifyValues = new ContentValues();
            notifyValues.put("device_uuid",
                    notification.getDeviceUUID());
            notifyValues.put("device_name",
                    notification.getDeviceName());
            notifyValues.put(
                    "device_photo_url",
                    notification.getDevicePhoto());
            notifyValues.put(
                    "device_owner_name",
                    notification.getDeviceOwnerName());
            notifyValues.put(
                    "device_owner_photo_url",
                    notification.getDeviceOwnerPhoto());
            notifyValues
                    .put("request_name",
                            notification.getRequestName());
            notifyValues.put(
                    "is_responded",
                    notification.getIsResponded() ? 1 : 0);
            notifyValues.put(
                    "request_accept",
                    notification.isRequestAccept() ? 1 : 0);
            notifyValues.put(
                    "request_photo_url",
                    notification.getRequestPhoto());
            notifyValues.put(
                    "request_uuid",
                    notification.getRequestUUID());
            notifyValues.put("update_time",
                    notification.getUpdateTime());
            notifyValues.put("type",
                    notification.getNotifyType());
            notifyValues.put("is_read",
                    notification.getIsRead() ? 1 : 0);
            opsForInsert.add(ContentProviderOperation.newInsert(
                    GuardianDatabaseHelper.Notify.CONTENT_URI)
                    .withValues(notifyValues).build());
        }

        // Any exception from applyBatch is logged and swallowed, so the process thread keeps
        // running after a failed backup.
        if(opsForInsert.size() > 0) {
            try {
                ContentProviderResult[] res = mContext.getContentResolver().applyBatch("com.talmetro.guardian.providers.guardian", opsForInsert);
                if(res == null) {
                    LOG.e(THIS_CLASS, "updateRawContactIdViaApplyBatch, res is null!");
                }
                else
                {
                    for(ContentProviderResult r : res)
                    {
                        LOG.d(
                            THIS_CLASS,
                            r.toString());
                    }
                }
            }
            catch(Exception e) {
                LOG.e(THIS_CLASS, e.getMessage());
            }
        }

        LOG.d(THIS_CLASS, "BackDBThread backup done opsForInsert =" + opsForInsert.size() );
    }

    /**
     * Lazy creation: the first call builds the container and starts its threads, and later calls
     * ignore their Context.
     */
    public static GuardianDBDataContainer getInstance(Context context) {
        if(sSingleton == null) {
            sSingleton = new GuardianDBDataContainer(context);
        }
        return sSingleton;
    }

    /**
     * Holds a single listener; a new one replaces the previous. It receives the latest update time
     * from each merged long-polling result.
     */
    public void setLongPollingCallback(GuardianDataContainerLongPollingCallback longPollingCallback) {
        mLongPollingCallback = longPollingCallback;
    }

    public void registerFinishCallback(GuardianDBDataContainerCallback callback) {
        synchronized(mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterFinishCallback(GuardianDBDataContainerCallback callback) {
        synchronized(mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Lookups read the hashes without locking and return the shared instances, not copies.
     */
    public TalmetroUser findUser(String uid) {
        return mUserHash.get(uid);
    }

    public TalmetroGuardianWebInfo findDevice(String uuid) {
        return mDeviceHash.get(uuid);
    }

    /**
     * Returns the list the container itself modifies, not a copy.
     */
    public ArrayList<TalmetroUser> getUsers() {
        return mUserArrayList;
    }

    public ArrayList<TalmetroGuardianWebInfo> getDevices() {
        return mDeviceArrayList;
    }

    public HashMap<String, TalmetroNotification> getNotifications() {
        return mNotificationHash;
    }

    /**
     * Merges user rows into mUserHash and mUserArrayList, creating users for unknown uids and
     * overwriting fields only with valid column values. Returns false for a null or empty cursor
     * or for one without a uuid column, and true otherwise. Rows with a null or empty uid are
     * skipped.
     */
    private boolean updateUserByDB(final Cursor c) {
        if(c != null && c.getCount() > 0) {
            int uuidColumnIndex = c.getColumnIndex("uuid");
            int tokenColumnIndex = c.getColumnIndex("token");
            int nameColumnIndex = c.getColumnIndex("name");
            int photoUrlColumnIndex = c.getColumnIndex("photo_url");
            int updateDateColumnIndex = c.getColumnIndex("update_date");
            int emailColumnIndex = c.getColumnIndex("email");
            int phoneColumnIndex = c.getColumnIndex("phone");
            int isMeColumnIndex = c.getColumnIndex("is_me");

            if(uuidColumnIndex < 0) {
                return false;
            }

            // moveToFirst followed by move(-1) parks the cursor before the first row, so the
            // loop's first moveToNext visits row 0.
            c.moveToFirst();
            c.move(-1);
            while(c.moveToNext()) {
                String uid = c.getString(uuidColumnIndex);
                if(uid != null && uid.length() != 0)
                {
                    TalmetroUser user = mUserHash.get(uid);
                    if(user == null) {
                        user = new TalmetroUser();
                        mUserHash.put(uid, user);
                        mUserArrayList.add(user);
                        user.setUID(uid);
                    }

                    if(tokenColumnIndex >= 0) {
                        String token = c.getString(tokenColumnIndex);
                        // isValid rejects null and the text null in any case, so a stored NULL or
                        // the string Null leaves the existing value in place.
                        if(isValid(token)) {
                            user.setToken(token);
                        }
                    }

                    if(nameColumnIndex >= 0) {
                        String name = c.getString(nameColumnIndex);
                        if(isValid(name)) {
                            user.setName(name);
                        }
                    }

                    if(photoUrlColumnIndex >= 0) {
                        String photoUrl = c.getString(photoUrlColumnIndex);
                        if(isValid(photoUrl)) {
                            user.setPhotoUrl(photoUrl);
                        }
                    }

                    if(updateDateColumnIndex >= 0 && !c.isNull(updateDateColumnIndex)) {
                        long updateDate = c.getLong(updateDateColumnIndex);
                        if(updateDate > 0) {
                            user.setUpdateDate(updateDate);
                        }
                    }

                    if(emailColumnIndex >= 0) {
                        String email = c.getString(emailColumnIndex);
                        if(isValid(email)) {
                            user.setEmergencyEmail(email);
                        }
                    }

                    if(phoneColumnIndex >= 0)
                    {
                        String phone = c.getString(phoneColumnIndex);
                        if(isValid(phone))
                        {
                            user.setEmergencyPhone(phone);
                        }
                    }

                    // is_me 1 marks the account's own user, and only that user's photo is
                    // preloaded here.
                    if(isMeColumnIndex >= 0)
                    {
                        int isMe = c.getInt(isMeColumnIndex);
                        user.setIsMe(isMe == 1);
                        if(isMe == 1)
                        {
                            if(photoUrlColumnIndex >= 0) {
                                String photoUrl = c.getString(photoUrlColumnIndex);
                                if(isValidPhotoUrl(photoUrl)) {
                                    mPhotoLoader.preloadPhoto(photoUrl);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Uses the same merge pattern as updateUserByDB for device rows: the uuid column is required,
     * and every other column is optional and applied only when present.
     */
    private boolean updateDeviceByDB(final Cursor c) {
        if(c != null && c.getCount() > 0) {
            int uuidColumnIndex = c.getColumnIndex("uuid");

            if(uuidColumnIndex < 0) {
                return false;
            }

            int nameColumnIndex = c.getColumnIndex("name");
            int photoUrlColumnIndex = c.getColumnIndex("photo_url");
            int pinCodeColumnIndex = c.getColumnIndex("pin_code");
            int gpsLonColumnIndex = c.getColumnIndex("gps_lon");
            int gpsLatColumnIndex = c.getColumnIndex("gps_lat");
            int updateDateColumnIndex = c.getColumnIndex("update_date");
            int statusColumnIndex = c.getColumnIndex("status");
            int typeColumnIndex = c.getColumnIndex("type");
            int batteryLevelColumnIndex = c.getColumnIndex("battery_level");
            int notifyLevelColumnIndex = c.getColumnIndex("notify_level");
            int alarmRSSIlColumnIndex = c.getColumnIndex("alarm_rssi");
            int alarmSoundTypelColumnIndex = c .getColumnIndex("alarm_sound_type");
            int isDutyColumnIndex = c.getColumnIndex("is_duty");
            int universalVersionColumnIndex = c.getColumnIndex("universal_version");
            int vendorNumberColumnIndex = c.getColumnIndex("vendor_number");
            int vendorVersionColumnIndex = c.getColumnIndex("vendor_version");

            c.moveToFirst();
            c.move(-1);
            while(c.moveToNext()) {
                String uid = c.getString(uuidColumnIndex);
                if(uid != null && uid.length() != 0)
                {
                    TalmetroGuardianWebInfo device = mDeviceHash.get(uid);
                    if(device == null) {
                        device = new TalmetroGuardianWebInfo();
                        mDeviceHash.put(uid, device);
                        mDeviceArrayList.add(device);
                        device.setUID(uid);
                    }

                    if(nameColumnIndex >= 0) {
                        String name = c.getString(nameColumnIndex);
                        if(isValid(name)) {
                            device.setName(name);
                        }
                    }

                    // Unlike user rows, every device with a valid photo url has its photo
                    // preloaded.
                    if(photoUrlColumnIndex >= 0) {
                        String photoUrl = c.getString(photoUrlColumnIndex);
                        if(isValid(photoUrl)) {
                            device.setPhotoUrl(photoUrl);
                            if(isValidPhotoUrl(photoUrl)) {
                                mPhotoLoader.preloadPhoto(photoUrl);
                            }
                        }
                    }

                    if(pinCodeColumnIndex >= 0) {
                        String pinCode = c.getString(pinCodeColumnIndex);
                        if(isValid(pinCode)) {
                            device.setPinCode(pinCode);
                        }
                    }

                    // The location is set only when both coordinates are present; if either is
                    // NULL, the device's location is cleared to null.
                    if(gpsLonColumnIndex >= 0 && gpsLatColumnIndex >= 0) {
                        if(!c.isNull(gpsLonColumnIndex) && !c.isNull(gpsLatColumnIndex)) {
                            float gpsLon = c.getFloat(gpsLonColumnIndex);
                            float gpsLat = c.getFloat(gpsLatColumnIndex);
                            Location l = new Location("");
                            l.setLatitude(gpsLat);
                            l.setLongitude(gpsLon);
                            device.setGPS(l);
                        }
                        else {
                            device.setGPS(null);
                        }
                    }

                    // A status of 1 also moves the duty state to 4, set directly without the
                    // allowChangeDutyState check.
                    if(statusColumnIndex >= 0) {
                        int status = c.getInt(statusColumnIndex);
                        device.setMissingState(status);
                        if(status == 1)
                        {
                            device.setDutyState(4);
                        }
                    }

                    if(typeColumnIndex >= 0) {
                        int type = c.getInt(typeColumnIndex);
                        device.setType(type);
                    }

                    if(batteryLevelColumnIndex >= 0) {
                        int batteryLevel = c.getInt(batteryLevelColumnIndex);
                        if(batteryLevel >= 0) {
                            device.setBatteryLevel(batteryLevel);
                        }
                    }

                    if(notifyLevelColumnIndex >= 0) {
                        int notifyLevel = c.getInt(notifyLevelColumnIndex);
                        if(notifyLevel >= 0) {
                            device.setNotifyLevel(notifyLevel);
                        }
                    }

                    if(updateDateColumnIndex >= 0) {
                        long updateDate = c.getLong(updateDateColumnIndex);
                        if(updateDate > 0) {
                            device.setDeviceUpdate(updateDate);
                        }
                    }

                    if(alarmRSSIlColumnIndex >= 0)
                    {
                        int rssi = c.getInt(alarmRSSIlColumnIndex);
                        if(rssi < 0)
                        {
                            device.setWarningRssi(rssi);
                        }
                    }

                    // backupToDB does not include alarm_sound_type in its values, so this column
                    // keeps whatever updateAlarmSoundType last wrote.
                    if(alarmSoundTypelColumnIndex >= 0)
                    {
                        int soundType = c.getInt(alarmSoundTypelColumnIndex);
                        device.setWarningSoundType(soundType);
                    }

                    if(isDutyColumnIndex >= 0)
                    {
                        device.setIsDuty(c.getInt(isDutyColumnIndex) != 0);
                    }

                    if(universalVersionColumnIndex >= 0)
                    {
                        device.setUniversalVersion(c.getInt(universalVersionColumnIndex));
                    }

                    if(vendorNumberColumnIndex >= 0)
                    {
                        device.setVendorNumber(c.getInt(vendorNumberColumnIndex));
                    }

                    if(vendorVersionColumnIndex >= 0)
                    {
                        device.setVendorVersion(c.getInt(vendorVersionColumnIndex));
                    }
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds relations from link rows. Unlike the other readers it accepts an empty cursor, so
     * validateTmp still runs on every user and device. A row needs both uuids, a non-NULL positive
     * rule, and a user and a device already in memory; other rows are skipped. Each role bit in
     * the rule, tested through the Utils udRuleIs helpers, adds one relation, so a single row can
     * yield several roles.
     */
    private boolean updateUserDeviceByDB(final Cursor c) {
        if(c != null) {
            int userUIDColumnIndex = c.getColumnIndex("user_uuid");
            int deviceUIDColumnIndex = c.getColumnIndex("device_uuid");
            int udRuleColumnIndex = c.getColumnIndex("ud_rule");

            if(userUIDColumnIndex < 0 || deviceUIDColumnIndex < 0 || udRuleColumnIndex < 0) {
                return false;
            }

            c.moveToFirst();
            c.move(-1);
            while(c.moveToNext()) {
                String userUID = c.getString(userUIDColumnIndex);
                String deviceUID = c.getString(deviceUIDColumnIndex);
                if(isValid(userUID) && isValid(deviceUID) &&
                        !c.isNull(udRuleColumnIndex))
                {
                    TalmetroUser user = mUserHash.get(userUID);
                    TalmetroGuardianWebInfo device = mDeviceHash.get(deviceUID);

                    if(user != null && device != null) {
                        int udRule = c.getInt(udRuleColumnIndex);
                        if(udRule > 0) {
                            if(Utils.udRuleIsConnector(udRule)) {
                                device.addTmpConnector(user);
                                user.addTmpConnectedDevice(deviceUID);
                                String photoUrl = user.getPhotoUrl();
                                if(photoUrl != null && isValidPhotoUrl(photoUrl)) {
                                    mPhotoLoader.preloadPhoto(photoUrl);
                                }
                            }
                            // The owner is set on the device directly rather than through a tmp
                            // method, and reporters are recorded only on the device side.
                            if(Utils.udRuleIsOwner(udRule)) {
                                device.setOwner(user);
                                user.addTmpOwnedDeviceId(deviceUID);
                            }
                            if(Utils.udRuleIsReporter(udRule)) {
                                device.addTmpReporters(user);
                            }
                            if(Utils.udRuleIsTracker(udRule)) {
                                device.addTmpTracker(user);
                                user.addTmpTrackedDeviceId(deviceUID);
                            }
                            if(Utils.udRuleIsWatcher(udRule)) {
                                device.addTmpWatcher(user);
                                user.addTmpWatchedDeviceId(deviceUID);
                            }
                        }
                    }
                }
            }

            // Runs after all rows have been read, so each object has received all of its tmp
            // relations before validateTmp is called.
            Iterator<String> iterator = mUserHash.keySet().iterator();
            String key;
            while(iterator.hasNext()) {
                key = iterator.next();
                TalmetroUser user = mUserHash.get(key);
                user.validateTmp();
            }

            iterator = mDeviceHash.keySet().iterator();
            while(iterator.hasNext()) {
                key = iterator.next();
                TalmetroGuardianWebInfo device = mDeviceHash.get(key);
                device.validateTmp();
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh notification for each row. Rows with the same request and device uuids share
     * a key, so a later row replaces an earlier one in the map. Photo columns are checked with
     * isValidPhotoUrl, text columns with isValid, and booleans are read as non-zero.
     */
    private void updateNotifiyByDB(Cursor c) {
        if (c != null && c.getCount() > 0) {
            int deviceNameColumnIndex = c.getColumnIndex("device_name");
            int deviceUUIDColumnIndex = c.getColumnIndex("device_uuid");
            int requestUUIDColumnIndex = c.getColumnIndex("request_uuid");
            int devicePhotoUrlColumnIndex = c.getColumnIndex("device_photo_url");
            int typeColumnIndex = c.getColumnIndex("type");
            int deviceOwnerNameColumnIndex = c.getColumnIndex("device_owner_name");
            int deviceOwnerPhotoUrlColumnIndex = c.getColumnIndex("device_owner_photo_url");
            int requestAcceptColumnIndex = c.getColumnIndex("request_accept");
            int requestNameColumnIndex = c.getColumnIndex("request_name");
            int requestPhotoUrlColumnIndex = c.getColumnIndex("request_photo_url");
            int updateTimeColumnIndex = c.getColumnIndex("update_time");
            int isRespondedColumnIndex = c.getColumnIndex("is_responded");
            int isReadColumnIndex = c.getColumnIndex("is_read");

            c.moveToFirst();
            c.move(-1);
            while (c.moveToNext()) {
                TalmetroNotification notification = new TalmetroNotification();
                if (deviceNameColumnIndex >= 0) {
                    String deviceName = c.getString(deviceNameColumnIndex);
                    if (isValid(deviceName)) {
                        notification.setDeviceName(deviceName);
                    }
                }

                if (deviceUUIDColumnIndex >= 0) {
                    String deviceUUID = c.getString(deviceUUIDColumnIndex);
                    if (isValid(deviceUUID)) {
                        notification.setDeviceUUID(deviceUUID);
                    }
                }

                if (requestUUIDColumnIndex >= 0) {
                    String requestUUID = c.getString(requestUUIDColumnIndex);
                    if (isValid(requestUUID)) {
                        notification.setRequestUUID(requestUUID);
                    }
                }

                LOG.d(
                    THIS_CLASS,
                    "devicePhotoUrlColumnIndex == " + devicePhotoUrlColumnIndex);

                if (devicePhotoUrlColumnIndex >= 0) {
                    String devicePhotoUrl = c.getString(devicePhotoUrlColumnIndex);
                    LOG.d(
                        THIS_CLASS,
                        "devicePhotoUrl == " + devicePhotoUrl);
                    if (isValidPhotoUrl(devicePhotoUrl)) {
                        notification.setDevicePhoto(devicePhotoUrl);
                    }
                }

                if (typeColumnIndex >= 0) {
                    int type = c.getInt(typeColumnIndex);
                    notification.setNotifyType(type);
                }

                if (deviceOwnerNameColumnIndex >= 0) {
                    String deviceOwnerName = c.getString(deviceOwnerNameColumnIndex);
                    if (isValid(deviceOwnerName)) {
                        notification.setDeviceOwnerName(deviceOwnerName);
                    }
                }

                if (deviceOwnerPhotoUrlColumnIndex >= 0) {
                    String deviceOwnerPhotoUrl = c.getString(deviceOwnerPhotoUrlColumnIndex);
                    if (isValidPhotoUrl(deviceOwnerPhotoUrl)) {
                        notification.setDeviceOwnerPhoto(deviceOwnerPhotoUrl);
                    }
                }

                if (requestAcceptColumnIndex >= 0) {
                    int requestAccept = c.getInt(requestAcceptColumnIndex);
                    notification.setRequestAccept(requestAccept != 0);
                }

                if (requestNameColumnIndex >= 0) {
                    String requestName = c.getString(requestNameColumnIndex);
                    if (isValid(requestName)) {
                        notification.setRequestName(requestName);
                    }
                }

                if (requestPhotoUrlColumnIndex >= 0) {
                    String requestPhotoUrl = c.getString(requestPhotoUrlColumnIndex);
                    if (isValidPhotoUrl(requestPhotoUrl)) {
                        notification.setRequestPhoto(requestPhotoUrl);
                    }
                }

                if (updateTimeColumnIndex >= 0) {
                    long updateTime = c.getLong(updateTimeColumnIndex);
                    if (updateTime > 0) {
                        notification.setUpdateTime(updateTime);
                    }
                }

                if (isRespondedColumnIndex >= 0) {
                    int isResponded = c.getInt(isRespondedColumnIndex);
                    notification.setIsResponded(isResponded != 0);
                }

                if (isReadColumnIndex >= 0) {
                    notification.setIsRead(c.getInt(isReadColumnIndex) != 0);
                }

                mNotificationHash.put(generateNotificationKey(notification), notification);
            }
        }
    }

    /**
     * On a new thread, adds a device owned by the signed-in user, as given by the web server's
     * uid. Nothing happens when that user is not in mUserHash. An existing device with the same
     * uid is kept, while the owner still gets the uid added to its owned list.
     */
    public void addTmpDevice(final String uid, final String pinCode, final String deviceName, final int type, final int alarmRSSI, final Bitmap photo) {
        new Thread() {
            @Override
            public void run() {
                TalmetroGuardianWebInfo info = new TalmetroGuardianWebInfo();
                String selfUUID = mTalmetroWebServer.getUID();
                TalmetroUser self = findUser(selfUUID);

                if (self != null) {
                    // update local cache list
                    info.setUID(uid);
                    info.setPinCode(pinCode);
                    info.setName(deviceName);
                    info.setType(type);
                    info.setOwner(self);
                    self.addOwnedDeviceId(uid);

                    // Locks mDeviceHash, the same lock addOrUpdateDevice uses, so the contains
                    // check and the two adds happen together.
                    synchronized (mDeviceHash) {
                        if (!mDeviceHash.containsKey(uid)) {
                            mDeviceHash.put(uid, info);
                            mDeviceArrayList.add(info);
                        }
                    }

                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Adds a user on a new thread. An existing entry with the same uid wins and the new object is
     * dropped, but notifyChange still fires either way.
     */
    public void addTmpUser(final String uid, final String name,
            final String email, final String phone, final boolean isMe, final Bitmap photo) {
        new Thread() {
            @Override
            public void run() {
                TalmetroUser user = new TalmetroUser();

                user.setUID(uid);
                user.setName(name);
                user.setEmail(email);
                user.setEmergencyEmail(email);
                user.setEmergencyPhone(phone);
                user.setIsMe(isMe);
                synchronized (GuardianDBDataContainer.this) {
                    if (!mUserHash.containsKey(uid)) {
                        mUserHash.put(uid, user);
                        mUserArrayList.add(user);
                    }
                }

                notifyChange();
            }
        }.start();
    }

    /**
     * Drops the user from the hash and the list together; notifyChange fires only when the uid was
     * present.
     */
    public synchronized void removeUser(String uid, boolean updateDBImmediate) {
        TalmetroUser user = mUserHash.remove(uid);
        if (user != null) {
            mUserArrayList.remove(user);
            notifyChange();
        }
    }

    public void removeDevice(String uid, boolean updateDBImmediate) {
        removeDevice(uid, updateDBImmediate, true);
    }

    /**
     * Removes the device, unlinks it from its owner, connectors, trackers and watchers, and drops
     * every notification for it. needNotify false lets processLongPollingUpdate remove devices and
     * notify only once, at its end.
     */
    public void removeDevice(String uid, boolean updateDBImmediate, boolean needNotify) {
        TalmetroGuardianWebInfo deviceInfo = mDeviceHash.remove(uid);
        if (deviceInfo != null) {
            mDeviceArrayList.remove(deviceInfo);
            String deviceUUID = deviceInfo.getUID();
            // remove all relations about this device in all user
            TalmetroUser user = deviceInfo.getOwner();
            if (user != null) {
                user.removeOwnedDeviceId(deviceUUID);
            }

            ArrayList<TalmetroUser> users = deviceInfo.getConnector();
            if (users != null) {
                for (TalmetroUser blUser : users) {
                    blUser.removeConnectedDevice(deviceUUID);
                }
            }

            users = deviceInfo.getTrackers();
            if (users != null) {
                for (TalmetroUser blUser : users) {
                    blUser.removeTrackedDeviceId(deviceUUID);
                }
            }

            users = deviceInfo.getWatchers();
            if (users != null) {
                for (TalmetroUser blUser : users) {
                    blUser.removeWatchedDeviceId(deviceUUID);
                }
            }

            // Keys are the request uuid, an underscore and the device uuid, so element 1 of the
            // split is the device uuid: r1_d9 gives d9. Matching keys are collected first and
            // removed afterwards, because removing from the map while iterating its entry set
            // would throw ConcurrentModificationException.
            List<String> removeList = new ArrayList<String>();
            Iterator iterator = mNotificationHash.entrySet().iterator();
            Map.Entry<String, TalmetroNotification> item;
            while (iterator.hasNext()) {
                item = (Map.Entry<String, TalmetroNotification>) iterator.next();
                if (item.getKey().split("_")[1].equals(uid)) {
                    removeList.add(item.getKey());
                }
            }

            iterator = removeList.iterator();
            while (iterator.hasNext()) {
                String removeItem = (String) iterator.next();
                mNotificationHash.remove(removeItem);
            }

            if(needNotify) {
                notifyChange();
            }
        }
    }

    /**
     * Applies one set of roles without touching the rest. Each role bit present in udRule is added
     * when enable is true and removed when it is false; roles absent from udRule stay as they are.
     * Owner removal happens only when this user is the current owner. Runs on a new thread under
     * the instance lock, and an unknown user or device makes it a no-op.
     */
    public void changeUserDeviceBySpecialUD(final String userUID, final String deviceUID, final int udRule, final boolean enable, final boolean updateDBImmediate) {
        new Thread() {
            @Override
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    final TalmetroUser user = mUserHash.get(userUID);
                    final TalmetroGuardianWebInfo device = mDeviceHash.get(deviceUID);

                    if (device != null && user != null) {
                        if (Utils.udRuleIsOwner(udRule)) {
                            if (enable) {
                                device.setOwner(user);
                            } else if (device.getOwner() == user) {
                                user.removeOwnedDeviceId(deviceUID);
                                device.removeOwner();
                            }
                        }

                        if (Utils.udRuleIsConnector(udRule)) {
                            if (enable) {
                                if (!user.isConnectedDevice(deviceUID)) {
                                    user.addConnectedDevice(deviceUID);
                                }
                                if (!device.isConnector(user)) {
                                    device.addConnector(user);
                                }
                            } else {
                                if (user.isConnectedDevice(deviceUID)) {
                                    user.removeConnectedDevice(deviceUID);
                                }
                                if (device.isConnector(user)) {
                                    device.removeConnector(user);
                                }
                            }
                        }

                        if (Utils.udRuleIsTracker(udRule)) {
                            if (enable) {
                                if (!user.isTrackedDevice(deviceUID)) {
                                    user.addTrackedDeviceId(deviceUID);
                                }
                                if (!device.isTracker(user)) {
                                    device.addTracker(user);
                                }
                            } else {
                                if (user.isTrackedDevice(deviceUID)) {
                                    user.removeTrackedDeviceId(deviceUID);
                                }
                                if (device.isTracker(user)) {
                                    device.removeTracker(user);
                                }
                            }
                        }

                        if (Utils.udRuleIsWatcher(udRule)) {
                            if (enable) {
                                if (!user.isWatchedDevice(deviceUID)) {
                                    user.addWatchedDeviceId(deviceUID);
                                }
                                if (!device.isWatcher(user)) {
                                    device.addWatcher(user);
                                }
                            } else {
                                if (user.isWatchedDevice(deviceUID)) {
                                    user.removeWatchedDeviceId(deviceUID);
                                }
                                if (device.isWatcher(user)) {
                                    device.removeWatcher(user);
                                }
                            }
                        }

                        if (Utils.udRuleIsReporter(udRule)) {
                            if (enable) {
                                if (!device.isReporter(userUID)) {
                                    device.addReporter(user);
                                }
                            } else {
                                if (device.isReporter(userUID)) {
                                    device.removeReporter(user);
                                }
                            }
                        }

                        if (user.isOwnedDevice(deviceUID)) {
                            Utils.setUDRuleRelation(udRule, 1, true);
                        }
                        if (user.isConnectedDevice(deviceUID)) {
                            Utils.setUDRuleRelation(udRule, 16, true);
                        }
                        if (device.isReporter(userUID)) {
                            Utils.setUDRuleRelation(udRule, 4, true);
                        }
                        if (user.isTrackedDevice(deviceUID)) {
                            Utils.setUDRuleRelation(udRule, 2, true);
                        }
                        if (user.isWatchedDevice(deviceUID)) {
                            Utils.setUDRuleRelation(udRule, 8, true);
                        }

                        if (updateDBImmediate) {}

                        notifyChange();
                    }
                }
            }
        }.start();
    }

    /**
     * Treats udRule as the user's complete role set on the device: roles in it are added and roles
     * not in it are removed. Example: a rule holding only the tracker bit 2 makes the user a
     * tracker and strips any owner, connector, watcher or reporter role they held. Runs on a new
     * thread under the instance lock.
     */
    public void changeUserDeviceByUDRule(final String userUID, final String deviceUID, final int udRule, final boolean updateDBImmediate) {
        new Thread() {
            @Override
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    final TalmetroUser user = mUserHash.get(userUID);
                    final TalmetroGuardianWebInfo device = mDeviceHash.get(deviceUID);

                    if (device != null && user != null) {
                        if (Utils.udRuleIsOwner(udRule)) {
                            // owner
                            device.setOwner(user);
                        } else {
                            if (device.getOwner() == user) {

                                user.removeOwnedDeviceId(deviceUID);
                                device.removeOwner();
                            }
                        }

                        if (Utils.udRuleIsConnector(udRule)) {
                            // connector
                            if (!user.isConnectedDevice(deviceUID)) {
                                user.addConnectedDevice(deviceUID);

                                device.addConnector(user);
                            }
                        } else {
                            if (user.isConnectedDevice(deviceUID)) {

                                user.removeConnectedDevice(deviceUID);
                                device.removeConnector(user);
                            }
                        }

                        if (Utils.udRuleIsTracker(udRule)) {
                            // tracker
                            if (!user.isTrackedDevice(deviceUID)) {
                                user.addTrackedDeviceId(deviceUID);
                                device.addTracker(user);
                            }
                        } else {
                            if (user.isTrackedDevice(deviceUID)) {
                                user.removeTrackedDeviceId(deviceUID);
                                device.removeTracker(user);
                            }
                        }

                        if (Utils.udRuleIsWatcher(udRule)) {
                            // watcher
                            if (!user.isWatchedDevice(deviceUID)) {
                                user.addWatchedDeviceId(deviceUID);
                                device.addWatcher(user);
                            }
                        } else {
                            if (user.isWatchedDevice(deviceUID)) {
                                user.removeWatchedDeviceId(deviceUID);
                                device.removeWatcher(user);
                            }
                        }

                        if (Utils.udRuleIsReporter(udRule)) {
                            if (!device.isReporter(userUID)) {
                                device.addReporter(user);
                            }
                        } else {
                            if (device.isReporter(userUID)) {
                                device.removeReporter(user);
                            }
                        }

                        if (updateDBImmediate) {}

                        notifyChange();
                    }
                }
            }
        }.start();
    }

    /**
     * Strips all five roles of the user on the device, each one only when it is currently held.
     */
    public void removeUserDevice(final String userUID, final String deviceUID, final boolean updateDBImmediate) {
        new Thread() {
            @Override
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    final TalmetroUser user = mUserHash.get(userUID);
                    final TalmetroGuardianWebInfo device = mDeviceHash.get(deviceUID);

                    if (device != null && user != null) {
                        if (device.getOwner() == user) {
                            user.removeOwnedDeviceId(deviceUID);
                            device.removeOwner();
                        }
                        if (user.isConnectedDevice(deviceUID)) {
                            user.removeConnectedDevice(deviceUID);
                            device.removeConnector(user);
                        }
                        if (user.isTrackedDevice(deviceUID)) {
                            user.removeTrackedDeviceId(deviceUID);
                            device.removeTracker(user);
                        }
                        if (user.isWatchedDevice(deviceUID)) {
                            user.removeWatchedDeviceId(deviceUID);
                            device.removeWatcher(user);
                        }
                        if (device.isReporter(userUID)) {
                            device.removeReporter(user);
                        }

                        if (updateDBImmediate) {}
                        notifyChange();
                    }
                }
            }
        }.start();
    }

    /**
     * Removes by key only, so the passed notification needs nothing more than the request and
     * device uuids of the stored one.
     */
    public void removeNotification(final TalmetroNotification notification, final boolean updateDBImmediate) {
        new Thread() {
            @Override
            public void run() {
                synchronized(GuardianDBDataContainer.this) {
                    mNotificationHash.remove(generateNotificationKey(notification));

                    if(updateDBImmediate) {}
                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Writes the sound type to the device object, the sound manager and the Device row in one
     * step, since backupToDB does not write this column. The device is read from mDeviceHash
     * before the lock is taken, so uuid must name a loaded device.
     */
    public void updateAlarmSoundType(final String uuid, final int soundType)
    {
        new Thread() {
            public void run() {
                final TalmetroGuardianWebInfo webInfo = mDeviceHash.get(
                    uuid);
                synchronized(GuardianDBDataContainer.this) {
                    webInfo.setWarningSoundType(
                        soundType);
                    mAlarmSoundManager.updateSound(
                        webInfo);
                    ContentResolver cr = mContext.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(
                        "alarm_sound_type",
                        soundType);
                    cr.update(
                        GuardianDatabaseHelper.Device.CONTENT_URI,
                        values,
                        "uuid = ? ",
                        new String[] {webInfo.getUID()});
                    notifyChange();
                }
            }
        }.start();
    }

    public String getAlarmSoundPath(String uuid)
    {
        return mAlarmSoundManager.getSoundPath(
            uuid);
    }

    /**
     * Treats the four-letter text null, in any case, as missing, just like a real null.
     */
    private boolean isValid(String value) {
        return value != null && !value.equalsIgnoreCase("null");
    }

    /**
     * Applies isValid and also rejects the bare upload base url, which names no image file.
     */
    private boolean isValidPhotoUrl(String value) {
        return value != null && !value.equalsIgnoreCase("null") &&
            !value.equalsIgnoreCase("http://api.service.example/uploads/");
    }

    /**
     * Raises the backup flag without waking the process thread, so the write happens on its next
     * pass, which can be up to an hour away unless another wake-up arrives. Callbacks run one
     * after another on a fresh thread while holding mCallbacks, so registration waits until they
     * finish.
     */
    public void notifyChange() {
        mNeedBackupToDB = true;
        new Thread() {
            @Override
            public void run() {
                synchronized(mCallbacks) {
                    for(GuardianDBDataContainerCallback callback : mCallbacks) {
                        callback.update();
                    }
                }
            }
        }.start();
    }

    /**
     * Reports the largest update time seen in the merged result, then notifies like any other
     * change.
     */
    private void notifyUpdateByLongPollingDone(long nowLastTime) {
        if(mLongPollingCallback != null) {
            mLongPollingCallback.updateByLongPollingDone(nowLastTime);
        }

        notifyChange();
    }

    public interface GuardianDBDataContainerCallback {
        public void update();
    }

    public interface GuardianDataContainerLongPollingCallback {
        public void updateByLongPollingDone(long nowLastTime);
    }

    /**
     * Appends under the queue lock and wakes the process thread, which merges queued results in
     * arrival order, one per pass.
     */
    public void updateByLongPolling(DeviceLongInfoCommand info) {
        synchronized(mLongPollingUpdateQueue) {
            mLongPollingUpdateQueue.add(info);
        }

        invokeMainProcessThread();
    }

    /**
     * Drops results not yet taken; a merge already under way is not affected.
     */
    public void removeLongPollingUpdateQueue() {
        synchronized(mLongPollingUpdateQueue) {
            mLongPollingUpdateQueue.clear();
        }
    }

    /**
     * Acts only on a real change, where missing state 1 means missing and any other value means
     * not missing. Example: state 2 with isMissing false compares false with false, so nothing
     * changes; state 0 with isMissing true sets 1 and notifies.
     */
    public void setDeviceMissing(String uuid, boolean isMissing)
    {
        TalmetroGuardianWebInfo info = mDeviceHash.get(uuid);
        if(info != null &&
            (info.getMissingState() == 1) != isMissing)
        {
            if(isMissing)
            {
                info.setMissingState(1);
            }
            else
            {
                info.setMissingState(0);
            }
            notifyChange();
        }
    }

    /**
     * Swaps list entries for the existing local objects, so relations point to the shared
     * instances. Users not yet known are added to mUserHash and mUserArrayList.
     */
    private void replaceTalmetroUsersByLocal(ArrayList<TalmetroUser> users) {
        if(users != null) {
            int userCount = users.size();

            for(int i = 0;i < userCount;i++) {
                TalmetroUser user = users.get(i);
                TalmetroUser localUser = mUserHash.get(user.getUID());
                if(localUser != null) {
                    localUser.updateUser(user);
                    users.set(i, localUser);
                }
                else {
                    mUserHash.put(user.getUID(), user);
                    mUserArrayList.add(user);
                }
            }
        }
    }

    /**
     * Merges one long-polling result under the instance lock: the account's user first, then each
     * device with its owner and role lists, then the notifications, and finally a notify. Result
     * objects are swapped for local instances so that relations point at shared users and devices.
     * lastUpdateTime ends as the largest of the user's update date, each device's update and ref
     * update times, and each notification's update time; for example 300, 500 and 420 give 500.
     */
    private void processLongPollingUpdate(DeviceLongInfoCommand info, boolean completeData)
    {
        synchronized(GuardianDBDataContainer.this) {
            long lastUpdateTime = 0;
            TalmetroUser user = info.getResultUser();

            TalmetroUser self;
            if(user != null) {
                lastUpdateTime = Math.max(
                    user.getUpdateDate(),
                    lastUpdateTime);
                self = addOrUpdateUser(user);
            }
            else
            {
                // Without a result user, the signed-in user already in memory serves as self. When
                // neither exists, the whole merge is skipped and no callback fires.
                self = findUser(
                    mTalmetroWebServer.getUID());
            }

            if(self != null) {
                String oldPhotoUrl;

                // an unexpected photo url is remembered as the old one
                if(self.getTmpPhotoUrl() != null)
                {
                    // Example: with tmp url t, old url o and current url n, n differs from both
                    // and becomes the old url; when the current url equals the tmp or the old url,
                    // nothing changes.
                    if(!self.getPhotoUrl()
                            .equals(self.getTmpPhotoUrl())
                            && !self.getPhotoUrl().equals(
                            self.getOldPhotoUrl()))
                    {
                        if(self.getPhotoUrl().equals(self.getOldPhotoUrl()))
                        {
                            self.setPhotoUrl(self.getTmpPhotoUrl());
                        }
                        else
                        {
                            oldPhotoUrl = self.getPhotoUrl();
                            self.setOldPhotoUrl(oldPhotoUrl);
                        }
                    }
                }

                if(info.getResultDevices() != null) {
                    for(TalmetroGuardianWebInfo webInfo : info
                            .getResultDevices()) {
                        String deviceUUID = webInfo.getUID();
                        lastUpdateTime = Math.max(
                            webInfo.getDeviceUpdate(),
                            lastUpdateTime);
                        lastUpdateTime = Math.max(
                            webInfo.getDeviceRefUpdate(),
                            lastUpdateTime);
                        // Every result device must carry a non-null owner and non-null tracker,
                        // watcher and connector lists, because these are dereferenced without
                        // checks here and below. Reporters may be null, since
                        // replaceTalmetroUsersByLocal checks for null.
                        webInfo.setOwner(
                            addOrUpdateUser(webInfo.getOwner()));
                        LOG.d(
                            THIS_CLASS,
                            "updateByLongPolling " + deviceUUID +
                                "lastTime = " + info
                                    .getInputLastTime() + " oldConnector webInfo connector count =" + webInfo.getConnector().size());
                        replaceTalmetroUsersByLocal(
                            webInfo.getTrackers());
                        replaceTalmetroUsersByLocal(
                            webInfo.getConnector());
                        replaceTalmetroUsersByLocal(
                            webInfo.getReporters());
                        replaceTalmetroUsersByLocal(
                            webInfo.getWatchers());

                        LOG.d(
                            THIS_CLASS,
                            "updateByLongPolling " + deviceUUID +
                                " webInfo connector after replace count =" + webInfo.getConnector().size());

                        // addOrUpdateDevice returns the stored instance when one exists, so the
                        // photo and duty checks below act on the object the rest of the app holds.
                        TalmetroGuardianWebInfo localWebInfo =
                                addOrUpdateDevice(
                                webInfo);

                        if(localWebInfo.getTmpPhotoUrl() != null)
                        {
                            if(!localWebInfo.getPhotoUrl()
                                    .equals(localWebInfo.getTmpPhotoUrl())
                                    && !localWebInfo.getPhotoUrl().equals(
                                    localWebInfo.getOldPhotoUrl()))
                            {
                                if(localWebInfo.getPhotoUrl().equals(
                                        localWebInfo.getOldPhotoUrl()))
                                {
                                    localWebInfo.setPhotoUrl(localWebInfo.getTmpPhotoUrl());
                                }
                                else
                                {
                                    oldPhotoUrl = localWebInfo.getPhotoUrl();
                                    localWebInfo.setOldPhotoUrl(oldPhotoUrl);
                                }
                            }
                        }

                        // add relation to providers
                        user = webInfo.getOwner();
                        // The owner here has already been replaced by the local instance above. A
                        // full snapshot records relations through the tmp methods, with the
                        // validateTmp loop after all devices; a partial update adds them directly.
                        if(completeData)
                        {
                            user.addTmpOwnedDeviceId(
                                deviceUUID);
                        }
                        else {
                            user.addOwnedDeviceId(
                                deviceUUID);
                        }

                        // The tracker, watcher and connector lists were already swapped for local
                        // users above, and addOrUpdateUser returns the local user for each entry.
                        for(TalmetroUser blUser : webInfo.getTrackers())
                        {
                            user = addOrUpdateUser(
                                blUser);
                            if(completeData)
                            {
                                user.addTmpTrackedDeviceId(
                                    deviceUUID);
                            }
                            else
                            {
                                user.addTrackedDeviceId(
                                    deviceUUID);
                            }
                        }

                        for(TalmetroUser blUser : webInfo.getWatchers())
                        {
                            user = addOrUpdateUser(
                                blUser);
                            if(completeData)
                            {
                                user.addTmpWatchedDeviceId(
                                    deviceUUID);
                            }
                            else
                            {
                                user.addWatchedDeviceId(
                                    deviceUUID);
                            }
                        }

                        for(TalmetroUser blUser : webInfo.getConnector())
                        {
                            user = addOrUpdateUser(
                                blUser);
                            if(completeData)
                            {
                                user.addTmpConnectedDevice(
                                    deviceUUID);
                            }
                            else
                            {
                                user.addConnectedDevice(
                                    deviceUUID);
                            }
                        }

                        // A missing device is pushed toward duty state 4 unless its state is 5,
                        // and the table still decides. Example: from 0 or 3 the move to 4 is
                        // allowed, while from 1 it is rejected, so a device in state 1 keeps that
                        // state.
                        if(localWebInfo.getMissingState() == 1)
                        {
                            int dutyState = localWebInfo.getDutyState();
                            TalmetroBTDevice device = mPeripheral.findTalmetroDeviceByDeviceUUID(deviceUUID);
                            if(dutyState == 1 &&
                                device != null &&
                                device.isCanSendCommandImmediate()) {
                                setDeviceDutyState(
                                    deviceUUID,
                                    4,
                                    false);
                            } else if(dutyState != 5) {
                                setDeviceDutyState(
                                    deviceUUID,
                                    4,
                                    false);
                            }
                        }
                        else if(localWebInfo.getDutyState() == 3)
                        {
                            if(completeData)
                            {
                                if(localWebInfo.getConnector() != null &&
                                    localWebInfo.getConnector().size() > 0 &&
                                    !localWebInfo.isConnector(
                                        self))
                                {
                                    setDeviceDutyState(
                                        deviceUUID,
                                        0,
                                        false);
                                }
                            }
                            else
                            {
                                // 其他使用者接住了设备
                                if(localWebInfo.getConnector() != null &&
                                    localWebInfo.getConnector().size() > 0 &&
                                    !localWebInfo.isConnector(
                                        self))
                                {
                                    setDeviceDutyState(
                                        deviceUUID,
                                        0,
                                        false);
                                }
                            }
                        }
                        else if(localWebInfo.getDutyState() == 4)
                        {
                            setDeviceDutyState(deviceUUID, 0,
                                false);
                        }
                    }
                }

                // Marks self as the account's user, even when self came from the result user.
                if(self != null) {
                    self.setIsMe(true);
                }

                // Only a full snapshot calls validateTmp, and only on users.
                if(completeData) {
                    for(String userUUID : mUserHash.keySet()) {
                        TalmetroUser user1 = mUserHash.get(userUUID);
                        user1.validateTmp();
                    }
                }

                ArrayList<ContentProviderOperation> opsForInsert = new ArrayList<ContentProviderOperation>();
                // getResultNotifications must not be null, since it is iterated without a check.
                for(TalmetroNotification notification : info.getResultNotifications()) {
                    lastUpdateTime = Math.max(
                        notification.getUpdateTime(),
                        lastUpdateTime);
                    // type 0: the device was removed
                    if(notification.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_DELETE)
                    {
                        // Delete notifications remove the device without a notify of their own;
                        // notifyUpdateByLongPollingDone notifies once at the end.
                        removeDevice(
                            notification.getDeviceUUID(),
                            true,
                            false);
                    }
                    else
                    {
                        String key = generateNotificationKey(notification);
                        // A new key is stored in memory and inserted into Notify at once.
                        // is_responded and request_accept are left out of this insert, and
                        // backupToDB writes them when it rewrites the table from memory.
                        if(!mNotificationHash.containsKey(key))
                        {
                            mNotificationHash.put(key, notification);
                            // insert to db
                            ContentValues notifyValues = new ContentValues();
                            notifyValues
                                    .put("device_uuid", notification
                                            .getDeviceUUID());
                            notifyValues
                                    .put("device_name", notification
                                            .getDeviceName());
                            notifyValues
                                    .put("device_photo_url", notification
                                            .getDevicePhoto());
                            notifyValues.put(
                                "device_owner_name", notification
                                    .getDeviceOwnerName());
                            notifyValues
                                    .put("device_owner_photo_url", notification
                                            .getDeviceOwnerPhoto());
                            notifyValues
                                    .put("request_name", notification
                                            .getRequestName());
                            notifyValues
                                    .put("request_photo_url", notification
                                            .getRequestPhoto());
                            notifyValues
                                    .put("request_uuid", notification
                                            .getRequestUUID());
                            notifyValues
                                    .put("update_time", notification
                                            .getUpdateTime());
                            notifyValues
                                    .put("type",
                                            notification.getNotifyType());
                            notifyValues
                                    .put("is_read",
                                            notification.getIsRead() ? 1 : 0);
                            opsForInsert.add(ContentProviderOperation
                                    .newInsert(
                                            GuardianDatabaseHelper.Notify.CONTENT_URI)
                                    .withValues(notifyValues).build());
                        }
                        else
                        {
                            // An existing entry keeps its identity and has its fields overwritten
                            // only when needUpdateNotification agrees.
                            TalmetroNotification notify = mNotificationHash.get(
                                key);
                            if(needUpdateNotification(
                                notify,
                                notification))
                            {
                                notify.setDeviceName(notification
                                        .getDeviceName());
                                notify.setDeviceOwnerName(notification
                                        .getDeviceOwnerName());
                                notify.setDeviceOwnerPhoto(notification
                                        .getDeviceOwnerPhoto());
                                notify.setDevicePhoto(notification
                                        .getDevicePhoto());
                                notify.setIsRead(notification.getIsRead());
                                notify.setIsResponded(notification
                                        .getIsResponded());
                                notify.setNotifyType(notification
                                        .getNotifyType());
                                notify.setRequestAccept(notification
                                        .isRequestAccept());
                                notify.setRequestName(notification
                                        .getRequestName());
                                notify.setRequestPhoto(notification
                                        .getRequestPhoto());
                                notify.setUpdateTime(notification
                                        .getUpdateTime());
                            }
                        }
                    }
                }

                // Only new notifications reach this batch; a failed batch is logged and the merge
                // still reports completion.
                if(opsForInsert.size() > 0) {
                    try {
                        ContentProviderResult[] res = mContext
                                .getContentResolver().applyBatch(
                                        "com.talmetro.guardian.providers.guardian",
                                        opsForInsert);
                        if(res == null) {
                            LOG.e(THIS_CLASS, "updateRawContactIdViaApplyBatch, res is null!");
                        } else {
                            for(ContentProviderResult r : res) {
                                LOG.d(THIS_CLASS, r.toString());
                            }
                        }
                    } catch(Exception e) {
                        LOG.e(THIS_CLASS, e.getMessage());
                    }
                }

                notifyUpdateByLongPollingDone(lastUpdateTime);
            }
        }
    }

    /**
     * Accepts the new copy only when it is not older. Two response notifications additionally need
     * different accept flags. Examples: times 100 and 100, both response with the same flag, give
     * false; old 200 and new 100 give false whatever the types; old 100 and new 150 of another
     * type give true.
     */
    private boolean needUpdateNotification(TalmetroNotification oldNotification,
            TalmetroNotification newNotification)
    {
        boolean result = false;
        if(oldNotification.getUpdateTime() <= newNotification.getUpdateTime())
        {
            if(oldNotification.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_RESPONSE &&
                newNotification.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_RESPONSE)
            {
                if(oldNotification.isRequestAccept() !=
                    newNotification.isRequestAccept())
                {
                    result = true;
                }
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Unlike the long-polling path, an existing entry is overwritten field by field with no time
     * check, and nothing is written to the provider here; the backup flag raised by notifyChange
     * carries the change to the next backup.
     */
    public void addNotification(final TalmetroNotification notification) {
        new Thread() {
            @Override
            public void run() {
                synchronized(GuardianDBDataContainer.this) {
                    String key = generateNotificationKey(notification);
                    if(!mNotificationHash.containsKey(key)) {
                        mNotificationHash.put(key, notification);
                    }
                    else {
                        TalmetroNotification notify = mNotificationHash.get(key);
                        notify.setDeviceName(notification.getDeviceName());
                        notify.setDeviceOwnerName(notification
                                .getDeviceOwnerName());
                        notify.setDeviceOwnerPhoto(notification
                                .getDeviceOwnerPhoto());
                        notify.setDevicePhoto(notification.getDevicePhoto());
                        notify.setIsRead(notification.getIsRead());
                        notify.setIsResponded(notification.getIsResponded());
                        notify.setNotifyType(notification.getNotifyType());
                        notify.setRequestAccept(notification.isRequestAccept());
                        notify.setRequestName(notification.getRequestName());
                        notify.setRequestPhoto(notification.getRequestPhoto());
                        notify.setUpdateTime(notification.getUpdateTime());
                    }
                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Joins the request uuid, an underscore and the device uuid; string concatenation turns a null
     * part into the text null.
     */
    private String generateNotificationKey(TalmetroNotification notification) {
        return notification.getRequestUUID() + "_" + notification.getDeviceUUID();
    }

    /**
     * Returns the local instance for the uid, storing the given user when none exists. On a merge,
     * a null new photo url or the bare upload base url keeps the previous photo. The argument must
     * not be null.
     */
    private TalmetroUser addOrUpdateUser(TalmetroUser user) {
        TalmetroUser oldUser = mUserHash.get(user.getUID());
        if(oldUser == null) {
            oldUser = user;
            mUserHash.put(user.getUID(), oldUser);
            mUserArrayList.add(oldUser);
        }
        else {
            String oldPhotoUrl = oldUser.getPhotoUrl();
            String newPhotoUrl = user.getPhotoUrl();
            oldUser.updateUser(user);
            if(newPhotoUrl == null || newPhotoUrl.equals("http://api.service.example/uploads/")) {
                oldUser.setPhotoUrl(oldPhotoUrl);
            }
        }
        return oldUser;
    }

    /**
     * Returns the stored device with the new data merged in through update, or stores the given
     * object when the uid is new. Locks mDeviceHash, as addTmpDevice does. The connector names and
     * counts logged before the merge show how the connector list changed.
     */
    private TalmetroGuardianWebInfo addOrUpdateDevice(TalmetroGuardianWebInfo device) {
        TalmetroGuardianWebInfo oldDevice;
        synchronized(mDeviceHash)
        {
            oldDevice = mDeviceHash.get(
                device.getUID());
            if(oldDevice == null) {
                oldDevice = device;
                mDeviceHash.put(device.getUID(), oldDevice);
                mDeviceArrayList.add(oldDevice);
            }
            else {
                ArrayList<TalmetroUser> connectorList = oldDevice.getConnector();
                ArrayList<TalmetroUser> newConnectorList = device.getConnector();
                String oldPhotoUrl = oldDevice.getPhotoUrl();
                String newPhotoUrl = device.getPhotoUrl();

                int oldDeviceConnector = 0;
                if(connectorList != null && connectorList.size() > 0) {
                    oldDeviceConnector = connectorList.size();
                }

                int newDeviceConnector = 0;
                if(newConnectorList != null && newConnectorList.size() > 0) {
                    newDeviceConnector = newConnectorList.size();
                }
                StringBuilder sb = new StringBuilder();
                sb.append(device.getUID());
                sb.append(" oldConnector =");
                if(connectorList != null) {
                    for(TalmetroUser user : connectorList) {
                        sb.append(", ").append(user.getName());
                    }
                }
                sb.append(", new connector =");
                if(newConnectorList != null) {
                    for(TalmetroUser user : newConnectorList) {
                        sb.append(", ").append(user.getName());
                    }
                }

                LOG.d(THIS_CLASS, sb.toString());
                LOG.d(THIS_CLASS, device.getUID() + " oldDeviceConnector" + " = "
                        + oldDeviceConnector + ", newDeviceConnector =" + newDeviceConnector);

                oldDevice.update(device);
                // After the merge, a duty device that the peripheral finds and that can take a
                // command immediately gets self added back as a connector, provided the signed-in
                // user is in memory.
                if(oldDevice.isDuty()) {
                    TalmetroBTDevice btDevice = mPeripheral
                            .findTalmetroDeviceByDeviceUUID(device.getUID());

                    if(btDevice != null
                            && btDevice.isCanSendCommandImmediate()) {
                        String selfUID = mTalmetroWebServer.getUID();
                        if(selfUID != null) {
                            TalmetroUser self = mUserHash.get(selfUID);
                            if(self != null && !oldDevice.isConnector(self)) {
                                oldDevice.addConnector(self);
                            }
                        }
                    }
                }

                // Same photo rule as addOrUpdateUser: a null new url or the bare upload base url
                // restores the url held before the merge.
                if(newPhotoUrl == null ||
                    newPhotoUrl.equals("http://api.service.example/uploads/")) {
                    oldDevice.setPhotoUrl(oldPhotoUrl);
                }
            }
        }

        return oldDevice;
    }

    /**
     * Flips isDuty on a new thread, but only when the account user from the talmetro_uid
     * preference is in memory and the value actually changes. Persistence comes from the backup
     * flag set by notifyChange.
     */
    public void setDeviceDuty(final TalmetroGuardianWebInfo deviceInfo, final boolean enable) {
        new Thread() {
            @Override
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    // update local cache list
                    String accountUUID = mPreferences.getString("talmetro_uid",
                            "");
                    TalmetroUser user = mUserHash.get(accountUUID);

                    if(user != null) {
                        boolean isDuty = deviceInfo.isDuty();
                        if(isDuty != enable) {
                            deviceInfo.setIsDuty(enable);
                            notifyChange();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * With updateDBImmediate the alarm_rssi column is written at once; otherwise the value reaches
     * the provider through the next backup.
     */
    public void setDeviceWarningRssi(final TalmetroGuardianWebInfo device, final int rssi, final boolean updateDBImmediate) {
        new Thread() {
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    device.setWarningRssi(rssi);
                    if (updateDBImmediate) {
                        ContentValues values = new ContentValues();
                        values.put("alarm_rssi",
                                rssi);
                        ContentResolver cr = mContext.getContentResolver();
                        cr.update(GuardianDatabaseHelper.Device.CONTENT_URI, values, "uuid = ? "
                                , new String[]{device.getUID()});
                    }
                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Empties every map, every list and the long-polling queue under the instance lock, then
     * notifies, which also raises the backup flag.
     */
    public void clearAllData(final boolean immediateUpdateDB) {
        new Thread() {
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    mUserHash.clear();
                    mDeviceHash.clear();
                    mUserArrayList.clear();
                    mDeviceArrayList.clear();
                    mNotificationHash.clear();
                    mLongPollingUpdateQueue.clear();

                    if (immediateUpdateDB) {}
                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Changes the given object directly; when it is the instance stored in mNotificationHash, the
     * map sees the change without a lookup.
     */
    public void makeNotificationAsRead(final TalmetroNotification notification, final boolean read, final boolean immediateUpdateDB) {
        new Thread() {
            public void run() {
                synchronized (GuardianDBDataContainer.this) {
                    LOG.d(THIS_CLASS,
                            "makeNotificationAsRead   mNotificationList.size = " + mNotificationHash.size());

                    notification.setIsRead(read);
                    if (immediateUpdateDB) {}
                    notifyChange();
                }
            }
        }.start();
    }

    /**
     * Public variant that notifies listeners when the change is accepted.
     */
    public boolean setDeviceDutyState(String uuid, int dutyState) {
        return setDeviceDutyState(uuid, dutyState, true);
    }

    /**
     * Returns true only when the device is known and the table allows the move; otherwise nothing
     * changes.
     */
    private boolean setDeviceDutyState(String uuid, int dutyState, boolean notifyChange) {
        boolean result = false;

        TalmetroGuardianWebInfo device = mDeviceHash.get(uuid);
        if(device != null && allowChangeDutyState(device.getDutyState(), dutyState)) {
            device.setDutyState(dutyState);
            if(notifyChange) {
                notifyChange();
            }
            result = true;
        }
        return result;
    }

    /**
     * Equal states are rejected before the table lookup. Both states must lie between 0 and 5, the
     * table's bounds, and other values throw ArrayIndexOutOfBoundsException. Example: 1 to 3 gives
     * true, 3 to 2 gives false, and 2 to 2 gives false.
     */
    private boolean allowChangeDutyState(int oldState, int newState) {
        boolean result;
        if(oldState == newState) {
            result = false;
        }
        else {
            if(mDutyStateAllowTable == null) {
                initDutyStateAllowTable();
            }
            result = mDutyStateAllowTable[oldState][newState];
        }
        return result;
    }

    public void setUserPhotoTmp(final String uid, final Bitmap photo) {
        new Thread() {
            @Override
            public void run() {
                TalmetroUser user = findUser(uid);
            }
        }.start();
    }

    public void setDevicePhotoTmp(final String uid, final Bitmap photo) {
        new Thread() {
            @Override
            public void run() {
                TalmetroGuardianWebInfo device = findDevice(uid);

            }
        }.start();
    }

    /**
     * Allowed moves: from 0 to 1 or 4; from 1 to 2 or 3; from 2 to 1 or 3; from 3 to 0, 1 or 4;
     * from 4 to 0, 1 or 5; from 5 to 0, 1 or 4. Every other entry is false, either set explicitly
     * or left at Java's default for a new boolean array.
     */
    private void initDutyStateAllowTable() {
        // allowed duty state changes, indexed [old state][new state]
        mDutyStateAllowTable = new boolean[6][6];
        for(int i = 0; i < mDutyStateAllowTable.length; i++) {
            mDutyStateAllowTable[i][i] = false;
        }
        mDutyStateAllowTable[0][1] = true;
        mDutyStateAllowTable[0][2] = false;
        mDutyStateAllowTable[0][3] = false;
        mDutyStateAllowTable[0][4] = true;
        mDutyStateAllowTable[0][5] = false;

        mDutyStateAllowTable[1][0] = false;
        mDutyStateAllowTable[1][2] = true;
        mDutyStateAllowTable[1][3] = true;
        mDutyStateAllowTable[1][4] = false;
        mDutyStateAllowTable[1][5] = false;

        mDutyStateAllowTable[2][0] = false;
        mDutyStateAllowTable[2][1] = true;
        mDutyStateAllowTable[2][3] = true;
        mDutyStateAllowTable[2][4] = false;
        mDutyStateAllowTable[2][5] = false;

        mDutyStateAllowTable[3][0] = true;
        mDutyStateAllowTable[3][1] = true;
        mDutyStateAllowTable[3][2] = false;
        mDutyStateAllowTable[3][4] = true;
        mDutyStateAllowTable[3][5] = false;

        mDutyStateAllowTable[4][0] = true;
        mDutyStateAllowTable[4][1] = true;
        mDutyStateAllowTable[4][2] = false;
        mDutyStateAllowTable[4][3] = false;
        mDutyStateAllowTable[4][5] = true;

        mDutyStateAllowTable[5][0] = true;
        mDutyStateAllowTable[5][1] = true;
        mDutyStateAllowTable[5][2] = false;
        mDutyStateAllowTable[5][3] = false;
        mDutyStateAllowTable[5][4] = true;
    }

    /**
     * LOCALE_UNKNOWN also yields false, the same as LOCALE_NOT_IN_CHINA.
     */
    public boolean isInChina() {
        return mLocaleStatus == LOCALE_IN_CHINA;
    }

    public int getLocaleStatus() {
        return mLocaleStatus;
    }

    public void setLocaleStatus(int status) {
        mLocaleStatus = status;
    }

    /**
     * Never sets LOCALE_UNKNOWN; only setLocaleStatus can return to that value.
     */
    public void setLocaleInChina(boolean isInChina) {
        if(isInChina) {
            mLocaleStatus = LOCALE_IN_CHINA;
        }
        else {
            mLocaleStatus = LOCALE_NOT_IN_CHINA;
        }
    }

    /**
     * Holds a single listener; registering replaces the previous one.
     */
    public void registerGuardianListShowHelpChangeCallback(
        GuardianListShowHelpChangeCallback callback)
    {
        mGuardianListShowHelpChangeCallback = callback;
    }

    /**
     * Clears the listener only when it is the one passed, so a stale unregister cannot remove a
     * newer registration.
     */
    public void unRegisterGuardianListShowHelpChangeCallback(
        GuardianListShowHelpChangeCallback callback)
    {
        if(mGuardianListShowHelpChangeCallback == callback)
        {
            mGuardianListShowHelpChangeCallback = null;
        }
    }

    public boolean getGuardianListShowHelp()
    {
        return mGuardianListShowHelp;
    }

    /**
     * Acts only on a change. The callback runs on a new thread and the field is read again there,
     * so a listener unregistered before that thread runs is not called.
     */
    public void setGuardianListShowHelp(final boolean show)
    {
        if(show != mGuardianListShowHelp)
        {
            mGuardianListShowHelp = show;
            if(mGuardianListShowHelpChangeCallback != null)
            {
                new Thread()
                {
                    public void run()
                    {
                        GuardianListShowHelpChangeCallback callback =
                            mGuardianListShowHelpChangeCallback;
                        if(callback != null)
                        {
                            callback.showHelp(show);
                        }
                    }
                }.start();
            }

            LOG.d(THIS_CLASS, "setGuardianListShowHelp change = " + show);
        }
    }

    public interface GuardianListShowHelpChangeCallback
    {
        public void showHelp(boolean show);
    }
}
