/*
 * A screen for choosing a device's alarm sound. It reads the device UUID from the intent, fills
 * ChangeAlarmSoundAdapter from the soundList array, and preselects the sound type stored for that
 * device. Tapping a row selects it and plays a demo. Only the header's left button saves the
 * choice back to GuardianDBDataContainer. While resumed, the screen listens for the app's alert
 * broadcasts and shows the matching dialog over itself.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroGuardianWebInfo;

public class ChangeAlarmSoundActivity extends Activity {

	private HeaderView mHeaderView;
	private ListView mListView;
	private ChangeAlarmSoundAdapter mAdapter;
	private GuardianDBDataContainer mDataContainer;
	private TalmetroGuardianWebInfo mGuardian;
	private String mUUID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_alarm_sound);
		
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with this key; getExtras() returns null
		// otherwise.
		mUUID = extras.getString("bundle_key_device_uuid");
		mDataContainer = GuardianDBDataContainer.getInstance(this.getApplicationContext());
		mAdapter = new ChangeAlarmSoundAdapter(this, mUUID);
		mHeaderView = (HeaderView) findViewById(R.id.header);
		mHeaderView.setTitle(R.string.change_alarm_sound);
		mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() only schedules the close, so the save below still runs.
				finish();
				// The last entry is the custom sound; fall back to the default when its file is missing
				if(mAdapter.getSelectedIndex() == mAdapter.getCount()-1){
					if(mAdapter.getFileExist()){
						// With the file present, the last entry is stored as 999999999; with it
						// missing, 0 is stored. For example, with five sounds, picking index 4
						// without the file saves 0.
						mDataContainer.updateAlarmSoundType(mUUID, 999999999);
					}else{
						mDataContainer.updateAlarmSoundType(mUUID, 0);
					}
				}else{
					// Every other entry is stored as its own index, e.g. picking index 2 saves 2.
					mDataContainer.updateAlarmSoundType(mUUID, mAdapter.getSelectedIndex());
				}
			}
		});
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		// Sounds must be added before preselection so that getCount() - 1 points at the last
		// sound.
		mAdapter.addSound(getResources().getStringArray(R.array.soundList));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter.setSelectedIndex(position);
				mAdapter.startDemo(position);
			}
		});
		mGuardian = mDataContainer.findDevice(mUUID);
		// Reverses the mapping used when saving: 999999999 selects the last entry, and any other
		// value is used as an index.
		if(mGuardian.getWarningSoundType() == 999999999){
			mAdapter.setSelectedIndex(mAdapter.getCount() - 1);
		}else{
			mAdapter.setSelectedIndex(mGuardian.getWarningSoundType());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mAdapter.onPause();
		// Pairs with the registration in onResume, so alerts reach this screen only while it is in
		// the foreground.
		unregisterReceiver(mAlertBroadcast);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter alertFilter = new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW");
		// Only broadcasts from this app reach the receiver.
		Utils.registerNotExportedReceiver(this, mAlertBroadcast, alertFilter);
	}

	private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())){
				TalmetroApplication application = (TalmetroApplication) getApplication();
				int type = intent.getExtras().getInt("talmetro_key_device_alert_type");
				// A Bluetooth scan failure gets its own dialog with no device details; every other
				// type needs the device name and UUID.
				if (type == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
					application.setBTFailedDialog(ChangeAlarmSoundActivity.this);
				}else{
					String deviceName = intent.getExtras().getString("talmetro_key_device_name");
					String deviceUUID = intent.getExtras().getString("talmetro_key_device_uuid");
					application.setDialog(ChangeAlarmSoundActivity.this, type, deviceName, deviceUUID);
				}
				// The prepared dialog is shown for both branches.
				application.showDialog();
			}
		}
	};
	
}
