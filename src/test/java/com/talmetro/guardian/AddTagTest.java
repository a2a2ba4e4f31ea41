/*
 * Tests of adding a tag: the drawer's Add entry opens a scan list, and simulated GuardianTags, run
 * through ShadowGuardianGatt, advertise until each row has the server's information. One test
 * follows a new tag through naming, photo, crop and registration to the dashboard and a verified
 * connection. Others cover a tag out of range, a tag already owned, another user's tag, a photo
 * screen rebuilt mid-capture, and an empty pull-to-refresh.
 */
package com.talmetro.guardian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talmetro.guardian.service.GuardianBackgroundService;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.command.DeviceInfoCommand;
import com.talmetro.web.command.WebCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class AddTagTest {

    /**
     * Every tag that scan makes advertise, kept so a test can later connect the same simulated
     * tag.
     */
    private final List<GuardianTag> mTags = new ArrayList<>();

    private static void addScreen(DeviceListActivity list) {
        ((ListView) list.findViewById(R.id.drawerList)).performItemClick(null, 3, 0);
        Support.waitFor("add screen", () -> list.findViewById(R.id.pull_to_refresh_listview) != null);
    }

    private static void backToDashboard(DeviceListActivity list) {
        Support.waitFor("dashboard", () -> list.findViewById(R.id.deviceList) != null);
        assertFalse(list.isFinishing());
    }

    /** Drawer → Add on the dashboard; the tags advertise nearby until their rows have the server's answers. */
    private ListView scan(DeviceListActivity list, String... uuids) {
        addScreen(list);
        // The inner ListView is the pull-to-refresh view's first child. Its adapter wraps
        // AddDeviceAdapter behind a header, so row 0 is the header and tags start at row 1.
        ListView rows = (ListView) ((PullToRefreshListView) list.findViewById(R.id.pull_to_refresh_listview)).getChildAt(0);
        AddDeviceAdapter adapter = (AddDeviceAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        for (String uuid : uuids) {
            GuardianTag tag = new GuardianTag(uuid, null);
            mTags.add(tag);
            // -45 is strong enough to be listed. Waiting for each tag before the next keeps rows
            // in the order of uuids.
            tag.advertise(-45);
            Support.waitFor("tag listed", () -> adapter.getDeviceWebInfo(uuid) != null);
        }
        return rows;
    }

    @Test
    public void aNewTagIsNamedGivenAPhotoAndRegisteredAsMine() throws Exception {
        Accounts ann = Accounts.signup("Ann").login();
        // The tag is known to the server but owned by no one, which the red name below reflects.
        String uuid = Accounts.newTag(1), me = ann.uid;
        DeviceListActivity list = DashboardTest.open("Ann");
        ListView rows = scan(list, uuid);
        TextView rowName = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.name);
        assertEquals(list.getResources().getColor(R.color.red), rowName.getCurrentTextColor());
        rows.performItemClick(null, 1, 0);
        AddDeviceNameActivity name = Support.next(list, AddDeviceNameActivity.class);
        HeaderView header = (HeaderView) name.findViewById(R.id.header);
        // A blank name does not advance. " Kid " is accepted and stored trimmed, as the "Kid"
        // check below shows.
        Support.fill(name, R.id.name, "  ");
        header.getRightTitle().performClick();
        assertNull(shadowOf(name).getNextStartedActivity());
        Support.fill(name, R.id.name, " Kid ");
        header.getRightTitle().performClick();
        AddDevicePhotoActivity photo = Support.next(name, AddDevicePhotoActivity.class);
        photo.findViewById(R.id.takePhoto).performClick();
        // The camera intent names its output file, and the test writes a 64×64 PNG there as the
        // camera would.
        Intent camera = shadowOf(photo).getNextStartedActivity();
        Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera's result makes the screen start the crop, whose result with an empty Intent
        // is returned on the next line.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        ((HeaderView) photo.findViewById(R.id.header)).getRightTitle().performClick();
        Support.waitFor("success", () -> Support.dialog() != null);
        TalmetroGuardianWebInfo info = Support.container().findDevice(uuid);
        // The photo URL reaches the container only with a later poll.
        Support.waitFor("photo polled", () -> info.getPhotoUrl() != null);
        assertEquals("Kid", info.getName());
        assertEquals(me, info.getOwner().getUID());
        assertTrue(info.getPhotoUrl().startsWith(System.getProperty("talmetro.server")));
        Support.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // Results are handed back down the chain from photo to name to dashboard, since
        // Robolectric does not pass them.
        shadowOf(name).receiveResult(photo.getIntent(), Activity.RESULT_OK, null);
        shadowOf(list).receiveResult(name.getIntent(), Activity.RESULT_OK, null);
        Support.waitFor("dashboard", () -> list.findViewById(R.id.deviceList) != null);
        ListView dashboard = (ListView) list.findViewById(R.id.deviceList);
        Support.waitFor("tag on dashboard", () -> dashboard.getAdapter().getCount() == 1);
        assertEquals(uuid, ((TalmetroGuardianWebInfo) dashboard.getAdapter().getItem(0)).getUID());

        // put on duty, the new tag takes the app's pin at the first verify, and the server learns who has it
        Support.container().setDeviceDuty(info, true);
        Support.waitFor("duty", info::isDuty);
        Robolectric.buildService(GuardianBackgroundService.class).create();
        // mTags.get(0) is the tag scanned above, so the service connects the one that was
        // registered.
        AlertsTest.connected(mTags.get(0));
        Support.waitFor("connector on server", () -> AlertsTest.serverInfo(ann, uuid).getConnector().size() == 1);
        assertEquals(me, AlertsTest.serverInfo(ann, uuid).getConnector().get(0).getUID());
    }

    @Test
    public void aFarTagIsNotListedAMineSaysSoAndAnotherUsersAsksToCoGuard() {
        // The first account owns this tag but is never logged in; the second, also named Ann,
        // becomes the app's user.
        String theirs = Accounts.signup("Ann").addTag("Kid");
        Accounts me = Accounts.signup("Ann").login();
        String mine = me.addTag("Kid");
        DeviceListActivity list = DashboardTest.open("Ann");
        // Waits until the container marks the tag as owned, so its row can say it was already
        // added.
        Support.waitFor("my tag", () -> Support.container().findUser(me.uid).isOwnedDevice(mine));
        ListView rows = scan(list, mine, theirs);
        // A tag advertising at -51 after the scan gives no row: the count stays 3 for the header
        // plus two tags.
        new GuardianTag(Accounts.newTag(1), null).advertise(-51);
        assertEquals(3, rows.getAdapter().getCount());
        // Row 2 is the other user's tag, which opens a co-guard request carrying its uid and owner
        // name.
        rows.performItemClick(null, 2, 0);
        SendRequestActivity request = Support.next(list, SendRequestActivity.class);
        assertEquals(theirs, request.getIntent().getStringExtra("device_uid"));
        assertEquals("Ann", request.getIntent().getStringExtra("device_owner"));
        rows.performItemClick(null, 1, 0);
        assertEquals(list.getString(R.string.already_added_this_device), shadowOf(Support.dialog()).getMessage());
        Support.click(AlertDialog.BUTTON_POSITIVE);
        backToDashboard(list);
        addScreen(list);
        // Back from the add screen returns to the dashboard, and back again closes the app's
        // screen.
        list.onBackPressed();
        backToDashboard(list);
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aCameraShotReachesTheCropAfterThePhotoScreenIsRebuilt() {
        // Built directly with a tag uuid, because the photo screen needs nothing else.
        ActivityController<AddDevicePhotoActivity> c = Robolectric.buildActivity(AddDevicePhotoActivity.class,
                new Intent().putExtra("talmetro_key_device_uuid", "1001")).setup();
        c.get().findViewById(R.id.takePhoto).performClick();
        // rebuilt while the camera runs, as under memory pressure
        c.recreate();
        Intent camera = shadowOf(c.get()).getNextStartedActivity();
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop must open the same file the camera was told to write, so the output Uri
        // survives the rebuild.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(c.get()).getNextStartedActivity().getData());
    }

    @Test
    public void aPullWithNoTagInRangeEndsAndATagInfoAfterLeavingIsDropped() {
        Accounts.signup("Ann").login();
        DeviceListActivity list = DashboardTest.open("Ann");
        addScreen(list);
        // The help layout sits two levels above the list.
        View pull = list.findViewById(R.id.pull_to_refresh_listview), help = ((View) pull.getParent().getParent()).findViewById(R.id.helpLayout);
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            // Dragging from y 10 to 300 is a pull-down. Help hides during the search and returns
            // after 6 s with no tag found; a second pull checks it can be repeated.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
            assertEquals(View.GONE, help.getVisibility());
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, help.getVisibility());
        }
        // The add fragment is kept so its device-info callback can be invoked after leaving. The
        // test only needs that late answer to raise nothing.
        Object add = list.getFragmentManager().findFragmentById(R.id.container);
        list.onBackPressed();
        backToDashboard(list);
        ((WebCommand.WebCommandResultCallback) Support.field(add, "mDeviceInfoResultCallback"))
                .execute(new DeviceInfoCommand(new String[] {Accounts.newTag(1)}), 0);
    }
}
