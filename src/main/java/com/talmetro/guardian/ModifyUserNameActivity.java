/*
 * Lets the user change their display name and keeps the locally stored user in step with the
 * server. On each resume, the user is looked up by the uid saved in the default shared
 * preferences, and the name field is prefilled with the cursor at the end. The header's right
 * title and the done button both send a UserUpdateCommand with the trimmed name. The result
 * callback updates the cached user and notifies the data container on success, or shows a failure
 * dialog otherwise. The same foreground-only alert receiver as the password screen is registered
 * in onResume and unregistered in onPause.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserUpdateCommand;
import com.talmetro.web.command.WebCommand;

public class ModifyUserNameActivity extends Activity {
    private EditText mName;
    private HeaderView mHeaderView;
    private Button mDoneButton;
    private RelativeLayout mRootLayout;
    private TalmetroWebServer mTalmetroWebServer;
    private Dialog mProcessDialog;
    private GuardianDBDataContainer mDataContainer;
    private SharedPreferences mPreferences;
    /**
     * Set in onResume and read in the result callback. It stays null when no stored user matches
     * the saved uid.
     */
    private TalmetroUser mUser;
    private InputMethodManager mInputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resource = this.getResources();

        setContentView(R.layout.modify_user_name_layout);
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        // The data container and preferences obtained here are used by onResume to find the user
        // and by the callback to announce the change.
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mProcessDialog = Utils.createProcessingProgressDialog(this);
        mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        initView(resource);
        setClickListener();
    }

    private void initView(Resources resource) {
        mRootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        mName = (EditText)findViewById(R.id.userName);

        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.change_name));
        mHeaderView.setRightTitle(resource.getString(R.string.done));
    }

    private void setClickListener() {
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeName();
            }
        });
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyUserNameActivity.this.finish();
            }
        });

        mDoneButton = (Button)findViewById(R.id.done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                changeName();
            }

        });
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
            }
        });
    }

    private void changeName() {
        // No checks run on the name, so an empty or whitespace-only field is sent as an empty
        // string.
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            mProcessDialog.show();
            UserUpdateCommand updateCommand = new UserUpdateCommand();
            // Trimmed before sending, so "  Ann " is sent as "Ann".
            updateCommand.setUserName(mName.getText().toString().trim());
            updateCommand.setCommandResultCallback(mUpdateNameResultCallback);
            mTalmetroWebServer.sendCommand(updateCommand);
        } else {
            Utils.createNetworkNotAvailableDialog(this);
        }
    }

    private WebCommand.WebCommandResultCallback mUpdateNameResultCallback = new WebCommand.WebCommandResultCallback() {
        public void execute(WebCommand command, int resultCode) {
            mProcessDialog.dismiss();
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                // The name is read back from the command rather than from the field, so the local
                // copy matches exactly what was sent.
                String changedName = ((UserUpdateCommand) command).getInputUserName();
                // With no stored user there is no local copy to update; the server has the name
                if (mUser != null) {
                    mUser.setName(changedName);
                }
                // Observers of the data container are notified even when there is no local user to
                // update.
                mDataContainer.notifyChange();
                ModifyUserNameActivity.this.finish();
            } else {
                // The failure dialog is posted through runOnUiThread so it is created on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.createChangeNameFailedDialog(ModifyUserNameActivity.this);
                    }
                });
            }
        }
    };

    protected void onResume() {
        super.onResume();
        // The lookup repeats on every resume and uses "" when no uid is saved. If nothing matches,
        // the field keeps whatever text it already had.
        mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
        if (mUser != null) {
            mName.setText(mUser.getName());
            // Puts the cursor after the last character; for "Ann" the selection is set to 3.
            mName.setSelection(mName.getText().length());
        }
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(mAlertBroadcast);
    }

    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())) {
                TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();
                final int alertType = intent.getExtras().getInt("talmetro_key_device_alert_type");

                // A Bluetooth scan failure builds its dialog without device details. Other alert
                // types pass the device name and UUID from the extras before the shared showDialog
                // call.
                if (alertType == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
                    talmetroApp.setBTFailedDialog(ModifyUserNameActivity.this);
                } else {
                    final String deviceName = intent.getExtras().getString("talmetro_key_device_name");
                    final String deviceUUID = intent.getExtras().getString("talmetro_key_device_uuid");
                    talmetroApp.setDialog(ModifyUserNameActivity.this, alertType, deviceName, deviceUUID);
                }
                talmetroApp.showDialog();
            }
        }
    };
}
