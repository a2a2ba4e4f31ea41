/*
 * Holds one device's server-side record: identity, status fields, an owner, and four role lists of
 * TalmetroUser (trackers, watchers, connectors, reporters). Each role list has a matching HashSet
 * of UIDs, and the isX queries read that set, so every path that changes a list (setters, addX,
 * removeX, validateTmp) also updates its set. Role lists can be rebuilt in two phases: addTmpX
 * calls fill staging lists, then validateTmp swaps them all in at once. update merges another
 * instance into this one field by field, and the list setters it calls store the incoming list
 * objects themselves, so the two instances share them.
 */
package com.talmetro.web;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;

public class TalmetroDeviceWebInfo {
    String mUID;
    String mName;
    String mStatus;
    int mBatteryLevel;
    TalmetroUser mOwner;
    ArrayList<TalmetroUser> mTrackers;
    ArrayList<TalmetroUser> mWatchers;
    ArrayList<TalmetroUser> mConnector;
    ArrayList<TalmetroUser> mReporters;
    long mDeviceUpdate;
    long mDeviceRefUpdate;
    String mPinCode;
    int mMissingState;
    String mPhotoUrl;
    Location mGPS;
    int mType;
    int mNotifyLevel;
    int mWarningRssi;
    int mDutyState;
    boolean mDuty;
    int mDisplayPriority;
    boolean mIllegalDevice;

    /**
     * Staging lists filled by the addTmp methods; they have no effect on any query until
     * validateTmp promotes them.
     */
    ArrayList<TalmetroUser> mTrackerTmp = new ArrayList<TalmetroUser>();
    ArrayList<TalmetroUser> mWatchersTmp = new ArrayList<TalmetroUser>();
    ArrayList<TalmetroUser> mConnectorTmp = new ArrayList<TalmetroUser>();
    ArrayList<TalmetroUser> mReportersTmp = new ArrayList<TalmetroUser>();

    /**
     * UID sets that answer the isTracker, isWatcher, isConnector and isReporter checks; matching
     * here is exact and case-sensitive, unlike isOwner.
     */
    HashSet<String> mTrackerHash = new HashSet<String>();
    HashSet<String> mWatcherHash = new HashSet<String>();
    HashSet<String> mConnectorHash = new HashSet<String>();
    HashSet<String> mReporterHash = new HashSet<String>();

    String mTmpPhotoUrl;
    String mOldPhotoUrl;


    public TalmetroDeviceWebInfo() {
        mBatteryLevel = -1; //-1 means not exist
        // The other -1 values follow the same unset convention; mWarningRssi stays 0, which
        // getWarningRssi reads as unset.
        mNotifyLevel = -1;
        mDeviceUpdate = -1;
        mMissingState = -1;
        mType = -1;
        mTmpPhotoUrl = null;
        mOldPhotoUrl = null;
        mDutyState = 0;
        mDuty = false;
        mDisplayPriority = 0;
        mDeviceRefUpdate = 0;
        mIllegalDevice = false;
    }

    /**
     * Replaces the active role lists with the staged ones rather than merging into them, then
     * gives each staging slot a fresh empty list so the next batch starts empty and never writes
     * into the promoted lists. Each UID set is cleared and rebuilt from its new list, so a user
     * missing from the staged data stops matching after this call.
     */
    public void validateTmp() {
        mTrackers = mTrackerTmp;
        mWatchers = mWatchersTmp;
        mConnector = mConnectorTmp;
        mReporters = mReportersTmp;

        mTrackerTmp = new ArrayList<TalmetroUser>();
        mWatchersTmp = new ArrayList<TalmetroUser>();
        mConnectorTmp = new ArrayList<TalmetroUser>();
        mReportersTmp = new ArrayList<TalmetroUser>();

        mTrackerHash.clear();
        for (TalmetroUser blUser: mTrackers) {
            mTrackerHash.add(blUser.getUID());
        }

        mWatcherHash.clear();
        for (TalmetroUser blUser: mWatchers) {
            mWatcherHash.add(blUser.getUID());
        }

        mConnectorHash.clear();
        for (TalmetroUser blUser: mConnector) {
            mConnectorHash.add(blUser.getUID());
        }

        mReporterHash.clear();
        for (TalmetroUser blUser: mReporters) {
            mReporterHash.add(blUser.getUID());
        }
    }

