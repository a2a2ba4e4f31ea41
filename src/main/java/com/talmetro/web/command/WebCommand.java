package com.talmetro.web.command;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.talmetro.tools.LOG;

import org.json.JSONObject;

public class WebCommand
{
	/**
	 * The class itself serves as the log tag.
	 */
	private static final Class TAG = WebCommand.class;

	/** Web command execute result definition */
	/** success */
	public static final int COMMAND_RESULT_SUCCESS			= 0;
	/** unknown exception */
	public static final int COMMAND_RESULT_FAIL_UNKNOWN		= -2;
	
	/** network fail (internet) */
	public static final int COMMAND_RESULT_FAIL_NETWORK					= -3;
	/** result data format error */
	public static final int COMMAND_RESULT_FAIL_RESULT_FORMAT_ERROR		= -4;
	/** server send process data correct but occur error when processing
	 * or parsing into data object */
	public static final int COMMAND_RESULT_FAIL_RESULT_PROCESS_DATA_ERROR	= -5;
	/** connection timeout (server die) */
	public static final int COMMAND_RESULT_FAIL_CONNECT_TIMEOUT				= -6;
	/** socket time out for idle time or connecting spent too long time */
	public static final int COMMAND_RESULT_FAIL_SOCKET_TIMEOUT				= -7;
	/** web server return empty result data */
	public static final int COMMAND_RESULT_FAIL_EMPTY_RESULT				= -8;
	
	/** input field is invalid */
	public static final int COMMAND_RESULT_FAIL_INPUT_FIELD_ERROR	= -200;
	
	// ------------------- database error  -------------------------
	/** data error for database  */
	public static final int COMMAND_RESULT_FAIL_DATABASE_ERROR		= -100;
	/** system error (java code invalid, can't set bundle to json string) */
	public static final int COMMAND_RESULT_FAIL_SYSTEM_ERROR		= -101;
	
	// ------------------- User Login/Registry  -------------------------
	/** email account is exists */
	public static final int COMMAND_RESULT_FAIL_USER_EMAIL_EXISTS = -300;
	/** user account/password not match */
	public static final int COMMAND_RESULT_FAIL_USER_ACCOUNT_PASSWORD_NOT_MATCH = -301;
	/** user token not match */
	public static final int COMMAND_RESULT_FAIL_USER_TOKEN_ERROR = -302;
	/** user manipulate other */
	public static final int COMMAND_RESULT_FAIL_USER_PERMISSION_ERROR = -303;
	
	// ------------------- Device Registry  -------------------------
	/** db error for device uuid have exists */
	public static final int COMMAND_RESULT_FAIL_DEVICE_UUID_ERROR = -400;
	/** db error for device have added own */
	public static final int COMMAND_RESULT_FAIL_DEVICE_HAS_OWNER_ERROR = -401;
	/** update device information error */
	public static final int COMMAND_RESULT_FAIL_DEVICE_UPDATE_INFO_ERROR = -402;
	/** device owner is not match for manipulating */
	public static final int COMMAND_RESULT_FAIL_DEVICE_OWNER_NOT_MATCH = -403;
	/** device not found for manipulating */
	public static final int COMMAND_RESULT_FAIL_DEVICE_NOT_FOUND = -404;
	/** error for tracker join has added */
	public static final int COMMAND_RESULT_FAIL_DEVICE_TRACKER_JOIN_AGAIN = 402;
	/** not found */
	public static final int COMMAND_RESULT_FAIL_DEVICE_TRACKER_REQUEST_NOT_FOUND = 401;
	/** remove device error */
	public static final int COMMAND_RESULT_FAIL_DEVICE_REMOVE_ERROR = -406;
	/** update device rule error */
	public static final int COMMAND_RESULT_FAIL_DEVICE_UPDATE_RULE = -407;
	/** getting device info error */
	public static final int COMMAND_RESULT_FAIL_DEVICE_INFO = -408;
	
	/** upload photo failed */
	public static final int COMMAND_RESULT_FAIL_OTHER_UPLOAD_PHOTO_FAILED = -900;
	/** amazon push server failed */
	public static final int COMMAND_RESULT_FAIL_OTHER_AMAZON_PUSH_SERVER = -901;
	
	/**
	 * 30 * 1000 = 30000 ms.
	 */
	public static final int DEFAULT_COMMAND_TIME_OUT		= 30 * 1000;
	protected int mCommandTimeOut		= DEFAULT_COMMAND_TIME_OUT;
	/**
	 * 4 * 30000 = 120000 ms, for uploads that carry a photo.
	 */
	public static final int UPDATE_PHOTO_COMMAND_TIMEOUT	= 4 * DEFAULT_COMMAND_TIME_OUT;
	
	/** command self */
	public WebCommandResultCallback mCommandResultCallback;
	public WebCommandResultCallback mCommandResultCallbackForServer;
	protected int mCommandResultCode;
	protected String mCommandResultReason;
	
	/** command content */
	protected String mURL;
	protected Bundle mParams;
	protected JSONObject mSendData;
	protected Bitmap mPhotoData;
	protected JSONObject mResultData;
	
	
	private boolean mExecuteDone = false;
	
	private String mCommandUID;
	private String mCommandAccessToken;
	private Thread mCommandThread;
	
	/** Command Callback definition */
	public static interface WebCommandResultCallback 
	{
		/** callback method after execute a command
		 * 
		 * @param cmd
		 * @param resultCode	The result code defined in the class WebCommand
		 */
		public void execute(WebCommand cmd, int resultCode);
	}
	
	public void setCommandResultCallback(WebCommandResultCallback commandCallback)
	{
		this.mCommandResultCallback = commandCallback;
	}
	
