/*
 * Tests the co-guard flow through the notification popup. A user asks to join a tag, the owner
 * accepts or denies, and answers reach the asker. Also tested: the owner's caring team list and
 * removal of a co-guardian. The static helpers read the UI: the badge count, the popup list, and
 * row messages joined with ";" so whole lists compare as one string. `polledTags` asks the server
 * for an account's full poll to show which tag it can see. `askToCoGuard` runs the request screen
 * to its result dialog. Other tests reuse `popup` and `messages`.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.DashboardTest.open;
import static com.talmetro.guardian.DashboardTest.rows;
import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.container;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.command.DeviceLongInfoCommand;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.TrackerResponseCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /** The count on the notification badge, "" while it is hidden. */
    static String badge(Activity act) {
        // The count is the second child of the notification view group.
        TextView count = (TextView) ((ViewGroup) act.findViewById(R.id.notification)).getChildAt(1);
        // A hidden count reads as "", so an empty badge compares as a string.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Opens the notification popup and returns its list. */
    static ListView popup(Activity act) {
        act.findViewById(R.id.notification).performClick();
        // The popup is the latest popup window the application shows. Its list is looked up inside
        // its content view.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
    }

    static String messages(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every message is followed by ";", so "X;" equals a list of exactly one row.
            s.append(text(list.getChildAt(i), R.id.message)).append(';');
        }
        return s.toString();
    }

    /** The tags the account's own full poll lists. */
    static String polledTags(Accounts u) {
        // An empty uid array asks for the account's whole poll. Only the first tag's name is
        // returned, or "" when there are no devices.
        DeviceLongInfoCommand cmd = new DeviceLongInfoCommand(new String[0]);
        assertEquals(0, u.send(cmd));
        return cmd.getResultDevices() == null ? "" : cmd.getResultDevices()[0].getName();
    }

    @Test
    public void ownerAcceptsOrDeniesJoinRequestsFromNotifications() {
        Accounts a = Accounts.signup("Ann").login(), b = Accounts.signup("Bea"), c = Accounts.signup("Cal");
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        // Waits for the owner's one tag row, so the dashboard has polled before the requests
        // arrive.
        Support.waitFor("row", () -> ((ListView) act.findViewById(R.id.deviceList)).getChildCount() == 1);
        assertEquals(0, b.send(new TrackerJoinCommand(zed)));
        assertEquals(0, c.send(new TrackerJoinCommand(zed)));
        // Two pending join requests show as "2".
        Support.waitFor("badge", () -> badge(act).equals("2"));
        ListView list = popup(act);
        Support.waitFor("requests", () -> messages(list).contains("Bea asks to co-guard Zed.;")
                && messages(list).contains("Cal asks to co-guard Zed.;"));

        // Row order is not fixed, so the requesting user's row index is found by its message.
        int bea = messages(list).startsWith("Bea") ? 0 : 1;
        list.getChildAt(bea).findViewById(R.id.acceptButton).performClick();
        // The accepted request leaves the list, and only the other one remains.
        Support.waitFor("accepted", () -> messages(list).equals("Cal asks to co-guard Zed.;"));
        assertEquals("1", badge(act));
        // Delete denies the remaining request and clears the badge.
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        Support.waitFor("denied", () -> list.getChildCount() == 0);
        assertEquals("", badge(act));

        // Only the accepted user's full poll now lists the tag.
        assertEquals("Zed", polledTags(b));
        assertEquals("", polledTags(c));
        DeviceLongInfoCommand told = new DeviceLongInfoCommand(new String[0]);
        c.send(told);
        // The denied user's first notification must be the answer: type 2, not accepted.
        TalmetroNotification answer = told.getResultNotifications()[0];
        assertEquals(2, answer.getNotifyType());
        assertFalse(answer.isRequestAccept());
    }

    /** Sends a join request from the ask-to-co-guard screen and closes its result dialog. */
    static void askToCoGuard(Activity from, String uuid) {
        // The extras give the tag's uuid, name and owner name that the request screen shows.
        Intent i = new Intent(from, SendRequestActivity.class).putExtra("device_uid", uuid)
                .putExtra("device_name", "Zed").putExtra("device_owner", "Ann");
        SendRequestActivity send = Robolectric.buildActivity(SendRequestActivity.class, i).setup().get();
        assertEquals("Belongs to Ann", text(send, R.id.owner));
        send.findViewById(R.id.yesButton).performClick();
        // The request is sent once the result dialog shows this message. Its positive button must
        // then end the screen with RESULT_OK.
        Support.waitFor("sent", () -> dialog() != null && "Your co-guard request has been sent.".equals(shadowOf(dialog()).getMessage()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertTrue(send.isFinishing());
    }

    @Test
    public void askToCoGuardWaitsForTheOwnersAnswerThenShowsTheTag() {
        // The logged-in account is the one asking, so the dashboard shows the asker's side.
        Accounts a = Accounts.signup("Ann"), b = Accounts.signup("Bea").login();
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        ListView rows = act.findViewById(R.id.deviceList);
        askToCoGuard(act, zed);
        // The waiting notification alone raises the badge to "1".
        Support.waitFor("badge", () -> badge(act).equals("1"));
        ListView list = popup(act);
        Support.waitFor("waiting", () -> messages(list).equals("Your co-guard request is waiting for confirmation.;"));
        // stamped with the wall-clock time in seconds
        assertTrue(Math.abs(container().getNotifications().get(b.uid + "_" + zed).getUpdateTime() - System.currentTimeMillis() / 1000) < 60);

        // Response code 0 approves, as the message awaited next shows.
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 0)));
        Support.waitFor("answer", () -> messages(list).equals("Your request to co-guard Zed was approved.;"));
        // The approved tag appears on the asker's dashboard.
        Support.waitFor("tag", () -> rows(rows).equals("Zed/No one is in charge;"));
    }

    @Test
    public void answersReplaceTheWaitingNotificationAndAReadAnswerStaysReadAfterAFullPoll() {
        Accounts a = Accounts.signup("Ann"), b = Accounts.signup("Bea").login();
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        askToCoGuard(act, zed);
        ListView list = popup(act);
        String waiting = "Your co-guard request is waiting for confirmation.;";
        Support.waitFor("waiting", () -> messages(list).equals(waiting));
        // Response code 1 denies.
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 1)));
        Support.waitFor("denied", () -> messages(list).equals("Your request to co-guard Zed was denied.;"));
        // A second request replaces the denied answer with a new waiting notification.
        askToCoGuard(act, zed);
        Support.waitFor("waiting again", () -> messages(list).equals(waiting));
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 0)));
        Support.waitFor("approved", () -> messages(list).equals("Your request to co-guard Zed was approved.;"));
        // Accepting an answer marks it read and removes it from the popup.
        list.getChildAt(0).findViewById(R.id.acceptButton).performClick();
        Support.waitFor("read", () -> list.getChildCount() == 0 && badge(act).isEmpty());

        // The argument true asks for a full poll. The wait ends once the last-poll time is stored
        // in preferences.
        LongPollingProcess.getInstance(act).startLongPolling(true);
        Support.waitFor("full poll", () -> Support.prefs().getLong(Constants.LONG_POLLING_LAST_TIME, 0) > 0);
        // The full poll must not reset the read flag of the answer under the same uid + "_" + uuid
        // key.
        assertTrue(container().getNotifications().get(b.uid + "_" + zed).getIsRead());
    }

    static String team(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header rows have no delete button and show a title. Member rows show a name, plus "
            // x" when their delete button is visible.
            View row = list.getChildAt(i), delete = row.findViewById(R.id.deleteButton);
            s.append(text(row, delete == null ? R.id.title : R.id.name))
                    .append(delete != null && delete.getVisibility() == View.VISIBLE ? " x;" : ";");
        }
        return s.toString();
    }

    @Test
    public void caringTeamListsOwnerAndCoGuardiansAndTheOwnerRemovesOne() {
        Accounts a = Accounts.signup("Ann").login(), b = Accounts.signup("Bea");
        String zed = a.addTag("Zed");
        assertEquals(0, b.send(new TrackerJoinCommand(zed)));
        // The co-guardian is approved before the dashboard opens.
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 0)));
        DeviceListActivity act = open();
        Support.waitFor("co-guardian", () -> container().findDevice(zed) != null && container().findDevice(zed).isTracker(b.uid));
        // The team screen gets the tag's uuid and the viewing account's uid, here the owner's.
        Intent i = new Intent(act, CaringTeamActivity.class).putExtra("talmetro_key_device_uuid", zed).putExtra("talmetro_key_uid", a.uid);
        ListView list = Robolectric.buildActivity(CaringTeamActivity.class, i).setup().get().findViewById(R.id.listview);
        // Only the co-guardian's row offers deletion. It is the fourth child, after two headers
        // and the owner.
        Support.waitFor("team", () -> team(list).equals("Owner;Ann;Other members;Bea x;"));

        list.getChildAt(3).findViewById(R.id.deleteButton).performClick();
        // Confirms the removal in the dialog the delete button opens.
        click(DialogInterface.BUTTON_POSITIVE);
        Support.waitFor("removed", () -> team(list).equals("Owner;Ann;Other members;"));
        // the container drops the link on its own thread
        Support.waitFor("untracked", () -> !container().findDevice(zed).isTracker(b.uid));
        // The removed user's full poll no longer lists the tag.
        assertEquals("", polledTags(b));
    }

    @Test
    public void aRemovedCoGuardianLosesTheTagAtTheNextPoll() {
        // The logged-in account is the co-guardian, so the removal is watched from that user's
        // dashboard.
        Accounts a = Accounts.signup("Ann"), b = Accounts.signup("Bea").login();
        String zed = a.addTag("Zed");
        assertEquals(0, b.send(new TrackerJoinCommand(zed)));
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 0)));
        DeviceListActivity act = open();
        ListView rows = act.findViewById(R.id.deviceList);
        Support.waitFor("tag", () -> rows(rows).equals("Zed/No one is in charge;"));
        // Response code 2 removes an approved co-guardian.
        assertEquals(0, a.send(new TrackerResponseCommand(zed, b.uid, 2)));
        Support.waitFor("tag gone", () -> rows.getChildCount() == 0);
        // The container drops the tag entirely, not only its row.
        assertNull(container().findDevice(zed));
    }
}
