/*
 * Plain data holder for one notification about a device: the device and its owner, the user who
 * made a request, whether it was accepted, a type code, and read and responded flags. It has no
 * logic beyond getters and setters, and its fields are package-private, so other classes in
 * com.talmetro.web can also read and write them directly.
 */
package com.talmetro.web;

public class TalmetroNotification {

    /**
     * Values for mNotifyType, with 99 set apart from the 0 to 3 sequence. A new instance has type
     * 0, so it reads as NOTIFY_TYPE_DELETE until setNotifyType is called.
     */
    public static final int NOTIFY_TYPE_DELETE = 0;
    public static final int NOTIFY_TYPE_JOIN = 1;
    public static final int NOTIFY_TYPE_RESPONSE = 2;
    public static final int NOTIFY_TYPE_WAIT_FOR_CONFIRM = 3;
    public static final int NOTIFY_TYPE_CHAT = 99;
    /**
     * Stays 0 until set; this class never reads the clock, so the unit is whatever the caller
     * stores.
     */
    long mUpdateTime;
    String mDeviceUUID;
    String mDeviceName;
    String mDeviceOwnerName;
    String mDeviceOwnerPhoto;
    String mDevicePhoto;
    String mRequestUUID;
    String mRequestName;
    String mRequestPhoto;
    /**
     * Defaults to false, so an unanswered request reads as not accepted unless mIsResponded is
     * checked as well.
     */
    boolean mRequestAccept;
    int mNotifyType;
    boolean mIsResponded;
    boolean mIsRead;

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.mDeviceUUID = deviceUUID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDevicePhoto() {
        return mDevicePhoto;
    }

    public void setDevicePhoto(String devicePhoto) {
        this.mDevicePhoto = devicePhoto;
    }

    public String getRequestUUID() {
        return mRequestUUID;
    }

    public void setRequestUUID(String requestUUID) {
        this.mRequestUUID = requestUUID;
    }

    public String getRequestName() {
        return mRequestName;
    }

    public void setRequestName(String requestName) {
        this.mRequestName = requestName;
    }

    public String getRequestPhoto() {
        return mRequestPhoto;
    }

    public void setRequestPhoto(String requestPhoto) {
        this.mRequestPhoto = requestPhoto;
    }

    public boolean isRequestAccept() {
        return mRequestAccept;
    }

    public void setRequestAccept(boolean isRequestAccept) {
        this.mRequestAccept = isRequestAccept;
    }

    public int getNotifyType() {
        return mNotifyType;
    }

    public void setNotifyType(int notifyType) {
        this.mNotifyType = notifyType;
    }

    public String getDeviceOwnerName() {
        return mDeviceOwnerName;
    }

    public void setDeviceOwnerName(String deviceOwnerName) {
        this.mDeviceOwnerName = deviceOwnerName;
    }

    public String getDeviceOwnerPhoto() {
        return mDeviceOwnerPhoto;
    }

    public void setDeviceOwnerPhoto(String deviceOwnerPhoto) {
        this.mDeviceOwnerPhoto = deviceOwnerPhoto;
    }

    public boolean getIsResponded() {
        return mIsResponded;
    }

    /**
     * Both flags start false and change only through these setters or direct field access.
     */
    public void setIsResponded(boolean isResponsed) {
        this.mIsResponded = isResponsed;
    }

    public boolean getIsRead() {
        return mIsRead;
    }

    public void setIsRead(boolean isRead) {
        this.mIsRead = isRead;
    }
}
