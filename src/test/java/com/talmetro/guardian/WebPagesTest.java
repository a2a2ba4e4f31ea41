/*
 * Logs a user in, opens the dashboard and checks each web page: the EULA in its own activity, the
 * FAQ with a link click kept inside its view, the shop inside the dashboard, and the privacy
 * policy started from a drawer page's button, each loading its URL through a
 * TalmetroWebViewClient.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.talmetro.guardian.utils.TalmetroWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Checks the view's last loaded URL and its client, then returns the view for further checks.
     */
    private static WebView page(Activity shown, int id, String url) {
        WebView web = (WebView) shown.findViewById(id);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof TalmetroWebViewClient);
        return web;
    }

    @Test
    public void faqPrivacyShopAndEulaPagesLoadInTheirWebView() {
        Accounts.signup("Eve").login().poll();
        Support.prefs().edit().putBoolean("talmetro_key_eula", true).commit();
        DeviceListActivity home = DashboardTest.open();
        page(Support.next(home, EulaActivity.class), R.id.webView, "http://guardian.example/main/private");

        WebView faq = page(Support.next(ProfileTest.drawer(home, 4), FAQActivity.class), R.id.webView, "https://vendor.example/faq");
        // The client answers true and loads the link itself, so the FAQ view's last URL becomes
        // the tag page.
        assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "https://vendor.example/faq/tags"));
        assertEquals("https://vendor.example/faq/tags", shadowOf(faq).getLastLoadedUrl());

        page(ProfileTest.drawer(home, 2), R.id.shopWebView, "https://store.example/shop");
        ProfileTest.drawer(home, 1).findViewById(R.id.policy).performClick();
        page(Support.next(home, PrivacyPolicyActivity.class), R.id.policyWebView, "https://company.example/main/private");
    }
}
