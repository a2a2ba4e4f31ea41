/*
 * Drives a first launch with no user logged in: builds LandingPageActivity, checks that the
 * container reports the locale as not in China, runs the main looper ahead, then builds
 * WelcomeActivity from the intent the landing screen sent and counts four intro pages in its
 * pager.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.talmetro.guardian.providers.GuardianDBDataContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutLoginShowsWelcomeAndItsIntroPages() {
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        assertEquals(GuardianDBDataContainer.LOCALE_NOT_IN_CHINA, Support.container().getLocaleStatus());
        // Runs the main looper's tasks due within one second of its clock, so delayed work of the
        // landing screen is done before the started intent is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(4, ((ViewPager) welcome.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
