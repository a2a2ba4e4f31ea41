/*
 * Edits the signed-in user's emergency phone and email. onResume looks up the user by the uid
 * stored in preferences and fills both fields. The header's right title and the Done button both
 * call changeInfo, which validates the input and sends a UserUpdateCommand when the network is up.
 * Its callback dismisses the progress dialog and, on success, copies the values into the cached
 * user, notifies the data container and closes the screen. While resumed, the activity also
 * listens for the guardian service's alert broadcast and has the application show the matching
 * dialog over it.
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
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserUpdateCommand;
import com.talmetro.web.command.WebCommand;

public class ModifyEmergencyContactActivity extends Activity{
    
    private HeaderView          mHeaderView;
    private RelativeLayout      mRootLayout;
    private EditText            mPhone;
    private EditText            mEmail;
    private Button              mDoneButton;
    private TextView            mErrorMessage;
    private Dialog              mProcessDialog;
    /**
     * Looked up again on every resume. It can be null when no user matches the stored uid, which
     * the result callback checks for.
     */
    private TalmetroUser          mUser;
    private TalmetroWebServer     mTalmetroWebServer;
    
    private SharedPreferences   mPreferences;
    private InputMethodManager  mInputManager;
    
    private GuardianDBDataContainer mDataContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources resource = this.getResources();
        
        setContentView(R.layout.modify_emergency_contact_layout);
        
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        mDataContainer   = GuardianDBDataContainer.getInstance(
                getApplicationContext());
        mInputManager = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        
        // Created once and shown only while an update request is in flight.
        mProcessDialog = com.talmetro.guardian.utils.Utils
                .createProcessingProgressDialog(this);
        
        // initView must run first, because setClickListener attaches listeners to mHeaderView and
        // mRootLayout, which initView looks up.
        initView(resource);
        setClickListener();
    }
   
    /**
     * Init View
     */
    private void initView(Resources resource){
        mRootLayout   = (RelativeLayout)findViewById(R.id.rootLayout);
        mErrorMessage = (TextView)findViewById(R.id.errorMsg);
        
        // Set Header View String
        mHeaderView = (HeaderView)findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.emergency_contact));
        mHeaderView.setRightTitle(resource.getString(R.string.done));
        
        mPhone = (EditText)findViewById(R.id.phone);
        mEmail = (EditText)findViewById(R.id.email);
        
    }
    
    
    /**
     * Set All Button Click Listener
     */
    private void setClickListener(){
        
        // Right Button (DONE) OnClickListener
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeInfo();
            }
        });
        
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mDoneButton = (Button)findViewById(R.id.done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeInfo();
            }
        });
        
        // The email field's window token serves for either field, since both share this window.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard when click blank space
                mInputManager.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
            }
        });
       
    }
    
    public void changeInfo() {
        String inputEmail = mEmail.getText().toString().trim();
        String inputPhone = mPhone.getText().toString().trim();
        
        // Checks run in order and stop at the first failure, so only one message shows: with both
        // fields empty, the user sees only the email prompt. Utils.checkEmailFormat is given the
        // error view to write its own message.
        if (checkEmail() && Utils.checkEmailFormat(inputEmail, mErrorMessage) && checkPhone()) {
            // Network available, send the update
            if (Utils.isNetworkAvailable(getApplicationContext()) == true) {
                mErrorMessage.setVisibility(View.INVISIBLE);
                // The dialog stays up until the callback runs; the trimmed values are the ones
                // sent.
                mProcessDialog.show();
                UserUpdateCommand updateCommand = new UserUpdateCommand();
                updateCommand.setEmergencyEmail(inputEmail);
                updateCommand.setEmergencyPhone(inputPhone);
                updateCommand.setCommandResultCallback(
                        mUpdateInfoResultCallback);
                mTalmetroWebServer.sendCommand(updateCommand);
            }
            else {
                // Without network nothing is sent, and the fields keep their text.
                Utils.createNetworkNotAvailableDialog(this);
            }
        }
    }
    
    private WebCommand.WebCommandResultCallback mUpdateInfoResultCallback
    = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand command, int resultCode) {
            // Dismissed for every result. On failure the screen stays open with its input, so the
            // user can press Done again.
            mProcessDialog.dismiss();
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                // Values are read back from the command rather than the fields, so the cached user
                // gets exactly what was sent, even if the fields were edited meanwhile.
                String mail = ((UserUpdateCommand)command).getInputEmergencyEmail();
                String phone = ((UserUpdateCommand)command).getInputEmergencyPhone();
                // With no stored user there is no local copy to update; the server has the contact
                if (mUser != null) {
                    mUser.setEmergencyEmail(mail);
                    mUser.setEmergencyPhone(phone);
                }
                // Notifies listeners of the shared container so other screens pick up the change.
                mDataContainer.notifyChange();
                finish();
            }
        }
    };
    
    private boolean checkEmail() {
        // Only tests that the field is non-empty; format is checked separately by
        // Utils.checkEmailFormat.
        if (mEmail.length() != 0) {
            return true;
        } else {
            mErrorMessage.setText(R.string.enter_your_email);
            mErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
    }
    
    private boolean checkPhone() {
        
        // Only emptiness is checked; any non-empty phone text is accepted.
        if (mPhone.length() != 0) {
            return true;
        } else {
            mErrorMessage.setText(R.string.enter_your_phone_number);
            mErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so the screen shows current data when the user returns. If the
        // user is not found, the fields keep whatever they held.
        mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
        
        if (mUser != null) {
            mPhone.setText(mUser.getEmergencyPhone());
            // Places the cursor after the loaded text so editing continues at the end.
            mPhone.setSelection(mPhone.getText().length());
            
            mEmail.setText(mUser.getEmergencyEmail());
            mEmail.setSelection(mEmail.getText().length());
        }
        
        // register dialog invoker receiver
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
    }
    
    /**
     * Unregistering here balances the registration in onResume. unregisterReceiver throws for a
     * receiver that is not registered, so the two must stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Unregister invoker receiver from guardian service
        unregisterReceiver(mAlertBroadcast);
    }
    
    // Receiver from guardian service
    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"
                    .equals(mIntent.getAction())) {
        
                TalmetroApplication talmetroApp 
                    = (TalmetroApplication) getApplication();
                // The alert type chooses the dialog: a Bluetooth scan failure needs no device
                // details, while other types also carry the device name and uuid.
                int state = mIntent
                    .getExtras()
                    .getInt("talmetro_key_device_alert_type");
                if (state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
                    talmetroApp
                        .setBTFailedDialog(ModifyEmergencyContactActivity.this);
                } else {
                    String name = mIntent.getExtras()
                                    .getString("talmetro_key_device_name");
                    String uuid = mIntent.getExtras()
                                    .getString("talmetro_key_device_uuid");
        
                    talmetroApp.setDialog(ModifyEmergencyContactActivity.this,
                                        state, name, uuid);
                }
        
                // Runs after either setter, so the application shows whichever dialog was just
                // prepared for this activity.
                talmetroApp.showDialog();
            }
        }
    };
}
