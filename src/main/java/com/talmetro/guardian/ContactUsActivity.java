/*
 * Collects a contact message from the user, validates the email and name, and sends it to the web
 * server with a diagnostic footer. onCreate loads the stored user and package info before building
 * the form, because the form pre-fills from the user and the footer reads the package version.
 * Pressing Done validates the form, shows a progress dialog and sends an AppContactCommand. The
 * command's callback closes the progress dialog and shows a result dialog; on success, confirming
 * that dialog finishes the activity.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppContactCommand;
import com.talmetro.web.command.WebCommand;

/**
 * Contact form that validates the email and name, then sends the message with a device and app
 * diagnostic footer through TalmetroWebServer.
 */
public class ContactUsActivity extends Activity {
	/**
	 * Tag used for every Log call in this class.
	 */
	public static final String TAG = "ContactUsActivity";

    private HeaderView mHeaderView;
    private RelativeLayout mRootLayout;
    private TextView mEmail;
    private TextView mName;
    private Spinner mSubject;
    private RadioGroup mGenderGroup;
    private TextView mMessage;
    private TextView mErrorMessage;
    private Button mDoneButton;
    private InputMethodManager mInputManager;
    private TalmetroWebServer mTalmetroWebServer;
    private SharedPreferences mPreferences;
    /**
     * Null when no stored user matches the saved uid; the form fields then start empty and the
     * footer lists no devices.
     */
    private TalmetroUser mUser;
    /**
     * Shown just before a command is sent and dismissed at the start of the result callback.
     */
    private Dialog mProcessDialog;
    /**
     * Replaced by a new builder on each command result, then shown on the UI thread.
     */
    private AlertDialog.Builder mDialogBuilder;
    private GuardianDBDataContainer mDataContainer;
    /**
     * Provides the version line of the footer; it stays null if the package lookup throws.
     */
    private PackageInfo mPackageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mProcessDialog = Utils.createProcessingProgressDialog(this);
        // Looks up the current user by the uid stored under the talmetro_uid preference.
        mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
        try {
            mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        initView();
        setListener();
    }

