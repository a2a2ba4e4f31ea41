/*
 * Asks the app-info endpoint for update and store data for one app name, platform and version. The
 * three constructors differ only in their defaults: "guardian" for the app name and "android" for
 * the platform. All three then share init to build the request. setCommandResult copies the
 * response into the result fields that the getters read. Until a response has been parsed, those
 * fields hold null or 0.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoCommand extends WebCommand {

    String mPlatform;
    String mVersionName;
    String mAppName;

    String mResultAndroidLastVersion;
    String mResultAndroidMinForceUpdateVersion;

    String mResultIOSLastVersion;
    String mResultIOSMinForceUpdateVersion;

    String mResultAndroidStoreUrl;
    String mResultIOSStoreUrl;

    int mResultNeedCheckPolicy;
    int mResultUpdateType;

    String mResultAndroidDirectDownloadUrl;
    String mResultGoogleAnalyticsTraceId;

    // 앱 이름, 플랫폼, 현재버전
    public AppInfoCommand(String appName, String platform, String versionName) {
        mAppName = appName;
        mPlatform = platform;
        mVersionName = versionName;

        init();
    }

    // 플랫폼, 현재버전
    public AppInfoCommand(String platform, String versionName) {
        mAppName = "guardian";
        mPlatform = platform;
        mVersionName = versionName;

        init();
    }

    // 현재버전
    public AppInfoCommand(String versionName) {
        mAppName = "guardian";
        mPlatform = "android";
        mVersionName = versionName;

        init();
    }

    private void init() {

        try {
            mSendData.put("platform", mPlatform);
            mSendData.put("version", mVersionName);
            mSendData.put("app_name", mAppName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mURL = "https://api.service.example/app/info";
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {

        // update_type is read with optInt before the try block, so it is kept even when the nested
        // platform objects below are missing. A missing key gives 0, which hasNewVersion reports
        // as no new version.
        mResultUpdateType = resultData.optInt("update_type");

        // The keys in this block are read in order with throwing getters. If one is missing, every
        // field after it stays unset, but the method still returns success. For example, with no
        // "android" object, the iOS fields are filled, while the Android fields, the policy flag
        // and the trace id keep their defaults.
        try {

            JSONObject jsonIOSData = resultData.getJSONObject("ios");
            mResultIOSLastVersion = jsonIOSData.getString("version");
            mResultIOSMinForceUpdateVersion = jsonIOSData.getString("min_version");
            mResultIOSStoreUrl = jsonIOSData.getString("app_store_url");

            JSONObject jsonAndroidData = resultData.getJSONObject("android");
            mResultAndroidLastVersion = jsonAndroidData.getString("version");
            mResultAndroidMinForceUpdateVersion = jsonAndroidData.getString("min_version");
            mResultAndroidStoreUrl = jsonAndroidData.getString("app_store_url");
            mResultAndroidDirectDownloadUrl = jsonAndroidData.getString("app_talmetro_url");

            mResultNeedCheckPolicy = resultData.optInt("need_check_policy");
            mResultGoogleAnalyticsTraceId = resultData.optString("google_analytics_trace_id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return COMMAND_RESULT_SUCCESS;
    }

    public int getResultUpdateType() {
        return mResultUpdateType;
    }

    /**
     * Only update_type 2 forces an update, while hasNewVersion treats any non-zero value, such as
     * 1 or 2, as a newer version.
     */
    public boolean isNeedForceUpdate() {

        if (mResultUpdateType == 2) {
            return true;
        }

        return false;
    }

    public boolean hasNewVersion() {

        if (mResultUpdateType != 0) {
            return true;
        }

        return false;
    }

    public String getResultAndroidLastVersion() {
        return mResultAndroidLastVersion;
    }

    public String getResultAndroidMinForceUpdateVersion() {
        return mResultAndroidMinForceUpdateVersion;
    }

    public String getResultIOSLastVersion() {
        return mResultIOSLastVersion;
    }

    public String getResultIOSMinForceUpdateVersion() {
        return mResultIOSMinForceUpdateVersion;
    }

    public String getResultAndroidStoreUrl() {
        return mResultAndroidStoreUrl;
    }

    public String getResultIOSStoreUrl() {
        return mResultIOSStoreUrl;
    }

    public String getResultAndroidDirectDownloadUrl() {
        return mResultAndroidDirectDownloadUrl;
    }

    /**
     * Turns the numeric need_check_policy into a flag: 0, or a missing key read as 0, gives false,
     * and any other value gives true.
     */
    public boolean getResultNeedCheckPolicy() {

        if (mResultNeedCheckPolicy != 0) {
            return true;
        }

        return false;
    }

    public String getResultGoogleAnalyticsTraceId() {
        return mResultGoogleAnalyticsTraceId;
    }
}
