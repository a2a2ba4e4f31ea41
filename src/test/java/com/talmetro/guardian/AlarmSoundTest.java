/*
 * Tests of the alarm-sound screen: it is opened from the detail menu, rows and their buttons are
 * tapped, the adapter's private player is inspected, and leaving the screen stores a sound type on
 * the tag. Robolectric's MediaPlayer plays a source only when media info was registered for it, so
 * the raw sounds get a length before every test, and a recorded file gets one when it is made. As
 * the tests show, row 2 stores 2, a recorded custom sound stores 999999999, and a custom row
 * without a recording stores 0.
 */
package com.talmetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talmetro.web.TalmetroGuardianWebInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** ChangeAlarmSoundActivity, opened from the detail screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundTest {

    @Before
    public void sounds() {
        // Each raw sound lasts 1 s.
        sounds(1000);
    }

    /** Lets Robolectric's MediaPlayer play the app's raw sounds, each this long. */
    static void sounds(int ms) {
        for (int raw : new int[] {R.raw.guardian, R.raw.puppy, R.raw.babycrying}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talmetro.guardian/" + raw), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
    }

    static ChangeAlarmSoundActivity openSounds(String uuid) {
        DeviceDetailActivity detail = DeviceDetailTest.open(uuid);
        DeviceDetailTest.menu(detail, R.id.changeSound);
        ChangeAlarmSoundActivity a = Support.next(detail, ChangeAlarmSoundActivity.class);
        // Idled so the list's rows exist before taps read its children.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps a row of the list, or with a button id, that button of the row. */
    static void tap(ChangeAlarmSoundActivity a, int position, int button) {
        ListView list = a.findViewById(R.id.listView);
        // The child index equals the position only while the list is not scrolled; all five rows
        // are children here.
        View row = list.getChildAt(position);
        // Button 0 means a click on the row itself.
        if (button == 0) {
            list.performItemClick(row, position, 0);
        } else {
            row.findViewById(button).performClick();
        }
    }

    static int visible(ChangeAlarmSoundActivity a, int position, int layout) {
        return ((ListView) a.findViewById(R.id.listView)).getChildAt(position).findViewById(layout).getVisibility();
    }

    static MediaPlayer player(ChangeAlarmSoundActivity a) {
        // Private field read by reflection, so a rename there breaks these tests.
        return (MediaPlayer) Support.field(((ListView) a.findViewById(R.id.listView)).getAdapter(), "mPlayer");
    }

    static void leave(ChangeAlarmSoundActivity a, TalmetroGuardianWebInfo tag, int stored) {
        // Leaving saves the choice, and the wait lasts until the tag holds the expected type.
        a.findViewById(R.id.leftButton).performClick();
        Support.waitFor("sound " + stored, () -> tag.getWarningSoundType() == stored);
    }

    @Test
    public void pickSoundWithPreviewOrRecordPlayDeleteAndChoiceIsStored() throws Exception {
        String uuid = DeviceDetailTest.ownedTag(1);
        TalmetroGuardianWebInfo tag = DeviceDetailTest.tag(uuid);
        ChangeAlarmSoundActivity a = openSounds(uuid);
        assertEquals(5, ((ListView) a.findViewById(R.id.listView)).getChildCount());
        tap(a, 2, 0);
        assertTrue(player(a).isPlaying());
        assertEquals(R.raw.puppy, shadowOf(player(a)).getSourceResId());
        leave(a, tag, 2);

        a = openSounds(uuid);
        tap(a, 4, R.id.recordButton);
        assertEquals(View.VISIBLE, visible(a, 4, R.id.recordingLayout));
        // 5.1 s of looper time ends the recording, and the row switches to its play controls.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, visible(a, 4, R.id.playLayout));
        // what the recorder wrote (Robolectric's MediaRecorder writes no file)
        String path = Support.container().getAlarmSoundPath(uuid);
        assertTrue(path.startsWith(a.getFilesDir().getPath()));
        // The file is created empty, then given 3 s of media info, so the play button can play it.
        assertTrue(new File(path).createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(a, 4, R.id.playButton);
        assertTrue(player(a).isPlaying());
        // paused while playing, the player is gone: after resume the button plays again
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnResume(a);
        tap(a, 4, R.id.playButton);
        assertTrue(player(a).isPlaying());
        leave(a, tag, 999999999);

        a = openSounds(uuid);
        // On reopening, the custom row is checked because the recorded sound is stored.
        assertTrue(((CheckBox) ((ListView) a.findViewById(R.id.listView)).getChildAt(4).findViewById(R.id.checkBox)).isChecked());
        tap(a, 4, R.id.deleteButton);
        Support.click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete removes the file, returns the row to record, and leaving stores 0.
        assertFalse(new File(path).exists());
        assertEquals(View.VISIBLE, visible(a, 4, R.id.recordLayout));
        leave(a, tag, 0);
    }

    @Test
    public void defaultSoundFollowsTagTypeAndCustomRowWithoutRecordingStoresDefault() {
        String uuid = DeviceDetailTest.ownedTag(2);
        TalmetroGuardianWebInfo tag = DeviceDetailTest.tag(uuid);
        // The stored type is moved off the default first, so the rows below reflect a stored
        // choice.
        Support.container().updateAlarmSoundType(uuid, 3);
        Support.waitFor("sound 3", () -> tag.getWarningSoundType() == 3);
        ChangeAlarmSoundActivity a = openSounds(uuid);
        // a sound's row, scrolled out and reused for the record row, shows the record controls
        ChangeAlarmSoundAdapter sounds = new ChangeAlarmSoundAdapter(a, uuid);
        sounds.addSound(a.getResources().getStringArray(R.array.soundList));
        // The view made for row 1 is passed as the convertView for row 4. Reuse must switch it to
        // the record controls.
        assertEquals(View.VISIBLE, sounds.getView(4, sounds.getView(1, null, null), null).findViewById(R.id.actionLayout).getVisibility());
        tap(a, 0, 0);
        // Row 0 of a type-2 tag previews the puppy sound, so the default sound follows the tag
        // type.
        assertEquals(R.raw.puppy, shadowOf(player(a)).getSourceResId());
        tap(a, 4, 0);
        // A tap on the custom row with nothing recorded starts a recording; leaving then stores 0.
        assertEquals(View.VISIBLE, visible(a, 4, R.id.recordingLayout));
        leave(a, tag, 0);
    }
}
