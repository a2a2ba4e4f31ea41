/*
 * Sends a batch of device positions in one request: the constructor turns each map entry into
 * {"device_uuid", "gps":{"lat","lon"}} inside a "devices" array, and setCommandResult accepts any
 * reply as success without reading it.
 */
package com.talmetro.web.command;

import android.location.Location;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUpdateGPSCommand extends WebCommand {
	
    @SuppressWarnings("unused")
    private static final Class C = DeviceUpdateGPSCommand.class;
    
	private JSONArray mDeviceJSONArray;
	
	/**
	 * @param deviceGPSes <deviceUUID,location>
	 */
	public DeviceUpdateGPSCommand(HashMap<String, Location> deviceGPSes) {
		mURL = "https://api.tracker.example/device/updategps";
		mDeviceJSONArray = new JSONArray();
		try {
			// Entries follow the HashMap's iteration order, not insertion order; an empty map
			// still sends "devices" as an empty array.
			for(String deviceUUID : deviceGPSes.keySet()) {
				JSONObject updateGPS = new JSONObject();
				Location location = deviceGPSes.get(deviceUUID);
				updateGPS.put("device_uuid", deviceUUID);
				
				JSONObject gps = new JSONObject();
				gps.put("lat", location.getLatitude());
				gps.put("lon", location.getLongitude());
				updateGPS.put("gps", gps);
				mDeviceJSONArray.put(updateGPS);
			}
			// This key is added only after the loop, so a JSONException from any entry, such as a
			// NaN latitude, leaves "devices" out altogether.
			mSendData.put("devices", mDeviceJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int setCommandResult(JSONObject result) {
		return COMMAND_RESULT_SUCCESS;
	}
}
