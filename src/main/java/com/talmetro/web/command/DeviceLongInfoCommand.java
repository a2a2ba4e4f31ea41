/*
 * Fetches a combined snapshot for a set of devices: a user record, full device records with their
 * related user lists, and a list of notifications. The constructor posts the UUIDs with its own
 * timeout, and setInputLastTime can add last_time before sending. setCommandResult fills the three
 * results that the getters return. Here, unlike in DeviceInfoCommand, the device array is sized by
 * the response, and a malformed response returns a format-error code instead of success.
 */
package com.talmetro.web.command;

import android.location.Location;

import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLongInfoCommand extends WebCommand {
    private static final int LONG_INFO_COMMAND_TIMEOUT = 300000;
    long mInputLastTime;
    String[] mDeviceUUIDs;
    TalmetroUser mResultUser;
    TalmetroGuardianWebInfo mResultDevices[];
    TalmetroNotification mResultNotifications[];

    public DeviceLongInfoCommand(String[] deviceUUIDs) {
        super();
        mDeviceUUIDs = deviceUUIDs;
        mCommandTimeOut = LONG_INFO_COMMAND_TIMEOUT;
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < deviceUUIDs.length; i++) {
                ja.put(deviceUUIDs[i]);
            }
            mSendData.put("devices_uuids", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mURL = "https://api.service.example/device/longinfo";
    }

    public void setInputLastTime(long lastTime) {
        mInputLastTime = lastTime;
        try {
            // The time is sent as a decimal string, so 1500 becomes "1500" rather than a JSON
            // number. The key is present only if this setter is called.
            mSendData.put("last_time", String.valueOf(lastTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {

        try {
            // The user object is optional, and without it mResultUser stays null. However,
            // user_name is read with getString, so a user object lacking that key aborts the whole
            // parse with the format-error code.
            JSONObject jsonUser = resultData.optJSONObject("user");
            if (jsonUser != null) {
                mResultUser = new TalmetroUser();
                mResultUser.setUID(excludeNullStringToken(jsonUser.optString("uid")));
                mResultUser.setEmail(excludeNullStringToken(jsonUser.optString("email")));
                mResultUser.setName(excludeNullStringToken(jsonUser.getString("user_name")));
                String gps = jsonUser.optString("gps");
                Location location = parseGPSToken(gps);
                mResultUser.setGPS(location);

                String helpedGuardiansCount = jsonUser.optString("helped_guardians_count");
                // optString turns a JSON null into the text "null". The count is set only when a
                // real value came back; otherwise the TalmetroUser default is kept.
                if (helpedGuardiansCount != null && !helpedGuardiansCount.equalsIgnoreCase("null")) {
                    mResultUser.setHelpedGuardiansCount(jsonUser
                            .optInt("helped_guardians_count"));
                }
                mResultUser.setPhotoUrl(excludeNullStringToken(jsonUser.optString("photo_url")));
                mResultUser.setUpdateDate(jsonUser.optLong("update_date"));
                mResultUser.setEmergencyEmail(excludeNullStringToken(jsonUser
                        .optString("emergency_email")));
                mResultUser.setEmergencyPhone(excludeNullStringToken(jsonUser
                        .optString("emergency_phone")));

            }

            // devices is optional as well; when it is absent, mResultDevices keeps whatever it
            // held before, which is null on first use.
            JSONArray devices = resultData.optJSONArray("devices");
            if (devices != null) {
                int deviceCount = devices.length();
                mResultDevices = new TalmetroGuardianWebInfo[deviceCount];

                for (int i = 0; i < deviceCount; i++) {
                    mResultDevices[i] = new TalmetroGuardianWebInfo();
                    // Every device field below is read with an opt getter, so a missing key yields
                    // a default value instead of throwing.
                    JSONObject jsonDevice = devices.optJSONObject(i);
                    mResultDevices[i].setUID(excludeNullStringToken(jsonDevice.optString("device_uuid")));
                    mResultDevices[i].setName(excludeNullStringToken(jsonDevice
                            .optString("device_name")));
                    mResultDevices[i].setPhotoUrl(excludeNullStringToken(jsonDevice
                            .optString("photo_url")));
                    // Both update stamps are kept as longs, and a missing key gives 0.
                    mResultDevices[i].setDeviceUpdate(jsonDevice.optLong("device_update"));
                    mResultDevices[i].setDeviceRefUpdate(jsonDevice.optLong("device_ref_update"));

                    String gps = jsonDevice.optString("gps");

                    mResultDevices[i].setGPS(parseGPSToken(gps));
                    mResultDevices[i].setPinCode(jsonDevice.optString("PIN_code"));
                    mResultDevices[i].setType(jsonDevice.optInt("device_type"));

                    mResultDevices[i].setMissingState(jsonDevice.optInt("missing_state"));
                    // The owner is set only when the object is present; otherwise the device keeps
                    // its default owner.
                    JSONObject owner = jsonDevice.optJSONObject("owner");
                    if (owner != null) {
                        mResultDevices[i].setOwner(parseUser(owner));
                    }
                    // Any of the four user lists may be absent, in which case parseUsers returns
                    // null for it. A present but empty array gives an empty list.
                    JSONArray jsonUserArray = jsonDevice.optJSONArray("trackers");
                    mResultDevices[i].setTrackers(parseUsers(jsonUserArray));

                    jsonUserArray = jsonDevice.optJSONArray("watchers");
                    mResultDevices[i].setWatchers(parseUsers(jsonUserArray));

                    jsonUserArray = jsonDevice.optJSONArray("connectors");
                    mResultDevices[i].setConnectors(parseUsers(jsonUserArray));

                    jsonUserArray = jsonDevice.optJSONArray("reporters");
                    mResultDevices[i].setReporters(parseUsers(jsonUserArray));

                    String fwVersion = jsonDevice.optString("device_fw");
                    if (fwVersion != null) {
                        mResultDevices[i].setFW(fwVersion);
                    }
                }
            }

            // notifications is the only top-level key read with a throwing getter. If it is
            // missing, the method returns the format-error code even when the user and devices
            // were already parsed.
            JSONArray jsonNotificationArray = resultData.getJSONArray("notifications");
            int count = jsonNotificationArray.length();
            // The array has the same length as the response list, so an empty notifications array
            // gives a zero-length array rather than null.
            mResultNotifications = new TalmetroNotification[count];
            for (int i = 0; i < count; i++) {
                JSONObject jsonNotification = jsonNotificationArray.getJSONObject(i);

                mResultNotifications[i] = new TalmetroNotification();
                mResultNotifications[i].setUpdateTime(jsonNotification.optLong("notify_update_time"));
                mResultNotifications[i].setDeviceUUID(excludeNullStringToken(jsonNotification
                        .optString("notify_device_uuid")));
                String notify_device_name = excludeNullStringToken(jsonNotification
                        .optString("notify_device_name"));
                if (notify_device_name == null) {// 끝에 공백이 붙은 키도 확인한다.
                    notify_device_name = excludeNullStringToken(jsonNotification
                            .optString("notify_device_name" + " "));

                }
                mResultNotifications[i].setDeviceName(notify_device_name);

                mResultNotifications[i].setDevicePhoto(excludeNullStringToken(jsonNotification
                        .optString("notify_device_photo")));
                mResultNotifications[i].setRequestUUID(excludeNullStringToken(jsonNotification
                        .optString("notify_request_uuid")));
                mResultNotifications[i].setRequestName(excludeNullStringToken(jsonNotification
                        .optString("notify_request_name")));
                mResultNotifications[i].setRequestPhoto(excludeNullStringToken(jsonNotification
                        .optString("notify_request_hpto")));
                // Only the value 1 counts as accepted; 0, 2 or a missing key all give false.
                mResultNotifications[i].setRequestAccept(jsonNotification.optInt("notify_request_accept") == 1 ? true
                        : false);
                mResultNotifications[i].setNotifyType(jsonNotification.optInt("notify_type"));

                // The owner name and photo are stored as optString returns them, without
                // excludeNullStringToken, unlike the other text fields of a notification.
                mResultNotifications[i].setDeviceOwnerName(jsonNotification
                        .optString("notify_device_owner_name"));
                mResultNotifications[i].setDeviceOwnerPhoto(jsonNotification
                        .optString("notify_device_owner_photo"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, whether from a required key or from a notification entry that is
            // not an object, lands here. Result fields filled before the failure stay set.
            return COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR;
        }

        return COMMAND_RESULT_SUCCESS;
    }

    /**
     * Unlike the user-list parser in DeviceInfoCommand, this one gives null only for a missing
     * array and an empty list for an empty one. Each entry goes through parseUser, which also
     * reads the emergency contacts.
     */
    private ArrayList<TalmetroUser> parseUsers(JSONArray jsonUserArray) throws JSONException {
        ArrayList<TalmetroUser> users = null;
        if (jsonUserArray != null) {
            int userCount = jsonUserArray.length();
            users = new ArrayList<TalmetroUser>();
            for (int i = 0; i < userCount; i++) {
                JSONObject jsonUser = jsonUserArray.optJSONObject(i);

                users.add(parseUser(jsonUser));
            }
        }
        return users;
    }

    /**
     * Every key is read with optString, so a user object missing any of them still yields a
     * TalmetroUser. The same reader serves owners, trackers, watchers, connectors and reporters.
     */
    private TalmetroUser parseUser(JSONObject jsonUser) {
        TalmetroUser user = new TalmetroUser();
        user.setName(excludeNullStringToken(jsonUser.optString("name")));
        user.setUID(excludeNullStringToken(jsonUser.optString("uid")));
        user.setPhotoUrl(excludeNullStringToken(jsonUser.optString("photo_url")));
        user.setEmergencyPhone(excludeNullStringToken(jsonUser.optString("emergency_phone")));
        user.setEmergencyEmail(excludeNullStringToken(jsonUser.optString("emergency_email")));
        return user;
    }

    public TalmetroUser getResultUser() {
        return mResultUser;
    }

    public TalmetroGuardianWebInfo[] getResultDevices() {
        return mResultDevices;
    }

    public TalmetroNotification[] getResultNotifications() {
        return mResultNotifications;
    }

    public long getInputLastTime() {
        return mInputLastTime;
    }

    public String[] getInputDeviceUUIDs() {
        return mDeviceUUIDs;
    }
}
