/*
 * The application object: at start-up it reads the analytics tracker id from preferences, gets the
 * web server, device data container and long-polling singletons, and configures the image loader.
 * It also holds a single app-wide alert dialog: setDialog builds the dialog for an alert state and
 * records the last device uuid and state, and showDialog displays it. The report-missing and
 * cancel-missing buttons send a DeviceUpdateCommand; its result callback updates the local device
 * record, restarts long polling and notifies the callback registered with setCallBack. That
 * callback has to be set before a command result arrives, because both result handlers call it
 * without a null check.
 */
package com.talmetro.guardian.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.talmetro.guardian.R;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroDeviceWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.WebCommand;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

public class TalmetroApplication extends Application{

	private static final Class C = TalmetroApplication.class;

	private SharedPreferences mPreferences;
	private Dialog mProcessDialog;
	private TalmetroWebServer mTalmetroWebServer;
	private GuardianDBDataContainer mDataContainer;
	private AlertDialog mAlertDialog;
	/**
	 * The uuid and state of the last setDialog call, used to skip duplicate alerts and to decide
	 * whether a NORMAL state should dismiss the current one; "" and -1 match no real call.
	 */
	private String mLastUUID = "";
	private int mLastState = -1;
	/**
	 * Cleared only by the NORMAL case so showDialog will not bring back an alert it dismissed;
	 * each case that builds a dialog sets it again.
	 */
	private boolean mIsNeedShowDialog = true;
	private LongPollingProcess mLongPollingProcess;
	private AlertDialogResultCallback mCallback;

	/**
	 * These are the state values setDialog switches on.
	 */
	public static final int BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST = 0;
	public static final int BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND = 1;
	public static final int BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR = 2;
	public static final int BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL = 3;
	public static final int BUNDLE_KEY_ALERT_TYPE_NORMAL = 4;
	public static final int BUNDLE_KEY_ALERT_TYPE_COUNT = 5;

	/**
	 * Default analytics id, replaced in onCreate by the stored preference when one exists.
	 */
	private static String mTraceID = "UA-00000000-0";
	public static interface AlertDialogResultCallback {
		void onReportMissingSuccess();
		void onReportMissingFailed();
		void onCancelMissingSuccess();
		void onCancelMissingFailed();
	}
	
	@Override
	public void onCreate() {
		LOG.d(C, "TalmetroApplication onCreate");
		super.onCreate();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mTraceID = mPreferences.getString("talmetro_ga_tracker_id", mTraceID);
		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
		mLongPollingProcess = LongPollingProcess.getInstance(getApplicationContext());
		initImageLoader(this);
	}

	public void setCallBack(AlertDialogResultCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * If the current dialog is already showing, it is dismissed and dropped, so the next check
	 * finds null and nothing is shown; a dialog not yet shown appears only while mIsNeedShowDialog
	 * is true. Exceptions from dismiss and show are swallowed.
	 */
	public void showDialog() {
		if(mAlertDialog != null && mAlertDialog.isShowing()) {
			try {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			} catch (Exception e) {
			}
		}
		if(mAlertDialog != null && mIsNeedShowDialog) {
			try {
				mAlertDialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void setBTFailedDialog(Activity activity) {
		setDialog(activity,BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL,null,null);
	}

	/**
	 * Builds the dialog for a state but does not show it; mAlertDialog is replaced only when a
	 * case breaks out of the switch, while duplicate checks and the NORMAL state return early.
	 */
	public void setDialog(Activity activity, int state, String name, final String uuid){
		LOG.d(C, "setDialog uuid = " + uuid + " state = " + state);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		switch(state) {
			case BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST:
				// A signal-lost alert for the same uuid that is still on screen is kept rather
				// than rebuilt.
				if(mAlertDialog != null && mAlertDialog.isShowing() && (mLastState == BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST) && mLastUUID.equals(uuid)) {
					return;
				}
				builder.setTitle(R.string.warning)
				.setMessage(String.format(getResources().getString(R.string.signal_lost_message), name));
				builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.report_missing, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// mProcessDialog was assigned when this dialog was built, so the click
						// shows the progress dialog for this activity while the command is
						// pending.
						mProcessDialog.show();
						DeviceUpdateCommand setMissingCommand = new DeviceUpdateCommand();
						setMissingCommand.setDeviceUUID(uuid);
						setMissingCommand.setMissingState(1);
						setMissingCommand.setCommandResultCallback(mReportMissingResultCallback);
						mTalmetroWebServer.sendCommand(setMissingCommand);
					}
				});
				// Replaces the shared progress dialog that both result callbacks dismiss.
				mProcessDialog = Utils.createReportMissingProgressDialog(activity);
				mIsNeedShowDialog = true;
				break;
			case BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND:
				if(mAlertDialog != null && mAlertDialog.isShowing() && (mLastState == BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND) && mLastUUID.equals(uuid)) {
					return;
				}
				// A signal-found alert is built only when the device is not in the local container
				// or its duty state equals 5; any other known device leaves the current dialog
				// unchanged.
				TalmetroDeviceWebInfo device = mDataContainer.findDevice(uuid);
				if(device != null && device.getDutyState() != 5) {
					return;
				}
				builder.setTitle(R.string.warning)
				.setMessage(String.format(getResources().getString(R.string.someone_signal_found), name));
				builder.setPositiveButton(R.string.ignore,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel_missing, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mProcessDialog.show();
						DeviceUpdateCommand cancellMissingCommand = new DeviceUpdateCommand();
						cancellMissingCommand.setDeviceUUID(uuid);
						cancellMissingCommand.setMissingState(0);
						cancellMissingCommand.setCommandResultCallback(mCancelMissingResultCallback);
						mTalmetroWebServer.sendCommand(cancellMissingCommand);
					}
				});
				mProcessDialog = Utils.createCancelMissingProgressDialog(activity);
				mIsNeedShowDialog = true;
				break;
			case BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR:
				if (mAlertDialog != null && mAlertDialog.isShowing() && (mLastState == BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR) && mLastUUID.equals(uuid)) {
					return;
				}
				builder.setTitle(R.string.warning)
				.setMessage(String.format(getResources().getString(R.string.someone_too_far),name));
				builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
				// Too-far and scan-failure alerts have only an OK button and create no progress
				// dialog.
				mIsNeedShowDialog = true;
				break;
			case BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL:
				// Unlike the other cases, this duplicate check ignores the uuid: any scan-failure
				// alert on screen blocks another.
				if (mAlertDialog != null && mAlertDialog.isShowing() && (mLastState == BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL)) {
					return;
				}
				builder.setTitle(R.string.warning)
				.setMessage(R.string.connection_error);
				builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
				mIsNeedShowDialog = true;
				break;
			case BUNDLE_KEY_ALERT_TYPE_NORMAL:
				// Dismisses the current alert only if the device is known, not marked missing, has
				// the same uuid as the last alert and that alert was signal-lost or too-far. For
				// example, lost for d1 then normal for d1 dismisses it, while normal for d2 keeps
				// it. Either way the uuid and state are recorded and no dialog is built.
				TalmetroDeviceWebInfo deviceInfo = mDataContainer.findDevice(uuid);
				if(deviceInfo != null && deviceInfo.getMissingState() == 0 && mLastUUID != null && mLastUUID.equals(uuid) && (mLastState == BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR || mLastState == BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST) && mAlertDialog != null){
					mAlertDialog.dismiss();
					mIsNeedShowDialog = false;
				}
				mLastUUID = uuid;
				mLastState = state;
				return;
		}
		// The previous dialog is closed before its reference is replaced, so it is not left on
		// screen.
		if(mAlertDialog != null && mAlertDialog.isShowing()) {
			try {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			} catch(Exception e ) {
			}
		}

