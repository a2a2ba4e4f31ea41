package com.talmetro.guardian;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.talmetro.bt.Peripheral;
import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.tag.GuardianTag;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;
import com.talmetro.web.command.DeviceLongInfoCommand;
import com.talmetro.web.command.UserSignupCommand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Users, tags and the dashboard for the Bluetooth tests. */
final class TagSupport {
    private static final AtomicInteger sTags = new AtomicInteger();

    /** A tag uid (decimal, as the tag's name) the server knows as a new, unowned tag. */
    static String newTag() {
        String uuid = String.valueOf(System.currentTimeMillis() * 100 + sTags.incrementAndGet() % 100);
        Support.server().seedTag(uuid, 1);
        return uuid;
    }

    /** Signs up a new user through the web layer and keeps the login as the sign-up screen does. */
    static String signUp() {
        Support.server();
        AtomicReference<UserSignupCommand> done = new AtomicReference<>();
        TalmetroWebServer.getInstance().signup(Support.newEmail(), "secret1", "Ann", "0912345678",
                (cmd, code) -> done.set((UserSignupCommand) cmd));
        Support.waitFor("sign up", () -> done.get() != null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("talmetro_access_token", done.get().getResultUserToken())
                .putString("talmetro_uid", done.get().getResultUID()).commit();
        return done.get().getResultUID();
    }

    /** Registers the tag to the logged-in user with this pin, as the add screens do. */
    static void register(String uuid, String pin) {
        AtomicInteger code = new AtomicInteger(1);
        DeviceAddCommand add = new DeviceAddCommand(uuid, "Kid", TalmetroWebServer.getInstance().getUID(), pin, 0);
        add.setCommandResultCallback((cmd, result) -> code.set(result));
        TalmetroWebServer.getInstance().sendCommand(add);
        Support.waitFor("registered", () -> code.get() == 0);
    }

    static DeviceListActivity dashboard() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TextView name = (TextView) list.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.name);
        Support.waitFor("user shown", () -> "Ann".equals(name.getText().toString()));
        return list;
    }

    static GuardianDBDataContainer container() {
        return GuardianDBDataContainer.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The dashboard of a new user owning the tag with pin 1234, put on duty as the swipe does. */
    static DeviceListActivity onDuty(String uuid) {
        signUp();
        register(uuid, "1234");
        DeviceListActivity list = dashboard();
        Support.waitFor("tag", () -> container().findDevice(uuid) != null);
        TalmetroGuardianWebInfo info = container().findDevice(uuid);
        container().setDeviceDuty(info, true);
        Support.waitFor("duty", info::isDuty);
        return list;
    }

    /** The tag as a poll of the server gives it. */
    static TalmetroGuardianWebInfo serverInfo(String uuid) {
        AtomicInteger code = new AtomicInteger(1);
        DeviceLongInfoCommand info = new DeviceLongInfoCommand(new String[] {uuid});
        info.setCommandResultCallback((cmd, result) -> code.set(result));
        TalmetroWebServer.getInstance().sendCommand(info);
        Support.waitFor("device info", () -> code.get() == 0);
        return info.getResultDevices()[0];
    }

    /** The on-duty tag, seen, connected and verified by the background service. */
    static GuardianTag connectedTag(String uuid) {
        GuardianTag tag = new GuardianTag(uuid, "1234");
        tag.advertise(-45);
        TalmetroBTGuardianDevice device = (TalmetroBTGuardianDevice) Peripheral.getInstance(null).findTalmetroDeviceByDeviceUUID(uuid);
        Support.waitFor("connecting", () -> tag.gatt() != null && device.isConnecting());
        tag.connect();
        Support.waitFor("verified", device::hasTrackerPermission);
        return tag;
    }
}
