/*
 * Sends the given email under "email" to the forgot-password endpoint and reports success for any
 * reply that reaches setCommandResult, which does not read it.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class UserForgotPasswordCommand extends WebCommand {
	
	String mEmail;

	public UserForgotPasswordCommand(String email) {
		mEmail = email;
		
		try {
			mSendData.put("email", mEmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/user/forgot_password";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
}
