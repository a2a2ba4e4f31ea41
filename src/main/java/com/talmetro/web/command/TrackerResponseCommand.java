/*
 * Answers a tracker request for a device on behalf of a user: the constructor puts device_uuid,
 * uid and the state number into the body. The reply is not parsed, and the getInput* getters
 * return the arguments after the call.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerResponseCommand extends WebCommand {

	String mDeviceUUID;
	String mUID;
	int mResponseState;
	
	public TrackerResponseCommand(String deviceUUID, String uid, int responseState) {
		mDeviceUUID = deviceUUID;
		mUID = uid;
		mResponseState = responseState;
		
		try {
			mSendData.put("device_uuid", mDeviceUUID);
			mSendData.put("uid", mUID);
			// The state is sent as text, e.g. 1 becomes "1".
			mSendData.put("state", String.valueOf(mResponseState));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/tracker/response";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
	
	public String getInputDeviceUUID() {
		return mDeviceUUID;
	}
	public String getInputUserUID() {
		return mUID;
	}
	public int getInputResponseState() {
		return mResponseState;
	}
}
