/*
 * Drives the tag detail screen end to end for three kinds of tag, each built by a helper: one the
 * user owns and carries, one shared with a co-guardian, and one reported missing. Each helper
 * creates accounts, sends commands that must all return 0, then polls so the app's container holds
 * the tag before open starts the activity with its uuid. The tests reach the popup menu, map,
 * dialogs and Bluetooth tag through Robolectric shadows, and read private map fields by
 * reflection. Later checks read the container's record through tag, since the server's changes
 * reach it only after a poll.
 */
package com.talmetro.guardian;

import static com.talmetro.guardian.Accounts.update;
import static com.talmetro.guardian.Support.click;
import static com.talmetro.guardian.Support.container;
import static com.talmetro.guardian.Support.dialog;
import static com.talmetro.guardian.Support.field;
import static com.talmetro.guardian.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.ui.TalmetroFacebookShareUI;
import com.talmetro.tag.GuardianTag;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DevicePhotoUpdateCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.TrackerResponseCommand;
import com.talmetro.web.command.UserPhotoUpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The tag detail screen, opened as the dashboard opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceDetailTest {

    /**
     * Returns the container's current record for the tag, or null once it is gone, as
     * removeAndConfirm checks after a removal.
     */
    static TalmetroGuardianWebInfo tag(String uuid) {
        return container().findDevice(uuid);
    }

    /** The tag's place as the phone reports it. */
    static DeviceUpdateCommand at(String uuid) {
        // Fixes the latitude at 25.03 so the detail test can find the same value on the map
        // marker.
        DeviceUpdateCommand c = update(uuid);
        Location l = new Location("gps");
        l.setLatitude(25.03);
        l.setLongitude(121.56);
        c.setGPS(l);
        return c;
    }

    /** Ann, with a photo, owns "Lily" and carries it (connector) at a known place. */
    static String ownedTag(int type) {
        Accounts ann = Accounts.signup("Ann").login();
        // The owner needs a photo because the detail test waits for the photo view to show exactly
        // the picture served at the owner's photo URL.
        assertEquals(0, ann.send(new UserPhotoUpdateCommand(ann.uid, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888))));
        String uuid = ann.addTag("Lily", type);
        DeviceUpdateCommand here = at(uuid);
        // Marking the user as connecting is what makes the screen say "Is with you".
        here.setIsUserConnecting(true);
        assertEquals(0, ann.send(here));
        // Polls last, after both updates, so the container already holds the place and the
        // connector when the screen opens.
        ann.poll(uuid);
        return uuid;
    }

    /** Ann owns the tag; Bob asks to co-guard it and Ann accepts; Bob is signed in at the end. */
    static String coGuardedTag() {
        Accounts ann = Accounts.signup("Ann"), bob = Accounts.signup("Bob").login();
        String uuid = ann.addTag("Lily");
        assertEquals(0, bob.send(new TrackerJoinCommand(uuid)));
        assertEquals(0, ann.send(new TrackerResponseCommand(uuid, bob.uid, 0)));
        // The co-guardian polls, so the container holds the tag as that account sees it.
        bob.poll(uuid);
        return uuid;
    }

    /** Reported missing (not carried) at a known place, with a photo. */
    static String missingTag() {
        Accounts ann = Accounts.signup("Ann").login();
        String uuid = ann.addTag("Lily");
        // A tag photo is needed because the missing-report share sends its URL as the title and
        // the link.
        assertEquals(0, ann.send(new DevicePhotoUpdateCommand(uuid, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))));
        DeviceUpdateCommand missing = at(uuid);
        missing.setMissingState(1);
        assertEquals(0, ann.send(missing));
        ann.poll(uuid);
        TalmetroGuardianWebInfo tag = tag(uuid);
        // The container can fill in after poll returns, so this waits for both the state and the
        // photo URL that the share checks rely on.
        Support.waitFor("missing", () -> tag.getMissingState() == 1 && tag.getPhotoUrl() != null);
        return uuid;
    }

    static DeviceDetailActivity open(String uuid) {
        // setup runs create, start and resume, so the views and the map fragment exist when the
        // helper returns.
        return Robolectric.buildActivity(DeviceDetailActivity.class, new Intent().putExtra("bundle_key_device_uuid", uuid)).setup().get();
    }

    static GoogleMap map(Activity a) {
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Opens the settings popup, then calls its click listener directly with the item found by id,
     * so the item must be in the menu built for this user.
     */
    static void menu(Activity a, int item) {
        a.findViewById(R.id.settings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Waits until the view shows the picture the server serves at url. */
    static void waitForPhoto(ImageView view, String url) throws Exception {
        // Decodes the served bytes once and compares pixels with sameAs, so only that exact
        // picture ends the wait, not any bitmap the view happens to hold.
        Bitmap served = BitmapFactory.decodeStream(new URL(url).openStream());
        Support.waitFor("photo " + url, () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(served));
    }

    @Test
    public void detailShowsTagPhotosBatteryAndLastPlace() throws Exception {
        String uuid = ownedTag(1);
        DeviceDetailActivity a = open(uuid);
        assertEquals("Lily", text(a, R.id.barcketName));
        assertEquals("Is with you", text(a, R.id.whoChargeTitle));
        // mMarkers is a private field of the map, read by reflection; there must be exactly one
        // marker, at the last reported place.
        List<?> markers = (List<?>) field(map(a), "mMarkers");
        assertEquals(1, markers.size());
        assertEquals(25.03, ((LatLng) field(markers.get(0), "mPosition")).latitude, 1e-9);
        assertTrue((Boolean) field(markers.get(0), "mInfoWindowShown"));
        // The adapter is asked with a null marker, so the text it returns here does not depend on
        // its argument.
        TextView info = (TextView) ((GoogleMap.InfoWindowAdapter) field(map(a), "mInfoWindowAdapter")).getInfoContents(null);
        assertEquals("Last seen here", info.getText().toString());
        Peripheral bt = Peripheral.getInstance(a);
        bt.startScanTalmetroDevice();
        // Idles the main looper so the scan is running before the tag starts advertising at -60.
        ShadowLooper.idleMainLooper();
        GuardianTag tag = new GuardianTag(uuid, "T}:]");
        tag.advertise(-60);
        // The app side connects first and then the tag accepts, and only after that does the
        // battery notification of 42 reach the screen as "42%".
        bt.findTalmetroDeviceByDeviceUUID(uuid).connect();
        tag.connect();
        tag.notifyBattery(42);
        Support.waitFor("battery", () -> text(a, R.id.batteryState).equals("42%"));
        waitForPhoto(a.findViewById(R.id.photo), tag(uuid).getOwner().getPhotoUrl());
        a.findViewById(R.id.photo).performClick();
        // Tapping the photo opens a dialog titled with the owner's name.
        assertEquals("Ann", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void ownerRenamesTagAndFailureShowsItsDialog() {
        DeviceDetailActivity a = open(ownedTag(1));
        menu(a, R.id.changeName);
        ((EditText) dialog().findViewById(R.id.deviceName)).setText(" Rosa ");
        click(DialogInterface.BUTTON_POSITIVE);
        Support.waitFor("new name shown", () -> text(a, R.id.barcketName).equals("Rosa"));
        // An expired token makes the second rename fail, which must bring up the dialog with the
        // failure message.
        TalmetroWebServer.getInstance().setAccessToken("expired");
        menu(a, R.id.changeName);
        click(DialogInterface.BUTTON_POSITIVE);
        Support.waitFor("failure dialog", () -> "The name could not be changed.".equals(String.valueOf(shadowOf(dialog()).getMessage())));
    }

    @Test
    public void ownerChangesPhotoFromGalleryOrCameraThroughCropAndUpload() throws Exception {
        String uuid = ownedTag(1);
        DeviceDetailActivity a = open(uuid);
        menu(a, R.id.choosePicture);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        // The gallery path uses ACTION_OPEN_DOCUMENT, and the picked URI must come back as the
        // data of the next intent the screen starts.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        Uri picked = Uri.fromFile(new File(a.getCacheDir(), "picked.png"));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(a).getNextStartedActivity().getData());
        menu(a, R.id.takePicture);
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the crop must take the URI the screen put in EXTRA_OUTPUT
        // when it started the camera.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // An empty result from the crop is enough to start the upload, after which the tag's photo
        // URL contains "/uploads/" and the header photo shows it.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        TalmetroGuardianWebInfo tag = tag(uuid);
        Support.waitFor("photo url", () -> String.valueOf(tag.getPhotoUrl()).contains("/uploads/"));
        waitForPhoto(a.findViewById(R.id.barcketPhoto), tag.getPhotoUrl());
    }

    @Test
    public void aCameraShotReachesTheCropAfterTheDetailScreenIsRebuilt() {
        // The camera is started on the first instance, but its intent is read and its result
        // delivered through the rebuilt one, so the output URI has to survive recreate.
        ActivityController<DeviceDetailActivity> c = Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent().putExtra("bundle_key_device_uuid", ownedTag(1))).setup();
        menu(c.get(), R.id.takePicture);
        // rebuilt while the camera runs, as under memory pressure
        c.recreate();
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(c.get()).getNextStartedActivity().getData());
    }

    /**
     * The first positive button confirms the role-specific message; the second closes the
     * "Success" dialog, which finishes the screen, and by then the container no longer has the
     * tag.
     */
    static void removeAndConfirm(String uuid, String message) {
        DeviceDetailActivity a = open(uuid);
        menu(a, R.id.removeDevice);
        assertEquals(message, shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        Support.waitFor("success", () -> "Success".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(tag(uuid));
    }

    @Test
    public void ownerRemovesTag() {
        removeAndConfirm(ownedTag(1), "You are the owner. The tag will be removed for the whole caring team.");
    }

    @Test
    public void coGuardianRemovesTagAndIsToldHeCanNoLongerCoGuard() {
        removeAndConfirm(coGuardedTag(), "After removal you can no longer co-guard this tag.");
    }

    @Test
    public void coGuardianMayOnlyChangeSoundOrRemoveAndSeesTheOwnerAsOwner() {
        DeviceDetailActivity a = open(coGuardedTag());
        a.findViewById(R.id.settings).performClick();
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // A co-guardian's popup holds exactly two items in this order, so the other actions are
        // not offered to that role.
        assertEquals(2, items.size());
        assertEquals(R.id.changeSound, items.getItem(0).getItemId());
        assertEquals(R.id.removeDevice, items.getItem(1).getItemId());
        a.findViewById(R.id.photo).performClick();
        assertEquals("Ann", shadowOf(dialog()).getTitle().toString());
        // The photo dialog names the owner and says "Owner", not the co-guardian who is signed in.
        assertEquals("Owner", shadowOf(dialog()).getMessage().toString());
    }

    static SeekBar range(Activity a) {
        return a.findViewById(R.id.range);
    }

    @Test
    public void alertRangeSnapsToFiveTenOrTwentyMetresAndStoresTheRssi() {
        String uuid = ownedTag(1);
        DeviceDetailActivity a = open(uuid);
        // A new tag starts at 50 on the bar.
        assertEquals(50, range(a).getProgress());
        TalmetroGuardianWebInfo tag = tag(uuid);
        // each case stores another value than the one before it
        int[][] cases = {{88, 100, -100}, {1, 0, -80}, {75, 50, -92}, {99, 100, -100}, {25, 0, -80}, {76, 100, -100}, {26, 50, -92}};
        for (int[] c : cases) {
            range(a).setProgress(c[0]);
            // setProgress alone does not finish a touch, so the stop-tracking callback is called
            // by hand.
            shadowOf(range(a)).getOnSeekBarChangeListener().onStopTrackingTouch(range(a));
            // Runs main-thread work due within the next 600 ms before the wait begins.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            Support.waitFor("progress " + c[0], () -> range(a).getProgress() == c[1] && tag.getWarningRssi() == c[2]);
            // A freshly opened screen must read the snapped value back from storage.
            assertEquals(c[1], range(open(uuid)).getProgress());
        }
    }

    @Test
    public void missingTagAsksForHelpOpensSearchMapAndCancelsTheReport() throws Exception {
        String uuid = missingTag();
        DeviceDetailActivity a = open(uuid);
        assertEquals(" is missing", text(a, R.id.whoChargeTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reportLayout).getVisibility());
        a.findViewById(R.id.connectSocialNetworkLayout).performClick();
        // The click starts a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Please help me find Lily, my child is missing.", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(tag(uuid).getPhotoUrl(), share.getStringExtra(Intent.EXTRA_TITLE));
        // The share must resolve to the app's own Facebook share activity, which finishes once it
        // has posted.
        assertEquals(TalmetroFacebookShareUI.class.getName(), a.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        Activity facebook = Robolectric.buildActivity(TalmetroFacebookShareUI.class, share).setup().get();
        Support.waitFor("shared", facebook::isFinishing);
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());
        // The latest recorded post must go to me/feed with the share text as message and the photo
        // URL as link.
        Bundle post = Request.getStandInPosts().get(Request.getStandInPosts().size() - 1);
        assertEquals("me/feed", post.getString("graph_path"));
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), post.getString("message"));
        assertEquals(tag(uuid).getPhotoUrl(), post.getString("link"));
        ((GoogleMap.OnMapClickListener) field(map(a), "mOnMapClickListener")).onMapClick(null);
        assertEquals(" is missing", text(Support.next(a, SearchMapActivity.class), R.id.state));
        a.findViewById(R.id.reportFoundLayout).performClick();
        assertEquals("Cancel the missing report?", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        Support.waitFor("found look", () -> a.findViewById(R.id.safetyLayout).getVisibility() == View.VISIBLE);
        // Cancelling the report from a tag no one carries leaves "No one is in charge".
        assertEquals("No one is in charge", text(a, R.id.whoChargeTitle));
    }

    @Test
    public void failedCancelOfMissingReportClosesItsProgressDialog() {
        DeviceDetailActivity a = open(missingTag());
        TalmetroWebServer.getInstance().setAccessToken("expired");
        a.findViewById(R.id.reportFoundLayout).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shown after confirming must be closed when the request fails, not
        // only when it succeeds.
        assertTrue(progress instanceof ProgressDialog);
        Support.waitFor("progress closed", () -> !progress.isShowing());
    }

    static void reportFromLostAlert(DeviceDetailActivity a, String uuid) {
        // Sends the same broadcast the app uses to raise a lost-signal alert, with type 0 and the
        // tag's name and uuid.
        a.sendBroadcast(new Intent(Constants.ACTION_ALERT_DIALOG_SHOW).putExtra(Constants.TALMETRO_KEY_DEVICE_ALERT_TYPE, 0)
                .putExtra(Constants.TALMETRO_KEY_DEVICE_NAME, "Lily").putExtra(Constants.TALMETRO_KEY_DEVICE_UUID, uuid));
        ShadowLooper.idleMainLooper();
        assertEquals("The signal of Lily is lost.", shadowOf(dialog()).getMessage().toString());
        // The callers expect the negative button to report the tag missing.
        click(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void lostAlertOnDetailReportsMissingOrTellsOfAFailure() {
        String uuid = ownedTag(1);
        DeviceDetailActivity a = open(uuid);
        // The token is kept so it can be put back after the failing attempt.
        String token = TalmetroWebServer.getInstance().getAccessToken();
        TalmetroWebServer.getInstance().setAccessToken("expired");
        reportFromLostAlert(a, uuid);
        Support.waitFor("failure told", () -> "Error".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        TalmetroWebServer.getInstance().setAccessToken(token);
        // With the token restored, the same alert reports the tag and the screen switches to the
        // missing layout.
        reportFromLostAlert(a, uuid);
        Support.waitFor("missing look", () -> a.findViewById(R.id.reportLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void caringTeamOpensFromIsWithLine() {
        DeviceDetailActivity a = open(ownedTag(1));
        a.findViewById(R.id.whoChargeLayout).performClick();
        CaringTeamActivity team = Support.next(a, CaringTeamActivity.class);
        ListView members = team.findViewById(R.id.listview);
        // The owner is the entry at index 1 of the team list, not index 0.
        assertEquals("Ann", ((CaringTeamEntryItem) members.getAdapter().getItem(1)).getUser().getName());
    }
}
