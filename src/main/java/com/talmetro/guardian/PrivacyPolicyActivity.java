/*
 * Shows the privacy policy page in a WebView with JavaScript and automatic image loading, under a
 * header whose left button closes the screen. While it is in the foreground, it listens for the
 * app's alert-dialog broadcast and hands each alert to the application object to display. Back
 * steps through the WebView's history before leaving.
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
import android.webkit.WebView;

import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.TalmetroWebChromeClient;
import com.talmetro.guardian.utils.TalmetroWebViewClient;
import com.talmetro.guardian.utils.Utils;

public class PrivacyPolicyActivity extends Activity {

	private WebView mWebView;
	private TalmetroWebViewClient mBLWebViewClient;
	private TalmetroWebChromeClient mBLWebChromeClient;
	private Dialog mProcessDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mProcessDialog = Utils.createProcessingProgressDialog(this);

		Resources resource = getResources();

		setContentView(R.layout.policy_layout);

		mWebView = (WebView) findViewById(R.id.policyWebView);

		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("https://company.example/main/private");

		mBLWebViewClient = new TalmetroWebViewClient(this);

		mWebView.setWebViewClient(mBLWebViewClient);

		mBLWebChromeClient = new TalmetroWebChromeClient(this);
		
		mWebView.setWebChromeClient(mBLWebChromeClient);

		HeaderView headerView = (HeaderView) findViewById(R.id.header);
		headerView.setTitle(resource.getString(R.string.privacy_policy));
		headerView.setLeftButtonImage(R.drawable.bar_menu_white_button);
		headerView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the alert type from the intent extras, so the sender must include them. A Bluetooth
	 * scan failure gets its own dialog; any other type is shown with the device name and UUID from
	 * the extras.
	 */
	private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(mIntent
					.getAction())) {
				TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();

				int state = mIntent.getExtras().getInt(
						"talmetro_key_device_alert_type");

				// alert type 3: Bluetooth failure
				if (state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
					talmetroApp.setBTFailedDialog(PrivacyPolicyActivity.this);
				} else {
					String name = mIntent.getExtras().getString(
							"talmetro_key_device_name");

					String uuid = mIntent.getExtras().getString(
							"talmetro_key_device_uuid");

					talmetroApp.setDialog(PrivacyPolicyActivity.this, state, name,
							uuid);
				}
				talmetroApp.showDialog();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so alerts are only shown while this
		// screen is visible. The two calls must stay paired, since unregistering a receiver that
		// is not registered throws.
		Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mAlertBroadcast);
	}

	@Override
	public void onBackPressed() {
		// Back first returns to earlier pages opened inside the WebView; only at the first page
		// does it close the activity.
		if (mWebView != null && mWebView.canGoBack() == true) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

}
