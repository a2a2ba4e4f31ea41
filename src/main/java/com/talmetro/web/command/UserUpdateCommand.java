/*
 * Builds a user-profile update: each setter stores its argument and, except setPhoto, writes one
 * key into mSendData, while the constructor sets only the endpoint and adds no keys.
 * setCommandResult copies update_date, photo_url, token and uid from the reply and fails when
 * token or uid is null or the text "null". The getters expose both the returned values and the
 * stored inputs.
 */
package com.talmetro.web.command;

import android.graphics.Bitmap;
import android.location.Location;

import com.talmetro.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateCommand extends WebCommand {

    @SuppressWarnings("unused")
    private static final Class C = UserUpdateCommand.class;

    /**
     * The input fields mirror the last value given to each setter; the mResult* fields below are
     * filled only by setCommandResult.
     */
    String 					mUserName;
    String 					mPassword;
	String 					mOldPassword;
	String 					mEmergencyEmail;
	String 					mEmergencyPhone;
	Bitmap					mPhoto;
	Location 					mLocation;
	
	String 					mResultUpdateDate;
	String 					mResultPhotoUrl;
	String 					mResultUserToken;
	String 					mResultUID;
	
	public UserUpdateCommand() {
		mURL = "https://api.tracker.example/user/update";
	}

	public void setUserName(String newUserName) {
		mUserName = newUserName;
		try {
			mSendData.put("user_name", newUserName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setGPS(Location gpsLocations) {
		mLocation =  gpsLocations;
		try {
			// A null location is only logged, so a "gps" object from an earlier call remains in
			// the body even though mLocation becomes null.
			if (gpsLocations != null) {
				JSONObject location = new JSONObject();
				// Coordinates go as numbers in a nested object, e.g. {"lat":37.5,"lon":127.0}; a
				// NaN or infinite value throws, and no gps key is written.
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

	public void setPassword(String newPassword) {
		mPassword = newPassword;
		try {
			// As with the other setters, a null value removes the key rather than sending a JSON
			// null.
			mSendData.put("password", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOldPassword(String newPassword) {
		mOldPassword = newPassword;
		try {
			// Stored under "old_password", alongside any "password" key added by setPassword.
			mSendData.put("old_password", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As in UserPhotoUpdateCommand, the bitmap travels through mPhotoData as the multipart "photo"
	 * part; the JSON body gets no "photo" key.
	 */
	public void setPhoto(Bitmap bitmap) {
		mPhoto = bitmap;
		mPhotoData = bitmap;
	}
	
	public void setEmergencyEmail(String email) {
		mEmergencyEmail = email;
		try {
			mSendData.put("emergency_email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setEmergencyPhone(String phone) {
		mEmergencyPhone = phone;
		try {
			mSendData.put("emergency_phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		// These two are stored as raw optString text without excludeNullStringToken, so they are
		// never null: a missing key gives an empty string.
		mResultUpdateDate 	= result.optString("update_date");
		mResultPhotoUrl 	= result.optString("photo_url");
		mResultUserToken 	= excludeNullStringToken(result.optString("token"));
		mResultUID 			= excludeNullStringToken(result.optString("uid"));
		
		if((mResultUserToken == null) || (mResultUID == null)) {
			return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
		} else if(mResultUserToken.equalsIgnoreCase("null") || mResultUID.equalsIgnoreCase("null")) {
			return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
		}
		return COMMAND_RESULT_SUCCESS;
	}
	
	public String getResultUpdateDate() {
		return mResultUpdateDate;
	}
	public String getResultPhotoUrl() {
		return mResultPhotoUrl;
	}
	public String getResultUserToken() {
		return mResultUserToken;
	}
	public String getResultUID() {
		return mResultUID;
	}
	public String getInputUserName() {
		return mUserName;
	}
	public Location getInputLocation() {
		return mLocation;
	}
	public String getInputOldPassword() {
		return mOldPassword;
	}
	public Bitmap getInputPhoto() {
		return mPhoto;
	}
	public String getInputEmergencyEmail() {
		return mEmergencyEmail;
	}
	public String getInputEmergencyPhone() {
		return mEmergencyPhone;
	}
	public String getInputPassword() {
		return mPassword;
	}
}
