/*
 * Helpers for the Robolectric tests in this package. server keeps one replacement TalmetroServer
 * per class loader and writes its URL into the talmetro.server system property on every call, and
 * resetSingletons clears the app's static singletons by reflection; TestApp.onCreate calls both,
 * reset first, before the application starts. waitFor, started and next drive the main looper
 * while other threads answer, and follow the activities an activity starts. The rest read and fill
 * text views, press dialog buttons and reach private fields.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.providers.GuardianDatabaseHelper;
import com.talmetro.guardian.utils.AlarmSoundManager;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.PhotoLoaderManager;
import com.talmetro.server.TalmetroServer;
import com.talmetro.web.TalmetroWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the replacement server, fresh singletons, waiting on the app's threads and reading its screens. */
public final class Support {
    /**
     * Null until the first server call; static, so each sandbox's class loader has its own.
     */
    private static TalmetroServer sServer;
    /**
     * The URL that start returned, kept so every server call can write the property again.
     */
    private static String sUrl;
    /**
     * Makes newEmail unique when two calls see the same nanoTime.
     */
    private static final AtomicInteger sCount = new AtomicInteger();

    private Support() {
    }

    /** The replacement server of this class loader (sandbox), started once; talmetro.server points the app at it. */
    public static synchronized TalmetroServer server() {
        if (sServer == null) {
            try {
                sServer = new TalmetroServer();
                sUrl = sServer.start(0);
                sServer.setPollTimeout(3000);
            } catch (java.io.IOException e) {
                // The IOException from start leaves as an unchecked exception, so TestApp.onCreate
                // and the test fail at once.
                throw new IllegalStateException(e);
            }
        }
        // each Robolectric sandbox has its own server, and the property is the JVM's
        System.setProperty("talmetro.server", sUrl);
        return sServer;
    }

    /** An email no other test has used. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "x" + sCount.incrementAndGet() + "@mail.example";
    }

    static void resetSingletons() {
        // Read before the loop below, which nulls sSingleton and would leave nothing to stop.
        Object polling = get(LongPollingProcess.class);
        if (polling != null) {
            // an earlier test's polling: stopped, so its late answers and retries are dropped
            synchronized (polling) {
                setField(polling, "mCommand", null);
                setField(polling, "mGeneration", -1);
            }
        }
        // Each class's static singleton field is set to null; a field that is missing or renamed
        // throws IllegalStateException, which fails every test when TestApp starts.
        for (Class<?> c : new Class<?>[] {GuardianDBDataContainer.class, GuardianDatabaseHelper.class,
                LongPollingProcess.class, PhotoLoaderManager.class, TalmetroWebServer.class, Peripheral.class, AlarmSoundManager.class}) {
            set(c, null);
        }
        // The active Facebook session is static too and would carry one test's login into the
        // next.
        Session.setActiveSession(null);
        // an earlier test's container thread that queries between tests makes the provider without an application
        ShadowContentResolver.reset();
    }

    /** Idles the main looper until the condition holds; the web layer answers on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper runs before each check, so callbacks already posted count from the first
            // round, and the condition is tried at least once before the timeout.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short sleep gives the other threads time to post their answers between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and checks that it is the expected one. */
    public static Intent started(Activity from, Class<? extends Activity> expected) {
        // A one-element array lets the lambda hand the intent out.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each intent is seen
        // once, and an earlier start of some other activity is what gets compared and fails.
        waitFor(expected.getSimpleName(), () -> (intent[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(intent[0].getComponent().getClassName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return intent[0];
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static GuardianDBDataContainer container() {
        return GuardianDBDataContainer.getInstance(RuntimeEnvironment.getApplication());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Types the texts into the fields: id, text, id, text... */
    static void fill(Activity a, Object... idText) {
        // Arguments go in pairs, as in fill(a, id1, "Ann", id2, "secret1"); an odd count throws
        // ArrayIndexOutOfBoundsException on the last id, and an id that is not an Integer throws
        // ClassCastException.
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest alert dialog and lets the main looper run. */
    static void click(int button) {
        // The button number is one of the DialogInterface BUTTON constants; with no alert dialog
        // shown yet, dialog() gives null and this throws NullPointerException.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only in the object's own class, so a field declared in a
            // superclass is not found and IllegalStateException follows.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> c) {
        try {
            Field f = c.getDeclaredField("sSingleton");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> c, Object value) {
        try {
            // AlarmSoundManager's static singleton field is named mSingleton; every other class's
            // is sSingleton.
            Field f = c.getDeclaredField(c == AlarmSoundManager.class ? "mSingleton" : "sSingleton");
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
