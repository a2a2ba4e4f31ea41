/*
 * Holds one user's profile and four sets of device IDs (owned, tracked, watched, connected) in
 * live lists, plus a parallel set of temporary lists. A full refresh fills the temporary lists
 * through the addTmp methods and then publishes them all at once with validateTmp. Single changes
 * go straight to the live lists through the add and remove methods. updateUser merges another
 * instance's fields into this one, using the needUpdate overloads to skip fields the incoming copy
 * leaves null.
 */
package com.talmetro.web;

import android.location.Location;

import java.util.ArrayList;

public class TalmetroUser {
    String mUID;
    String mEmail;
    String mName;
    Location mGPS;
    /**
     * Live lists stay null until validateTmp, a setter or the matching add method runs; the remove
     * and is methods treat null as empty, but the getters return null as is.
     */
    ArrayList<String> mOwnedDeviceId;
    /**
     * Staging list filled by addTmpOwnedDeviceId. It is not visible to isOwnedDevice until
     * validateTmp swaps it in, so a half-finished refresh never shows.
     */
    ArrayList<String> mOwnedDeviceIdTmp = new ArrayList<String>();
    ArrayList<String> mTrackedDeviceId;
    ArrayList<String> mTrackedDeviceIdTmp = new ArrayList<String>();

    ArrayList<String> mWatchDeviceId;
    ArrayList<String> mWatchDeviceIdTmp = new ArrayList<String>();
    
    ArrayList<String> mConnectedDeviceId;
    ArrayList<String> mConnectedDeviceIdTmp = new ArrayList<String>();
    
    String mToken;
    String mEmergencyEmail;
    String mEmergencyPhone;
    String mPhotoUrl;
    /**
     * Starts null. Only its own getter and setter touch it, so updateUser neither copies nor
     * clears it.
     */
    String mTmpPhotoUrl = null;
    String mOldPhotoUrl = null;
    Integer mHelpedGuardiansCount;
    /**
     * -1 marks a user whose update date was never set. updateUser copies any non-zero incoming
     * date, so an incoming -1 also overwrites.
     */
    long mUpdateDate = -1;
    boolean mIsMe;

    /**
     * Publishes the staged lists by reference: the temporary list objects become the live ones.
     * Fresh empty lists then replace the temporary ones, so the next round of addTmp calls starts
     * clean and cannot change what was just published. Lists that were never staged become empty,
     * not null.
     */
    public void validateTmp() {
        mOwnedDeviceId = mOwnedDeviceIdTmp;
        mTrackedDeviceId = mTrackedDeviceIdTmp;
        mWatchDeviceId = mWatchDeviceIdTmp;
        mConnectedDeviceId = mConnectedDeviceIdTmp;

        mOwnedDeviceIdTmp = new ArrayList<String>();
        mTrackedDeviceIdTmp = new ArrayList<String>();
        mWatchDeviceIdTmp = new ArrayList<String>();
        mConnectedDeviceIdTmp = new ArrayList<String>();
    }
    
    /**
     * Staging adds do not check for duplicates. The same ID added twice appears twice after
     * validateTmp.
     */
    public void addTmpOwnedDeviceId(String deviceId) {
        mOwnedDeviceIdTmp.add(deviceId);
    }

    public void addTmpTrackedDeviceId(String deviceId) {
        mTrackedDeviceIdTmp.add(deviceId);
    }

    public void addTmpWatchedDeviceId(String deviceId) {
        mWatchDeviceIdTmp.add(deviceId);
    }
    
    public void addTmpConnectedDevice(String deviceId) {
        mConnectedDeviceIdTmp.add(deviceId);
    }

    /**
     * Creates the live list on first use and adds the ID only if it is absent, so repeated calls
     * keep one copy. A null ID is stored like any other value.
     */
    public void addOwnedDeviceId(String deviceId) {
        if (null == mOwnedDeviceId) {
            mOwnedDeviceId = new ArrayList<String>();
        }
        if (!mOwnedDeviceId.contains(deviceId)) {
            mOwnedDeviceId.add(deviceId);
        }
    }

    public void addTrackedDeviceId(String deviceId) {
        if (null == mTrackedDeviceId) {
            mTrackedDeviceId = new ArrayList<String>();
        }
        if (!mTrackedDeviceId.contains(deviceId)) {
            mTrackedDeviceId.add(deviceId);
        }
    }

    public void addWatchedDeviceId(String deviceId) {
        if (null == mWatchDeviceId) {
            mWatchDeviceId = new ArrayList<String>();
        }
        if (!mWatchDeviceId.contains(deviceId)) {
            mWatchDeviceId.add(deviceId);
        }
    }
    
