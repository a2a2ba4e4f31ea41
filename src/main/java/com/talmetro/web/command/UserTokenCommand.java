/*
 * Registers a device token with the server by sending it under "device_token"; setCommandResult
 * returns success without reading the reply.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTokenCommand extends WebCommand {
	
	String mDeviceToken;
	
	public UserTokenCommand(String token) {
		mDeviceToken = token;
		try {
			mSendData.put("device_token", mDeviceToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mURL = "https://api.tracker.example/user/token";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
}
