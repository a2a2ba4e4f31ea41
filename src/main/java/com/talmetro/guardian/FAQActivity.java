/*
 * Shows a help page from the web in a WebView under a header whose left button closes the screen.
 * JavaScript and image loading are switched on, and the app's own web and chrome clients handle
 * the page events. Back steps through the web history before it leaves the screen. While the
 * screen is resumed, a receiver turns alert broadcasts into dialogs through the application
 * object.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.TalmetroWebChromeClient;
import com.talmetro.guardian.utils.TalmetroWebViewClient;
import com.talmetro.guardian.utils.Utils;

public class FAQActivity extends Activity {
	private WebView mWebView = null;
	private TalmetroWebViewClient mBLWebViewClient = null;
	private TalmetroWebChromeClient mBLWebChromeClient = null;
	private HeaderView mHeaderView = null;

	/**
	 * A Bluetooth scan failure gets a dialog with no device details; any other alert type carries
	 * the device name and uuid from the extras into the dialog before the application shows it.
	 */
	private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"
					.equals(mIntent.getAction())) {
				TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();
				int state = mIntent.getExtras().getInt(
						"talmetro_key_device_alert_type");
				if(state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL){
					talmetroApp.setBTFailedDialog(FAQActivity.this);
				}else{
					String name = mIntent.getExtras().getString(
							"talmetro_key_device_name");
					String uuid = mIntent.getExtras().getString(
							"talmetro_key_device_uuid");
					talmetroApp.setDialog(FAQActivity.this, state, name, uuid);
				}
				talmetroApp.showDialog();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

		mHeaderView = (HeaderView) findViewById(R.id.header);
		mHeaderView.setTitle(R.string.faq);
		mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Both clients are built with this activity as their argument and installed before
		// loadUrl, so they handle the very first page load.
		mBLWebViewClient = new TalmetroWebViewClient(this);
		mBLWebChromeClient = new TalmetroWebChromeClient(this);
		mWebView.setWebChromeClient(mBLWebChromeClient);
		mWebView.setWebViewClient(mBLWebViewClient);
		mWebView.loadUrl("https://vendor.example/faq");
	}

	/**
	 * Back first walks the WebView's history, so after following two links it takes two presses to
	 * return to the start page and a third to leave the screen.
	 */
	public void onBackPressed() {
		if ((mWebView != null) && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration made in onResume; the two calls must stay paired because
		// unregistering a receiver that is not registered throws.
		unregisterReceiver(mAlertBroadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
	}
}
