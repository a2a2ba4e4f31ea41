/*
 * Checks the app's long-polling loop against the server through the container it fills and the
 * time it stores after each answer. The first poll after a start is full, later ones bring only
 * changes, and a restart polls in full again. A token error stops the loop and clears the token,
 * and only a stopped loop starts again without a restart.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.Support.container;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.TrackerResponseCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LongPollingTest {
    /**
     * The instance comes from getInstance with the application, so each test drives the app's
     * polling loop, not a private copy.
     */
    private final LongPollingProcess mPolling = LongPollingProcess.getInstance(RuntimeEnvironment.getApplication());

    private static long lastTime() {
        // Reads 0 until a poll has been stored.
        return Support.prefs().getLong(Constants.LONG_POLLING_LAST_TIME, 0);
    }

    @Test
    public void firstPollFullThenIncrementalAndRestartPollsFullAgain() {
        Accounts a = Accounts.signup("Ann").login();
        String tag = a.addTag("Kid");
        DeviceUpdateCommand on = update(tag);
        // Both watching and connecting are on before the first poll, so the full answer must set
        // owned, watched and connected.
        on.setIsUserWatching(true);
        on.setIsUserConnecting(true);
        assertEquals(0, a.send(on));
        mPolling.startLongPolling();
        // the poll's time is stored just after the container took its answer
        Support.waitFor("full poll", () -> container().findUser(a.uid) != null && container().findUser(a.uid).isOwnedDevice(tag)
                && container().findUser(a.uid).isWatchedDevice(tag) && lastTime() > 0);
        TalmetroUser me = container().findUser(a.uid);
        assertTrue(me.isConnectedDevice(tag));
        long first = lastTime();
        assertTrue(first > 0);

        DeviceUpdateCommand off = update(tag);
        off.setIsUserWatching(false);
        // Watching is turned off before the rename, but the incremental poll that brings the new
        // name leaves the watched flag set on the same user object.
        assertEquals(0, a.send(off));
        DeviceUpdateCommand rename = update(tag);
        rename.setDeviceName("Kiddo");
        assertEquals(0, a.send(rename));
        Support.waitFor("incremental poll", () -> "Kiddo".equals(container().findDevice(tag).getName()) && lastTime() > first);
        assertTrue(lastTime() > first);
        assertTrue(me.isWatchedDevice(tag));

        // Restarting polls in full, which clears the watched flag on that same user object while
        // it stays owned and connected.
        mPolling.startLongPolling(true);
        Support.waitFor("full poll after restart", () -> !me.isWatchedDevice(tag));
        assertTrue(me.isOwnedDevice(tag) && me.isConnectedDevice(tag));
    }

    @Test
    public void theFirstPollKeepsTheOwnerAndCoGuardianOfASharedTag() {
        Accounts a = Accounts.signup("Ann").login(), c = Accounts.signup("Cal"), d = Accounts.signup("Dan");
        String pip = c.addTag("Pip");
        // Two users ask to co-guard and the owner accepts both, so the first poll must hold owner
        // and co-guardians.
        assertEquals(0, a.send(new TrackerJoinCommand(pip)) + c.send(new TrackerResponseCommand(pip, a.uid, 0))
                + d.send(new TrackerJoinCommand(pip)) + c.send(new TrackerResponseCommand(pip, d.uid, 0)));
        mPolling.startLongPolling();
        Support.waitFor("full poll", () -> lastTime() > 0);
        TalmetroUser cal = container().findUser(c.uid), dan = container().findUser(d.uid);
        assertTrue(cal.isOwnedDevice(pip) && dan.isTrackedDevice(pip));
        // Both the owner and the co-guardian must be in the container's user list, not only in the
        // tag's links.
        assertTrue(container().getUsers().containsAll(List.of(cal, dan)));
    }

    @Test
    public void tokenErrorStopsPollingAndOnlyAStoppedPollingStartsWithoutRestart() {
        Accounts a = Accounts.signup("Ann").login();
        mPolling.startLongPolling();
        Support.waitFor("full poll", () -> lastTime() > 0);
        // A start without restart while polling runs leaves the stored time in place.
        mPolling.startLongPolling(false);
        assertTrue(lastTime() > 0);

        // The empty token makes the server answer -302, which must clear the loop's command and
        // the stored token.
        TalmetroWebServer.getInstance().setAccessToken("");
        Support.waitFor("stop on -302", () -> Support.field(mPolling, "mCommand") == null);
        assertNull(TalmetroWebServer.getInstance().getAccessToken());

        TalmetroWebServer.getInstance().setAccessToken(a.token);
        // With the token back, the stopped loop starts without a restart, setting its command at
        // once and then polling in full.
        mPolling.startLongPolling(false);
        assertNotNull(Support.field(mPolling, "mCommand"));
        Support.waitFor("full poll again", () -> lastTime() > 0);
    }
}
