/*
 * Shows a non-cancelable horizontal progress dialog while a WebView loads a page and forwards the
 * same progress to the activity's window progress bar. The activity is held weakly, and the dialog
 * closes when progress reaches 100.
 */
package com.talmetro.guardian.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class TalmetroWebChromeClient extends WebChromeClient {

	private final WeakReference<Activity> mActivityRef;
	private ProgressDialog mProgressDialog;


	public TalmetroWebChromeClient(Activity activity) {
		mActivityRef = new WeakReference<Activity>(activity);
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		mProgressDialog.show();
		// Resetting to 0 and then adding the reported value sets the bar to exactly that value.
		mProgressDialog.setProgress(0);
		// Activity progress runs from 0 to 10000, so page progress is scaled by 100; 50 percent
		// becomes 5000.
		mActivityRef.get().setProgress(progress * 100);
		mProgressDialog.incrementProgressBy(progress);
		// The dialog closes at 100; any later progress report shows it again.
		if (progress == 100) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
