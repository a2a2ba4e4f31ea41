// The start example run by the README's start command: replacement server, launcher activity, screen texts.
package com.talmetro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetro.guardian.LandingPageActivity;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.server.TalmetroServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start, as the host would do it: starts the replacement server, points the app at it, launches
 * the manifest's launcher activity with TalmetroApplication, lets the splash run and prints the
 * screen that follows with its visible texts. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TalmetroApplication.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        TalmetroServer server = new TalmetroServer();
        System.setProperty("talmetro.server", server.start(0));
        Activity screen = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                break;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