	public void setServerCommandResultCallback(WebCommandResultCallback commandCallback)
	{
		this.mCommandResultCallbackForServer = commandCallback;
	}


	/** Method definition */
	public WebCommand()
	{
		// Starts as an empty object rather than null, so subclasses can add fields directly.
		mSendData = new JSONObject();
		mPhotoData = null;
	}
	
	public int getCommandTimeOut()
	{
		return mCommandTimeOut;
	}
	/** Set retrieving data to member variable if there is, for instance, reset the
	 * device information after retrieved the device from server
	 * 
	 * @param data	result retrieved from server side 
	 * @return
	 */
	protected int setCommandResult(JSONObject data) 
	{ 
		// The base class has nothing to load. Subclasses override this, and data may be null when
		// the response has no "data" object.
		return COMMAND_RESULT_SUCCESS; 
	}
	
	/** Final method for processing the result of execute a command
	 * 1) Load and process the data from server, convert to the
	 * inner member variables
	 * 2) Callback the controller/manger to notify the result
	 * 3) Prepare to next command
	 * 
	 * @param data	response data from server
	 * @param commandResult	web connection result
	 * @see	COMMAND_RESULT_xxx in the class header
	 */
	public final void executeCommandDone(JSONObject data, int commandResult)
	{
		// Runs only once per use: later calls are ignored until reuseCommand() clears the flag, so
		// a late or duplicate report cannot override the first result.
		if (mExecuteDone)
			return ;
		
		mExecuteDone = true;
		mCommandResultCode = commandResult;
		// On transport success the server's "code" replaces the connection result. A missing
		// "code" reads as 0 and is treated as success. In this branch data must not be null.
		if (commandResult == COMMAND_RESULT_SUCCESS)
		{
			mCommandResultCode = data.optInt("code");
			if (mCommandResultCode == COMMAND_RESULT_SUCCESS)
			{
				// The reason and result data are stored only when the server code is success;
				// otherwise they keep their earlier values.
				mCommandResultReason = data.optString("reason");
				mResultData = data.optJSONObject("data");
				// The subclass's return value becomes the final result code, so a parse failure
				// there turns a server success into a failure.
				mCommandResultCode = setCommandResult(mResultData);
			}
		}
		sendCommandResultCallback(this, mCommandResultCode);
		
		// dereference
		mCommandResultCallbackForServer = null;
		mCommandResultCallback = null;
	}
	
	private final void sendCommandResultCallback(WebCommand cmd, int resultCode)
	{
		// The server callback always runs before the regular callback.
		if (mCommandResultCallbackForServer != null)
			mCommandResultCallbackForServer.execute(cmd, resultCode);
		if (mCommandResultCallback != null)
			mCommandResultCallback.execute(cmd, resultCode);
	}
	
	public JSONObject getSendData() { return this.mSendData; }
	public JSONObject getResultData() { return this.mResultData; }
	public Bitmap getSendPhoto() { return this.mPhotoData; }
	public Bundle getParams() { return this.mParams; }
	public String getURL() { String server = System.getProperty("talmetro.server"); return server == null ? this.mURL : this.mURL.replaceFirst("^\\w+://[^/]+", server); }
	public String getCommandUID() { return this.mCommandUID; }
	public void setCommandUID(String commandUID) { this.mCommandUID = commandUID; }
	public String getCommandAccessToken() { return this.mCommandAccessToken; }
	public void setCommandAccessToken(String token) { this.mCommandAccessToken = token; }
	
	protected final Location parseGPSToken(String gps)
	{
		Location loc = null;
		// A null gps throws here. The comma must come after the first character. Parse errors are
		// not caught and reach the caller. Example: "25.03,121.56,x" gives latitude 25.03 and
		// longitude 121.56, and the whole string becomes the provider name.
		if (gps.length() > 0 && gps.indexOf(",") > 0)
		{
			loc = new Location(gps);
			// gps= "gps= latitude, longitude,###"
			String[] temp = gps.split(",");
			loc.setLatitude(Double.parseDouble(temp[0]));
			loc.setLongitude(Double.parseDouble(temp[1]));
		}
		return loc;
	}
	
	protected final Location parseGPSToken(String latitude, String longtitude)
	{
		Location loc = null;
		// Null arguments throw. The literal "null" in any case counts as missing, and an
		// unparsable number returns null instead of throwing.
		if (latitude.length() > 0 && longtitude.length() > 0 &&
			!latitude.equalsIgnoreCase("null") && !longtitude.equalsIgnoreCase("null"))
		{
			loc = new Location("");
			try
			{
				loc.setLatitude(Double.parseDouble(latitude));
				loc.setLongitude(Double.parseDouble(longtitude));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LOG.w(TAG, "parseGPSToken error " + latitude + ", " + longtitude);
				loc = null;
			}
		}
		return loc;
	}
	
	/**
	 * Returns null for null, empty, or "null" in any case; otherwise returns src unchanged.
	 */
	protected String excludeNullStringToken(String src)
	{
		String result = null;
		if (src != null && !src.equalsIgnoreCase("null") && !src.equals(""))
			result = src;
		return result;
	}

	public Thread getCommandThread()
	{
		return mCommandThread;
	}

	public void setCommandThread(Thread commandThread)
	{
		this.mCommandThread = commandThread;
	}
	
	/**
	 * This only interrupts the thread. The command is not marked done, and the thread must react
	 * to the interrupt itself.
	 */
	public void stopCommand()
	{
		if (mCommandThread != null && mCommandThread.isAlive())
			mCommandThread.interrupt();
	}
	
	public void reuseCommand()
	{
		// Only the done flag is reset; the result fields keep their previous values.
		this.mExecuteDone = false;
	}
	
	public boolean isCommandDone() 
	{ 
		return mExecuteDone; 
	}
}
