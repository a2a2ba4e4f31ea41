package com.talmetro.guardian;

import android.preference.PreferenceManager;

import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;
import com.talmetro.web.command.WebCommand;

import org.robolectric.RuntimeEnvironment;

/** An account on the replacement server made through the app's web layer, for tests that start signed in. */
final class Accounts {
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
        int[] code = {1};
        web.signup(email, "secret1", name, "0912345678", (cmd, c) -> code[0] = c);
        Support.waitFor("signup", () -> code[0] != 1);
        Accounts a = new Accounts(web.getUID(), web.getAccessToken(), email);
        web.setUID(uid);
        web.setAccessToken(token);
        return a;
    }

    /** Stores the login as the sign-in screen does, so the app starts as this user. */
    Accounts login() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("talmetro_access_token", token).putString("talmetro_uid", uid).commit();
        TalmetroWebServer.getInstance().setUID(uid);
        TalmetroWebServer.getInstance().setAccessToken(token);
        return this;
    }

    /** Sends a command with this account's token (the app's session stays) and returns its result code. */
    int send(WebCommand cmd) {
        TalmetroWebServer web = TalmetroWebServer.getInstance();
        String token = web.getAccessToken();
        int[] code = {1};
        cmd.setCommandResultCallback((c, r) -> code[0] = r);
        web.setAccessToken(this.token);
        web.sendCommand(cmd);
        web.setAccessToken(token);
        Support.waitFor("result of " + cmd.getClass().getSimpleName(), () -> code[0] != 1);
        return code[0];
    }

    /** A new tag from the factory, registered to this account as the add-tag screen does; returns its uuid. */
    String addTag(String tagName) {
        String uuid = "T" + System.nanoTime();
        Support.server().seedTag(uuid, 1);
        if (send(new DeviceAddCommand(uuid, tagName, uid, "T}:]", 0)) != 0) {
            throw new AssertionError("tag not added");
        }
        return uuid;
    }
}
