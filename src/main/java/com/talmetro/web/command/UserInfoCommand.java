/*
 * Fetches profiles for a list of uids: the constructor puts them into a "uids" JSON array, and
 * setMeUid may append the caller's own uid to that same array. setCommandResult turns the reply's
 * "me" object into a full TalmetroUser and each "users" entry into a TalmetroUser with uid, name
 * and photo URL. The own profile can borrow its photo URL from its matching users entry. Results
 * are read through getResultMe and getResultUsers once the reply has been parsed.
 */
package com.talmetro.web.command;

import com.talmetro.web.TalmetroUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCommand extends WebCommand {
	
	@SuppressWarnings("unused")
	private final static Class C = UserInfoCommand.class;
	
	/**
	 * Kept so setMeUid can test whether the own uid is already being queried.
	 */
	String[] mQueryUids;
	
	String mMeUID;

	TalmetroUser mResultMe;
	
	TalmetroUser[] mResultUsers;

	public UserInfoCommand(String[] uids) {
		mQueryUids = uids;
		
		try {
			JSONArray uidsJSON = new JSONArray();
			// An empty uid array sends "uids" as [].
			for(int i=0; i<mQueryUids.length; i++) {
				uidsJSON.put(mQueryUids[i]);
			}
			mSendData.put("uids", uidsJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/user/info";
	}

	// Adds the own uid to the queried uids when it is not already among them
	public void setMeUid(String meUid) {
		mMeUID = meUid;
		boolean suc = true;
		// Only mQueryUids is checked: with {"a","b"}, setMeUid("c") makes the body ["a","b","c"],
		// while setMeUid("a") leaves it unchanged.
		for(int i=0; i<mQueryUids.length; i++) {
			if(suc) {
				if(meUid.equals(mQueryUids[i])) {
					suc = false;
				}
			}
		}
		if(suc) {
			try {
				// Appends to the array already stored in mSendData, so this must run after the
				// constructor and before the request is built.
				JSONArray uidsJSON = mSendData.getJSONArray("uids");
				uidsJSON.put(meUid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses "me" into mResultMe and every "users" entry into mResultUsers; a missing "me"
	 * object or "users" array returns -4.
	 */
	@Override
	protected int setCommandResult(JSONObject result) {
		JSONObject ojson;
		try {
			ojson = result.getJSONObject("me");
			mResultMe = new TalmetroUser();
			mResultMe.setUID(excludeNullStringToken(ojson.optString("uid")));
			mResultMe.setEmail(excludeNullStringToken(ojson.optString("email")));
			String gps = ojson.optString("gps");
			mResultMe.setGPS(parseGPSToken(gps));
			// Each list is null when its key is absent and empty when the array is empty, so
			// callers can tell the two cases apart.
			mResultMe.setOwnedDeviceId(praseDevicesId(ojson.optJSONArray("owned_devices_id")));
			mResultMe.setTrackedDeviceId(praseDevicesId(ojson.optJSONArray("tracked_devices_id")));
			mResultMe.setWatchDeviceId(praseDevicesId(ojson.optJSONArray("watched_devices_id")));
			mResultMe.setConnectedDeviceId(praseDevicesId(ojson.optJSONArray("connected_devices_id")));
			String helpedGuardiansCount = ojson.optString("helped_guardians_count");
			
			// The count is set only when its text is not "null" in any letter case; a missing key
			// yields an empty string from optString, which passes this test, and optInt then gives
			// 0.
			if(helpedGuardiansCount != null) {
				if(!helpedGuardiansCount.equalsIgnoreCase("null")) {
					mResultMe.setHelpedGuardiansCount(ojson.optInt("helped_guardians_count"));
				}
			}
			mResultMe.setPhotoUrl(excludeNullStringToken(ojson.optString("photo_url")));
			mResultMe.setUpdateDate(ojson.optLong("update_date"));
			mResultMe.setEmergencyEmail(excludeNullStringToken(ojson.optString("emergency_email")));
			mResultMe.setEmergencyPhone(excludeNullStringToken(ojson.optString("emergency_phone")));
			mResultMe.setName(excludeNullStringToken(ojson.optString("user_name")));
			
			// A missing "users" array throws here after mResultMe is already filled, so
			// getResultMe can be non-null even when the format-error code is returned.
			JSONArray jsonArray = result.getJSONArray("users");
			mResultUsers = new TalmetroUser[jsonArray.length()];
			for(int i=0; i<mResultUsers.length; i++) {
				ojson = jsonArray.optJSONObject(i);
				String uid = excludeNullStringToken(ojson.optString("uid"));
				String name = excludeNullStringToken(ojson.optString("name"));
				String photoUrl = excludeNullStringToken(ojson.optString("photo_url"));
				// When the own profile came without a usable photo URL (null or the text "null"),
				// it takes the URL of its matching users entry; e.g. me with "null" and an entry
				// with the same uid and photo_url "p.jpg" ends with "p.jpg".
				if(uid.equals(mResultMe.getUID())) {
					String meUserPhotoUrl = mResultMe.getPhotoUrl();
					if(meUserPhotoUrl == null || meUserPhotoUrl.equals("null")) {
						mResultMe.setPhotoUrl(photoUrl);	
					}
				}
				mResultUsers[i] = new TalmetroUser();
				mResultUsers[i].setUID(excludeNullStringToken(uid));
				mResultUsers[i].setName(excludeNullStringToken(name));
				mResultUsers[i].setPhotoUrl(excludeNullStringToken(photoUrl));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
		}
		
		return COMMAND_RESULT_SUCCESS;
	}
	
	private ArrayList<String> praseDevicesId(JSONArray deviceJsonArray) {
		ArrayList<String> deviceIdStrings = null;
		// Entries pass through optString, so a non-string element is stored in its text form.
		int deviceLength = deviceJsonArray == null ? 0:deviceJsonArray.length();
		if(deviceJsonArray != null) {
			deviceIdStrings = new ArrayList<String>();
			for(int i=0; i < deviceLength; i++) {
				String deviceId = excludeNullStringToken(deviceJsonArray.optString(i));
				deviceIdStrings.add(deviceId);
			}
		}
		return deviceIdStrings;
	}

	public TalmetroUser[] getResultUsers() {
		return mResultUsers;
	}
	
	public TalmetroUser getResultMe() {
		return mResultMe;
	}
}
