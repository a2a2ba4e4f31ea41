/*
 * Data holder for a user's request about a device: the device and user IDs, a display name, a PIN
 * code and a status code from the REQUEST_TYPE constants.
 */
package com.talmetro.web;

public class TalmetroRequest {
    public static final int REQUEST_TYPE_UNKNOWN = 0;
    public static final int REQUEST_TYPE_WAIT = 1;
    public static final int REQUEST_TYPE_REJECT = 2;
    public static final int REQUEST_TYPE_ACCEPT = 3;
    public static final int REQUEST_TYPE_REMOVE = 4;

    String mDeviceUUID;
    String mUserUID;
    String mName;
    String mPinCode;
    /**
     * Defaults to 0, which equals REQUEST_TYPE_UNKNOWN, until setRequestType stores another code;
     * the setter accepts any int.
     */
    int mRequestType;

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.mDeviceUUID = deviceUUID;
    }

    public String getUserUID() {
        return mUserUID;
    }

    public void setUserUID(String userUID) {
        this.mUserUID = userUID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPinCode() {
        return mPinCode;
    }

    public void setPinCode(String pinCode) {
        this.mPinCode = pinCode;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void setRequestType(int requestType) {
        this.mRequestType = requestType;
    }
}
