/*
 * Follows a user's first tag from the dashboard into the demo row, where a swipe either way
 * advances the captions and a closing swipe opens the six explanation pages. The pages are scaled
 * in AsyncTasks; holding those tasks shows that the explanation opens only after scaling and only
 * once, however often the row is closed. It also checks that recreating the explanation screen
 * leaves the shared static bitmaps usable, and that the dismissed flag is set only by the last
 * button.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GettingStartTest {

    /** A finger moving across the row, from one share of its width to another. */
    private static void swipe(ViewGroup list, float from, float to) {
        // Sends down, two moves and up 50 ms apart at fractions of the row's width, level with the
        // middle of its first child, then runs the main looper so the row settles.
        long t = SystemClock.uptimeMillis();
        float w = list.getWidth(), y = list.getChildAt(0).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2 * w, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to * w, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to * w, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstTagOpensTheDemoRowThenTheSixStatePagesAndDoneSetsTheFlag() {
        Application app = RuntimeEnvironment.getApplication();
        Accounts fay = Accounts.signup("Fay").login();
        fay.poll(fay.addTag("Kid"));
        DeviceListActivity home = DashboardTest.open();
        List<Runnable> scaling = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the page scaling stays pending until the
        // list is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(scaling::add);
        GettingStartActivity demo = Support.next(home, GettingStartActivity.class);
        ViewGroup row = (ViewGroup) demo.findViewById(R.id.listView);
        swipe(row, 0.9f, 0.1f);
        assertEquals(app.getString(R.string.dashboard_intro_02), Support.text(demo, R.id.caption));
        swipe(row, 0.1f, 0.9f);
        // closed twice before the pages are scaled: the explanation waits for them, and opens once
        swipe(row, 0.9f, 0.1f);
        swipe(row, 0.1f, 0.9f);
        // No activity may start while scaling is pending, even though the row has been closed
        // twice.
        assertNull(shadowOf(demo).getNextStartedActivity());
        scaling.forEach(Runnable::run);
        ExplanationActivity pages = Support.next(demo, ExplanationActivity.class);
        // Running the held tasks starts the explanation exactly once.
        assertNull(shadowOf(demo).getNextStartedActivity());
        // a rotation rebuilds the screen with the same pages
        Robolectric.buildActivity(ExplanationActivity.class).setup().recreate();
        // The bitmap is a static shared by the screens, so rebuilding one screen must not recycle
        // it.
        assertFalse(GettingStartActivity.mExplanBitmap01.isRecycled());

        SharedPreferences prefs = Support.prefs();
        Button done = (Button) pages.findViewById(R.id.done);
        View screen = pages.getWindow().getDecorView();
        for (int i = 0; i < 6; i++) {
            assertEquals(app.getString(HelpTest.PAGES[i]), Support.text(pages, R.id.state));
            assertEquals(app.getString(i == 5 ? R.string.done : R.string.next), done.getText().toString());
            // The flag stays false on every page, the last included, until its button is pressed.
            assertFalse(prefs.getBoolean(GettingStartActivity.TUTORIAL_DISMISSED_KEY, false));
            done.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Draws the whole window after each step, so a page drawing a recycled bitmap would
            // throw here.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(prefs.getBoolean(GettingStartActivity.TUTORIAL_DISMISSED_KEY, false));
        assertTrue(pages.isFinishing());
    }
}
