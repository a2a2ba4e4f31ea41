/*
 * Posts the given signed request under "signed_request" and returns success for any reply; a null
 * argument yields no key, because org.json put removes a key given null.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialDeauthorizeProviderLoginCommand extends WebCommand {
	
	String mSignedRequest;

	public SocialDeauthorizeProviderLoginCommand(String signedRequest) {
		mSignedRequest = signedRequest;
		
		try {
			mSendData.put("signed_request", mSignedRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/social/deauthorize_provider";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
}
