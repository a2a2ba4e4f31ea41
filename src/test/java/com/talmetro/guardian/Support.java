package com.talmetro.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.providers.GuardianDatabaseHelper;
import com.talmetro.guardian.utils.AlarmSoundManager;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.PhotoLoaderManager;
import com.talmetro.server.TalmetroServer;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserSignupCommand;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the replacement server, fresh singletons and waiting on the app's threads. */
public final class Support {
    private static TalmetroServer sServer;
    private static String sUrl;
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
        Object polling = get(LongPollingProcess.class);
        if (polling != null) {
            // an earlier test's polling: stopped, so its late answers and retries are dropped
            synchronized (polling) {
                setField(polling, "mCommand", null);
                setField(polling, "mGeneration", -1);
            }
        }
        for (Class<?> c : new Class<?>[] {GuardianDBDataContainer.class, GuardianDatabaseHelper.class,
                LongPollingProcess.class, PhotoLoaderManager.class, TalmetroWebServer.class, Peripheral.class, AlarmSoundManager.class}) {
            set(c, null);
        }
        Session.setActiveSession(null);
    }

    /** A new account (password "secret1"), stored as the app stores a login; returns its uid once polling made it known. */
    public static String login(Context context, String name) {
        server();
        String[] uid = new String[1];
        TalmetroWebServer.getInstance().signup(newEmail(), "secret1", name, "0911222333", 1,
                (cmd, code) -> uid[0] = code == 0 ? ((UserSignupCommand) cmd).getResultUID() : "");
        waitFor("sign-up", () -> uid[0] != null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("talmetro_uid", uid[0])
                .putString("talmetro_access_token", TalmetroWebServer.getInstance().getAccessToken()).commit();
        LongPollingProcess.getInstance(context).startLongPolling();
        waitFor("first poll", () -> GuardianDBDataContainer.getInstance(context).findUser(uid[0]) != null);
        return uid[0];
    }

    /** Idles the main looper until the condition holds; the web layer answers on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (intent[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(intent[0].getComponent().getClassName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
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
            Field f = c.getDeclaredField(c == AlarmSoundManager.class ? "mSingleton" : "sSingleton");
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
