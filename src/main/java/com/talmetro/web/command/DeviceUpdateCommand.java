/*
 * Builds a device-update request: each setter records its argument in a field and writes the
 * matching key into the shared mSendData JSON body, while setPhoto hands the bitmap to mPhotoData
 * instead. The constructor only sets mURL and adds no keys, and calling a setter again replaces
 * its key. Numbers and flags go out as strings, e.g. missing state 3 as "3" and true as "1". The
 * reply is not parsed: setCommandResult reports success for any reply it receives, and the
 * getInput* getters return the stored arguments afterwards.
 */
package com.talmetro.web.command;

import android.graphics.Bitmap;
import android.location.Location;

import com.talmetro.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateCommand extends WebCommand {
	
    @SuppressWarnings("unused")
    private static final Class C = DeviceUpdateCommand.class;
    
	/**
	 * These fields keep the last value given to each setter so the getInput* getters can report
	 * what was sent; building the body does not read them.
	 */
	String mDeviceUUID;
	String mDeviceName;
	String mPinCode;
	Bitmap mPhoto;
	String mOwnerID;
	int mMissingState;
	boolean mIsUserWatching;
	boolean mIsUserConnecting;
	Location mLocation;
	
	public DeviceUpdateCommand() {
		mURL = "https://api.tracker.example/device/update";
	}

	public void setDeviceName(String name) {
		mDeviceName = name;
		// With org.json put, a null name removes any "device_name" key rather than sending a JSON
		// null, while the field still becomes null.
		try {
			mSendData.put("device_name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setDeviceUUID(String deviceUUID) {
		mDeviceUUID = deviceUUID;
		try {
			mSendData.put("device_uuid", deviceUUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setGPS(Location gpsLocations) {
		mLocation =  gpsLocations;
		try {
			// A null location is only logged, so any "gps" object from an earlier call stays in
			// the body even though mLocation is now null.
			if (gpsLocations != null) {
				JSONObject location = new JSONObject();
				// Coordinates go as numbers in a nested object, e.g. 37.5 and 127.0 give
				// {"lat":37.5,"lon":127.0}; a NaN or infinite value makes put throw, so no gps key
				// is added.
				location.put("lat", gpsLocations.getLatitude());
				location.put("lon", gpsLocations.getLongitude());
				mSendData.put("gps", location);
			} else {
				LOG.e(C, "set null gps");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setMissingState(int missingState) {
		mMissingState = missingState;
		try {
			mSendData.put("missing_state", String.valueOf(missingState));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bitmap travels through mPhotoData as the multipart "photo" part, as in
	 * DevicePhotoUpdateCommand; the JSON body gets no "photo" key.
	 */
	public void setPhoto(Bitmap bitmap) {
		mPhoto = bitmap;
		mPhotoData = bitmap;
	}

	public void setPinCode(String newPincode) {
		mPinCode = newPincode;
		try {
			mSendData.put("pin_code", newPincode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOwnerUID(String ownerId) {
		mOwnerID = ownerId;
		try {
			mSendData.put("owner_uid", ownerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setIsUserWatching(boolean isUserWatching) {
		mIsUserWatching = isUserWatching;
		try {
			// true becomes "1" and false becomes "0", sent as strings rather than as JSON
			// booleans.
			mSendData.put("is_user_watching", String.valueOf(isUserWatching ? 1 : 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setIsUserConnecting(boolean isUserConnecting) {
		mIsUserConnecting = isUserConnecting;
		try {
			mSendData.put("is_user_connecting", String.valueOf(isUserConnecting ? 1 : 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
	
	public String getInptDeviceUUID() {
		return mDeviceUUID;
	}
	public String getInputDeviceName() {
		return mDeviceName;
	}
	public String getInputPinCode() {
		return mPinCode;
	}
	public int getInputMissingState() {
		return mMissingState;
	}
	public Bitmap getInputPhoto() {
		return mPhoto;
	}
	public String getInputOwnerId() {
		return mOwnerID;
	}
	public boolean getInputIsUserWatching() {
		return mIsUserWatching;
	}
	public boolean getInputIsUserConnecting() {
		return mIsUserConnecting;
	}
}