    public void addConnectedDevice(String deviceId) {
        if (null == mConnectedDeviceId) {
            mConnectedDeviceId = new ArrayList<String>();
        }
        if (!mConnectedDeviceId.contains(deviceId)) {
            mConnectedDeviceId.add(deviceId);
        }
    }
    
    /**
     * Removes one occurrence of the ID. Nothing happens when the list is null or lacks the ID.
     */
    public void removeOwnedDeviceId(String deviceId) {
        if (null != mOwnedDeviceId) {
            mOwnedDeviceId.remove(deviceId);
        }
    }

    public void removeTrackedDeviceId(String deviceId) {
        if (null != mTrackedDeviceId) {
            mTrackedDeviceId.remove(deviceId);
        }
    }

    public void removeWatchedDeviceId(String deviceId) {
        if (null != mWatchDeviceId) {
            mWatchDeviceId.remove(deviceId);
        }
    }
    
    public void removeConnectedDevice(String deviceId) {
        if (null != mConnectedDeviceId) {
            mConnectedDeviceId.remove(deviceId);
        }
    }

    /**
     * Matches on the device's getUID(), so this gives the same answer as the String overload
     * called with that UID. It returns false while the owned list is still null.
     */
    public boolean isOwnedDevice(TalmetroDeviceWebInfo device) {
        return (null != mOwnedDeviceId) ? mOwnedDeviceId.contains(device.getUID()) : false;
    }

    public boolean isOwnedDevice(String device) {
        return (null != mOwnedDeviceId) ? mOwnedDeviceId.contains(device) : false;
    }
    
    public boolean isWatchedDevice(TalmetroDeviceWebInfo device) {
        return (null != mWatchDeviceId) ? mWatchDeviceId.contains(device.getUID()) : false;
    }
    
    public boolean isWatchedDevice(String device) {
        return (null != mWatchDeviceId) ? mWatchDeviceId.contains(device) : false;
    }
    
    public boolean isTrackedDevice(TalmetroDeviceWebInfo device) {
        return (null != mTrackedDeviceId) ? mTrackedDeviceId.contains(device.getUID()) : false;
    }
    
    public boolean isTrackedDevice(String device) {
        return (null != mTrackedDeviceId) ? mTrackedDeviceId.contains(device) : false;
    }

    public boolean isConnectedDevice(TalmetroDeviceWebInfo device) {
        return (null != mConnectedDeviceId) ? mConnectedDeviceId.contains(device.getUID()) : false;
    }
    
    public boolean isConnectedDevice(String device) {
        return (null != mConnectedDeviceId) ? mConnectedDeviceId.contains(device) : false;
    }
    
    public String getUID() {
        return mUID;
    }
    
