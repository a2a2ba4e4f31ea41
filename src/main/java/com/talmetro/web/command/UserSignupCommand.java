/*
 * Registers an account: both constructors record email, password, user name, emergency phone and
 * an optional application name, then init writes them into the body and sets the endpoint.
 * setApplicationName can change app_name afterwards. setCommandResult keeps the returned token and
 * uid, and the getInput* getters return the signup values.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignupCommand extends WebCommand {
	
	String mEmail;
	String mPassword;
	String mUserName;
	String mEmergencyPhone;
	String mApplicationName;

	String mResultToken;
	String mResultUID;
	
	public UserSignupCommand(String email, String password, String userName, String emergency_phone) {
		mEmail = email;
		mPassword = password;
		mUserName = userName;
		mEmergencyPhone = emergency_phone;
		// This must be assigned before init, which reads it to decide whether to add app_name.
		mApplicationName = null;
		init();
	}
	
	/**
	 * An appType of 1 adds "app_name":"guardian"; any other value sends no app_name.
	 */
	public UserSignupCommand(String email, String password, String userName, String emergency_phone, int appType) {
		mEmail = email;
		mPassword = password;
		mUserName = userName;
		mEmergencyPhone = emergency_phone;
		mApplicationName = appType == 1 ? "guardian":null;
		init();
	}
	
	private void init() {
		try {
			mSendData.put("email", mEmail);
			mSendData.put("password", mPassword);
			mSendData.put("user_name", mUserName);
			// A null argument leaves its key out, since org.json put removes a key given null.
			mSendData.put("emergency_phone", mEmergencyPhone);
			if(mApplicationName != null) {
				mSendData.put("app_name", mApplicationName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/user/signup";
	}

	public void setApplicationName(String name) {
		mApplicationName = name;
		try {
			// Replaces any app_name written by init; passing null removes the key.
			mSendData.put("app_name", mApplicationName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		mResultToken 	= excludeNullStringToken(result.optString("token"));
		mResultUID 		= excludeNullStringToken(result.optString("uid"));
		
		if((mResultToken == null) || (mResultUID == null)) {
			return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
		} else if(mResultToken.equalsIgnoreCase("null") || mResultUID.equalsIgnoreCase("null")) {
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

	public String getInputEmail() {
		return mEmail;
	}
	public String getInputUserName() {
		return mUserName;
	}
	public String getInputPhone() {
		return mEmergencyPhone;
	}
}
