/*
 * Runs every Guardian tag command through a Robolectric-shadowed GATT against a simulated
 * GuardianTag, checking both the result code and the parsed value. Each test builds a tag and gets
 * a connected device through the scan path. It then issues commands one at a time with run, which
 * blocks until the command's callback fires. The cases cover normal reads and writes, a wrong PIN,
 * malformed or missing characteristics, a disconnect while a command is pending, and a battery
 * characteristic without its notify descriptor. Each test ends with tag.lose().
 */
package com.talmetro.bt;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talmetro.bt.command.BTCommand;
import com.talmetro.bt.command.guardian.*;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;
import com.talmetro.tools.TalmetroDefine.GuardianDefine.DeviceInfoUUID;
import com.talmetro.tools.TalmetroDefine.GuardianDefine.GATTBatteryUUID;
import com.talmetro.tools.TalmetroDefine.GuardianDefine.GuardianUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class TagCommandsTest {

    static <T extends BTCommand> T run(TalmetroBTDevice device, T cmd, int expected) {
        // -1 marks that no answer has come yet, so the wait ends only once a result code of 0 or
        // more arrives through the callback.
        AtomicInteger code = new AtomicInteger(-1);
        cmd.setCommandResultCallback((d, c, r) -> code.set(r));
        device.sendCommand(cmd);
        com.talmetro.guardian.Support.waitFor(cmd.getClass().getSimpleName(), () -> code.get() >= 0);
        // The command's class name labels both the wait and the assertion, so a failure names the
        // command that stalled or returned the wrong code.
        assertEquals(cmd.getClass().getSimpleName(), expected, code.get());
        // Returning the command lets the caller read the values it parsed.
        return cmd;
    }

    static TalmetroBTGuardianDevice connected(GuardianTag tag) {
        Peripheral peripheral = Peripheral.getInstance(RuntimeEnvironment.getApplication());
        peripheral.startScanTalmetroDevice();
        // Runs whatever startScanTalmetroDevice posted to the main looper before the tag
        // advertises at an RSSI of -45.
        ShadowLooper.idleMainLooper();
        tag.advertise(-45);
        TalmetroBTGuardianDevice device = (TalmetroBTGuardianDevice) peripheral.findTalmetroDeviceByDeviceUUID(tag.uid);
        // The app side starts connecting before the simulated tag completes the link.
        device.connect();
        tag.connect();
        return device;
    }

    @Test
    public void everyCommandGetsItsAnswerFromTheTag() {
        GuardianTag tag = new GuardianTag("1234567", "1234");
        TalmetroBTGuardianDevice device = connected(tag);
        // The PIN matches the tag's "1234", and the second argument equals the tag's first
        // constructor argument; together they give owner permission.
        run(device, new VerifyAndPermissionCommand("1234", "1234567"), BTCommand.COMMAND_RESULT_SUCCESS);
        assertEquals(TalmetroBTGuardianDevice.USER_PERMISSION_OWNER, device.getUserPermission());
        assertEquals(TalmetroBTGuardianDevice.USER_PERMISSION_OWNER, run(device, new ReadPermissionCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getUserPrimission());
        // Each write is followed by a read of the same setting, which shows the value was stored
        // on the tag and not only kept in the command.
        assertEquals("4321", run(device, new WritePinCodeCommand("4321"), BTCommand.COMMAND_RESULT_SUCCESS).getPinCode());
        assertEquals("4321", run(device, new ReadPinCodeCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getPinCode());
        assertEquals("Kid", run(device, new WriteDeviceNameCommand("Kid"), BTCommand.COMMAND_RESULT_SUCCESS).getDeviceName());
        assertEquals("Kid", run(device, new ReadDeviceNameCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getDeviceName());
        ReadGuardianVersionCommand version = run(device, new ReadGuardianVersionCommand(), BTCommand.COMMAND_RESULT_SUCCESS);
        assertEquals(1, version.getUniversalVersion());
        tag.setRssi(-59);
        // 197 is 256 − 59, the unsigned value of the byte that holds the tag's RSSI of -59.
        assertEquals(197, run(device, new ReadRSSICommand(), BTCommand.COMMAND_RESULT_SUCCESS).getRSSI());
        assertEquals(45, run(device, new WriteCriticalSecondsCommand(45), BTCommand.COMMAND_RESULT_SUCCESS).getCriticalseconds());
        assertEquals(45, run(device, new ReadCriticalSecondsCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getCriticalseconds());
        assertEquals(160, run(device, new WriteFastADVMinIntervalCommand(160), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(160, run(device, new ReadFastADVMinIntervalCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(320, run(device, new WriteFastADVMaxIntervalCommand(320), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(320, run(device, new ReadFastADVMaxIntervalCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(1000, run(device, new WriteSlowADVMinIntervalCommand(1000), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(1000, run(device, new ReadSlowADVMinIntervalCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(2000, run(device, new WriteSlowADVMaxIntervalCommand(2000), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        assertEquals(2000, run(device, new ReadSlowADVMaxIntervalCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getMicroSeconds());
        // ResetCommand puts the PIN back to "0000", and ForceResetCommand does the same after the
        // PIN has been changed to "9999".
        run(device, new ResetCommand(), BTCommand.COMMAND_RESULT_SUCCESS);
        assertEquals("0000", tag.value(GuardianUUID.PIN_CODE_UUID));
        run(device, new WritePinCodeCommand("9999"), BTCommand.COMMAND_RESULT_SUCCESS);
        run(device, new ForceResetCommand(), BTCommand.COMMAND_RESULT_SUCCESS);
        assertEquals("0000", tag.value(GuardianUUID.PIN_CODE_UUID));
        tag.lose();
    }

    @Test
    public void wrongPinBadAnswersAndMissingCharacteristicsGiveTheirCodes() {
        GuardianTag tag = new GuardianTag("7654321", "1234");
        TalmetroBTGuardianDevice device = connected(tag);
        // A wrong PIN still completes the command with success; the refusal shows only in the
        // permission it reports.
        assertEquals(TalmetroBTGuardianDevice.USER_PERMISSION_VERIFY_FAIL, run(device, new VerifyAndPermissionCommand("9999", "10001"), BTCommand.COMMAND_RESULT_SUCCESS).getUserPrimission());
        assertFalse(device.hasTrackerPermission());
        BluetoothGattCharacteristic version = tag.gatt().getService(DeviceInfoUUID.SERVICE_UUID).getCharacteristic(DeviceInfoUUID.SOFTWARE_VERSION_UUID);
        version.setValue("1.2");
        // A two-part version parses without error but is flagged invalid. A non-numeric part is a
        // parse error and leaves the device without version info.
        assertFalse(run(device, new ReadGuardianVersionCommand(), BTCommand.COMMAND_RESULT_SUCCESS).isValidResult());
        version.setValue("1.x.3");
        run(device, new ReadGuardianVersionCommand(), BTCommand.COMMAND_RESULT_FAIL_PARSE_ERROR);
        assertFalse(device.alreadyReadVersionInfo());
        BluetoothGattService guardian = tag.gatt().getService(GuardianUUID.SERVICE_UUID);
        guardian.getCharacteristic(GuardianUUID.CRITICAL_SECONDS_UUID).setValue("30s");
        // A non-numeric value in a numeric characteristic is a parse error.
        run(device, new ReadCriticalSecondsCommand(), BTCommand.COMMAND_RESULT_FAIL_PARSE_ERROR);
        guardian.getCharacteristics().remove(guardian.getCharacteristic(GuardianUUID.READ_RSSI_UUID));
        // With the characteristic removed from the service, the command fails with the unknown
        // Bluetooth code.
        run(device, new ReadRSSICommand(), BTCommand.COMMAND_RESULT_FAIL_BT_UNKNOWN);
        // The right PIN, with a second argument that is not this tag's id, gives tracker
        // permission.
        run(device, new VerifyAndPermissionCommand("1234", "10001"), BTCommand.COMMAND_RESULT_SUCCESS);
        assertTrue(device.hasTrackerPermission());
        tag.lose();
    }

    @Test
    public void commandsRunAgainAfterADisconnectDuringOne() {
        GuardianTag tag = new GuardianTag("2345678", "1234");
        TalmetroBTGuardianDevice device = connected(tag);
        BluetoothGattCharacteristic pin = tag.gatt().getService(GuardianUUID.SERVICE_UUID).getCharacteristic(GuardianUUID.PIN_CODE_UUID);
        // A null value keeps the tag from answering, so the read stays pending.
        pin.setValue((byte[]) null); // no answer to the read
        device.sendCommand(new ReadPinCodeCommand());
        // Waits until the handler marks a command as executing, so the disconnect lands in the
        // middle of that command.
        com.talmetro.guardian.Support.waitFor("reading", () -> device.mDeviceHandler.mIsExcutingCommand);
        device.disconnect();
        pin.setValue("1234");
        device.connect();
        tag.connect();
        // A fresh read after reconnecting must succeed, which shows the queue is not left stuck on
        // the lost command.
        assertEquals("1234", run(device, new ReadPinCodeCommand(), BTCommand.COMMAND_RESULT_SUCCESS).getPinCode());
        tag.lose();
    }

    @Test
    public void aBatteryLevelWithoutItsNotifyDescriptorStillConnects() {
        GuardianTag tag = new GuardianTag("3456789", "1234");
        TalmetroBTGuardianDevice device = connected(tag);
        // With every descriptor removed, the battery level has nothing to enable notifications on,
        // so the next call reports false.
        tag.gatt().getService(GATTBatteryUUID.SERVICE_UUID).getCharacteristic(GATTBatteryUUID.BATTERY_LEVEL_UUID).getDescriptors().clear();
        assertFalse(device.mDeviceHandler.setCharacteristicNotification(GATTBatteryUUID.SERVICE_UUID, GATTBatteryUUID.BATTERY_LEVEL_UUID, true));
        // Reconnecting and then reading show that the missing descriptor blocks neither connecting
        // nor later commands.
        device.connect();
        tag.connect();
        run(device, new ReadPinCodeCommand(), BTCommand.COMMAND_RESULT_SUCCESS);
        tag.lose();
    }
}
