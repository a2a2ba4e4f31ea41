/*
 * Lists the caring team of one device: an owner section with the owner, then an other-members
 * section with each tracker. The device uuid and user uid come from the launching intent. The list
 * is rebuilt from the data container in onCreate and on every container update while resumed.
 * While resumed, the screen also receives the alert broadcast, shows the application-level alert
 * dialog and reports only failed missing-state changes.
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
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;

public class CaringTeamActivity extends Activity {

    private static final Class CLASS = CaringTeamActivity.class;

    private HeaderView mHeaderView;

    private CaringTeamAdapter mAdapter;

    private ListView mListView;

    private String mDeviceUUID;

    private String mUserUID;

    private TalmetroGuardianWebInfo mGuardian;

    private TalmetroUser mTalmetroUser;

    private GuardianDBDataContainer mDataContainer;

    /**
     * Created at the end of onCreate and registered only between onResume and onPause.
     */
    private GuardianDBDataContainer.GuardianDBDataContainerCallback mCallback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caring_team_layout);
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());

        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(getString(R.string.caring_team));

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new CaringTeamAdapter(this);
        mListView.setAdapter(mAdapter);
        // Both keys are read from the launching intent's extras. The device uuid is also passed to
        // the adapter.
        mDeviceUUID = getIntent().getExtras().getString("talmetro_key_device_uuid");
        mAdapter.setDeviceUUID(mDeviceUUID);
        mUserUID = getIntent().getExtras().getString("talmetro_key_uid");
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first build runs at once; later rebuilds come from mCallback.
        updateView();

        mCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
            @Override
            public void update() {
                // Updates may arrive off the UI thread, so the rebuild is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(CLASS, "CaringTeamActivity updateFinish");
                        updateView();
                    }
                });
            }
        };
    }

    private void updateView() {
        // Clearing first makes each call a full rebuild, so repeated updates do not duplicate
        // rows.
        mAdapter.clearMember();
        mGuardian = mDataContainer.findDevice(mDeviceUUID);
        mTalmetroUser = mDataContainer.findUser(mUserUID);
        mAdapter.setDeviceName(mGuardian.getName());
        // Adapter order is: owner section, owner entry, other-members section, then one entry per
        // tracker. For example, with two trackers there are five items, and positions 0 and 2 are
        // sections.
        mAdapter.addCaringTeam(new CaringTeamSectionItem(getString(R.string.owner)));

        CaringTeamEntryItem ownerItem = new CaringTeamEntryItem(mGuardian.getOwner());
        mAdapter.addCaringTeam(ownerItem);

        mAdapter.addCaringTeam(new CaringTeamSectionItem(getString(R.string.other_member)));
        // When trackers is null, only the other-members header is shown.
        if (mGuardian.getTrackers() != null) {
            for (TalmetroUser user : mGuardian.getTrackers()) {
                CaringTeamEntryItem userItem = new CaringTeamEntryItem(user);
                // Only the owner may remove other members
                if (mGuardian.getOwner().equals(mTalmetroUser)) {
                    userItem.setIsDisplayDeleteButton(true);
                }
                mAdapter.addCaringTeam(userItem);
            }
        }

        // Set again on every rebuild; the listener reads mGuardian when tapped, so it uses the
        // latest device.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListViewItem item = mAdapter.getItem(position);
                LOG.d(CLASS, "view == " + view + " position = " + position);
                // Taps on section headers are ignored.
                if (!item.isSection()) {
                    TalmetroUser user = ((CaringTeamEntryItem)item).getUser();
                    // The current user's own entry opens the "me" dialog, while any other member
                    // opens the user dialog with the device.
                    if (user.getIsMe()) {
                        Utils.showMeDialog(CaringTeamActivity.this, user);
                    } else {
                        Utils.showUserDialog(CaringTeamActivity.this, user, mGuardian);
                    }
                    mAdapter.setSelectItem(position);
                }
            }
        });
    }

    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())) {
                TalmetroApplication talmetroApp = (TalmetroApplication)getApplication();
                int state = intent.getExtras().getInt("talmetro_key_device_alert_type");
                // A Bluetooth scan failure has its own dialog without device details. Every other
                // alert type passes the device name and uuid.
                if (state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
                    talmetroApp.setBTFailedDialog(CaringTeamActivity.this);
                } else {
                    String name = intent.getExtras().getString("talmetro_key_device_name");
                    String uuid = intent.getExtras().getString("talmetro_key_device_uuid");
                    talmetroApp.setDialog(CaringTeamActivity.this, state, name, uuid);
                }
                // The result callback is set before the dialog is shown.
                talmetroApp.setCallBack(mAlertDialogCallback);
                talmetroApp.showDialog();
            }
        }
    };

    /**
     * The missing state is not shown here, so only failures are reported.
     */
    private TalmetroApplication.AlertDialogResultCallback mAlertDialogCallback = new TalmetroApplication.AlertDialogResultCallback() {
        @Override
        public void onReportMissingSuccess() {
        }

        @Override
        public void onReportMissingFailed() {
            showNetworkNotAvailable();
        }

        @Override
        public void onCancelMissingSuccess() {
        }

        @Override
        public void onCancelMissingFailed() {
            showNetworkNotAvailable();
        }
    };

    private void showNetworkNotAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.createNetworkNotAvailableDialog(CaringTeamActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter alertFilter = new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW");
        // Other apps cannot deliver this action to the receiver.
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, alertFilter);
        // Both registrations are undone in onPause, so neither alerts nor container updates reach
        // a paused screen.
        mDataContainer.registerFinishCallback(mCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mAlertBroadcast);
        mDataContainer.unregisterFinishCallback(mCallback);
    }
}
