/*
 * Sends a policy-agreement request whose only field is the app name, posted to the policy_agree
 * URL. Both constructors end up with "guardian" and share init, and the response is taken as
 * success without being read.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPolicyAgreeCommand extends WebCommand {

    String mAppName;

    public AppPolicyAgreeCommand(int appType) {
        if (appType == 1) {
            mAppName = "guardian";
        } else {
            mAppName = "guardian";
        }

        init();
    }

    public AppPolicyAgreeCommand() {
        mAppName = "guardian";

        init();
    }

    private void init() {

        try {
            mSendData.put("app_name", mAppName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mURL = "https://api.service.example/app/policy_agree";
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {
        return COMMAND_RESULT_SUCCESS;
    }
}
