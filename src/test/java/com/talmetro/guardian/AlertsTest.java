/*
 * Tests of the background service's duty alerts. A signed-in user's tags are put on duty, and
 * simulated tags advertise, connect, weaken or go silent while the test checks the container's
 * duty state and the alert broadcasts collected in mAlerts. The states the tests use are 2 when
 * too far, 3 when lost, 4 once reported missing, 5 when found, 1 when back in range or cancelled,
 * and 0 for an off-duty tag. Server-side effects are read back with a long-info poll under the
 * account's token.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.container;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.utils.TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL;
import static com.talmetro.guardian.utils.TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR;
import static com.talmetro.guardian.utils.TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_NORMAL;
import static com.talmetro.guardian.utils.TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND;
import static com.talmetro.guardian.utils.TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.talmetro.bt.Peripheral;
import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.service.GuardianBackgroundService;
import com.talmetro.guardian.utils.AlarmSoundManager;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceLongInfoCommand;
import com.talmetro.web.command.DeviceUpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class AlertsTest {
    /**
     * Alert types in the order the service broadcast them, one list per test instance.
     */
    private final List<Integer> mAlerts = new ArrayList<>();

    /** Starts the background service (LandingPageActivity starts it) and records the alerts it sends. */
    private void service(Context context) {
        // Registered before the service is created, so its first alert is recorded.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                mAlerts.add(i.getIntExtra(Constants.TALMETRO_KEY_DEVICE_ALERT_TYPE, -1));
            }
        }, new IntentFilter(Constants.ACTION_ALERT_DIALOG_SHOW));
        Robolectric.buildService(GuardianBackgroundService.class).create();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog tapRow(ListView rows) {
        // Taps the first dashboard row and returns the dialog it opened.
        rows.performItemClick(null, 0, 0);
        return dialog();
    }

    /** The dashboard with the signed-in user's tag put on duty as the swipe does. */
    static DeviceListActivity onDuty(String uuid) {
        DeviceListActivity list = DashboardTest.open("Ann");
        Support.waitFor("tag", () -> container().findDevice(uuid) != null);
        TalmetroGuardianWebInfo info = container().findDevice(uuid);
        container().setDeviceDuty(info, true);
        Support.waitFor("duty", info::isDuty);
        return list;
    }

    /** The on-duty tag, seen, connected and verified by the background service. */
    static GuardianTag connectedTag(String uuid) {
        // Same pin that Accounts.addTag registers, so verification succeeds.
        GuardianTag tag = new GuardianTag(uuid, "T}:]");
        tag.advertise(-45);
        return connected(tag);
    }

    /** The advertising on-duty tag, connected and verified by the background service. */
    static GuardianTag connected(GuardianTag tag) {
        // The service's own device object for this uid. The tag connects only after the service
        // has opened its GATT and started connecting.
        TalmetroBTGuardianDevice device = (TalmetroBTGuardianDevice) Peripheral.getInstance(null).findTalmetroDeviceByDeviceUUID(tag.uid);
        Support.waitFor("connecting", () -> tag.gatt() != null && device.isConnecting());
        tag.connect();
        Support.waitFor("verified", device::hasTrackerPermission);
        return tag;
    }

    /** The tag as a poll of the server gives it. */
    static TalmetroGuardianWebInfo serverInfo(Accounts a, String uuid) {
        DeviceLongInfoCommand info = new DeviceLongInfoCommand(new String[] {uuid});
        // A non-zero code fails here; otherwise the first result is the requested tag.
        assertEquals(0, a.send(info));
        return info.getResultDevices()[0];
    }

    @Test
    public void tooFarLostReportedMissingThenFoundAndCancelled() throws InterruptedException {
        Accounts ann = Accounts.signup("Ann").login();
        String uuid = ann.addTag("Kid");
        DeviceListActivity list = onDuty(uuid);
        TalmetroGuardianWebInfo info = container().findDevice(uuid);
        service(list);
        GuardianTag tag = connectedTag(uuid);
        // The server must list exactly one connector before the tag moves.
        Support.waitFor("connector on server", () -> serverInfo(ann, uuid).getConnector().size() == 1);
        ListView rows = (ListView) list.findViewById(R.id.deviceList);
        // -95 puts the tag past its default range.
        tag.setRssi(-95);
        Support.waitFor("too far", () -> info.getDutyState() == 2);
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.signalTooFarLayout).getVisibility());
        tag.lose();
        Support.waitFor("lost", () -> info.getDutyState() == 3);
        AlertDialog lost = tapRow(rows);
        assertEquals(list.getString(R.string.signal_lost_message, "Kid"), shadowOf(lost).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        // a poll may bring the report before its own answer, which sets the state again
        Dialog progress = ShadowDialog.getLatestDialog();
        Support.waitFor("reported", () -> !progress.isShowing() && info.getDutyState() == 4);
        // The server now holds missing state 1 for the tag.
        assertEquals(1, serverInfo(ann, uuid).getMissingState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tag.advertise(-60);
        Support.waitFor("found", () -> info.getDutyState() == 5);
        AlertDialog found = tapRow(rows);
        assertEquals(list.getString(R.string.someone_signal_found, "Kid"), shadowOf(found).getMessage());
        // The negative button on the found dialog cancels the missing report.
        found.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the cancel's answer moves the state without an alert; the tag seen on the main looper before it would alert
        for (long end = System.currentTimeMillis() + 20000; info.getDutyState() != 1 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Support.waitFor("cancelled", () -> info.getDutyState() == 1 && info.getMissingState() == 0);
        assertEquals(0, serverInfo(ann, uuid).getMissingState());
        // The first connection alerts NORMAL; the cancel adds no alert of its own.
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_NORMAL, BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR, BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST, BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND), mAlerts);
    }

    @Test
    public void aTagGoingTooFarOrLostPlaysItsChosenSound() {
        // long enough to be playing still when checked
        AlarmSoundTest.sounds(600000);
        Accounts ann = Accounts.signup("Ann").login();
        // puppy gets sound type 2; plain keeps the default.
        String puppy = ann.addTag("Kid"), plain = ann.addTag("Kid");
        DeviceListActivity list = onDuty(puppy);
        Support.waitFor("second tag", () -> container().findDevice(plain) != null);
        container().setDeviceDuty(container().findDevice(plain), true);
        container().updateAlarmSoundType(puppy, 2);
        Support.waitFor("duty and sound", () -> container().findDevice(plain).isDuty() && container().findDevice(puppy).getWarningSoundType() == 2);
        service(list);
        // puppy is only seen at -95 and is never connected; plain is connected and then lost.
        new GuardianTag(puppy, "T}:]").advertise(-95);
        connectedTag(plain).lose();
        Support.waitFor("lost", () -> container().findDevice(plain).getDutyState() == 3);
        // Each tag's first sighting alerts NORMAL before its too-far or lost alert.
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_NORMAL, BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR, BUNDLE_KEY_ALERT_TYPE_NORMAL, BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST), mAlerts);
        AlarmSoundManager sounds = AlarmSoundManager.getInstance(list);
        MediaPlayer far = sounds.getMediaPlayer(container().findDevice(puppy)), gone = sounds.getMediaPlayer(container().findDevice(plain));
        assertTrue(far.isPlaying() && gone.isPlaying());
        // Type 2 plays the puppy sound, and the default type plays the guardian sound.
        assertEquals(R.raw.puppy, shadowOf(far).getSourceResId());
        assertEquals(R.raw.guardian, shadowOf(gone).getSourceResId());
    }

    @Test
    public void aFailingScanShowsTheScanFailureAlert() {
        String uuid = Accounts.signup("Ann").login().addTag("Kid");
        service(onDuty(uuid));
        DeviceDetailActivity detail = DeviceDetailTest.open(uuid);
        // Scanning is stopped and Bluetooth turned off; 6 s of looper time then produces exactly
        // one scan-failure alert and the connection-error dialog.
        Peripheral.getInstance(detail).stopScanTalmetroDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL), mAlerts);
        assertEquals(detail.getString(R.string.connection_error), shadowOf(dialog()).getMessage());
    }

    @Test
    public void theAlertRangeIsTheTagsOwnAndAnAdvertBringsItBack() {
        String uuid = Accounts.signup("Ann").login().addTag("Kid");
        DeviceListActivity list = onDuty(uuid);
        TalmetroGuardianWebInfo info = container().findDevice(uuid);
        // The tag's range is set to -80: an advert at -85 is too far (state 2), while one at
        // exactly -80 counts as in range (state 1).
        container().setDeviceWarningRssi(info, -80, false);
        Support.waitFor("range", () -> info.getWarningRssi() == -80);
        service(list);
        GuardianTag tag = new GuardianTag(uuid, "T}:]");
        tag.advertise(-85);
        ShadowLooper.idleMainLooper();
        assertEquals(2, info.getDutyState());
        tag.advertise(-80);
        ShadowLooper.idleMainLooper();
        assertEquals(1, info.getDutyState());
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_NORMAL, BUNDLE_KEY_ALERT_TYPE_GOING_TOO_FAR, BUNDLE_KEY_ALERT_TYPE_NORMAL), mAlerts);
    }

    @Test
    public void aTagSilentForHalfAMinuteIsLostAndAnOffDutyTagIsLeftAlone() {
        Accounts ann = Accounts.signup("Ann").login();
        String uuid = ann.addTag("Kid");
        DeviceListActivity list = onDuty(uuid);
        String off = ann.addTag("Kid");
        Support.waitFor("second tag", () -> container().findDevice(off) != null);
        service(list);
        GuardianTag offTag = new GuardianTag(off, "T}:]");
        // An off-duty tag is never connected, and its state stays 0 even at -95.
        offTag.advertise(-95);
        GuardianTag tag = new GuardianTag(uuid, "T}:]");
        tag.advertise(-45);
        // Silence just after a sighting changes nothing. 31 s of clock, which is past half a
        // minute, plus 5 s of looper time makes the tag lost.
        tag.lose();
        ShadowLooper.idleMainLooper();
        assertEquals(1, container().findDevice(uuid).getDutyState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, container().findDevice(uuid).getDutyState());
        assertEquals(0, container().findDevice(off).getDutyState());
        assertNull(offTag.gatt());
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_NORMAL, BUNDLE_KEY_ALERT_TYPE_SIGNAL_LOST), mAlerts);
    }

    @Test
    public void aMissingTagSeenIsFoundAndItsPlaceSent() {
        Accounts ann = Accounts.signup("Ann").login();
        String uuid = ann.addTag("Kid");
        DeviceUpdateCommand missing = update(uuid);
        // Sent with the app's own session before the dashboard opens, so the first poll brings
        // state 4.
        missing.setMissingState(1);
        TalmetroWebServer.getInstance().sendCommand(missing);
        DeviceListActivity list = DashboardTest.open("Ann");
        Support.waitFor("missing", () -> container().findDevice(uuid) != null && container().findDevice(uuid).getDutyState() == 4);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.5);
        here.setLongitude(121.5);
        // The last known GPS fix (latitude 25.5, longitude 121.5) is what the found tag's report
        // carries.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        service(list);
        new GuardianTag(uuid, "T}:]").advertise(-70);
        ShadowLooper.idleMainLooper();
        assertEquals(5, container().findDevice(uuid).getDutyState());
        assertEquals(List.of(BUNDLE_KEY_ALERT_TYPE_SIGNAL_FOUND), mAlerts);
        Support.waitFor("place sent", () -> serverInfo(ann, uuid).getGPS() != null);
        assertEquals(25.5, serverInfo(ann, uuid).getGPS().getLatitude(), 0.001);
    }

    @Test
    public void dutyStatesMoveOnlyAlongTheTable() {
        String uuid = Accounts.signup("Ann").login().addTag("Kid");
        onDuty(uuid);
        GuardianDBDataContainer container = container();
        // Right after duty is set, 2 is refused but 1 is accepted. Then 1, 3, 4, 5, 1 each
        // succeed. From 1, both 4 and 1 again are refused, as is an unknown uid.
        assertFalse(container.setDeviceDutyState(uuid, 2));
        for (int state : new int[] {1, 3, 4, 5, 1}) assertTrue(container.setDeviceDutyState(uuid, state));
        assertFalse(container.setDeviceDutyState(uuid, 4));
        assertFalse(container.setDeviceDutyState(uuid, 1));
        assertFalse(container.setDeviceDutyState("unknown", 1));
    }

    @Test
    public void anAllClearForATagNoLongerKeptIsIgnored() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TalmetroApplication app = (TalmetroApplication) screen.getApplication();
        // No tag was added in this test, so uid "1234" is not in the container and no dialog is
        // shown.
        app.setDialog(screen, TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_NORMAL, "Kid", "1234");
        app.showDialog();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
