/*
 * Posts one device UUID to the device remove URL. The constructor sets only the URL, so
 * setDeviceUUID must be called before sending for device_uuid to be in the request. Any response
 * counts as success.
 */
package com.talmetro.web.command;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRemoveCommand extends WebCommand {
    private static final Class CLASS = DeviceRemoveCommand.class;
    String mDeviceUUID;

    public DeviceRemoveCommand() {
        super();
        mURL = "https://api.service.example/device/remove";
    }

    public void setDeviceUUID(String uuid) {
        mDeviceUUID = uuid;
        try {
            mSendData.put("device_uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {
        return COMMAND_RESULT_SUCCESS;
    }

}
