/*
 * Shows the license agreement page in a WebView and returns a result to its caller. OK is enabled
 * only while the agree box is checked and finishes with RESULT_OK; Cancel, the header's left
 * button and Back all open one confirmation dialog whose OK finishes with the reject code from
 * WelcomeActivity. Dismissing that dialog leaves the agreement open.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroWebChromeClient;
import com.talmetro.guardian.utils.TalmetroWebViewClient;
import com.talmetro.web.TalmetroWebServer;

public class EulaActivity extends Activity {
	private WebView mWebView;
	private TalmetroWebViewClient mWebViewClient;
	private TalmetroWebChromeClient mWebChromeClient;
	private TalmetroWebServer mTalmetroWebServer;
	private SharedPreferences mPreferences;
	private CheckBox mAgree;
	private HeaderView mHeaderView;
	private Button mOkButton, mCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);
		mWebViewClient = new TalmetroWebViewClient(this);
		mWebChromeClient = new TalmetroWebChromeClient(this);
		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mWebView = (WebView) findViewById(R.id.webView);
		mHeaderView = (HeaderView) findViewById(R.id.header);
		mHeaderView.setTitle(R.string.eula);
		mAgree = (CheckBox) findViewById(R.id.agree);
		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadUrl("http://guardian.example/main/private");
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Enabling and recoloring change together, so the OK button looks disabled exactly when it
		// ignores taps.
		mAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mOkButton.setEnabled(true);
					mOkButton.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					mOkButton.setEnabled(false);
					mOkButton.setTextColor(getResources().getColor(
							R.color.cancel_button_color));
				}

			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createExitDialog();
			}
		});
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result must be set before finish so the caller receives RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
				overridePendingTransition(R.anim.bottom_to_up_enter,
						R.anim.up_to_bottom_exit);
			}
		});
		mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createExitDialog();
			}
		});
	}

	/**
	 * Back does not close the screen directly; it goes through the same confirmation as Cancel.
	 */
	@Override
	public void onBackPressed() {
		createExitDialog();
	}

	private void createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning)
				.setMessage(R.string.this_will_leave_app)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// The negative button only closes the dialog, so the user stays on the
							// agreement.
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// result code telling the caller the EULA was declined
								setResult(WelcomeActivity.RESULT_CODE_REJECT_EULA);
								// Finishing right after setResult delivers the reject code to the
								// caller.
								finish();
							}
						});
		builder.create().show();
	}
}