    /**
     * Staging only: nothing is deduplicated here, and the user does not count for isTracker until
     * validateTmp runs.
     */
    public void addTmpTracker(TalmetroUser tracker) {
        mTrackerTmp.add(tracker);
    }

    public void addTmpWatcher(TalmetroUser watcher) {
        mWatchersTmp.add(watcher);
    }

    public void addTmpConnector(TalmetroUser connector) {
        mConnectorTmp.add(connector);
    }

    public void addTmpReporters(TalmetroUser reporter) {
        mReportersTmp.add(reporter);
    }



    /**
     * The list is created lazily because it is null until set or validated. List duplicates are
     * judged by TalmetroUser equality; set duplicates are judged by UID.
     */
    public void addTracker(TalmetroUser tracker) {
        if (mTrackers == null) {
            mTrackers = new ArrayList<TalmetroUser>();
        }
        if (!mTrackers.contains(tracker)) {
            mTrackers.add(tracker);
        }

        mTrackerHash.add(tracker.getUID());
    }

    public void addWatcher(TalmetroUser watcher) {
        if (mWatchers == null) {
            mWatchers = new ArrayList<TalmetroUser>();
        }

        if (!mWatchers.contains(watcher)) {
            mWatchers.add(watcher);
        }

        mWatcherHash.add(watcher.getUID());
    }

    public void addConnector(TalmetroUser connector) {
        if (mConnector == null) {
            mConnector = new ArrayList<TalmetroUser>();
        }
        if (!mConnector.contains(connector)) {
            mConnector.add(connector);
        }

        mConnectorHash.add(connector.getUID());
    }

    public void addReporter(TalmetroUser reporter) {
        if (mReporters == null) {
            mReporters = new ArrayList<TalmetroUser>();
        }

        if (!mReporters.contains(reporter)) {
            mReporters.add(reporter);
        }

        mReporterHash.add(reporter.getUID());
    }

    /**
     * Does nothing while the list is null, which leaves the UID set as it is; the list entry is
     * matched by TalmetroUser equality and the set entry by UID, so the two stay in step only when
     * those agree.
     */
    public void removeTracker(TalmetroUser tracker) {
        if (mTrackers != null) {
            mTrackers.remove(tracker);
            mTrackerHash.remove(tracker.getUID());
        }
    }

    public void removeWatcher(TalmetroUser watcher) {
        if (mWatchers != null) {
            mWatchers.remove(watcher);
            mWatcherHash.remove(watcher.getUID());
        }
    }

    public void removeConnector(TalmetroUser connector) {
        if (mConnector != null) {
            mConnector.remove(connector);
            mConnectorHash.remove(connector.getUID());
        }
    }

    public void removeReporter(TalmetroUser reporter) {
        if (mReporters != null) {
            mReporters.remove(reporter);
            mReporterHash.remove(reporter.getUID());
        }
    }

    /**
     * Compares UIDs without regard to case and returns false when either side is null; unlike the
     * role checks it reads mOwner directly rather than a UID set.
     */
    public boolean isOwner(TalmetroUser user) {
        return mOwner != null && user != null && mOwner.getUID().equalsIgnoreCase(user.getUID());
    }

    public boolean isOwner(String user) {
        return mOwner != null && user != null && mOwner.getUID().equalsIgnoreCase(user);
    }

    /**
     * A null user gives false instead of throwing; the answer comes from mWatcherHash, so it
     * reflects the last setter, add, remove or validateTmp call.
     */
    public boolean isWatcher(TalmetroUser user) {
        return user != null? mWatcherHash.contains(user.getUID()) : false;
    }

    public boolean isWatcher(String user) {
        return user != null? mWatcherHash.contains(user) : false;
    }

    public boolean isTracker(TalmetroUser user) {
        return user != null? mTrackerHash.contains(user.getUID()) : false;
    }

