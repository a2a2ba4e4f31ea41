/*
 * Covers the help pager, the profile photo screen that follows it, and their way to the dashboard.
 * The six pages are checked in order by the text of the fragment the pager holds at each index and
 * by the button label. The photo screen is checked with a photo, skipped before the account
 * exists, and rebuilt while the camera runs.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.talmetro.guardian.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /** The state each tutorial and explanation page tells of. */
    static final int[] PAGES = {R.string.get_start_offduty, R.string.get_start_connected, R.string.get_start_toofar,
            R.string.get_start_signal_lost, R.string.get_start_missing, R.string.get_start_signal_found};

    @Test
    public void newUserReadsTheSixPagesThenTakesAProfilePhotoAndReachesTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts bo = Accounts.signup("Bo").login().poll();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        Button next = (Button) help.findViewById(R.id.next);
        for (int i = 0; i < PAGES.length; i++) {
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<index>", so
            // this finds the page at index i.
            String page = shadowOf(help.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView()).innerText();
            assertTrue(page, page.contains(app.getString(PAGES[i])));
            // Only the sixth page labels the button Done.
            assertEquals(app.getString(i == 5 ? R.string.done : R.string.next), next.getText().toString());
            next.performClick();
        }
        AddPhotoActivity photo = Support.next(help, AddPhotoActivity.class);
        photo.findViewById(R.id.photo).performClick();
        ProfileTest.pickPhoto(photo, true);
        photo.findViewById(R.id.rightTitle).performClick();
        Support.next(photo, DeviceListActivity.class);
        // After the photo is taken and the dashboard opens, the account's photo URL must pass the
        // app's validity check.
        assertTrue(Utils.isValidPhotoUrl(ProfileTest.me(bo).getPhotoUrl()));
    }

    @Test
    public void skippingThePhotoGoesOnOnceTheNewUserIsKnown() {
        AddPhotoActivity photo = Robolectric.buildActivity(AddPhotoActivity.class).setup().get();
        photo.findViewById(R.id.rightTitle).performClick();
        ShadowLooper.idleMainLooper();
        // Skipping before any account exists starts nothing.
        assertNull(shadowOf(photo).getNextStartedActivity());
        Accounts.signup("Cy").login().poll();
        // Once the account is made and polled, the pending skip goes on to the dashboard without
        // another tap.
        Support.next(photo, DeviceListActivity.class);
    }

    @Test
    public void aCameraShotReachesTheCropAfterThePhotoScreenIsRebuilt() throws Exception {
        ActivityController<AddPhotoActivity> c = Robolectric.buildActivity(AddPhotoActivity.class).setup();
        c.get().findViewById(R.id.photo).performClick();
        // rebuilt while the camera runs, as under memory pressure
        c.recreate();
        ProfileTest.pickPhoto(c.get(), true);
    }
}
