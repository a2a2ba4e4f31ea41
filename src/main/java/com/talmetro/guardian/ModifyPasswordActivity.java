/*
 * Lets the user change their password by validating three input fields on the device and then
 * sending the new password to the web server. The header's right title and the done button both
 * run changePassword. Nothing is sent until all three checks pass and a network connection is
 * available. The result callback dismisses the progress dialog and closes the screen only on
 * success. While the screen is in the foreground, a broadcast receiver hands device alerts to the
 * application object, which shows them over this activity.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserUpdateCommand;
import com.talmetro.web.command.WebCommand;

public class ModifyPasswordActivity extends Activity {
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private TextView mErrorMessage;
    private HeaderView mHeaderView;
    private Button mDoneButton;
    private RelativeLayout mRootLayout;
    /**
     * Created once in onCreate. It is shown just before each command is sent and dismissed in the
     * result callback.
     */
    private Dialog mProcessDialog;
    private TalmetroWebServer mTalmetroWebServer;
    private InputMethodManager mInputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resource = this.getResources();

        // The layout must be inflated before initVIew and setClickListener run, because both look
        // up views with findViewById.
        setContentView(R.layout.modify_password_layout);
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mInputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mProcessDialog = Utils.createProcessingProgressDialog(this);
        initVIew(resource);
        // Registering the click listeners relies on initVIew having already assigned mHeaderView
        // and mRootLayout, so this call must come after it.
        setClickListener();
    }

    private void initVIew(Resources resource) {
        mRootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        mOldPassword = (EditText)findViewById(R.id.oldPassword);
        mNewPassword = (EditText)findViewById(R.id.newPassword);
        mConfirmPassword = (EditText)findViewById(R.id.confirmPassword);
        mErrorMessage = (TextView)findViewById(R.id.errorMsg);

        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.change_password));
        mHeaderView.setRightTitle(resource.getString(R.string.done));
    }

    private void setClickListener() {
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPasswordActivity.this.finish();
            }
        });
        mDoneButton = (Button)findViewById(R.id.done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                changePassword();
            }

        });
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view's window token in this window works for hiding the keyboard; the
                // old-password field's token is used here.
                mInputManager.hideSoftInputFromWindow(mOldPassword.getWindowToken(), 0);
            }
        });
    }

    private void changePassword() {
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();
        // The error text is hidden at the start of each attempt. That way a message from an
        // earlier attempt vanishes, and whichever check fails next shows its own message.
        mErrorMessage.setVisibility(View.INVISIBLE);

        // The checks short-circuit in order, so only the first failure's message is shown. For
        // example, a new password "abc" with a mismatched confirmation shows only the too-short
        // message.
        if (!this.checkPassword(newPassword) ||
            !this.checkNewPasswordEqualToOldPassword() ||
            !this.checkConfirmPassword()) {
            return;
        }
        // Without a network, only the not-available dialog appears: no progress dialog is shown
        // and no command is sent.
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            mProcessDialog.show();
            UserUpdateCommand updateCommand = new UserUpdateCommand();
            updateCommand.setPassword(newPassword);
            // The callback is attached before sending so the result is routed back to this
            // activity.
            updateCommand.setCommandResultCallback(mUpdatePasswordResultCallback);
            mTalmetroWebServer.sendCommand(updateCommand);
        } else {
            Utils.createNetworkNotAvailableDialog(this);
        }
    }

    private boolean checkPassword(String password) {
        // Length is counted after trimming, so "  12345 " becomes "12345", has length 5 and is
        // rejected.
        if (password.length() < 6) {
            mErrorMessage.setText(R.string.passowrd_too_short);
            mErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private boolean checkNewPasswordEqualToOldPassword() {
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();
        // Both values are trimmed, so "abc123 " counts as equal to "abc123" and is rejected.
        if (oldPassword.equals(newPassword)) {
            mErrorMessage.setText(R.string.new_password_same_to_old);
            mErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private boolean checkConfirmPassword() {
        String newPassword = mNewPassword.getText().toString().trim();
        String confirmPassword = mConfirmPassword.getText().toString().trim();

        if (!confirmPassword.equals(newPassword)) {
            mErrorMessage.setText(R.string.confirm_password_incorrect);
            mErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private WebCommand.WebCommandResultCallback mUpdatePasswordResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand command, int resultCode) {
            mProcessDialog.dismiss();
            // On any result other than success, the dialog is only dismissed. The screen stays
            // open with the typed fields intact and no error text.
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                ModifyPasswordActivity.this.finish();
            }
        }
    };
    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())) {
                TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();
                final int alertType = intent.getExtras().getInt("talmetro_key_device_alert_type");

                // A Bluetooth scan failure builds its dialog without device details. Every other
                // alert type passes the device name and UUID from the intent extras.
                if (alertType == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
                    talmetroApp.setBTFailedDialog(ModifyPasswordActivity.this);
                } else {
                    final String deviceName = intent.getExtras().getString("talmetro_key_device_name");
                    final String deviceUUID = intent.getExtras().getString("talmetro_key_device_uuid");
                    talmetroApp.setDialog(ModifyPasswordActivity.this, alertType, deviceName, deviceUUID);
                }
                // Called after whichever setter ran, so the dialog just configured for this
                // activity is the one shown.
                talmetroApp.showDialog();
            }
        }
    };

    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so alerts reach this screen only
        // while it is in the foreground and each resume pairs with exactly one pause.
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(mAlertBroadcast);
    }
}
