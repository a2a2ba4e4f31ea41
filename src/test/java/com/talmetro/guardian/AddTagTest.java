package com.talmetro.guardian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.tag.GuardianTag;
import com.talmetro.tag.ShadowGuardianGatt;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGuardianGatt.class)
public class AddTagTest {

    /** Drawer → Add on the dashboard; the tags advertise nearby until their rows have the server's answers. */
    private static ListView scan(DeviceListActivity list, String... uuids) {
        ((ListView) list.findViewById(R.id.drawerList)).performItemClick(null, 3, 0);
        Support.waitFor("add screen", () -> list.findViewById(R.id.pull_to_refresh_listview) != null);
        ListView rows = (ListView) ((PullToRefreshListView) list.findViewById(R.id.pull_to_refresh_listview)).getChildAt(0);
        AddDeviceAdapter adapter = (AddDeviceAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        for (String uuid : uuids) {
            new GuardianTag(uuid, null).advertise(-45);
            Support.waitFor("tag listed", () -> adapter.getDeviceWebInfo(uuid) != null);
        }
        return rows;
    }

    @Test
    public void aNewTagIsNamedGivenAPhotoAndRegisteredAsMine() throws Exception {
        String uuid = TagSupport.newTag();
        String me = TagSupport.signUp();
        DeviceListActivity list = TagSupport.dashboard();
        ListView rows = scan(list, uuid);
        TextView rowName = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.name);
        assertEquals(list.getResources().getColor(R.color.red), rowName.getCurrentTextColor());
        rows.performItemClick(null, 1, 0);
        AddDeviceNameActivity name = Support.next(list, AddDeviceNameActivity.class);
        HeaderView header = (HeaderView) name.findViewById(R.id.header);
        ((EditText) name.findViewById(R.id.name)).setText("  ");
        header.getRightTitle().performClick();
        assertNull(shadowOf(name).getNextStartedActivity());
        ((EditText) name.findViewById(R.id.name)).setText(" Kid ");
        header.getRightTitle().performClick();
        AddDevicePhotoActivity photo = Support.next(name, AddDevicePhotoActivity.class);
        photo.findViewById(R.id.takePhoto).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivity();
        Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        ((HeaderView) photo.findViewById(R.id.header)).getRightTitle().performClick();
        Support.waitFor("success", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TalmetroGuardianWebInfo info = TagSupport.container().findDevice(uuid);
        assertEquals("Kid", info.getName());
        assertEquals(me, info.getOwner().getUID());
        assertTrue(info.getPhotoUrl().startsWith(System.getProperty("talmetro.server")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        shadowOf(name).receiveResult(photo.getIntent(), Activity.RESULT_OK, null);
        shadowOf(list).receiveResult(name.getIntent(), Activity.RESULT_OK, null);
        Support.waitFor("dashboard", () -> list.findViewById(R.id.deviceList) != null);
        ListView dashboard = (ListView) list.findViewById(R.id.deviceList);
        Support.waitFor("tag on dashboard", () -> dashboard.getAdapter().getCount() == 1);
        assertEquals(uuid, ((TalmetroGuardianWebInfo) dashboard.getAdapter().getItem(0)).getUID());
    }

    @Test
    public void aFarTagIsNotListedAMineSaysSoAndAnotherUsersAsksToCoGuard() {
        String mine = TagSupport.newTag(), theirs = TagSupport.newTag();
        TagSupport.signUp();
        TagSupport.register(theirs, "1234");
        TagSupport.signUp();
        TagSupport.register(mine, "1234");
        DeviceListActivity list = TagSupport.dashboard();
        Support.waitFor("my tag", () -> TagSupport.container().findUser(TalmetroWebServer.getInstance().getUID()).isOwnedDevice(mine));
        ListView rows = scan(list, mine, theirs);
        new GuardianTag(TagSupport.newTag(), null).advertise(-51);
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 0);
        assertEquals(list.getString(R.string.already_added_this_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        rows.performItemClick(null, 2, 0);
        SendRequestActivity request = Support.next(list, SendRequestActivity.class);
        assertEquals(theirs, request.getIntent().getStringExtra("device_uid"));
        assertEquals("Ann", request.getIntent().getStringExtra("device_owner"));
    }
}
