package com.talmetro.guardian;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.WebCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LongPollingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final GuardianDBDataContainer mContainer = GuardianDBDataContainer.getInstance(mApp);

    private static void send(WebCommand cmd) {
        AtomicInteger code = new AtomicInteger(1);
        cmd.setCommandResultCallback((c, r) -> code.set(r));
        TalmetroWebServer.getInstance().sendCommand(cmd);
        Support.waitFor("answer to " + cmd.getURL(), () -> code.get() == 0);
    }

    private static DeviceUpdateCommand update(String tag) {
        DeviceUpdateCommand cmd = new DeviceUpdateCommand();
        cmd.setDeviceUUID(tag);
        return cmd;
    }

    private static long lastTime() {
        return AccountsTest.prefs().getLong(Constants.LONG_POLLING_LAST_TIME, 0);
    }

    private static Object command(LongPollingProcess polling) {
        try {
            Field f = LongPollingProcess.class.getDeclaredField("mCommand");
            f.setAccessible(true);
            return f.get(polling);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstPollFullThenIncrementalAndRestartPollsFullAgain() {
        String uid = AccountsTest.signUp(Support.newEmail());
        String tag = "TAG" + System.nanoTime();
        Support.server().seedTag(tag, 1);
        send(new DeviceAddCommand(tag, "Kid", uid, "T}:]", 0));
        DeviceUpdateCommand on = update(tag);
        on.setIsUserWatching(true);
        on.setIsUserConnecting(true);
        send(on);
        LongPollingProcess polling = LongPollingProcess.getInstance(mApp);
        polling.startLongPolling();
        TalmetroUser me = mContainer.findUser(uid);
        Support.waitFor("full poll", () -> me.isOwnedDevice(tag) && me.isWatchedDevice(tag));
        assertTrue(me.isConnectedDevice(tag));
        long first = lastTime();
        assertTrue(first > 0);

        DeviceUpdateCommand off = update(tag);
        off.setIsUserWatching(false);
        send(off);
        DeviceUpdateCommand rename = update(tag);
        rename.setDeviceName("Kiddo");
        send(rename);
        Support.waitFor("incremental poll", () -> "Kiddo".equals(mContainer.findDevice(tag).getName()));
        assertTrue(lastTime() > first);
        assertTrue(me.isWatchedDevice(tag));

        polling.startLongPolling(true);
        Support.waitFor("full poll after restart", () -> !me.isWatchedDevice(tag));
        assertTrue(me.isOwnedDevice(tag) && me.isConnectedDevice(tag));
    }

    @Test
    public void tokenErrorStopsPollingAndOnlyAStoppedPollingStartsWithoutRestart() {
        AccountsTest.signUp(Support.newEmail());
        LongPollingProcess polling = LongPollingProcess.getInstance(mApp);
        polling.startLongPolling();
        Support.waitFor("full poll", () -> lastTime() > 0);
        polling.startLongPolling(false);
        assertTrue(lastTime() > 0);

        String token = TalmetroWebServer.getInstance().getAccessToken();
        TalmetroWebServer.getInstance().setAccessToken("");
        Support.waitFor("stop on -302", () -> command(polling) == null);
        assertNull(TalmetroWebServer.getInstance().getAccessToken());

        TalmetroWebServer.getInstance().setAccessToken(token);
        polling.startLongPolling(false);
        assertNotNull(command(polling));
        Support.waitFor("full poll again", () -> lastTime() > 0);
    }
}