    /**
     * Binds the views and pre-fills email and name from mUser, using the emergency email only when
     * the primary email is null.
     */
    private void initView() {
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.contactus);
        mDoneButton = (Button) findViewById(R.id.done);
        mEmail = (TextView) findViewById(R.id.mail);
        mName = (TextView) findViewById(R.id.name);
        if (mUser != null) {
            if (mUser.getEmail() != null) {
                mEmail.setText(mUser.getEmail());
            } else {
                if (mUser.getEmergencyEmail() != null) {
                    mEmail.setText(mUser.getEmergencyEmail());
                }
            }
            if (mUser.getName() != null) {
                mName.setText(mUser.getName());
            }
        }
        mGenderGroup = (RadioGroup) findViewById(R.id.genderGroup);
        mMessage = (TextView) findViewById(R.id.message);
        mSubject = (Spinner ) findViewById(R.id.subject);
        // The subject choices come from an array resource; the command receives the selected
        // position, not the label text.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.contactUsSubject,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSubject.setAdapter(adapter);
        mRootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        mErrorMessage = (TextView) findViewById(R.id.errorMsg);
    }

    /**
     * Wires the header back button, the Done button and a background tap that hides the keyboard.
     */
    private void setListener() {
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clears any earlier error before checking again, so only the error from this
                // attempt is visible.
                mErrorMessage.setVisibility(View.INVISIBLE);
                String mail = mEmail.getText().toString().trim();
                String userName = mName.getText().toString().trim();
                StringBuilder builder = new StringBuilder();
                // The checks short-circuit: checkUserName runs only when the email format passes,
                // and each check writes its own text into mErrorMessage on failure.
                if (Utils.checkEmailFormat(mail, mErrorMessage)
                        && checkUserName()) {
                    if (Utils.isNetworkAvailable(getApplicationContext())) {
                        mProcessDialog.show();
                        // Diagnostic footer appended to the user's message
                        builder.append("\n\n");
                        builder.append("-----------------------------------------------\n");
                        builder.append("App name: " + "Guardian " + "\n");
                        // The version code is formatted in parentheses after the name; for
                        // example, versionName 2.1 and versionCode 15 give "App version: 2.1(15)".
                        builder.append("App version: " + mPackageInfo.versionName + String.format("(%s)", mPackageInfo.versionCode) +  "\n");
                        builder.append("Manufacturer: " + Build.MANUFACTURER + " " + "\n");
                        builder.append("Model: " + Build.MODEL + " " + "\n");
                        builder.append("OS: " + Build.VERSION.RELEASE + " " + "\n");
                        if (mUser != null) {
                            // Adds a block of four lines for each device id the user owns, reading
                            // the details from the local data container.
                            for (String deviceUid : mUser.getOwnedDeviceId()) {
                                TalmetroGuardianWebInfo info =  mDataContainer.findDevice(deviceUid);
                                builder.append("Device uuid :" + info.getUID() + " "  + "\n");
                                builder.append("Device vendor version :" + info.getVendorVersion() + " "  + "\n");
                                builder.append("Device vendor number :" + info.getVendorNumber() + " "  + "\n");
                                builder.append("Device universal version :" + info.getUniversalVersion() + " "  + "\n");
                            }
                        }
                        builder.append("-----------------------------------------------\n");
                        Log.d(TAG, "message = " + builder.toString());
                        // When the mr radio button is not the checked one, including when no
                        // button is checked, the salutation falls back to the contactus_mrs
                        // string. The message is sent untrimmed, and the footer is passed as a
                        // separate argument.
                        AppContactCommand command = new AppContactCommand(userName, 
                                mSubject.getSelectedItemPosition(), 
                                (mGenderGroup.getCheckedRadioButtonId() == R.id.mr) 
                                ? getResources().getString(R.string.contactus_mr) 
                                : getResources().getString(R.string.contactus_mrs),
                                mMessage.getText().toString(),
                                mail, 
                                builder.toString());
                        // The callback is attached before sending, so the result reaches
                        // mContactUsCallback.
                        command.setCommandResultCallback(mContactUsCallback);
                        mTalmetroWebServer.sendCommand(command);
                    } else {
                    	// Without a network, only a dialog is shown; no progress dialog appears
                    	// and no command is sent.
                    	Utils.createNetworkNotAvailableDialog(ContactUsActivity.this);
                    }
                }
            }
        });
        mRootLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Uses the name field's window token, which belongs to the same window as the rest
                // of the form.
                mInputManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
            }
        });

    }

    /**
     * Returns false and shows the enter_your_name error when the name is empty or only whitespace;
     * otherwise it returns true and leaves the error view alone.
     */
    private boolean checkUserName() {
        boolean status = false;
        if (mName.length() == 0 || mName.getText().toString().trim().equals("")) {
            mErrorMessage.setText(R.string.enter_your_name);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else {
            status = true;
        }
        return status;
    }
    /**
     * Handles the contact command's result by choosing a success or error dialog from resultCode.
     */
    private WebCommand.WebCommandResultCallback mContactUsCallback = new WebCommand.WebCommandResultCallback() {
        
        @Override

        public void execute(WebCommand command, int resultCode) {
            // The progress dialog is closed first, whatever the result.
            mProcessDialog.dismiss();
            mDialogBuilder = new AlertDialog.Builder(ContactUsActivity.this);
            // Only COMMAND_RESULT_SUCCESS counts as success; any other code produces the
            // please_try_again dialog.
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                mDialogBuilder.setTitle(R.string.success).setMessage(
                        R.string.contactus_success_message);
                mDialogBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // On success, confirming the dialog also closes the activity,
                                // because the message has been delivered.
                                finish();
                            }
                        });
            } else {
                mDialogBuilder.setTitle(R.string.error).setMessage(
                        R.string.please_try_again);
                mDialogBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // On failure, the dialog closes and the form stays filled in, so
                                // the user can press Done again.
                                dialog.dismiss();
                            }
                        });
            }
            // Showing the dialog goes through runOnUiThread, which runs it at once on the UI
            // thread or posts it there from any other thread.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mDialogBuilder.create().show();
                }
            });
        }
    };
    
    /**
     * Logs build, user and form details. It dereferences mUser and mPackageInfo, so both must
     * be non-null when it is called.
     */
    private void getSystemData() {
        Log.d(TAG, "Build.BOARD = " + Build.BOARD);
        Log.d(TAG, "Build.MANUFACTURER = " + Build.MANUFACTURER);
        Log.d(TAG, "Build.MODEL = " + Build.MODEL);
        Log.d(TAG, "Build.PRODUCT = " + Build.PRODUCT);
        Log.d(TAG, "Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);
        Log.d(TAG, "user email " + mUser.getEmail());
        // Appends the owned-device collection straight after the name, using its string form.
        Log.d(TAG, "user name " + mUser.getName() +  mUser.getOwnedDeviceId());
        Log.d(TAG, "mPackageInfo.versionName == " + mPackageInfo.versionName);
        Log.d(TAG, "mPackageInfo.versionCode == " + mPackageInfo.versionCode);
        // Logs the checked radio button id, which is -1 when no gender is selected.
        Log.d(TAG, "mGenderGroup checked = " + mGenderGroup.getCheckedRadioButtonId());
        // Logs the selected subject label itself, while the command sends only its position.
        Log.d(TAG, "Subject" + mSubject.getSelectedItem());
    }
}
