package com.talmetro.guardian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.service.GuardianBackgroundService;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceUpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class AlertsTest {
    private final List<Integer> mAlerts = new ArrayList<>();

    /** Starts the background service (LandingPageActivity starts it) and records the alerts it sends. */
    private void service(Context context) {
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
        rows.performItemClick(null, 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tooFarLostReportedMissingThenFoundAndCancelled() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String uuid = TagSupport.newTag();
        DeviceListActivity list = TagSupport.onDuty(uuid);
        TalmetroGuardianWebInfo info = TagSupport.container().findDevice(uuid);
        service(list);
        GuardianTag tag = TagSupport.connectedTag(uuid);
        Support.waitFor("connector on server", () -> TagSupport.serverInfo(uuid).getConnector().size() == 1);
        ListView rows = (ListView) list.findViewById(R.id.deviceList);
        tag.setRssi(-95);
        Support.waitFor("too far", () -> info.getDutyState() == 2);
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.signalTooFarLayout).getVisibility());
        tag.lose();
        Support.waitFor("lost", () -> info.getDutyState() == 3);
        AlertDialog lost = tapRow(rows);
        assertEquals(list.getString(R.string.signal_lost_message, "Kid"), shadowOf(lost).getMessage());
        lost.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Support.waitFor("reported", () -> info.getDutyState() == 4);
        assertEquals(1, TagSupport.serverInfo(uuid).getMissingState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tag.advertise(-60);
        Support.waitFor("found", () -> info.getDutyState() == 5);
        AlertDialog found = tapRow(rows);
        assertEquals(list.getString(R.string.someone_signal_found, "Kid"), shadowOf(found).getMessage());
        found.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Support.waitFor("cancelled", () -> info.getDutyState() == 1 && info.getMissingState() == 0);
        assertEquals(0, TagSupport.serverInfo(uuid).getMissingState());
        assertEquals(List.of(4, 2, 0, 1), mAlerts);
    }

    @Test
    public void aFailingScanShowsTheScanFailureAlert() {
        String uuid = TagSupport.newTag();
        DeviceListActivity list = TagSupport.onDuty(uuid);
        service(list);
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(list, DeviceDetailActivity.class).putExtra("bundle_key_device_uuid", uuid)).setup().get();
        Peripheral.getInstance(detail).stopScanTalmetroDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(List.of(3), mAlerts);
        assertEquals(detail.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theAlertRangeIsTheTagsOwnAndAnAdvertBringsItBack() {
        String uuid = TagSupport.newTag();
        DeviceListActivity list = TagSupport.onDuty(uuid);
        TalmetroGuardianWebInfo info = TagSupport.container().findDevice(uuid);
        TagSupport.container().setDeviceWarningRssi(info, -80, false);
        Support.waitFor("range", () -> info.getWarningRssi() == -80);
        service(list);
        GuardianTag tag = new GuardianTag(uuid, "1234");
        tag.advertise(-85);
        ShadowLooper.idleMainLooper();
        assertEquals(2, info.getDutyState());
        tag.advertise(-80);
        ShadowLooper.idleMainLooper();
        assertEquals(1, info.getDutyState());
        assertEquals(List.of(4, 2, 4), mAlerts);
    }

    @Test
    public void aTagSilentForHalfAMinuteIsLostAndAnOffDutyTagIsLeftAlone() {
        String uuid = TagSupport.newTag(), off = TagSupport.newTag();
        DeviceListActivity list = TagSupport.onDuty(uuid);
        TagSupport.register(off, "1234");
        Support.waitFor("second tag", () -> TagSupport.container().findDevice(off) != null);
        service(list);
        GuardianTag offTag = new GuardianTag(off, "1234");
        offTag.advertise(-95);
        GuardianTag tag = new GuardianTag(uuid, "1234");
        tag.advertise(-45);
        tag.lose();
        ShadowLooper.idleMainLooper();
        assertEquals(1, TagSupport.container().findDevice(uuid).getDutyState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(3, TagSupport.container().findDevice(uuid).getDutyState());
        assertEquals(0, TagSupport.container().findDevice(off).getDutyState());
        assertNull(offTag.gatt());
        assertEquals(List.of(4, 0), mAlerts);
    }

    @Test
    public void aMissingTagSeenIsFoundAndItsPlaceSent() {
        String uuid = TagSupport.newTag();
        TagSupport.signUp();
        TagSupport.register(uuid, "1234");
        DeviceUpdateCommand missing = new DeviceUpdateCommand();
        missing.setDeviceUUID(uuid);
        missing.setMissingState(1);
        TalmetroWebServer.getInstance().sendCommand(missing);
        DeviceListActivity list = TagSupport.dashboard();
        Support.waitFor("missing", () -> TagSupport.container().findDevice(uuid) != null
                && TagSupport.container().findDevice(uuid).getDutyState() == 4);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.5);
        here.setLongitude(121.5);
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        service(list);
        new GuardianTag(uuid, "1234").advertise(-70);
        ShadowLooper.idleMainLooper();
        assertEquals(5, TagSupport.container().findDevice(uuid).getDutyState());
        assertEquals(List.of(1), mAlerts);
        Support.waitFor("place sent", () -> TagSupport.serverInfo(uuid).getGPS() != null);
        assertEquals(25.5, TagSupport.serverInfo(uuid).getGPS().getLatitude(), 0.001);
    }

    @Test
    public void dutyStatesMoveOnlyAlongTheTable() {
        String uuid = TagSupport.newTag();
        TagSupport.onDuty(uuid);
        GuardianDBDataContainer container = TagSupport.container();
        assertFalse(container.setDeviceDutyState(uuid, 2));
        for (int state : new int[] {1, 3, 4, 5, 1}) assertTrue(container.setDeviceDutyState(uuid, state));
        assertFalse(container.setDeviceDutyState(uuid, 4));
        assertFalse(container.setDeviceDutyState(uuid, 1));
        assertFalse(container.setDeviceDutyState("unknown", 1));
    }
}
