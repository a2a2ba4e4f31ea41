/*
 * Backs a list of alarm sound names with one check box per row, and lets the user preview built-in
 * sounds or record, play and delete one microphone clip stored at the device's alarm sound path.
 * One selected index, shared by all rows, decides which box is checked. Clicks change that index
 * and call notifyDataSetChanged so that getView redraws every row. The row whose text equals the
 * record_audio string gets record, stop, play and delete controls, and its holder is kept in
 * mViewHolder so that recording, the countdown and the delete dialog can switch its layouts later.
 * Recorder and player live in fields that the recording, playing and preview methods create and
 * that onPause releases.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.web.TalmetroGuardianWebInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

public class ChangeAlarmSoundAdapter extends BaseAdapter {

    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Row texts in display order. startDemo and the delete dialog treat the last position as the
     * recorded clip.
     */
    private Vector<String> mList;

    /**
     * Position of the checked row, or -1 when no row is checked. Because it is one value, checking
     * a row unchecks the others on the next redraw. It starts at row 0.
     */
    private int mSelectedIndex = 0;
    /**
     * Stored for callers through getSoundType and setSoundType; nothing in this class reads it. It
     * is -1 until set.
     */
    private int mSoundType = -1;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Path read from the database container for this uuid. It is both the recorder's output and
     * the player's source, and whether the file exists decides which controls the record row
     * shows.
     */
    private String mFileName = null;
    /**
     * Read by getView to keep the record row in its recording layout across redraws.
     */
    private boolean mIsRecording = false;
    /**
     * Chooses the stop or play icon on the record row; only playback of the recorded clip sets it.
     */
    private boolean mIsPlaying = false;

    /**
     * Holder of the record row from the latest getView. The recording code, the countdown and the
     * delete dialog change its layouts directly.
     */
    private ViewHolder mViewHolder;
    private SoundCountDown mSoundCountDown;
    private GuardianDBDataContainer mDataContainer;
    /**
     * Formats a millisecond count as two-digit seconds followed by a colon, for the countdown
     * label.
     */
    private SimpleDateFormat mSdf;

    /**
     * Device record for the uuid; its type picks row 0's sound in startDemo.
     */
    private TalmetroGuardianWebInfo mGuardian;

    public ChangeAlarmSoundAdapter(Activity activity, String uuid) {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(mActivity.getApplicationContext());
        mList = new Vector<String>();

        mDataContainer = GuardianDBDataContainer
                .getInstance(mActivity.getApplicationContext());
        mSdf = new SimpleDateFormat("ss:");

        mFileName = mDataContainer.getAlarmSoundPath(uuid);

        mGuardian = mDataContainer.findDevice(uuid);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new holder is built on each call, but for a recycled convertView it is replaced by the
        // tag, so only newly inflated rows look up their views.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_change_alarm_sound, null);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.actionLayout);
            holder.recordLayout = (RelativeLayout) convertView.findViewById(R.id.recordLayout);
            holder.recordingLayout = (RelativeLayout) convertView
                    .findViewById(R.id.recordingLayout);
            holder.playLayout = (RelativeLayout) convertView.findViewById(R.id.playLayout);

            holder.recordButton = (ImageView) convertView.findViewById(R.id.recordButton);
            holder.stopButton = (ImageView) convertView.findViewById(R.id.stopButton);
            holder.timer = (TextView) convertView.findViewById(R.id.timer);
            holder.playButton = (ImageView) convertView.findViewById(R.id.playButton);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String item = mList.get(position);
        holder.name.setText(item);
        // Finds the record row by its text rather than its position.
        if (item.equals(mActivity.getResources().getString(R.string.record_audio))) {
            File file = new File(mFileName);
            // A recycled row of another sound comes with its action layout hidden
            holder.actionLayout.setVisibility(View.VISIBLE);
            // Recording takes precedence over an existing file. Otherwise a saved clip shows play
            // and delete, and no clip shows only the record button.
            if (mIsRecording) {
                holder.recordLayout.setVisibility(View.GONE);
                holder.recordingLayout.setVisibility(View.VISIBLE);
                holder.playLayout.setVisibility(View.GONE);
            } else if (file.exists()) {
                holder.recordLayout.setVisibility(View.GONE);
                holder.recordingLayout.setVisibility(View.GONE);
                holder.playLayout.setVisibility(View.VISIBLE);
            } else {
                holder.recordLayout.setVisibility(View.VISIBLE);
                holder.recordingLayout.setVisibility(View.GONE);
                holder.playLayout.setVisibility(View.GONE);
            }

            // Each draw of the record row replaces the shared holder, so later layout changes go
            // to the view currently showing that row.
            mViewHolder = holder;
            holder.recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before startRecording so that its redraw keeps this row in
                    // the recording layout; startRecording clears it again if prepare fails.
                    mIsRecording = true;
                    startRecording();
                    mSelectedIndex = position;
                }
            });

            // The icon mirrors mIsPlaying, which the completion listener and stopPlaying reset
            // before redrawing.
            if (mIsPlaying) {
                holder.playButton.setImageResource(R.drawable.btn_stop);
            } else {
                holder.playButton.setImageResource(R.drawable.btn_sound_play);
            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPlaying) {
                        stopPlaying();
                    } else {
                        startPlaying();
                    }
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createRemoveAudioDialog();
                }
            });

            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling the countdown first keeps onFinish from running stopRecording
                    // again after this stop.
                    mSoundCountDown.cancel();
                    mViewHolder.recordLayout.setVisibility(View.GONE);
                    mViewHolder.recordingLayout.setVisibility(View.GONE);
                    mViewHolder.playLayout.setVisibility(View.VISIBLE);
                    mIsRecording = false;
                    stopRecording();
                }
            });
        } else {
            holder.actionLayout.setVisibility(View.GONE);
        }

        // Unchecking sets -1, so no row stays selected, and the redraw then unchecks every other
        // row.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    mSelectedIndex = position;
                } else {
                    mSelectedIndex = -1;
                }
                notifyDataSetChanged();
            }
        });

        // The check state comes from mSelectedIndex, not from whatever a recycled view last
        // showed.
        if (mSelectedIndex == position) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
        return convertView;
    }

    public void addSound(String[] item) {
        // Appends in array order after the existing rows and keeps duplicates.
        mList.addAll(Arrays.asList(item));
        notifyDataSetChanged();
    }

    public void clearSound() {
        mList.clear();
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * With exactly one row, a call made while row 0 is selected clears the selection whatever
     * index is passed. For example, one row with 0 selected: setSelectedIndex(0) gives -1, and a
     * second call gives 0. With any other row count the index is stored as given.
     */
    public void setSelectedIndex(int index) {

        if (mList.size() == 1) {
            if (mSelectedIndex == 0) {
                mSelectedIndex = -1;
            } else {
                mSelectedIndex = index;
            }
        } else {
            mSelectedIndex = index;
        }

        notifyDataSetChanged();
    }

    public int getSoundType() {
        return mSoundType;
    }

    public void setSoundType(int type) {
        mSoundType = type;
    }

    /**
     * Cached views of one row, kept as its tag. actionLayout wraps the record, recording and play
     * layouts, and only one of those is made visible at a time.
     */
    class ViewHolder {
        CheckBox checkbox;
        TextView name;

        RelativeLayout actionLayout;
        RelativeLayout recordLayout;
        RelativeLayout recordingLayout;
        RelativeLayout playLayout;

        ImageView recordButton;
        ImageView stopButton;
        TextView timer;
        ImageView playButton;
        ImageView deleteButton;
    }

    private void startRecording() {
        // The countdown runs 5000 ms with 100 ms ticks and writes into the record row's timer. Its
        // constructor resets the label.
        mSoundCountDown = new SoundCountDown(5000, 100, mViewHolder);
        mViewHolder.recordLayout.setVisibility(View.GONE);
        mViewHolder.recordingLayout.setVisibility(View.VISIBLE);
        mViewHolder.playLayout.setVisibility(View.GONE);

        // A playing clip is stopped and released before the recorder opens the same path.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        mRecorder = new MediaRecorder();
        // Writes microphone input to mFileName as 3GPP with the AMR narrowband encoder.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // A prepare failure releases the recorder and ends the recording before its start is posted.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e("TAG", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            mIsRecording = false;
            notifyDataSetChanged();
            return;
        }
        // The timer and the recorder start together after 50 ms on this thread's looper. mRecorder
        // is read when the runnable runs, so it must still be set at that point.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoundCountDown.start();
                mRecorder.start();
            }
        }, 50);

        notifyDataSetChanged();
    }

    private void stopRecording() {
        // The null check covers a recorder already released by onPause or never created because
        // prepare failed.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void startPlaying() {
        // Any earlier player, playing or finished, is released before a new one is made for the
        // recorded file.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        } else if (mPlayer != null) {
            // a finished preview or recording
            mPlayer.release();
            mPlayer = null;
        }

        mPlayer = new MediaPlayer();
        try {
            // Prepares synchronously and starts at once. On IOException only a log line is
            // written, and mIsPlaying stays false.
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            mIsPlaying = true;
            notifyDataSetChanged();

            // On completion the clip is rewound and the button goes back to the play icon.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    mIsPlaying = false;
                    notifyDataSetChanged();
                }
            });
        } catch (IOException e) {
            Log.e("TAG", "prepare() failed");
        }
    }

    /**
     * Previews the sound at a row position, and does nothing while recording. Positions 1, 2 and 3
     * are fixed raw resources, the last row is the recorded clip, and 0 is a default chosen by
     * device type. The checks run in that order, so with four rows, index 3 plays the third raw
     * resource, not the recording.
     */
    public void startDemo(final int index) {
        if (!mIsRecording) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } else if (mPlayer != null) {
                // a finished preview or recording
                mPlayer.release();
                mPlayer = null;
            }

            if (index == 1) {
                mPlayer = MediaPlayer.create(mActivity.getApplicationContext(), R.raw.guardian);
            } else if (index == 2) {
                mPlayer = MediaPlayer.create(mActivity.getApplicationContext(), R.raw.puppy);
            } else if (index == 3) {
                mPlayer = MediaPlayer.create(mActivity.getApplicationContext(), R.raw.babycrying);
            } else if (index == (mList.size() - 1)){
                // With no recorded clip, previewing the last row starts a recording instead and
                // returns before the playback code.
                File file = new File(mFileName);
                if (!file.exists()) {
                    mPlayer = null;
                    mIsRecording = true;
                    startRecording();
                    return;
                } else {
                    mPlayer = new MediaPlayer();
                    try {
                        mPlayer.setDataSource(mFileName);
                        mPlayer.prepare();
                    } catch (IOException e) {
                        Log.e("TAG", "prepare() failed");
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            } else if(index == 0) {
                // default sound depends on the device type
                if (mGuardian.getType() == 2) {
                    // Type 2 uses the same resource as index 2, and type 1 the same as index 1.
                    mPlayer = MediaPlayer
                            .create(mActivity.getApplicationContext(), R.raw.puppy);
                } else if (mGuardian.getType() == 1) {
                    mPlayer = MediaPlayer
                            .create(mActivity.getApplicationContext(), R.raw.guardian);
                }
            }

            // mPlayer stays null when MediaPlayer.create or the recording's prepare fails, or when
            // row 0's device type is neither 1 nor 2; then nothing plays.
            if (mPlayer != null) {
                // Only the recorded clip sets mIsPlaying, so the record row shows its stop icon;
                // built-in previews leave the flag false.
                if (index == (mList.size() - 1)) {
                    mIsPlaying = true;
                } else {
                    mIsPlaying = false;
                }
                notifyDataSetChanged();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        // The list size is read at completion time, so a built-in preview's
                        // completion leaves mIsPlaying unchanged.
                        if (index == (mList.size() - 1)) {
                            mIsPlaying = false;
                            notifyDataSetChanged();
                        }
                    }
                });
                mPlayer.start();
            }
        }
    }

    /**
     * Releases without stop, and needs a non-null mPlayer. Its callers reach it only after seeing
     * mIsPlaying set or a playing player.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
        mIsPlaying = false;
        notifyDataSetChanged();
    }

    /**
     * Releases the recorder and the player if they exist. Only the player branch clears mIsPlaying
     * and redraws.
     */
    public void onPause() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mIsPlaying = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Asks before deleting. On OK it stops any playing clip and deletes the file. If the delete
     * succeeds, the record row goes back to its record button, and a selection on the last row
     * moves to row 0.
     */
    private void createRemoveAudioDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.are_you_sure_to_remove_record_audio);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                }
                File file = new File(mFileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (success) {
                        mViewHolder.recordLayout.setVisibility(View.VISIBLE);
                        mViewHolder.recordingLayout.setVisibility(View.GONE);
                        mViewHolder.playLayout.setVisibility(View.GONE);
                        if (mSelectedIndex == (mList.size() - 1)) {
                            mSelectedIndex = 0;
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * True when a recorded clip exists at this device's sound path.
     */
    public boolean getFileExist() {
        File file = new File(mFileName);
        return file.exists();
    }

    /**
     * Five-second limit on a recording, shown in the record row. onFinish stops the recorder and
     * shows the play controls, as the stop button does.
     */
    class SoundCountDown extends CountDownTimer {
        private ViewHolder mHolder;

        public SoundCountDown(long millisInFuture, long countDownInterval, ViewHolder holder) {
            super(millisInFuture, countDownInterval);
            mHolder = holder;
            // Initial label, shown until the first tick.
            mHolder.timer.setText("05:00");
        }

        @Override
        public void onFinish() {
            stopRecording();
            mHolder.recordLayout.setVisibility(View.GONE);
            mHolder.recordingLayout.setVisibility(View.GONE);
            mHolder.playLayout.setVisibility(View.VISIBLE);
            mIsRecording = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The label is seconds, a colon, then hundredths. With 3456 ms left it reads "03:"
            // followed by (3456 % 1000) / 10 = 45, giving 03:45.
            mHolder.timer.setText(mSdf.format(millisUntilFinished)
                    + String.format("%02d", (millisUntilFinished % 1000) / 10)
                    );
        }
    }
}
