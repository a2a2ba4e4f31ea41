/*
 * Sends the UUIDs as a JSON array and turns the reply into one TalmetroGuardianWebInfo per
 * requested UUID. setCommandResult first parses each returned device with its owner, GPS, trackers
 * and watchers. It then reconciles the array against the request, so that any UUID the server did
 * not cover gets a placeholder entry marked illegal.
 */
package com.talmetro.web.command;

import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 기기 정보와 관련 사용자 목록을 요청한다.
public class DeviceInfoCommand extends WebCommand {
    String mDeviceUUIDs[];
    TalmetroGuardianWebInfo mResultDevices[];

    public DeviceInfoCommand(String[] deviceUUIDs) {
        super();
        mDeviceUUIDs = deviceUUIDs;
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < deviceUUIDs.length; i++) {
                ja.put(deviceUUIDs[i]);
            }
            mSendData.put("devices_uuids", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mURL = "https://api.service.example/device/info";
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {
        try {
            // The array is sized by the request, so each requested UUID has one slot. Returned
            // devices fill the slots in response order, and the finally block fills any leftover
            // slots.
            mResultDevices = new TalmetroGuardianWebInfo[mDeviceUUIDs.length];

            JSONArray devices = resultData.getJSONArray("devices");
            for (int i = 0, count = devices.length(); i < count; i++) {
                mResultDevices[i] = new TalmetroGuardianWebInfo();
                JSONObject jsonDevice = devices.getJSONObject(i);
                mResultDevices[i].setUID(excludeNullStringToken(jsonDevice.optString("device_uuid")));
                mResultDevices[i]
                        .setName(excludeNullStringToken(jsonDevice.optString("device_name")));
                mResultDevices[i]
                        .setPhotoUrl(excludeNullStringToken(jsonDevice.optString("photo_url")));

                JSONObject jsonUser = jsonDevice.getJSONObject("owner");
                TalmetroUser user = new TalmetroUser();
                user.setUID(excludeNullStringToken(jsonUser.getString("uid")));
                user.setName(excludeNullStringToken(jsonUser.getString("name")));
                mResultDevices[i].setOwner(user);

                // gps, owner, trackers, watchers and device_type use throwing getters. A device
                // missing one of them stops the loop, so that device keeps the fields read so far
                // and every later device is left null for the finally block to replace.
                String gps = jsonDevice.getString("gps");
                mResultDevices[i].setGPS(parseGPSToken(gps));

                JSONArray jsonUserArray = jsonDevice.getJSONArray("trackers");
                mResultDevices[i].setTrackers(parseUsers(jsonUserArray));

                jsonUserArray = jsonDevice.getJSONArray("watchers");
                mResultDevices[i].setWatchers(parseUsers(jsonUserArray));

                mResultDevices[i].setType(jsonDevice.getInt("device_type"));

                String fwVersion = jsonDevice.optString("device_fw");
                if (fwVersion != null) {
                    mResultDevices[i].setFW(fwVersion);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // 응답에 없는 기기는 빈 칸에 비정상 기기로 채운다.
            HashSet<String> hashSet = new HashSet<String>();
            // The set starts with every requested UUID, and each kept slot removes its own UID, so
            // what remains are the UUIDs the response did not cover.
            for (int i = 0; i < mDeviceUUIDs.length; i++) {
                hashSet.add(mDeviceUUIDs[i]);
            }
            // cursor records the first freed slot, where placement of the leftover UUIDs begins.
            int cursor = -1;
            for (int i = 0; i < mResultDevices.length; i++) {
                // A slot is free without a UID, or with an unrequested or repeated one.
                if (mResultDevices[i] == null || !hashSet.remove(mResultDevices[i].getUID())) {
                    mResultDevices[i] = null;
                    if (cursor < 0) {
                        cursor = i;
                    }
                    continue;
                }
            }
            if (hashSet.size() > 0) {
                // Walks forward from the first freed slot, skipping kept entries, and gives each
                // remaining UUID its own slot. Example: request A,B,C and response A,D. Slot 1 (D,
                // unrequested) and slot 2 (empty) are freed, leaving B and C with cursor at 1.
                // Slots 1 and 2 then receive them, in HashSet order, both marked illegal.
                for (Iterator<String> it = hashSet.iterator(); it.hasNext(); cursor++) {
                    if (mResultDevices[cursor] != null) {
                        continue;
                    }
                    mResultDevices[cursor] = new TalmetroGuardianWebInfo();
                    mResultDevices[cursor].setUID(it.next());
                    mResultDevices[cursor].setIllegalDevice(true);
                }
            }
            // The return sits in finally, so success is reported whether or not parsing finished.
            return COMMAND_RESULT_SUCCESS;
        }
    }

    /**
     * Returns null rather than an empty list when the array has no entries. Otherwise each entry
     * becomes a TalmetroUser with name, UID and photo URL.
     */
    private ArrayList<TalmetroUser> parseUsers(JSONArray jsonUserArray) throws JSONException {
        ArrayList<TalmetroUser> users = null;
        int userCount = jsonUserArray.length();

        if (userCount > 0) {
            users = new ArrayList<TalmetroUser>();
            for (int i = 0; i < userCount; i++) {
                JSONObject jsonUser = jsonUserArray.optJSONObject(i);
                TalmetroUser user = new TalmetroUser();
                user.setName(excludeNullStringToken(jsonUser.optString("name")));
                user.setUID(excludeNullStringToken(jsonUser.optString("uid")));
                user.setPhotoUrl(excludeNullStringToken(jsonUser.optString("photo_url")));

                users.add(user);
            }
        }

        return users;
    }

    public TalmetroGuardianWebInfo[] getResultDevices() {
        return mResultDevices;
    }

    public String[] getInputDeviceUUIDs() {
        return mDeviceUUIDs;
    }
}
