/*
 * Creates an account from email, password, confirmation, name and phone, after first showing a
 * EULA screen that can end the flow. Shortly after the view is built, the EULA activity opens for
 * a result. A reject result is passed back to the caller and finishes this screen. The done action
 * checks each field in turn and, when the network is up, sends one signup request through the
 * shared server. Success saves the token and uid, adds a temporary user to the data container and
 * opens the help screen. A failure shows the server's result code inline.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserSignupCommand;
import com.talmetro.web.command.WebCommand;

public class SignUpActivity extends Activity {
    public static final String TAG = "SignUpActivity";
    /**
     * Unlike SignInActivity, this class constant is public.
     */
    public static final Class C = SignUpActivity.class;
    private HeaderView mHeaderView;
    private InputMethodManager mInputManager;
    private RelativeLayout mRootLayout;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mUserName;
    private EditText mPhone;
    private Button mDoneButton;
    private TalmetroWebServer mTalmetroWebServer;
    private Dialog mProcessDialog;
    private TextView mErrorMessage;
    private SharedPreferences mPreferences;
    /**
     * Success adds the new account to this container with addTmpUser before leaving the screen.
     */
    private GuardianDBDataContainer mDataContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources resource = getResources();
        setContentView(R.layout.signup_layout);
        // initView runs before the server, preferences and progress dialog are fetched. It only
        // reads views and schedules the EULA screen, so none of those fields is needed yet.
        initView(resource);

        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mProcessDialog = Utils.createProcessingProgressDialog(this);
        setClickListener();
    }

    private void initView(Resources resource) {
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.signup));
        mHeaderView.setRightTitle(resource.getString(R.string.done));
        mHeaderView.setRightButtonVisibility(View.GONE);
        mRootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        mUserName = (EditText) findViewById(R.id.name);
        mPhone = (EditText) findViewById(R.id.phone);
        mErrorMessage = (TextView) findViewById(R.id.errorMsg);
        mDoneButton = (Button) findViewById(R.id.done);
        // The Handler is created on the main thread during onCreate, so the delayed runnable runs
        // there 500 ms later, after the signup layout has been shown.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SignUpActivity.this, EulaActivity.class);
                // The request code 0 is never checked; onActivityResult acts on the result code
                // alone.
                startActivityForResult(i, 0);
                // Slide animations are set right after the start call, so they apply to this
                // transition.
                overridePendingTransition(R.anim.up_to_bottom_enter, R.anim.bottom_to_up_exit);
            }
        }, 500);
    }

    private void setClickListener() {
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            }
        });
        mDoneButton.setOnClickListener(mDoneClickListener);
        mHeaderView.setRightTitleOnClickListener(mDoneClickListener);
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWelcomeActivity();
            }
        });
    }

    //---------------------------------------------------------------------------------------------------------
    //for input
    View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        // Every field is trimmed before it is checked and sent. The checks run in order (email,
        // password, confirmation, name, phone), and && stops at the first failure, so only that
        // failure's message shows. For example, a valid email with password "12345" shows the
        // too-short message and skips the rest.
        @Override
        public void onClick(View v) {
            mErrorMessage.setVisibility(View.INVISIBLE);

            String mail = mEmail.getText().toString().trim();
            String password = mPassword.getText().toString().trim();
            String userName = mUserName.getText().toString().trim();
            String phone = mPhone.getText().toString().trim();

            if (Utils.checkEmailFormat(mail, mErrorMessage) && checkPassword(password) && checkConfirmPassword() && checkUserName() && checkPhone()) {
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    mProcessDialog.show();
                    // The fixed argument 1 is passed as is. The progress dialog stays up until
                    // mSignUpResultCallback dismisses it.
                    mTalmetroWebServer.signup(mail, password, userName, phone, 1, mSignUpResultCallback);
                } else {
                    // Here a missing network opens a dialog, while sign-in shows it inline.
                    Utils.createNetworkNotAvailableDialog(SignUpActivity.this);
                }
            }
        }
    };

    /**
     * Gets the trimmed password, so spaces at either end do not count toward the 6-character
     * minimum. For example, "  abc12  " trims to length 5 and fails.
     */
    private boolean checkPassword(String password) {
        boolean result = false;
        if (password.length() < 6) {
            mErrorMessage.setText(R.string.passowrd_too_short);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else result = true;
        return result;
    }

    private boolean checkConfirmPassword() {
        boolean result = false;
        // Compares the raw, untrimmed texts. For example, password "secret1 " passes checkPassword
        // as "secret1", but a confirmation of "secret1" does not match the raw "secret1 " and
        // fails here.
        if (mConfirmPassword.getText().toString().equals(mPassword.getText().toString())) {
            result = true;
        } else {
            mErrorMessage.setText(R.string.confirm_password_incorrect);
            mErrorMessage.setVisibility(View.VISIBLE);
        }
        return result;
    }

    private boolean checkUserName() {
        boolean result = false;
        // Fails on an empty field or on one of only spaces. The trimmed name is what is sent.
        if (mUserName.length() == 0 || mUserName.getText().toString().trim().equals("")) {
            mErrorMessage.setText(R.string.enter_your_name);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else result = true;
        return result;
    }

    private boolean checkPhone() {
        boolean result = false;
        // Trimmed as the phone that is sent, so a phone of only spaces is rejected.
        if (mPhone.getText().toString().trim().length() == 0) {
            mErrorMessage.setText(R.string.enter_your_phone_number);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else result = true;
        return result;
    }

    /**
     * Dismisses the progress dialog for every result. On success it stores the token and uid under
     * the same preference keys as sign-in and registers the user with the container. It then opens
     * help and finishes this screen.
     */
    WebCommand.WebCommandResultCallback mSignUpResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand command, final int resultCode) {
            mProcessDialog.dismiss();
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                UserSignupCommand signupCommand = (UserSignupCommand) command;
                mPreferences.edit().putString("talmetro_access_token", signupCommand.getResultUserToken()).putString("talmetro_uid", signupCommand.getResultUID()).apply();
                // The name, email and phone come from the command's stored inputs, not from the
                // text fields, so they match exactly what was sent.
                mDataContainer.addTmpUser(signupCommand.getResultUID(), signupCommand.getInputUserName(), signupCommand.getInputEmail(), signupCommand.getInputPhone(), true, null);

                Intent i = new Intent(SignUpActivity.this, HelpActivity.class);
                startActivity(i);
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.displayErrorMessage(resultCode, mErrorMessage);
                    }
                });
            }
        }
    };

    /**
     * super.onBackPressed finishes this activity; the welcome screen is then started in its place.
     */
    public void onBackPressed() {
        super.onBackPressed();
        backToWelcomeActivity();
    }

    /**
     * Shared by Back and the header's left button. It replaces this screen with the welcome
     * screen.
     */
    private void backToWelcomeActivity() {
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == WelcomeActivity.RESULT_CODE_REJECT_EULA) {
            setResult(WelcomeActivity.RESULT_CODE_REJECT_EULA);
            finish();
        }
    }
}
