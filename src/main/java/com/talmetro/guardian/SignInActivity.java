/*
 * Signs a user in by email and password and offers a dialog that sends a password reset request. A
 * valid login runs as a chain of three web commands, each started from the previous one's success
 * callback: login, then user info, then app info. The chain stores the token and uid in default
 * shared preferences and finally starts long polling. The screen moves on only when the data
 * container calls back through mUpdateContainerCallback, which is registered only while the
 * activity is resumed. A shared progress dialog stays up from the first request until that
 * callback fires or a step fails.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppInfoCommand;
import com.talmetro.web.command.UserForgotPasswordCommand;
import com.talmetro.web.command.UserInfoCommand;
import com.talmetro.web.command.UserLoginCommand;
import com.talmetro.web.command.WebCommand;

public class SignInActivity extends Activity {
    public static final String TAG = "SignInActivity";
    /**
     * Passed as the first argument of every LOG.d call here, alongside TAG.
     */
    private static final Class C = SignInActivity.class;
    private HeaderView mHeaderView;
    private InputMethodManager mInputManager;
    private RelativeLayout mRootLayout;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * Shared server singleton. It sends every command on this screen and also receives the access
     * token after login.
     */
    private TalmetroWebServer mTalmetroWebServer;
    private Button mDoneButton;
    private TextView mErrorMessage;
    private TextView mForgotPassword;
    private SharedPreferences mPreferences;
    /**
     * Shown when a request starts. It is dismissed on any failure, by the forgot-password
     * callback, or by mUpdateContainerCallback once the data container finishes.
     */
    private Dialog mProcessDialog;
    /**
     * Application-wide data container. Its finish callback decides when a successful login leaves
     * this screen.
     */
    private GuardianDBDataContainer mDataContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Resources resource = getResources();
        setContentView(R.layout.signin_layout);

        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The progress dialog is built with this activity, not the application context, because it
        // is shown over this window.
        mProcessDialog = Utils.createProcessingProgressDialog(this);

        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        initView(resource);
        setClickListener();

    }

    private void initView(Resources resource) {
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.login));
        mHeaderView.setRightTitle(resource.getString(R.string.next));
        // The header's right button is hidden. Its right title acts as a second done button (see
        // setClickListener).
        mHeaderView.setRightButtonVisibility(View.GONE);
        mRootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mErrorMessage = (TextView) findViewById(R.id.errorMsg);
        mForgotPassword = (TextView) findViewById(R.id.forgotPassword);

        mDoneButton = (Button) findViewById(R.id.done);
    }

    private void setClickListener() {
        mDoneButton.setOnClickListener(mDoneClickListener);
        mHeaderView.setRightTitleOnClickListener(mDoneClickListener);
        // Tapping the background hides the soft keyboard. The password field's window token serves
        // for the whole window, so this also closes a keyboard opened from the email field.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputManager.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            }
        });
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWelcomeActivity();
            }
        });
        // The forgot-password flow builds a new dialog on each tap, with its own email field
        // separate from mEmail.
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier inline error so that only a message from this attempt stays
                // visible.
                mErrorMessage.setVisibility(View.INVISIBLE);

                View inputView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.forgot_password_dialog_layout, null);
                final EditText email = (EditText) inputView.findViewById(R.id.email);
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                builder.setView(inputView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The empty check uses the raw text, so an entry of only spaces is not
                        // caught here. It goes on to the format check, which sees the trimmed,
                        // empty string.
                        if (email.getText().length() == 0) {
                            dialog.dismiss();
                            createEmailEmptyDialog();
                        } else if (Utils.checkEmailFormat(email.getText().toString().trim())) {
                            if (Utils.isNetworkAvailable(getApplicationContext())) {
                                mProcessDialog.show();
                                UserForgotPasswordCommand forgotCommand = new UserForgotPasswordCommand(email.getText().toString().trim());
                                forgotCommand.setCommandResultCallback(mForgotPasswordResultCallback);
                                mTalmetroWebServer.sendCommand(forgotCommand);
                            } else {
                                // Without a network, the error appears inline on the sign-in
                                // screen behind the dialog, not in a dialog of its own.
                                mErrorMessage.setText(R.string.check_network_connect);
                                mErrorMessage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            createEmailFormatErrorDialog();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog signInDialog = builder.create();
                signInDialog.show();
            }
        });
    }

    /**
     * Shared by the done button and the header's right title, so both start the same login. The
     * email and password are read without trimming, unlike the forgot-password path.
     */
    View.OnClickListener mDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mErrorMessage.setVisibility(View.INVISIBLE);

            String mail = mEmail.getText().toString();
            String password = mPassword.getText().toString();

            // && stops at the first failed check, so only one error is shown. If the email check
            // fails, checkPassword never runs and its message cannot replace the email error.
            if (Utils.checkEmailFormat(mail, mErrorMessage) && checkPassword(password)) {
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    mProcessDialog.show();
                    // The progress dialog goes up before the request and stays up through all
                    // three chained commands on success.
                    mTalmetroWebServer.login(mail, password, mSigninResultCallback);
                } else {
                    mErrorMessage.setText(R.string.check_network_connect);
                    mErrorMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Checks length only. Fewer than 6 characters fails and shows the error; for example, "abc12"
     * (5) fails and "abc123" (6) passes. An empty password fails the same way.
     */
    private boolean checkPassword(String password) {
        boolean result = false;
        if (password.length() < 6) {
            mErrorMessage.setText(R.string.incorrect_password);
            mErrorMessage.setVisibility(View.VISIBLE);
        } else result = true;
        return result;
    }

    /**
     * Reports an empty email in the forgot-password dialog. Its only button just dismisses it.
     */
    private void createEmailEmptyDialog() {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setTitle(R.string.error).setMessage(R.string.enter_your_email);
        errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog signInDialog = errorBuilder.create();
        signInDialog.show();
    }

    /**
     * Shown both for a malformed email and for any failed forgot-password result (see
     * mForgotPasswordResultCallback).
     */
    private void createEmailFormatErrorDialog() {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setTitle(R.string.error).setMessage(R.string.do_you_enter_correct_email);
        errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog signInDialog = errorBuilder.create();
        signInDialog.show();
    }

    /**
     * Confirms that the reset request succeeded. Its only button just dismisses it.
     */
    private void createEmailSendSuccessDialog() {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setTitle(R.string.success).setMessage(R.string.please_check_your_mailbox);
        errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog signInDialog = errorBuilder.create();
        signInDialog.show();
    }

    //------------------------------------------------------------------------------------------------
    //for result
    private WebCommand.WebCommandResultCallback mSigninResultCallback = new WebCommand.WebCommandResultCallback() {
        // First step of the login chain. On success it saves the token and uid and gives the token
        // to the shared server. It then requests user info for that uid, sent as a one-element
        // array.
        @Override
        public void execute(WebCommand command, final int resultCode) {
            LOG.d(C, TAG, "mSigninResultCallback resultCode = " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                UserLoginCommand signinCommand = (UserLoginCommand) command;
                String uid = signinCommand.getResultUID();
                String token = signinCommand.getResultUserToken();
                // apply() writes the preferences in the background, so the next request does not
                // wait for the disk.
                mPreferences.edit().putString("talmetro_access_token", token).
                        putString("talmetro_uid", uid).apply();
                UserInfoCommand userInfoCommand = new UserInfoCommand(new String[]{uid});
                // The token is set on the shared server before the user info command is sent, so
                // the server already holds it when the next request goes out.
                mTalmetroWebServer.setAccessToken(token);
                userInfoCommand.setCommandResultCallback(mUserInfoResultCallback);
                mTalmetroWebServer.sendCommand(userInfoCommand);
            } else {
                // UI work goes through runOnUiThread so that it runs on the main thread, whatever
                // thread delivers the result. Failure shows the server's result code inline, not a
                // dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProcessDialog.dismiss();
                        Utils.displayErrorMessage(resultCode, mErrorMessage);
                    }
                });
            }
        }
    };

    private WebCommand.WebCommandResultCallback mUserInfoResultCallback = new WebCommand.WebCommandResultCallback() {
        // Second step. On success it sends an app info command carrying this app's version name.
        // On failure it shows the generic login-failed dialog rather than the result code.
        @Override
        public void execute(WebCommand command, int resultCode) {
            LOG.d(C, TAG, "mUserInfoResultCallback resultCode = " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                AppInfoCommand appInfoCommand = new AppInfoCommand(Utils.getVersionName(getApplicationContext()));
                appInfoCommand.setCommandResultCallback(mAppInfoResultCallback);
                mTalmetroWebServer.sendCommand(appInfoCommand);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProcessDialog.dismiss();
                        Utils.createLoginFailedDialog(SignInActivity.this);
                    }
                });
            }
        }
    };

    /**
     * Third step. It stores the policy flag under "talmetro_key_eula" and starts long polling. It
     * does not navigate; leaving this screen is left to mUpdateContainerCallback.
     */
    private WebCommand.WebCommandResultCallback mAppInfoResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand command, int resultCode) {
            LOG.d(C, TAG, "mAppInfoResultCallback resultCode = " + resultCode + " getResultNeedCheckPolicy =  " + ((AppInfoCommand) command).getResultNeedCheckPolicy());
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                // The flag is read from the command even when the result check fails, because the
                // log line above casts and reads it for every result.
                mPreferences.edit().putBoolean("talmetro_key_eula", ((AppInfoCommand) command).getResultNeedCheckPolicy()).apply();
                LongPollingProcess lpp = LongPollingProcess.getInstance(getApplicationContext());
                // The progress dialog is left showing here on purpose. mUpdateContainerCallback
                // dismisses it once the data container reports completion.
                lpp.startLongPolling();

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProcessDialog.dismiss();
                        Utils.createLoginFailedDialog(SignInActivity.this);
                    }
                });
            }
        }
    };

    private WebCommand.WebCommandResultCallback mForgotPasswordResultCallback = new WebCommand.WebCommandResultCallback() {
        // The progress dialog is dismissed before the result is checked. Success opens the mailbox
        // dialog. Every other result code opens the same dialog as a malformed email.
        @Override
        public void execute(WebCommand command, int resultCode) {
            mProcessDialog.dismiss();
            LOG.d(C, TAG, "mForgotPasswordResultCallback result = " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createEmailSendSuccessDialog();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createEmailFormatErrorDialog();
                    }
                });
            }
        }
    };

    /**
     * The finish callback is registered here and removed in onPause. This screen acts on container
     * updates only while it is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mDataContainer.registerFinishCallback(mUpdateContainerCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataContainer.unregisterFinishCallback(mUpdateContainerCallback);
    }

    private GuardianDBDataContainer.GuardianDBDataContainerCallback mUpdateContainerCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
        // Final step of a successful login. It dismisses the progress dialog, opens the device
        // list and finishes, so Back does not return to sign-in.
        @Override
        public void update() {
            LOG.d(C, TAG, "mUpdateContainerCallback updateFinish");
            mProcessDialog.dismiss();
            Intent i = new Intent(SignInActivity.this, DeviceListActivity.class);
            startActivity(i);
            finish();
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
     * Used by both the header's left button and Back. It finishes this screen so that sign-in is
     * not left on the back stack under the welcome screen.
     */
    private void backToWelcomeActivity() {
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        finish();
    }
}
