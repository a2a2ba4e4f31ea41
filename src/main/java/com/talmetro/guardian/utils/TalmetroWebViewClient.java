/*
 * Sends every link a page follows back into the same WebView: loadUrl starts the new page, and
 * returning true tells the WebView that the url has been handled.
 */
package com.talmetro.guardian.utils;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link the page follows inside the WebView instead of handing it to a browser.
 */
public class TalmetroWebViewClient extends WebViewClient {

	public TalmetroWebViewClient(Activity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