    public boolean isTracker(String user) {
        return user != null? mTrackerHash.contains(user) : false;
    }

    public boolean isConnector(TalmetroUser user) {
        return user != null? mConnectorHash.contains(user.getUID()) : false;
    }

    public boolean isConnector(String user) {
        return user != null? mConnectorHash.contains(user) : false;
    }

    public boolean isReporter(TalmetroUser user) {
        return user != null? mReporterHash.contains(user.getUID()) : false;
    }

    public boolean isReporter(String user) {
        return user != null? mReporterHash.contains(user) : false;
    }

    public void removeOwner() {
        mOwner = null;
    }

    public String getUID() {
        return mUID;
    }

    public void setUID(String mUID) {
        this.mUID = mUID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public TalmetroUser getOwner() {
        return mOwner;
    }

    public void setOwner(TalmetroUser mOwner) {
        this.mOwner = mOwner;
    }

    public ArrayList<TalmetroUser> getTrackers() {
        return mTrackers;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it alter this object's
     * trackers without refreshing mTrackerHash; passing null empties the set and leaves
     * getTrackers returning null.
     */
    public void setTrackers(ArrayList<TalmetroUser> trackers) {
        this.mTrackers = trackers;
        mTrackerHash.clear();

        if (trackers != null) {
            for (TalmetroUser blUser: mTrackers) {
                mTrackerHash.add(blUser.getUID());
            }
        }
    }

    public ArrayList<TalmetroUser> getWatchers() {
        return mWatchers;
    }

    public void setWatchers(ArrayList<TalmetroUser> watchers) {
        this.mWatchers = watchers;
        mWatcherHash.clear();
        if (watchers != null) {
            for (TalmetroUser blUser: mWatchers) {
                mWatcherHash.add(blUser.getUID());
            }
        }
    }

    public long getDeviceUpdate() {
        return mDeviceUpdate;
    }

    public void setDeviceUpdate(long deviceUpdate) {
        this.mDeviceUpdate = deviceUpdate;
    }

    public long getDeviceRefUpdate() {
        return mDeviceRefUpdate;
    }

    public void setDeviceRefUpdate(long deviceUpdate) {
        this.mDeviceRefUpdate = deviceUpdate;
    }

    public String getPinCode() {
        return mPinCode;
    }

    public void setPinCode(String pinCode) {
        this.mPinCode = pinCode;
    }

    public int getMissingState() {
        return mMissingState;
    }

    public void setMissingState(int missingState) {
        this.mMissingState = missingState;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public Location getGPS() {
        return mGPS;
    }

    public void setGPS(Location gps) {
        this.mGPS = gps;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public ArrayList<TalmetroUser> getConnector() {
        return mConnector;
    }

    /**
     * Same contract as setTrackers, applied to the connector list and its UID set.
     */
    public void setConnectors(ArrayList<TalmetroUser> connector) {
        this.mConnector = connector;
        mConnectorHash.clear();
        if (connector != null) {
            for (TalmetroUser blUser: mConnector) {
                mConnectorHash.add(blUser.getUID());
            }
        }
    }

    public ArrayList<TalmetroUser> getReporters() {
        return mReporters;
    }

    public void setReporters(ArrayList<TalmetroUser> reporters) {
        this.mReporters = reporters;
        mReporterHash.clear();
        if (mReporters != null) {
            for (TalmetroUser blUser: mReporters) {
                mReporterHash.add(blUser.getUID());
            }
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int level) {
        this.mBatteryLevel = level;
    }

    public int getNotifyLevel() {
        return mNotifyLevel;
    }

    public void setNotifyLevel(int level) {
        this.mNotifyLevel = level;
    }

    /**
     * Zero counts as unset, so a fresh instance reports -92 until a non-zero value is stored;
     * storing 0 explicitly also yields -92.
     */
    public int getWarningRssi() {
        return (mWarningRssi == 0? -92 : mWarningRssi);
    }

    public void setWarningRssi(int rssi) {
        this.mWarningRssi = rssi;
    }

    public void setDutyState(int state) {
        this.mDutyState = state;
    }

    public int getDutyState() {
        return this.mDutyState;
    }

    public boolean isDuty() {
        return this.mDuty;
    }

    public void setIsDuty(boolean duty) {
        this.mDuty = duty;
    }

    /**
     * Reference fields are copied whenever the incoming value is non-null, so a null in deviceInfo
     * keeps the current value. The two long timestamps are boxed into non-null objects and are
     * therefore always copied, and so are mMissingState, mType and mNotifyLevel, even when they
     * hold -1. Battery level, warning RSSI, duty fields, display priority, the illegal flag and
     * the temporary and old photo URLs are left untouched.
     */
    public void update(TalmetroDeviceWebInfo deviceInfo) {
        if (needUpdate(mName, deviceInfo.mName)) mName = deviceInfo.mName;
        if (needUpdate(mOwner, deviceInfo.mOwner)) mOwner = deviceInfo.mOwner;
        if (needUpdate(mTrackers, deviceInfo.mTrackers)) setTrackers(deviceInfo.mTrackers);
        if (needUpdate(mWatchers, deviceInfo.mWatchers)) setWatchers(deviceInfo.mWatchers);
        if (needUpdate(mDeviceUpdate, deviceInfo.mDeviceUpdate)) mDeviceUpdate = deviceInfo.mDeviceUpdate;
        if (needUpdate(mPinCode, deviceInfo.mPinCode)) mPinCode = deviceInfo.mPinCode;
        mMissingState = deviceInfo.mMissingState;
        mType = deviceInfo.mType;
        if (needUpdate(mPhotoUrl, deviceInfo.mPhotoUrl)) mPhotoUrl = deviceInfo.mPhotoUrl;
        if (needUpdate(mGPS, deviceInfo.mGPS)) mGPS = deviceInfo.mGPS;
        if (needUpdate(mConnector, deviceInfo.mConnector)) setConnectors(deviceInfo.mConnector);
        if (needUpdate(mReporters, deviceInfo.mReporters)) setReporters(deviceInfo.mReporters);
        if (needUpdate(mStatus, deviceInfo.mStatus)) mStatus = deviceInfo.mStatus;
        if (needUpdate(mDeviceRefUpdate, deviceInfo.mDeviceRefUpdate)) mDeviceRefUpdate = deviceInfo.mDeviceRefUpdate;

        mNotifyLevel = deviceInfo.mNotifyLevel;
    }

    /**
     * Returns true exactly when inWeb is non-null; inBlack never changes the result. Example:
     * (null, "A") gives true, ("A", null) gives false, ("A", "B") gives true.
     */
    private boolean needUpdate(String inBlack, String inWeb) {
        if (inBlack == null || inWeb == null) { //one of them is null
            if (inBlack == null && inWeb == null)
                return false;
            else if (inWeb == null)
                return false;
            else
                return true;
        }
        return true;
    }

    /**
     * Same rule for any reference; a primitive argument is boxed and so always counts as non-null.
     */
    private boolean needUpdate(Object inBlack, Object inWeb) {
        if (inBlack == null || inWeb == null) { //one of them is null
            if (inBlack == null && inWeb == null)
                return false;
            else if (inWeb == null)
                return false;
            else
                return true;
        }
        return true;
    }

    public String getTmpPhotoUrl() {
        return mTmpPhotoUrl;
    }

    public void setTmpPhotoUrl(String tmpPhotoUrl) {
        this.mTmpPhotoUrl = tmpPhotoUrl;
    }

    public String getOldPhotoUrl() {
        return mOldPhotoUrl;
    }

    public void setOldPhotoUrl(String oldPhotoUrl) {
        this.mOldPhotoUrl = oldPhotoUrl;
    }

    /**
     * Set to 0 by the constructor and never changed by update.
     */
    public int getDisplayPriority() {
        return mDisplayPriority;
    }

    public void setDisplayPriority(int displayPriority) {
        this.mDisplayPriority = displayPriority;
    }

    public void setIllegalDevice(boolean illegal) {
        this.mIllegalDevice = illegal;
    }

    public boolean isIllegalDevice() {
        return this.mIllegalDevice;
    }
}
