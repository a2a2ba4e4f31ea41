/*
 * Sends one device UUID under "device_uuid" to the tracker join endpoint; setCommandResult ignores
 * the reply body and returns success for any reply it receives.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerJoinCommand extends WebCommand {
	
	String mDeviceUUID;

	public TrackerJoinCommand(String deviceUUID) {
		mDeviceUUID = deviceUUID;
		
		try {
			mSendData.put("device_uuid", mDeviceUUID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/tracker/join";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
}
