/*
 * Robolectric tests drive the profile screens through their views and check each change twice: on
 * screen, and on the server's copy of the user read back with a user-info command. The static
 * helpers are shared with other tests. `me` reads the server copy, `drawer` switches the dashboard
 * to a drawer item, and `pickPhoto` plays the camera or gallery and then the crop. `pickPhoto`
 * does this by writing real PNG files where those apps would and handing their results back to the
 * host. Each test signs up and logs in an account before building any activity; polling first
 * gives the dashboard its data. The rejection cases must leave the form open with an error and no
 * dialog.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.fill;
import static com.talmetro.guardian.Support.text;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The signed-in user as the server holds it. */
    static TalmetroUser me(Accounts a) {
        // The command takes an array of uids. A nonzero code from `send` fails here, before
        // `getResultMe` is read.
        UserInfoCommand cmd = new UserInfoCommand(new String[] {a.uid});
        assertEquals(0, a.send(cmd));
        return cmd.getResultMe();
    }

    /** The drawer's item, picked as the user does. */
    static DeviceListActivity drawer(DeviceListActivity home, int item) {
        ListView list = (ListView) home.findViewById(R.id.drawerList);
        // The item's child view is passed with the index as both position and id, so the list's
        // click listener runs as it would for a tap on a visible row.
        list.performItemClick(list.getChildAt(item), item, item);
        // Runs the work posted to the main looper so the chosen item's views exist before the
        // caller looks them up.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Answers the photo chooser the host started as the camera (from API 19: request 1, no data) or a gallery does, then the crop. */
    static Uri pickPhoto(Activity host, boolean camera) throws IOException {
        // The host must have started a chooser. Its first initial intent carries the
        // `EXTRA_OUTPUT` location for a camera shot.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Uri shot = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A camera writes to the location it was given. A gallery answers with a URI of its own,
        // here a file in the host's cache dir.
        Uri picked = camera ? shot : Uri.fromFile(new File(host.getCacheDir(), "picked.png"));
        png(picked);
        // The camera result carries no data, so the host must fall back on the output location it
        // chose. The gallery result carries the picked URI.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, camera ? null : new Intent().setData(picked));
        Intent crop = shadowOf(host).getNextStartedActivity();
        // After either source, the host must start a crop on exactly the picked URI.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output is written before its result is delivered, because the test later
        // expects the shown bitmap to come from this file.
        png(cropped);
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    /** A small real PNG where a camera, gallery or crop writes it. */
    static void png(Uri where) throws IOException {
        // A 16x16 all-black RGB image. `where.getPath()` is only meaningful for file URIs, which
        // both sources use here.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(where.getPath()));
    }

    @Test
    public void profileShowsTheUserAndChangesNamePasswordContactAndPhoto() throws Exception {
        Accounts ann = Accounts.signup("Ann").login().poll();
        ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Drawer item 1 is the profile, judging by the name and version labels asserted next.
        DeviceListActivity home = drawer(c.get(), 1);
        assertEquals("Ann", text(home, R.id.name));
        assertEquals("Version 1.0.0(1)", text(home, R.id.version));

        home.findViewById(R.id.nameLayout).performClick();
        Activity edit = Support.next(home, ModifyUserNameActivity.class);
        // The name is padded with spaces. The server copy must read "Ann Lee", so the screen trims
        // before saving.
        fill(edit, R.id.userName, " Ann Lee ");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("name saved", edit::isFinishing);
        assertEquals("Ann Lee", me(ann).getName());
        // The label is checked only after a pause and resume of the dashboard, the point where it
        // must show the new name.
        c.pause().resume();
        assertEquals("Ann Lee", text(home, R.id.name));

        home.findViewById(R.id.password).performClick();
        edit = Support.next(home, ModifyPasswordActivity.class);
        fill(edit, R.id.oldPassword, "secret1", R.id.newPassword, "secret2", R.id.confirmPassword, "secret2");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("password saved", edit::isFinishing);
        // Starts at 1 so the wait ends only once the login callback reports code 0. It is an array
        // because the lambda can capture only an effectively final variable.
        int[] login = {1};
        // A successful login with the new password proves the server changed it, since the
        // password cannot be read back.
        TalmetroWebServer.getInstance().login(me(ann).getEmail(), "secret2", (cmd, code) -> login[0] = code);
        Support.waitFor("login with the new password", () -> login[0] == 0);

        home.findViewById(R.id.emergencyCall).performClick();
        edit = Support.next(home, ModifyEmergencyContactActivity.class);
        fill(edit, R.id.email, "mom@mail.example", R.id.phone, "0922333444");
        edit.findViewById(R.id.done).performClick();
        Support.waitFor("contact saved", edit::isFinishing);
        assertEquals("mom@mail.example", me(ann).getEmergencyEmail());
        assertEquals("0922333444", me(ann).getEmergencyPhone());
        // Reopening the contact form must prefill the saved phone number.
        home.findViewById(R.id.emergencyCall).performClick();
        edit = Support.next(home, ModifyEmergencyContactActivity.class);
        assertEquals("0922333444", text(edit, R.id.phone));

        ImageView photo = (ImageView) home.findViewById(R.id.photo);
        String url = null;
        // The camera round runs first, then the gallery. `before` carries the previous URL, so the
        // second round must produce a different one.
        for (boolean camera : new boolean[] {true, false}) {
            String before = url;
            // The bitmap shown before the click is kept to compare by identity.
            Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            photo.performClick();
            Uri cropped = pickPhoto(home, camera);
            // The wait needs a new Bitmap object whose Robolectric shadow description names the
            // cropped URI, meaning it was decoded from the crop output.
            Support.waitFor("new photo shows", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != shown
                    && shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription().contains(cropped.toString()));
            url = me(ann).getPhotoUrl();
            // In the first round `before` is null, so `!url.equals(before)` holds and only
            // validity is checked.
            assertTrue(Utils.isValidPhotoUrl(url) && !url.equals(before));
        }
    }

    /** Each row: the form's fields, then the error it must show without reaching the server. */
    private static void rejects(Activity form, int[] fields, Object[][] rows) {
        // Each row holds one value per field in the order of `fields`, then the string resource id
        // of the expected error.
        for (Object[] row : rows) {
            for (int i = 0; i < fields.length; i++) {
                fill(form, fields[i], row[i]);
            }
            form.findViewById(R.id.done).performClick();
            // The resource id is resolved through the form, so the check follows the current
            // locale's text.
            assertEquals(form.getString((Integer) row[fields.length]), text(form, R.id.errorMsg));
        }
        // No dialog of any kind may appear across all rows, including a progress dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());
    }

    @Test
    public void passwordAndEmergencyContactChecksStopBeforeTheServer() {
        // Rows cover a 5-character new password, a new password that matches the old one only
        // after trimming its spaces, and a confirmation that differs.
        rejects(Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get(),
                new int[] {R.id.oldPassword, R.id.newPassword, R.id.confirmPassword}, new Object[][] {
                    {"secret1", "abc12", "abc12", R.string.passowrd_too_short},
                    {"secret1", " secret1 ", "secret1", R.string.new_password_same_to_old},
                    {"secret1", "secret2", "secret3", R.string.confirm_password_incorrect}});
        // Rows cover an empty email, an email with no @, and an empty phone, each with otherwise
        // valid input.
        rejects(Robolectric.buildActivity(ModifyEmergencyContactActivity.class).setup().get(),
                new int[] {R.id.email, R.id.phone}, new Object[][] {
                    {"", "0922333444", R.string.enter_your_email},
                    {"mom.mail.example", "0922333444", R.string.do_you_enter_correct_email},
                    {"mom@mail.example", "", R.string.enter_your_phone_number}});
    }

    @Test
    public void nameAndContactSavedBeforeTheFirstPollCloseTheirScreens() {
        // No `poll()` here: both screens save while the data layer has not yet polled the user.
        Accounts ann = Accounts.signup("Ann").login();
        Activity name = Robolectric.buildActivity(ModifyUserNameActivity.class).setup().get();
        fill(name, R.id.userName, "Ann Lee");
        name.findViewById(R.id.done).performClick();
        Support.waitFor("name saved", name::isFinishing);
        Activity contact = Robolectric.buildActivity(ModifyEmergencyContactActivity.class).setup().get();
        fill(contact, R.id.email, "mom@mail.example", R.id.phone, "0922333444");
        contact.findViewById(R.id.done).performClick();
        Support.waitFor("contact saved", contact::isFinishing);
        // The server is read only after both screens finished, so both saves went through in turn.
        assertEquals("Ann Lee", me(ann).getName());
        assertEquals("0922333444", me(ann).getEmergencyPhone());
    }

    @Test
    public void aCameraShotIsUploadedAfterTheProfileScreenIsRebuilt() throws Exception {
        Accounts ann = Accounts.signup("Ann").login().poll();
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        // `commitNow` attaches the fragment synchronously, so its photo view can be clicked on the
        // next line.
        c.get().getFragmentManager().beginTransaction().add(android.R.id.content, new UserInfoFragment()).commitNow();
        c.get().findViewById(R.id.photo).performClick();
        // rebuilt while the camera runs, as under memory pressure
        c.recreate();
        // `c.get()` now returns the recreated activity. The camera output location must survive
        // the rebuild for the upload to happen.
        pickPhoto(c.get(), true);
        Support.waitFor("uploaded", () -> Utils.isValidPhotoUrl(me(ann).getPhotoUrl()));
    }

    @Test
    public void aNameTheServerRefusesShowsTheFailureDialog() {
        Accounts.signup("Gil").login().poll();
        ModifyUserNameActivity edit = Robolectric.buildActivity(ModifyUserNameActivity.class).setup().get();
        // An access token the server refuses makes the save fail.
        TalmetroWebServer.getInstance().setAccessToken("expired");
        edit.findViewById(R.id.done).performClick();
        // The progress dialog shows first, so the wait skips it and stops only at another dialog.
        Support.waitFor("failure dialog", () -> dialog() != null && !(dialog() instanceof ProgressDialog));
        assertEquals(edit.getString(R.string.change_name_failed), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // After a failure the screen stays open for another try.
        assertFalse(edit.isFinishing());
    }
}
