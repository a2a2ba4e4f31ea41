/*
 * Logs in with email and password, putting both into the body. setCommandResult keeps the returned
 * token and uid and reports a format error when either is null after excludeNullStringToken; in
 * that case the other field may still hold a value.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginCommand extends WebCommand {
	
	String mEmail;
	String mPassword;

	String mResultToken;
	String mResultUID;

	public UserLoginCommand(String email, String password) {
		mEmail = email;
		mPassword = password;
		try {
			mSendData.put("email", mEmail);
			mSendData.put("password", mPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mURL = "https://api.tracker.example/user/login";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		mResultToken 	= excludeNullStringToken(result.optString("token"));
		mResultUID 		= excludeNullStringToken(result.optString("uid"));
		if((mResultToken == null) || (mResultUID == null)) {
			return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
		}
		return COMMAND_RESULT_SUCCESS;
	}

	public String getResultUserToken() {
		return mResultToken;
	}
	public String getResultUID() {
		return mResultUID;
	}
}
