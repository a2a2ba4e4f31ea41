/*
 * Signs in with Facebook twice with one Facebook id. The first time the id is unknown, so an
 * account is made, its uid and Facebook flag are stored, and the user is taken to help. With
 * preferences cleared, the same id must reach the dashboard and get back the same uid.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void newFacebookIdGetsAnAccountAndHelpThenTheSameIdLogsInToTheDashboard() {
        Support.server();
        // The nano time keeps the id unused, so the first sign-in always makes a new account.
        String fbId = "fb" + System.nanoTime();
        Session.setStandInUser(fbId, "fb-token-" + fbId);
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
        first.get().findViewById(R.id.fbSignin).performClick();
        Support.next(first.get(), HelpActivity.class);
        SharedPreferences prefs = Support.prefs();
        String uid = prefs.getString("talmetro_uid", "");
        assertNotEquals("", uid);
        assertTrue(prefs.getBoolean("talmetro_connect_facebook", false));
        assertTrue(Support.container().findUser(uid) != null);
        first.pause().stop().destroy();

        // Clearing the stored uid makes the second sign-in go through Facebook again and not
        // through a saved login.
        prefs.edit().clear().commit();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        again.findViewById(R.id.fbSignin).performClick();
        Support.next(again, DeviceListActivity.class);
        assertEquals(uid, prefs.getString("talmetro_uid", ""));
    }
}