    public void setUID(String uID) {
        this.mUID = uID;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Location getGPS() {
        return mGPS;
    }

    public void setGPS(Location location) {
        mGPS = location;
    }
    
    public ArrayList<String> getOwnedDeviceId() {
        return mOwnedDeviceId;
    }

    public void setOwnedDeviceId(ArrayList<String> ownedDeviceId) {
        this.mOwnedDeviceId = ownedDeviceId;
    }

    public ArrayList<String> getTrackedDeviceId() {
        return mTrackedDeviceId;
    }

    public void setTrackedDeviceId(ArrayList<String> trackedDeviceId) {
        this.mTrackedDeviceId = trackedDeviceId;
    }
    
    public ArrayList<String> getWatchDeviceId() {
        return mWatchDeviceId;
    }

    public void setWatchDeviceId(ArrayList<String> watchDeviceId) {
        this.mWatchDeviceId = watchDeviceId;
    }
    
    public ArrayList<String> getConnectedDeviceId() {
        return mConnectedDeviceId;
    }
    
    public void setConnectedDeviceId(ArrayList<String> deviceId) {
        mConnectedDeviceId = deviceId;
    }

    /**
     * Unboxes the stored Integer, so call this only after a count has been set; a null count
     * cannot become an int.
     */
    public int getHelpedGuardiansCount() {
        return mHelpedGuardiansCount;
    }

    public void setHelpedGuardiansCount(Integer helpedGuardiansCount) {
        this.mHelpedGuardiansCount = helpedGuardiansCount;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public long getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.mUpdateDate = updateDate;
    }

    public String getEmergencyEmail() {
		return mEmergencyEmail;
	}

	public void setEmergencyEmail(String emergencyEmail) {
		this.mEmergencyEmail = emergencyEmail;
	}

	public String getEmergencyPhone() {
		return mEmergencyPhone;
	}

	public void setEmergencyPhone(String emergencyPhone) {
		this.mEmergencyPhone = emergencyPhone;
	}

	public void setToken(String token) {
        this.mToken = token;
    }
    
    public String getToken() {
        return mToken;
    }
    
    /**
     * Boxes the primitive flag. setIsMe unboxes its argument, so passing null there throws
     * NullPointerException.
     */
    public Boolean getIsMe() {
        return mIsMe;
    }
    
    public void setIsMe(Boolean is) {
        mIsMe = is;
    }
    
    /**
     * Overwrites each listed field with the incoming value unless that value is null; for example,
     * an incoming null name keeps the current name. The connected list, GPS, UID and the temporary
     * and old photo URLs are never touched. The lists are taken by reference, not copied.
     */
    public void updateUser(TalmetroUser user) {
		if (needUpdate(this.mName, user.mName)) {
			this.mName = user.mName;
		}
		if (needUpdate(this.mEmail, user.mEmail)) {
			this.mEmail = user.mEmail;
		}
		if (needUpdate(this.mEmergencyEmail, user.mEmergencyEmail)) {
			this.mEmergencyEmail = user.mEmergencyEmail;
		}
		
		if (needUpdate(this.mEmergencyPhone, user.mEmergencyPhone)) {
			this.mEmergencyPhone = user.mEmergencyPhone;
		}
		
		if (needUpdate(this.mPhotoUrl, user.mPhotoUrl)) {
			this.mPhotoUrl = user.mPhotoUrl;
		}
		
		if (needUpdate(this.mHelpedGuardiansCount, user.mHelpedGuardiansCount)) {
			this.mHelpedGuardiansCount = user.mHelpedGuardiansCount;
		}
		if (needUpdate(this.mEmergencyEmail, user.mEmergencyEmail)) {
			this.mEmergencyEmail = user.mEmergencyEmail;
		}
		if (needUpdate(this.mEmergencyPhone, user.mEmergencyPhone)) {
			this.mEmergencyPhone = user.mEmergencyPhone;
		}

		// Only an incoming 0 is ignored.
		if (user.mUpdateDate != 0) {
			this.mUpdateDate = user.mUpdateDate;
		}

		// The list fields resolve to the Object overload of needUpdate, so only a null incoming
		// list is skipped. A non-null empty list replaces the current one.
		if (needUpdate(this.mOwnedDeviceId, user.mOwnedDeviceId)) {
			this.mOwnedDeviceId = user.mOwnedDeviceId;
		}
		if (needUpdate(this.mTrackedDeviceId, user.mTrackedDeviceId)) {
			this.mTrackedDeviceId = user.mTrackedDeviceId;
		}
		if (needUpdate(this.mWatchDeviceId, user.mWatchDeviceId)) {
			this.mWatchDeviceId = user.mWatchDeviceId;
		}
		if (needUpdate(this.mToken, user.mToken)) {
			this.mToken = user.mToken;
		}
		// The primitive boolean is boxed and reaches the Object overload, where it is never null,
		// so this branch always copies mIsMe.
		if (needUpdate(this.mIsMe, user.mIsMe)) {
			this.mIsMe = user.mIsMe;
		}
	}

	/**
	 * Returns false only when changed is null. Traced cases: ("a","a") skips the outer if and
	 * stays true; ("a","b") is true; (null,"b") is true; ("a",null) and (null,null) are false.
	 */
	private boolean needUpdate(String original, String changed) {
		boolean need = true;
		if ((original == null) || (changed == null) || !original.equals(changed)) {
			if ((original == null) && (changed == null)) {
				need =  false;
			} else if (changed == null) {
				need = false;
			}
		}
		return need;
	}

	/**
	 * Following the same branches, this returns false only when changed is null; any non-null
	 * changed value gives true, whether or not it matches original.
	 */
	private boolean needUpdate(Integer original, Integer changed) {
		boolean need = true;
		if ((original == null) || (changed == null) || original != changed) {
			if ((original == null) && (changed == null)) {
				need =  false;
			} else if (changed == null) {
				need = false;
			}
		}
		return need;
	}

	/**
	 * Same result as the other overloads: false only when changed is null.
	 */
	private boolean needUpdate(Object original, Object changed) {
		boolean need = true;
		if ((original == null) || (changed == null)) {
			if ((original == null) && (changed == null)) {
				need =  false;
			} else if (changed == null) {
				need = false;
			}
		}
		return need;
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

}
