package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserInfoCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The signed-in user as the server holds it. */
    static TalmetroUser me(String uid) {
        TalmetroUser[] me = new TalmetroUser[1];
        UserInfoCommand cmd = new UserInfoCommand(new String[] {uid});
        cmd.setCommandResultCallback((c, code) -> me[0] = ((UserInfoCommand) c).getResultMe());
        TalmetroWebServer.getInstance().sendCommand(cmd);
        Support.waitFor("user info", () -> me[0] != null);
        return me[0];
    }

    /** The drawer's item, picked as the user does. */
    static DeviceListActivity drawer(DeviceListActivity home, int item) {
        ListView list = (ListView) home.findViewById(R.id.drawerList);
        list.performItemClick(list.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Answers the photo chooser the host started as the camera (from API 19: request 1, no data) or a gallery does, then the crop. */
    static Uri pickPhoto(Activity host, boolean camera) throws IOException {
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Uri shot = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri picked = camera ? shot : Uri.fromFile(new File(host.getCacheDir(), "picked.png"));
        png(picked);
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
        Intent crop = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(cropped);
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    /** A small real PNG where a camera, gallery or crop writes it. */
    static void png(Uri where) throws IOException {
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(where.getPath()));
    }

    @Test
    public void profileShowsTheUserAndChangesNamePasswordContactAndPhoto() throws Exception {
        String uid = Support.login(RuntimeEnvironment.getApplication(), "Ann");
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity home = drawer(c.get(), 1);
        assertEquals("Ann", ((TextView) home.findViewById(R.id.name)).getText().toString());
        assertEquals("Version 1.0.0(1)", ((TextView) home.findViewById(R.id.version)).getText().toString());

        home.findViewById(R.id.nameLayout).performClick();
        Activity edit = Support.next(home, ModifyUserNameActivity.class);
        ((TextView) edit.findViewById(R.id.userName)).setText(" Ann Lee ");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("name saved", edit::isFinishing);
        assertEquals("Ann Lee", me(uid).getName());
        c.pause().resume();
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.name)).getText().toString());

        home.findViewById(R.id.password).performClick();
        edit = Support.next(home, ModifyPasswordActivity.class);
        ((TextView) edit.findViewById(R.id.oldPassword)).setText("secret1");
        ((TextView) edit.findViewById(R.id.newPassword)).setText("secret2");
        ((TextView) edit.findViewById(R.id.confirmPassword)).setText("secret2");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("password saved", edit::isFinishing);
        int[] login = {1};
        TalmetroWebServer.getInstance().login(me(uid).getEmail(), "secret2", (cmd, code) -> login[0] = code);
        Support.waitFor("login with the new password", () -> login[0] == 0);

        home.findViewById(R.id.emergencyCall).performClick();
        edit = Support.next(home, ModifyEmergencyContactActivity.class);
        ((TextView) edit.findViewById(R.id.email)).setText("mom@mail.example");
        ((TextView) edit.findViewById(R.id.phone)).setText("0922333444");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("contact saved", edit::isFinishing);
        assertEquals("mom@mail.example", me(uid).getEmergencyEmail());
        assertEquals("0922333444", me(uid).getEmergencyPhone());
        home.findViewById(R.id.emergencyCall).performClick();
        edit = Support.next(home, ModifyEmergencyContactActivity.class);
        assertEquals("0922333444", ((TextView) edit.findViewById(R.id.phone)).getText().toString());

        ImageView photo = (ImageView) home.findViewById(R.id.photo);
        String url = null;
        for (boolean camera : new boolean[] {true, false}) {
            String before = url;
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            photo.performClick();
            Uri cropped = pickPhoto(home, camera);
            Support.waitFor("new photo shows", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != shown
                    && shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription().contains(cropped.toString()));
            url = me(uid).getPhotoUrl();
            assertTrue(Utils.isValidPhotoUrl(url) && !url.equals(before));
        }
    }

    /** Each row: the form's fields, then the error it must show without reaching the server. */
    private static void rejects(Activity form, int[] fields, Object[][] rows) {
        for (Object[] row : rows) {
            for (int i = 0; i < fields.length; i++) {
                ((TextView) form.findViewById(fields[i])).setText((String) row[i]);
            }
            form.findViewById(R.id.done).performClick();
            assertEquals(form.getString((Integer) row[fields.length]), ((TextView) form.findViewById(R.id.errorMsg)).getText().toString());
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());
    }

    @Test
    public void passwordAndEmergencyContactChecksStopBeforeTheServer() {
        rejects(Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get(),
                new int[] {R.id.oldPassword, R.id.newPassword, R.id.confirmPassword}, new Object[][] {
                    {"secret1", "abc12", "abc12", R.string.passowrd_too_short},
                    {"secret1", " secret1 ", "secret1", R.string.new_password_same_to_old},
                    {"secret1", "secret2", "secret3", R.string.confirm_password_incorrect}});
        rejects(Robolectric.buildActivity(ModifyEmergencyContactActivity.class).setup().get(),
                new int[] {R.id.email, R.id.phone}, new Object[][] {
                    {"", "0922333444", R.string.enter_your_email},
                    {"mom.mail.example", "0922333444", R.string.do_you_enter_correct_email},
                    {"mom@mail.example", "", R.string.enter_your_phone_number}});
    }

    @Test
    public void aNameTheServerRefusesShowsTheFailureDialog() {
        Support.login(RuntimeEnvironment.getApplication(), "Gil");
        ModifyUserNameActivity edit = Robolectric.buildActivity(ModifyUserNameActivity.class).setup().get();
        TalmetroWebServer.getInstance().setAccessToken("expired");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(edit.getString(R.string.change_name_failed),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(edit.isFinishing());
    }
}
