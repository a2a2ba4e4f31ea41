/*
 * Tests the device-list dashboard end to end against the test server. It covers row order and
 * wording, the photo ring and signal banners for each duty state, swiping rows on and off duty,
 * the EULA gate, failed missing reports and photo loading. The static helpers open the screen,
 * read each row's back view as text and drive a touch swipe; open is also used by other tests, as
 * the contact form's tests show. Server answers and container updates arrive on other threads, so
 * each check after an action is a Support.waitFor poll rather than a direct assert.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.container;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.fill;
import static com.talmetro.guardian.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.tag.GuardianTag;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppInfoCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.TrackerResponseCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static DeviceListActivity open() {
        // setup takes the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    /** The dashboard once it shows the signed-in user's name. */
    static DeviceListActivity open(String user) {
        DeviceListActivity act = open();
        // Waiting on the name label gives callers a screen that already shows the logged-in
        // account.
        Support.waitFor("user", () -> user.equals(text(act, R.id.name)));
        return act;
    }

    /** Each row as its back view shows it: "name/state;". */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        // Only rows the ListView has laid out as children are read, so rows out of view are left
        // out. For example, two rows give "Amy/Is with you;Bo/No one is in charge;".
        for (int i = 0; i < list.getChildCount(); i++) {
            View back = list.getChildAt(i).findViewById(R.id.back);
            s.append(text(back, R.id.barcketName)).append('/').append(text(back, R.id.state)).append(';');
        }
        return s.toString();
    }

    static View back(ListView list, int row, int id) {
        return list.getChildAt(row).findViewById(R.id.back).findViewById(id);
    }

    static int ring(ListView list, int row) {
        // Returns the drawable resource the photo ring was made from, for comparison with ids such
        // as R.drawable.dashboard_photo_circle_red.
        return shadowOf(((ImageView) back(list, row, R.id.barcketPhotoCircleBackground)).getDrawable()).getCreatedFromResId();
    }

    /** A finger drag across a row; dx < 0 opens it, dx > 0 closes it. */
    static void swipe(ListView list, int row, float dx) {
        View v = list.getChildAt(row);
        // The drag runs along the row's vertical middle, starting from the list's horizontal
        // centre.
        float x = list.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // Events are 10 ms apart, and x moves a third of dx per step to end at x + dx. With a
            // 1000-pixel list and dx = -600, x goes 500, 300, 100, -100.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], x + dx * i / 3, y, 0));
        }
    }

    @Test
    public void dashboardShowsOwnedAndTrackedTagsMissingFirstThenByName() {
        // Only a logs in; b exists to own a tag that a then tracks.
        Accounts a = Accounts.signup("Ann").login(), b = Accounts.signup("Bea");
        DeviceListActivity act = open("Ann");
        ListView list = act.findViewById(R.id.deviceList);
        // With no tags the empty-list layout shows. The menu button opens the drawer, and its item
        // 4 starts the FAQ screen.
        assertEquals(View.VISIBLE, act.findViewById(R.id.noDeviceLayout).getVisibility());
        act.findViewById(R.id.menu).performClick();
        assertTrue(((NavigationDrawerFragment) act.getFragmentManager().findFragmentById(R.id.navigation_drawer)).isDrawerOpen());
        ((ListView) act.findViewById(R.id.drawerList)).performItemClick(null, 4, 0);
        assertEquals(FAQActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        String zed = a.addTag("Zed"), amy = a.addTag("Amy"), bo = b.addTag("Bo");
        // a asks to track Bo and b accepts with response 0, so Bo shows on a's list as a tracked
        // tag.
        a.send(new TrackerJoinCommand(bo));
        b.send(new TrackerResponseCommand(bo, a.uid, 0));
        DeviceUpdateCommand missing = update(zed), with = update(amy);
        missing.setMissingState(1);
        with.setIsUserConnecting(true);
        a.send(missing);
        a.send(with);
        // Zed is reported missing, so it comes first despite its name; Amy, marked as with the
        // user, and Bo then follow by name.
        Support.waitFor("rows", () -> rows(list).equals(
                "Zed is missing/Reported missing by you;Amy/Is with you;Bo/No one is in charge;"));
        assertEquals(View.GONE, act.findViewById(R.id.noDeviceLayout).getVisibility());
        // A missing tag gets the red ring, and one that is with its user gets the gray one.
        assertEquals(R.drawable.dashboard_photo_circle_red, ring(list, 0));
        assertEquals(R.drawable.dashboard_photo_circle_glay, ring(list, 1));

        GuardianDBDataContainer container = container();
        // Duty state 2 is reached only through 1, as the transition checks further down show; it
        // brings up the too-far banner and a yellow ring.
        assertTrue(container.setDeviceDutyState(amy, 1) && container.setDeviceDutyState(amy, 2));
        Support.waitFor("too far", () -> back(list, 1, R.id.signalTooFarLayout).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.dashboard_photo_circle_yellow, ring(list, 1));
    }

    @Test
    public void swipingARowPutsTheTagOnAndOffDuty() {
        Accounts a = Accounts.signup("Ann").login();
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("row", () -> list.getChildCount() == 1);
        GuardianDBDataContainer container = container();
        TalmetroGuardianWebInfo info = container.findDevice(zed);
        AtomicInteger refreshes = new AtomicInteger();
        // The finish callback counts container refreshes, so the test can wait for one that comes
        // after the watch change.
        container.registerFinishCallback(refreshes::incrementAndGet);

        // Dragging left by 60% of the width opens the row and puts the tag on duty, and the server
        // then lists a as a watcher.
        swipe(list, 0, -list.getWidth() * 0.6f);
        Support.waitFor("watching after a refresh", () -> info.isWatcher(a.uid));
        int seen = refreshes.get();
        // the dashboard's refresh is posted before this callback runs; a user takes longer than that
        Support.waitFor("dashboard refreshed", () -> refreshes.get() > seen);
        // the duty flag is set on the container's own thread, which may come after the server's answer
        Support.waitFor("on duty with the row open", () -> info.isDuty()
                && list.getChildAt(0).findViewById(R.id.front).getTranslationX() == -list.getWidth());

        // Dragging right by the same amount closes the row, removes a as watcher and clears the
        // duty flag.
        swipe(list, 0, list.getWidth() * 0.6f);
        Support.waitFor("not watching after a refresh", () -> !info.isWatcher(a.uid));
        Support.waitFor("off duty with the row closed", () -> !info.isDuty()
                && list.getChildAt(0).findViewById(R.id.front).getTranslationX() == 0);
    }

    @Test
    public void eulaPendingInAppInfoIsShownFromTheDashboard() {
        // This account isn't logged in yet. Signing in through the form leads to the dashboard,
        // which then opens the EULA because the server still wants the policy accepted.
        Accounts a = Accounts.signup("Ann");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        fill(signIn, R.id.email, a.email, R.id.password, "secret1");
        signIn.findViewById(R.id.done).performClick();
        DeviceListActivity act = Support.next(signIn, DeviceListActivity.class);
        EulaActivity eula = Support.next(act, EulaActivity.class);
        // Cancelling and confirming finishes the EULA. Its result is handed back to the dashboard
        // by hand, and that closes the dashboard too.
        eula.findViewById(R.id.cancelButton).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(eula.isFinishing());
        shadowOf(act).receiveResult(eula.getIntent(), shadowOf(eula).getResultCode(), null);
        assertTrue(act.isFinishing());

        // Nothing was agreed, so a new dashboard asks again.
        act = open();
        eula = Support.next(act, EulaActivity.class);
        ((android.widget.CheckBox) eula.findViewById(R.id.agree)).setChecked(true);
        eula.findViewById(R.id.okButton).performClick();
        shadowOf(act).receiveResult(eula.getIntent(), shadowOf(eula).getResultCode(), null);
        // Acceptance is checked on the server: each poll sends a fresh AppInfoCommand until it
        // succeeds and no longer asks for a policy check.
        Support.waitFor("policy agreed", () -> {
            AppInfoCommand info = new AppInfoCommand("1.0.0");
            return a.send(info) == 0 && !info.getResultNeedCheckPolicy();
        });
    }

    @Test
    public void swipingWithBluetoothOffAsksToTurnItOnFirst() {
        Accounts a = Accounts.signup("Ann").login();
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("row", () -> list.getChildCount() == 1);
        TalmetroGuardianWebInfo info = container().findDevice(zed);
        // With Bluetooth off, the swipe asks to enable it instead of putting the tag on duty, and
        // the row snaps back closed.
        BluetoothAdapter.getDefaultAdapter().disable();
        swipe(list, 0, -list.getWidth() * 0.6f);
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        Support.waitFor("off duty with the row closed", () -> !info.isDuty()
                && list.getChildAt(0).findViewById(R.id.front).getTranslationX() == 0);

        BluetoothAdapter.getDefaultAdapter().enable();
        // Enabling the adapter and then returning RESULT_OK for that request finishes the pending
        // swipe: a becomes a watcher and the row stays open.
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, null);
        Support.waitFor("on duty", () -> info.isWatcher(a.uid) && list.getChildAt(0).findViewById(R.id.front).getTranslationX() == -list.getWidth());
    }

    @Test
    public void rowsSortMissingThenOnDutyThenByName() {
        Accounts a = Accounts.signup("Ann").login();
        a.addTag("Zed");
        a.addTag("Bob");
        String amy = a.addTag("Amy");
        DeviceListActivity act = open();
        ListView list = act.findViewById(R.id.deviceList);
        // With no tag missing or on duty, the rows sort by name.
        Support.waitFor("by name", () -> rows(list).equals("Amy/No one is in charge;Bob/No one is in charge;Zed/No one is in charge;"));
        // Putting Zed, the last row, on duty moves it ahead of the others.
        swipe(list, 2, -list.getWidth() * 0.6f);
        Support.waitFor("on duty first", () -> rows(list).startsWith("Zed/No one is in charge;Amy/"));
        DeviceUpdateCommand missing = update(amy);
        missing.setMissingState(1);
        a.send(missing);
        // A missing tag outranks an on-duty one, which outranks the rest; the rest stay in name
        // order.
        Support.waitFor("missing first", () -> rows(list).equals(
                "Amy is missing/Reported missing by you;Zed/No one is in charge;Bob/No one is in charge;"));
    }

    @Test
    public void dutyStatesMoveAsTheTableAllowsAndShowTheirBanners() {
        Accounts a = Accounts.signup("Ann").login();
        String zed = a.addTag("Zed");
        DeviceListActivity act = open();
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("row", () -> list.getChildCount() == 1);
        GuardianDBDataContainer container = container();
        TalmetroGuardianWebInfo info = container.findDevice(zed);
        // setDeviceDutyState returns whether the table allows the move. 0 to 2 is refused, 0 to 1
        // then 2 is allowed, 2 to 4 is refused and 2 to 3 is allowed.
        assertFalse(container.setDeviceDutyState(zed, 2));
        assertTrue(container.setDeviceDutyState(zed, 1) && container.setDeviceDutyState(zed, 2));
        assertFalse(container.setDeviceDutyState(zed, 4));
        assertTrue(container.setDeviceDutyState(zed, 3));
        // State 3 shows the lost banner in place of the too-far one and turns the ring red.
        Support.waitFor("lost", () -> back(list, 0, R.id.signalLostLayout).getVisibility() == View.VISIBLE
                && back(list, 0, R.id.signalTooFarLayout).getVisibility() == View.GONE);
        assertEquals(R.drawable.dashboard_photo_circle_red, ring(list, 0));
        assertTrue(container.setDeviceDutyState(zed, 1));
        Support.waitFor("in range", () -> back(list, 0, R.id.signalLostLayout).getVisibility() == View.GONE);

        // 1 to 3 and then 3 to 0 are both allowed, which leaves the tag at 0 before the missing
        // report.
        assertTrue(container.setDeviceDutyState(zed, 3) && container.setDeviceDutyState(zed, 0));
        DeviceUpdateCommand missing = update(zed);
        missing.setMissingState(1);
        a.send(missing);
        // A missing report from the server moves the duty state to 4, and clearing the report
        // moves it back to 0.
        Support.waitFor("missing moves to 4", () -> info.getMissingState() == 1 && info.getDutyState() == 4);
        missing = update(zed);
        missing.setMissingState(0);
        a.send(missing);
        Support.waitFor("found moves to 0", () -> info.getMissingState() == 0 && info.getDutyState() == 0);
    }

    /**
     * Shared by the dashboard and the caring-team screen. The lost dialog's negative button sends
     * the missing report, which fails here. The network error must then show on the given
     * activity, not on another one.
     */
    static void reportMissingFailsWithAnError(Activity act) {
        assertEquals("The signal of Zed is lost.", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        Support.waitFor("error on this screen", () -> {
            AlertDialog error = dialog();
            // The dialog's context is a wrapper; its base context is the activity that showed it.
            return act.getString(R.string.check_network_connect).equals(shadowOf(error).getMessage())
                    && ((ContextWrapper) error.getContext()).getBaseContext() == act;
        });
    }

    @Test
    public void lostTagAlertOnDashboardAndCaringTeamReportsAFailedMissingReport() {
        Accounts a = Accounts.signup("Ann").login();
        String zed = a.addTag("Zed");
        ActivityController<DeviceListActivity> dashboard = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity act = dashboard.get();
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("row", () -> list.getChildCount() == 1);
        GuardianDBDataContainer container = container();
        // Going from 1 to 3 marks the tag lost, so clicking its row offers the missing report.
        assertTrue(container.setDeviceDutyState(zed, 1) && container.setDeviceDutyState(zed, 3));
        Support.waitFor("lost", () -> back(list, 0, R.id.signalLostLayout).getVisibility() == View.VISIBLE);
        // A token the server won't accept makes the report fail.
        TalmetroWebServer.getInstance().setAccessToken("expired");
        list.performItemClick(list.getChildAt(0), 0, 0);
        reportMissingFailsWithAnError(act);

        // The dashboard is paused while the caring-team screen takes the alert broadcast, so the
        // error must land on the team screen.
        dashboard.pause();
        Intent team = new Intent(act, CaringTeamActivity.class).putExtra("talmetro_key_device_uuid", zed).putExtra("talmetro_key_uid", a.uid);
        CaringTeamActivity teamAct = Robolectric.buildActivity(CaringTeamActivity.class, team).setup().get();
        // Alert type 0 brings up the same lost-signal dialog that the row click gave.
        teamAct.sendBroadcast(new Intent("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW").putExtra("talmetro_key_device_alert_type", 0)
                .putExtra("talmetro_key_device_name", "Zed").putExtra("talmetro_key_device_uuid", zed));
        ShadowLooper.idleMainLooper();
        reportMissingFailsWithAnError(teamAct);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnItemsBannersAndState() {
        Accounts a = Accounts.signup("Ann").login();
        String amy = a.addTag("Amy"), zed = a.addTag("Zed"), bob = a.addTag("Bob");
        // Bob is reported missing before the screen opens, so his row comes first.
        DeviceUpdateCommand missing = update(bob);
        missing.setMissingState(1);
        a.send(missing);
        DeviceListActivity act = open();
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("rows", () -> rows(list).startsWith("Bob is missing/"));
        GuardianDBDataContainer c = container();
        // Amy ends lost (1 then 3) and Zed reaches 5 by way of 4, so one recycled row view can be
        // passed through three differing items.
        assertTrue(c.setDeviceDutyState(amy, 1) && c.setDeviceDutyState(amy, 3) && c.setDeviceDutyState(zed, 4) && c.setDeviceDutyState(zed, 5));
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        // A fresh row built for Amy shows the lost banner.
        View row = adapter.getView(adapter.getPositionByUUID(amy), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.signalLostLayout).getVisibility());
        // Reusing that view for Zed must hide Amy's banner, and reusing it for Bob must put his
        // own missing state on the front view.
        adapter.getView(adapter.getPositionByUUID(zed), row, list);
        assertEquals(View.GONE, row.findViewById(R.id.signalLostLayout).getVisibility());
        adapter.getView(adapter.getPositionByUUID(bob), row, list);
        assertEquals("Reported missing by you", text(row.findViewById(R.id.front), R.id.state));
    }

    @Test
    public void aPhotoThatFailsLeavesOtherPhotosLoadingAndATagSeenBeforeTheUserIsKnownIsIgnored() throws Exception {
        // The dashboard and a scan start before anyone logs in, and a tag advertises at -45, so
        // the app meets a tag while no user is known.
        DeviceListActivity act = open();
        Peripheral.getInstance(act).startScanTalmetroDevice();
        ShadowLooper.idleMainLooper();
        new GuardianTag(Accounts.newTag(1), null).advertise(-45);

        // the refusal of the poll without a login drops the app's token, so it must come before the login
        Support.waitFor("refused poll", () -> Support.field(LongPollingProcess.getInstance(RuntimeEnvironment.getApplication()), "mCommand") == null);
        Accounts a = Accounts.signup("Ann").login();
        String zed = a.addTag("Zed");
        act = open("Ann");
        ListView list = act.findViewById(R.id.deviceList);
        Support.waitFor("row", () -> list.getChildCount() == 1);
        ImageLoader loader = ImageLoader.getInstance();
        // A listening socket that never answers keeps the other image's load pending for the rest
        // of the test.
        try (ServerSocket silent = new ServerSocket(0)) {
            ImageView other = new ImageView(act);
            String pending = "http://127.0.0.1:" + silent.getLocalPort() + "/photo.png";
            loader.displayImage(pending, other);
            // Zed's photo points at port 1 on the local host, which the test expects to refuse the
            // connection, so its loads fail.
            container().findDevice(zed).setPhotoUrl("http://127.0.0.1:1/none.png");
            View row = ((DeviceListAdapter) list.getAdapter()).getView(0, null, list);
            // Once neither the front nor the back photo view has a loading URI, both of their
            // loads have ended.
            Support.waitFor("failed", () -> loader.getLoadingUriForView((ImageView) row.findViewById(R.id.front).findViewById(R.id.barcketPhoto)) == null
                    && loader.getLoadingUriForView((ImageView) row.findViewById(R.id.back).findViewById(R.id.barcketPhoto)) == null);
            // The loader's key for a view may carry more text after the URI, so only the prefix is
            // compared. The failed loads must not have cancelled this one.
            assertTrue(String.valueOf(loader.getLoadingUriForView(other)).startsWith(pending));
        }
    }
}
