/*
 * Unit checks of how web commands read a server reply, with no server: setCommandResult gets a
 * hand-built JSONObject, and its return value or the command's results are checked, 0 for an
 * accepted reply and -4 for a refused one.
 */
package com.talmetro.web.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.talmetro.web.TalmetroGuardianWebInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginCommandTest {

    @Test
    public void aReplyNeedsItsOwnTokenAndUid() throws Exception {
        SocialLoginCommand cmd = new SocialLoginCommand("fb-token", "100000001", 1);
        assertEquals(-4, cmd.setCommandResult(new JSONObject().put("uid", "10001")));
        assertEquals(-4, cmd.setCommandResult(new JSONObject().put("token", "t1").put("uid", "null")));
        assertEquals(0, cmd.setCommandResult(new JSONObject().put("token", "t1").put("uid", "10001")));
        UserSignupCommand signup = new UserSignupCommand("ann@example.com", "secret1", "Ann", "0912345678");
        assertEquals(-4, signup.setCommandResult(new JSONObject().put("uid", "10001")));
        assertEquals(0, signup.setCommandResult(new JSONObject().put("token", "t1").put("uid", "10001")));
    }

    @Test
    public void userInfoWithoutMeFails() throws Exception {
        // Asked for uid 10001, an empty users array holds no entry for it, so the reply is refused
        // with -4.
        assertEquals(-4, new UserInfoCommand(new String[] {"10001"}).setCommandResult(new JSONObject().put("users", new JSONArray())));
    }

    @Test
    public void deviceInfoPutsMissingRequestedTagsAsIllegalInPlaceOfOthers() throws Exception {
        JSONObject other = new JSONObject().put("device_uuid", "X").put("owner", new JSONObject().put("uid", "1").put("name", "Ann"))
                .put("gps", "").put("trackers", new JSONArray()).put("watchers", new JSONArray()).put("device_type", 1);
        DeviceInfoCommand cmd = new DeviceInfoCommand(new String[] {"A", "B", "C"});
        // X was not asked for and the last one has no uuid
        assertEquals(0, cmd.setCommandResult(new JSONObject().put("devices", new JSONArray().put(other)
                .put(new JSONObject(other.toString()).put("device_uuid", "A")).put(new JSONObject()))));
        // A keeps index 1, the slot it had in the reply; the slots of X and of the entry with no
        // uuid are filled with the requested B and C, marked illegal.
        TalmetroGuardianWebInfo[] r = cmd.getResultDevices();
        assertEquals("A", r[1].getUID());
        assertFalse(r[1].isIllegalDevice());
        assertTrue(r[0].isIllegalDevice() && r[2].isIllegalDevice());
        // B and C are compared as a set, as the test does not fix which of the two slots each
        // takes.
        assertEquals(new HashSet<>(Arrays.asList("B", "C")), new HashSet<>(Arrays.asList(r[0].getUID(), r[2].getUID())));
    }

    @Test
    public void anUpdatedPhotoTravelsAsThePhotoPart() {
        // For both the device and the user update, the same Bitmap must come back from
        // getSendPhoto, and the JSON data must hold no "photo" key.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        DeviceUpdateCommand device = new DeviceUpdateCommand();
        device.setPhoto(photo);
        UserUpdateCommand user = new UserUpdateCommand();
        user.setPhoto(photo);
        assertSame(photo, device.getSendPhoto());
        assertSame(photo, user.getSendPhoto());
        assertFalse(device.getSendData().has("photo") || user.getSendData().has("photo"));
    }
}
