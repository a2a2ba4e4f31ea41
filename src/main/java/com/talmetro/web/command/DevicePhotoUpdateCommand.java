/*
 * Uploads a photo for one device: the constructor puts the device UUID into mSendData and hands
 * the bitmap to the inherited mPhotoData. Both inputs are also kept for the input getters, and the
 * response is not parsed.
 */
package com.talmetro.web.command;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePhotoUpdateCommand extends WebCommand {
    private static final Class CLASS = DevicePhotoUpdateCommand.class;
    Bitmap mPhoto;
    String mDeviceUUID;

    public DevicePhotoUpdateCommand(String deviceUID, Bitmap photo) {
        super();
        mURL = "https://api.service.example/photo/update";
        mPhoto = photo;
        mDeviceUUID = deviceUID;
        try {
            mSendData.put("device_uuid", deviceUID);
            // The bitmap is assigned after the put inside the try block, so if put throws, no
            // photo is attached to the request.
            mPhotoData = photo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {
        return COMMAND_RESULT_SUCCESS;
    }

    public String getInptDeviceUUID() {
        return mDeviceUUID;
    }

    public Bitmap getInputPhoto() {
        return mPhoto;
    }

}
