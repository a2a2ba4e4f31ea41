/*
 * Extends the device record with a warning sound type and a three-part firmware version, filled
 * either by parsing a dotted string or by merging in another guardian record.
 */
package com.talmetro.web;

public class TalmetroGuardianWebInfo extends TalmetroDeviceWebInfo {
    /**
     * Zero until set; update treats a universal version of 0 or less as absent.
     */
    protected int mWarningSoundType;
    protected int mVendorNumber;
    protected int mVendorVersion;
    protected int mUniversalVersion;

    public TalmetroGuardianWebInfo() {
    }

    public int getWarningSoundType() {
        return mWarningSoundType;
    }

    public void setWarningSoundType(int warningSoundType) { mWarningSoundType = warningSoundType; }

    public int getVendorNumber() {
        return mVendorNumber;
    }

    public void setVendorNumber(int vendorNumber) {
        this.mVendorNumber = vendorNumber;
    }

    public int getVendorVersion() {
        return mVendorVersion;
    }

    public void setVendorVersion(int vendorVersion) {
        this.mVendorVersion = vendorVersion;
    }

    public int getUniversalVersion() {
        return mUniversalVersion;
    }

    public void setUniversalVersion(int universalVersion) {
        this.mUniversalVersion = universalVersion;
    }

    /**
     * Expects exactly three dot-separated integers, in the order universal, vendor number, vendor
     * version: " 2.5.13 " sets 2, 5 and 13 and returns true, while "2.5" returns false and changes
     * nothing. A non-numeric part makes Integer.parseInt throw NumberFormatException after any
     * earlier parts have already been assigned.
     */
    public boolean setFW(String fw) {
        boolean success = true;
        String[] arr = fw.trim().split("\\.");
        if (arr.length == 3) {
            mUniversalVersion = Integer.parseInt(arr[0]);
            mVendorNumber = Integer.parseInt(arr[1]);
            mVendorVersion = Integer.parseInt(arr[2]);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * This overloads rather than overrides the base update, so a caller holding a
     * TalmetroDeviceWebInfo reference gets the base merge without firmware.
     */
    public void update(TalmetroGuardianWebInfo deviceInfo) {
        super.update(deviceInfo);

        if (deviceInfo.mUniversalVersion > 0) { // only take the firmware version when it is set
            mUniversalVersion = deviceInfo.mUniversalVersion;
            mVendorNumber = deviceInfo.mVendorNumber;
            mVendorVersion = deviceInfo.mVendorVersion;
        }
    }
}
