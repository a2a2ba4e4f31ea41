package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GettingStartTest {

    /** A finger moving across the row, from one share of its width to another. */
    private static void swipe(ViewGroup list, float from, float to) {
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
        String uid = Support.login(app, "Fay");
        String uuid = UUID.randomUUID().toString();
        Support.server().seedTag(uuid, 1);
        int[] added = {1};
        DeviceAddCommand add = new DeviceAddCommand(uuid, "Kid", uid, "T}:]", 0);
        add.setCommandResultCallback((cmd, code) -> added[0] = code);
        TalmetroWebServer.getInstance().sendCommand(add);
        Support.waitFor("tag added", () -> added[0] == 0);
        LongPollingProcess.getInstance(app).startLongPolling(true);
        Support.waitFor("tag known", () -> GuardianDBDataContainer.getInstance(app).findDevice(uuid) != null);

        DeviceListActivity home = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        GettingStartActivity demo = Support.next(home, GettingStartActivity.class);
        ViewGroup row = (ViewGroup) demo.findViewById(R.id.listView);
        swipe(row, 0.9f, 0.1f);
        assertEquals(app.getString(R.string.dashboard_intro_02), ((TextView) demo.findViewById(R.id.caption)).getText().toString());
        swipe(row, 0.1f, 0.9f);
        ExplanationActivity pages = Support.next(demo, ExplanationActivity.class);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Button done = (Button) pages.findViewById(R.id.done);
        View screen = pages.getWindow().getDecorView();
        for (int i = 0; i < 6; i++) {
            assertEquals(app.getString(HelpTest.PAGES[i]), ((TextView) pages.findViewById(R.id.state)).getText().toString());
            assertEquals(app.getString(i == 5 ? R.string.done : R.string.next), done.getText().toString());
            assertFalse(prefs.getBoolean(GettingStartActivity.TUTORIAL_DISMISSED_KEY, false));
            done.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue(prefs.getBoolean(GettingStartActivity.TUTORIAL_DISMISSED_KEY, false));
        assertTrue(pages.isFinishing());
    }
}
