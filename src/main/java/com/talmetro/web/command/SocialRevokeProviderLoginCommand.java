/*
 * Asks the server to revoke a provider login, sending the provider number as a decimal string
 * under "provider", e.g. 1 as "1".
 */
package com.talmetro.web.command;

import org.json.JSONException;

public class SocialRevokeProviderLoginCommand extends WebCommand {

	int mProvider;

	public SocialRevokeProviderLoginCommand(int provider) {
		mProvider = provider;
		try {
			mSendData.put("provider", String.valueOf(mProvider));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mURL = "https://api.tracker.example/social/revoke_provider_login";
	}
}
