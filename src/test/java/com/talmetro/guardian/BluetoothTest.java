/*
 * Drives the Bluetooth side against shadowed Robolectric hardware. It checks three things: a fake
 * tag's battery notifications reach the detail screen, the scan callback keeps only the right
 * adverts with a sane RSSI, and a timed scan's stopper thread doesn't end a scan started after its
 * deadline. Each test works through the Peripheral singleton or the background service, then waits
 * for asynchronous results with Support.waitFor.
 */
package com.talmetro.guardian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talmetro.bt.Peripheral;
import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.guardian.service.GuardianBackgroundService;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class BluetoothTest {

    @Test
    public void theDetailScreenShowsTheBatteryTheTagNotifies() {
        String uuid = Accounts.signup("Ann").login().addTag("Kid");
        AlertsTest.onDuty(uuid);
        // The service is created and the main looper drained before the detail screen opens, so
        // the work it posts at start-up has already run.
        Robolectric.buildService(GuardianBackgroundService.class).create();
        ShadowLooper.idleMainLooper();
        DeviceDetailActivity detail = DeviceDetailTest.open(uuid);
        GuardianTag tag = AlertsTest.connectedTag(uuid);
        tag.notifyBattery(42);
        // Each value is awaited on screen before the next one is sent, so the second check proves
        // the label follows later notifications instead of keeping the first.
        Support.waitFor("42%", () -> "42%".equals(Support.text(detail, R.id.batteryState)));
        tag.notifyBattery(15);
        Support.waitFor("15%", () -> "15%".equals(Support.text(detail, R.id.batteryState)));
        tag.lose();
    }

    @Test
    public void onlyGuardianAdvertsAreKeptWithTheirStateAndAnRssiInRange() {
        Peripheral peripheral = Peripheral.getInstance(RuntimeEnvironment.getApplication());
        peripheral.startScanTalmetroDevice();
        ShadowLooper.idleMainLooper();
        // Starting the scan and draining the main looper leaves exactly one LE callback on the
        // shadow adapter; every advert below is fed straight into it.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:00:00:00:01");
        BluetoothDevice guardian = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:00:00:00:02");
        shadowOf(other).setName("71");
        shadowOf(guardian).setName("72");
        // A 23-byte record whose first seven bytes come from the table; the bytes after them stay
        // zero until set below.
        byte[] record = new byte[23];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) 0xD7, 0x1B}, 0, record, 0, 7);
        // Neither advert from 71 may leave a device behind. The first is sent as built, and the
        // second with byte 6 changed and the record cut to 22 bytes.
        scan.onLeScan(other, -40, record);
        record[6] = 0x1A;
        scan.onLeScan(other, -40, java.util.Arrays.copyOf(record, 22));
        assertNull(peripheral.findTalmetroDeviceByDeviceUUID("71"));
        // With byte 21 set and all 23 bytes present, the advert from 72 is kept, and 0x30 at byte
        // 21 reads back as a new device.
        record[21] = 0x30;
        scan.onLeScan(guardian, -40, record);
        TalmetroBTGuardianDevice device = (TalmetroBTGuardianDevice) peripheral.findTalmetroDeviceByDeviceUUID("72");
        assertTrue(device.isNewDevice());
        record[21] = 0x31;
        // RSSI 5 and -151 both fall outside the accepted range. The state carried in byte 21 is
        // still taken from them, but the stored RSSI stays -40. The value -150 is then kept, so it
        // lies inside the range.
        scan.onLeScan(guardian, 5, record);
        scan.onLeScan(guardian, -151, record);
        assertFalse(device.isNewDevice());
        assertEquals(-40, device.getRSSI());
        scan.onLeScan(guardian, -150, record);
        assertEquals(-150, device.getRSSI());
    }

    @Test
    public void anUnlimitedScanAfterATimedOneOutlivesTheOldDeadline() {
        Peripheral peripheral = Peripheral.getInstance(RuntimeEnvironment.getApplication());
        peripheral.startScanTalmetroDeviceForPeriod(100);
        ShadowLooper.idleMainLooper();
        // The stopper thread is read by reflection right after the timed scan starts, so the very
        // thread that ends that scan can be watched later.
        Thread stopper = (Thread) Support.field(peripheral, "mStopScanThread");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Advancing the shadow clock past the deadline of 100 lets the stopper end the scan;
        // TIMED_WAITING shows it has gone back to sleep.
        Support.waitFor("timed scan over", () -> !peripheral.isScanning() && stopper.getState() == Thread.State.TIMED_WAITING);
        peripheral.startScanTalmetroDevice();
        ShadowLooper.idleMainLooper();
        stopper.interrupt(); // as at the end of its hourly sleep
        // Once woken, the stopper must go back to sleep without stopping the unlimited scan, which
        // is asserted to be still running.
        Support.waitFor("stopper asleep", () -> !stopper.isInterrupted() && stopper.getState() == Thread.State.TIMED_WAITING);
        assertTrue(peripheral.isScanning());
    }
}