		mAlertDialog = builder.create();
		// A system-alert window type lets the dialog appear above other windows, but it needs the
		// system-alert-window permission to be shown.
		mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mLastUUID = uuid;
		mLastState = state;
	}

	private WebCommand.WebCommandResultCallback mReportMissingResultCallback = new WebCommand.WebCommandResultCallback(){
		@Override
		public void execute(WebCommand command, int resultCode) {
			LOG.d(C, "mReportMissingResultCallback   resultCode = " + resultCode);
			// On success the device is marked missing locally with duty state 4, and long polling
			// restarts; findDevice must return the device or the setter throws. Both branches
			// dismiss the progress dialog first.
			if(resultCode == WebCommand.COMMAND_RESULT_SUCCESS){
				mProcessDialog.dismiss();
				TalmetroDeviceWebInfo device = mDataContainer.findDevice(((DeviceUpdateCommand)command).getInptDeviceUUID());
				device.setMissingState(1);
				mDataContainer.setDeviceDutyState(((DeviceUpdateCommand)command).getInptDeviceUUID(), 4);
				mLongPollingProcess.startLongPolling(true);
				mCallback.onReportMissingSuccess();
			}else{
				mProcessDialog.dismiss();
				mCallback.onReportMissingFailed();
			}
		}
	};

	private WebCommand.WebCommandResultCallback mCancelMissingResultCallback = new WebCommand.WebCommandResultCallback(){
		@Override
		public void execute(WebCommand command, int resultCode) {
			LOG.d(C, "mCancelMissingResultCallback   resultCode = " + resultCode);
			if(resultCode == WebCommand.COMMAND_RESULT_SUCCESS){
				mProcessDialog.dismiss();
				TalmetroDeviceWebInfo device = mDataContainer.findDevice(((DeviceUpdateCommand)command).getInptDeviceUUID());
				// Cancelling reverses the report: missing state 0 and duty state 1, then long
				// polling restarts and the caller is notified.
				device.setMissingState(0);
				mDataContainer.setDeviceDutyState(((DeviceUpdateCommand)command).getInptDeviceUUID(), 1);
				mLongPollingProcess.startLongPolling(true);
				mCallback.onCancelMissingSuccess();
			}else{
				mProcessDialog.dismiss();
				mCallback.onCancelMissingFailed();
			}
		}
	};

	public static void initImageLoader(Context context) {

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		// Images are cached in memory and on disk by default, loaded on lower-priority threads,
		// kept at one size each in memory, stored under MD5 file names in a 50 MiB disk cache, and
		// queued LIFO so the newest requests load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.defaultDisplayImageOptions(defaultOptions)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024) // 50 MiB
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}


	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Creates one tracker per key on first request, every one built with the same tracker id;
	 * synchronized so concurrent callers cannot create two trackers for one key.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		Tracker tracker = null;
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(mTraceID);
			mTrackers.put(trackerId, tracker);
		}
		return mTrackers.get(trackerId);
	}
}
