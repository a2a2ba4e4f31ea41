/*
 * Uploads a user photo: the constructor puts the uid into the JSON body and hands the bitmap to
 * mPhotoData rather than to a JSON key. The reply is not read, and the getters return the two
 * constructor arguments.
 */
package com.talmetro.web.command;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhotoUpdateCommand extends WebCommand {
	
    @SuppressWarnings("unused")
    private static final Class C = UserPhotoUpdateCommand.class;
    
	String mUserUID;
	Bitmap mPhoto;
	
	public UserPhotoUpdateCommand(String userUID, Bitmap bitmap) {
		mURL = "https://api.tracker.example/photo/update";
		mPhoto = bitmap;
		mUserUID = userUID;
		try {
			mSendData.put("uid", userUID);
			mPhotoData = mPhoto;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
	
	public String getInptUserUID() {
		return mUserUID;
	}
	
	public Bitmap getInputPhoto() {
		return mPhoto;
	}
}
