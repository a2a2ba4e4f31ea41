/*
 * Creates and uses server accounts in tests through the app's own TalmetroWebServer singleton,
 * without disturbing the app's session. signup and send each save the singleton's uid and token,
 * swap in another account's, and then put the saved values back. Only login changes the app's
 * session for good, by writing both the preferences and the singleton. Tags are first seeded on
 * the server under a time-based id, then registered through send with a DeviceAddCommand. The
 * usual order is signup, then login, then poll.
 */
package com.talmetro.guardian;

import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.WebCommand;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** An account on the replacement server made through the app's web layer, its tags and commands. */
final class Accounts {
    /**
     * Set once from what the singleton held right after sign-up. The token is what send uses to
     * act as this account.
     */
    final String uid, token, email;

    private Accounts(String uid, String token, String email) {
        this.uid = uid;
        this.token = token;
        this.email = email;
    }

    /** Signs up a new account (password secret1); the web layer's session is left as it was. */
    static Accounts signup(String name) {
        Support.server();
        TalmetroWebServer web = TalmetroWebServer.getInstance();
        String uid = web.getUID(), token = web.getAccessToken();
        String email = Support.newEmail();
        // One-element array so the callback lambda can write it. 1 means no answer yet, and the
        // wait ends on any other code.
        int[] code = {1};
        web.signup(email, "secret1", name, "0912345678", (cmd, c) -> code[0] = c);
        Support.waitFor("signup", () -> code[0] != 1);
        // Read before the saved session is restored, while the singleton still holds the new
        // account.
        Accounts a = new Accounts(web.getUID(), web.getAccessToken(), email);
        web.setUID(uid);
        web.setAccessToken(token);
        return a;
    }

    /** Stores the login as the sign-in screen does, so the app starts as this user. */
    Accounts login() {
        // commit writes synchronously, so the app sees this login as soon as a screen starts.
        Support.prefs().edit().putString("talmetro_access_token", token).putString("talmetro_uid", uid).commit();
        TalmetroWebServer.getInstance().setUID(uid);
        TalmetroWebServer.getInstance().setAccessToken(token);
        return this;
    }

    /** Long polling, (re)started as the dashboard starts it, until the app knows this user and these tags. */
    Accounts poll(String... uuids) {
        LongPollingProcess.getInstance(RuntimeEnvironment.getApplication()).startLongPolling(true);
        // allMatch over no uuids is true, so poll() with no arguments waits only for the user.
        Support.waitFor("poll", () -> Support.container().findUser(uid) != null
                && Arrays.stream(uuids).allMatch(u -> Support.container().findDevice(u) != null));
        return this;
    }

    /** Sends a command with this account's token (the app's session stays) and returns its result code. */
    int send(WebCommand cmd) {
        TalmetroWebServer web = TalmetroWebServer.getInstance();
        // The app's current token is saved, then restored right after sendCommand and before the
        // answer arrives.
        String token = web.getAccessToken();
        int[] code = {1};
        // Set before sending, so an answer that arrives early is not lost.
        cmd.setCommandResultCallback((c, r) -> code[0] = r);
        web.setAccessToken(this.token);
        web.sendCommand(cmd);
        web.setAccessToken(token);
        Support.waitFor("result of " + cmd.getClass().getSimpleName(), () -> code[0] != 1);
        // 0 means success, as addTag checks.
        return code[0];
    }

    /** A new tag from the factory, known to the server but owned by no one; its uid is its Bluetooth name. */
    static String newTag(int type) {
        // Decimal nanoTime string, for example "1234567890123". Each call gives a fresh id, so
        // tests never share a tag.
        String uuid = String.valueOf(System.nanoTime());
        Support.server().seedTag(uuid, type);
        return uuid;
    }

    String addTag(String tagName) {
        // Type 1 is the default tag type for the tests.
        return addTag(tagName, 1);
    }

    /** A new tag registered to this account as the add-tag screen does (pin "T}:]"); returns its uid. */
    String addTag(String tagName, int type) {
        String uuid = newTag(type);
        // Any non-zero result code fails the calling test at once.
        if (send(new DeviceAddCommand(uuid, tagName, uid, "T}:]", 0)) != 0) {
            throw new AssertionError("tag not added");
        }
        return uuid;
    }

    /** A change of the tag as the phone reports it. */
    static DeviceUpdateCommand update(String uuid) {
        // Only the uuid is set. Callers set the field they change, such as the missing state,
        // before sending.
        DeviceUpdateCommand cmd = new DeviceUpdateCommand();
        cmd.setDeviceUUID(uuid);
        return cmd;
    }
}
