/*
 * Checks that the data layer container, `GuardianDBDataContainer`, saves what it polled and
 * restores it after a restart. It also checks that it lists entries added before any poll. `dump`
 * turns a container's view of given users, tags and all notifications into one string, so two
 * containers compare with one `assertEquals`. The restart test builds relations on the server,
 * lets a dashboard poll them, and marks one notification read. It then resets the singletons,
 * waits for the old container's thread to idle, and calls its private save by reflection before a
 * fresh container loads.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.SharingTest.messages;
import static com.talmetro.guardian.SharingTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.TrackerResponseCommand;
import com.talmetro.web.command.UserUpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Sorts into a `TreeSet` so relation lists compare regardless of order and duplicates. Users
     * become their UID, other entries must be Strings, and null gives "[]".
     */
    private static String sorted(List<?> list) {
        TreeSet<String> s = new TreeSet<>();
        for (Object o : list == null ? List.of() : list) {
            s.add(o instanceof TalmetroUser ? ((TalmetroUser) o).getUID() : (String) o);
        }
        return s.toString();
    }

    /** What the data layer keeps of these users and tags, and all its notifications. */
    static String dump(GuardianDBDataContainer c, List<String> uids, List<String> uuids) {
        // Fields are added in a fixed order per user, tag and notification. Each uid and uuid must
        // be known to the container, or the getter calls fail on null.
        List<Object> out = new ArrayList<>();
        for (String uid : uids) {
            TalmetroUser u = c.findUser(uid);
            out.addAll(Arrays.asList(uid, u.getName(), u.getEmergencyEmail(), u.getEmergencyPhone(), u.getPhotoUrl(), u.getIsMe(),
                    sorted(u.getOwnedDeviceId()), sorted(u.getTrackedDeviceId()), sorted(u.getWatchDeviceId()), sorted(u.getConnectedDeviceId())));
        }
        for (String uuid : uuids) {
            TalmetroGuardianWebInfo d = c.findDevice(uuid);
            out.addAll(Arrays.asList(uuid, d.getName(), d.getPinCode(), d.getPhotoUrl(), d.getType(), d.getMissingState(), d.isDuty(),
                    d.getWarningRssi(), d.getOwner().getUID(), sorted(d.getTrackers()), sorted(d.getWatchers()), sorted(d.getConnector()),
                    sorted(d.getReporters())));
        }
        // Copying into a `TreeMap` orders notifications by key, such as uid + "_" + uuid, so both
        // containers list them alike.
        for (TalmetroNotification n : new TreeMap<>(c.getNotifications()).values()) {
            out.addAll(Arrays.asList(n.getNotifyType(), n.getDeviceUUID(), n.getDeviceName(), n.getDeviceOwnerName(), n.getRequestUUID(),
                    n.getRequestName(), n.isRequestAccept(), n.getUpdateTime(), n.getIsResponded(), n.getIsRead()));
        }
        return out.toString();
    }

    @Test
    public void usersTagsRelationsAndNotificationsAreKeptAcrossARestart() throws Exception {
        // Only the first account is logged in; the others act only through the server.
        Accounts a = Accounts.signup("Ann").login(), b = Accounts.signup("Bea"), c = Accounts.signup("Cal"), d = Accounts.signup("Dan");
        String zed = a.addTag("Zed"), pip = c.addTag("Pip");
        UserUpdateCommand contact = new UserUpdateCommand();
        contact.setEmergencyEmail("help@mail.example");
        contact.setEmergencyPhone("0987654321");
        DeviceUpdateCommand missing = update(zed), with = update(zed);
        missing.setMissingState(1);
        with.setIsUserConnecting(true);
        // The sends run in this order, so each join precedes its response. The assertion needs
        // their codes to sum to zero. The last join stays unanswered and becomes one of the two
        // notifications awaited below.
        assertEquals(0, a.send(contact) + b.send(new TrackerJoinCommand(zed)) + a.send(new TrackerResponseCommand(zed, b.uid, 0))
                + b.send(with) + a.send(missing) + a.send(new TrackerJoinCommand(pip)) + c.send(new TrackerResponseCommand(pip, a.uid, 0))
                + d.send(new TrackerJoinCommand(zed)));

        ActivityController<DeviceListActivity> dashboard = Robolectric.buildActivity(DeviceListActivity.class).setup();
        GuardianDBDataContainer old = Support.container();
        // Waits until the poll reflects every relation: both tags, reporter, connector and watcher
        // on the first tag, and two notifications.
        Support.waitFor("everything polled", () -> old.findDevice(pip) != null && old.findDevice(zed) != null
                && old.findDevice(zed).isReporter(a.uid) && old.findDevice(zed).isConnector(b.uid) && old.findDevice(zed).isWatcher(a.uid)
                && old.getNotifications().size() == 2);
        ListView list = popup(dashboard.get());
        Support.waitFor("answer", () -> messages(list).contains("Your request to co-guard Pip was approved."));
        // Row order is not fixed. The answer row is the one starting "Your", and the other row is
        // the pending request.
        list.getChildAt(messages(list).startsWith("Your") ? 0 : 1).findViewById(R.id.acceptButton).performClick();
        // Clicking accept on the answer marks it read, under its uid + "_" + uuid key.
        Support.waitFor("read", () -> old.getNotifications().get(a.uid + "_" + pip).getIsRead());
        dashboard.pause().stop().destroy();

        // The old data layer stops: no more polls; once its thread sleeps it saves what it holds a last time.
        Support.resetSingletons();
        // Reads the private thread field of the old container by reflection.
        Thread writer = (Thread) Support.field(old, "mProcessThread");
        // The thread counts as idle when it is in `TIMED_WAITING` with `sleep` as its top frame,
        // so the forced save below does not overlap its own work.
        Support.waitFor("old data layer idle", () -> writer.getState() == Thread.State.TIMED_WAITING
                && "sleep".equals(writer.getStackTrace()[0].getMethodName()));
        // The private save is called directly, so the database holds the old container's last
        // state before the fresh one reads it.
        Method backup = GuardianDBDataContainer.class.getDeclaredMethod("backupToDB");
        backup.setAccessible(true);
        backup.invoke(old);

        // The account whose join is still pending is left out of the comparison.
        List<String> uids = List.of(a.uid, b.uid, c.uid), uuids = List.of(zed, pip);
        // After the reset, `container()` yields a new instance that must load from the database,
        // since it has not polled.
        GuardianDBDataContainer fresh = Support.container();
        Support.waitFor("loaded", () -> fresh.findDevice(pip) != null);
        // The fresh container's monitor is held while dumping, so a thread that locks on it cannot
        // change it mid-read.
        synchronized (fresh) {
            assertEquals(dump(old, uids, uuids), dump(fresh, uids, uuids));
        }
    }

    @Test
    public void aUserOrTagAddedBeforeThePollIsListed() {
        Accounts a = Accounts.signup("Ann").login();
        GuardianDBDataContainer c = Support.container();
        // Added before any poll, marked as the current user, with no photo.
        c.addTmpUser(a.uid, "Ann", a.email, "0912345678", true, null);
        Support.waitFor("user", () -> c.findUser(a.uid) != null);
        // A tag with uuid "1234" and name "Kid", added before any poll.
        c.addTmpDevice("1234", "T}:]", "Kid", 1, -80, null);
        Support.waitFor("tag", () -> c.findDevice("1234") != null);
        // The lists must hold the very objects that the find methods return.
        assertTrue(c.getUsers().contains(c.findUser(a.uid)) && c.getDevices().contains(c.findDevice("1234")));
    }
}
