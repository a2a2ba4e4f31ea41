/*
 * Logs in with a provider's token and uid: the constructor fills the body and endpoint, and
 * setCommandResult copies the reply's token, uid and is_exist flag into result fields that the
 * getters return.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginCommand extends WebCommand {
	
	@SuppressWarnings("unused")
	private final static Class C = SocialLoginCommand.class;
	
	String mToken;
	String mUID;
	int mProvider;

	String mResultToken;
	String mResultUID;
	boolean mResultIsExist;

	public SocialLoginCommand(String token, String uid, int provider) {
		mToken = token;
		mUID = uid;
		mProvider = provider;
		
		try {
			// accumulate adds the key like put but would turn a repeated key into an array; the
			// provider number goes as text, e.g. 2 as "2".
			mSendData.accumulate("token", mToken);
			mSendData.accumulate("uid", mUID);
			mSendData.accumulate("provider", String.valueOf(mProvider));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/social/social_login";
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		mResultToken = excludeNullStringToken(result.optString("token"));
		mResultUID = excludeNullStringToken(result.optString("uid"));
		// optInt gives 0 for a missing or non-numeric value, so only an is_exist of 1 counts as
		// true; the flag is stored even when the check below fails.
		mResultIsExist = (result.optInt("is_exist")==1);
		if ((mResultToken == null) || (mResultUID == null)) {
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
	public boolean getResultIsExist() {
		return mResultIsExist;
	}
}
