/*
 * Runs a loop of long-poll requests with one current command. poll() builds a request from the
 * container's tag UIDs and the stored last time. The result callback passes successes to the
 * container, and the container's updateByLongPollingDone stores the new last time and starts the
 * next poll. Failures other than a token error retry after 10 s on a new thread. mCommand and
 * mGeneration are guarded by this object's lock, because callers, web callbacks, retry threads and
 * the container's thread all reach them.
 */
package com.talmetro.guardian.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talmetro.guardian.Constants;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceLongInfoCommand;
import com.talmetro.web.command.WebCommand;

import java.util.ArrayList;

/**
 * Keeps one DeviceLongInfoCommand on its way at a time. Each result goes to the data container,
 * and the next poll is sent once the container reports it applied. Stops on a token error.
 */
public class LongPollingProcess implements GuardianDBDataContainer.GuardianDataContainerLongPollingCallback {
    private static final Class C = LongPollingProcess.class;
    /**
     * Delay before a failed poll is retried, in milliseconds (10000).
     */
    private static final long WAIT_UPDATE_LONG_POLLING_TIME = 10 * 1000;
    /**
     * Created on first use by getInstance under the class lock; later calls ignore the context
     * they pass.
     */
    private static LongPollingProcess sSingleton;

    private SharedPreferences mPreferences;
    private GuardianDBDataContainer mDataContainer;
    private TalmetroWebServer mTalmetroWebServer;
    /**
     * The poll of the current run, on its way or waiting to be applied; null when stopped.
     */
    private DeviceLongInfoCommand mCommand;
    /**
     * Bumped on every start, so late results and retries of an earlier run are dropped.
     */
    private int mGeneration;

    private LongPollingProcess(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mDataContainer = GuardianDBDataContainer.getInstance(context);
        // Registers for updateByLongPollingDone, which drives each following poll; done once,
        // since the constructor runs only once.
        mDataContainer.setLongPollingCallback(this);
    }

    public static synchronized LongPollingProcess getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new LongPollingProcess(context);
        }
        return sSingleton;
    }

    /**
     * Called after a login, so it always starts over with a full poll.
     */
    public void startLongPolling() {
        startLongPolling(true);
    }

    /**
     * Without restart, only starts when stopped. Starting drops the poll on its way and any queued
     * result, and asks for everything (last time 0), so removals show.
     */
    public void startLongPolling(boolean restart) {
        int generation;
        synchronized (this) {
            // Without restart, a running loop (mCommand set) is left alone; after a token error
            // mCommand is null, so a plain start runs again.
            if (mCommand != null && !restart) {
                return;
            }
            if (mCommand != null) {
                // Stops the old command; a late result from it is also dropped by the cmd !=
                // mCommand check.
                mCommand.stopCommand();
            }
            mCommand = null;
            generation = ++mGeneration;
            // Reset inside the lock and written at once with commit, so the next poll, which reads
            // this preference, asks from time 0.
            mPreferences.edit().putLong(Constants.LONG_POLLING_LAST_TIME, 0).commit();
        }
        LOG.d(C, "startLongPolling restart = " + restart);
        // Discards results of the old run that the container has queued but not yet applied.
        mDataContainer.removeLongPollingUpdateQueue();
        poll(generation);
    }

    private void poll(int generation) {
        ArrayList<String> uuids = new ArrayList<String>();
        // Holds the container's monitor while copying UIDs, so the request carries a snapshot of
        // the tag list.
        synchronized (mDataContainer) {
            for (TalmetroGuardianWebInfo device : mDataContainer.getDevices()) {
                uuids.add(device.getUID());
            }
        }
        DeviceLongInfoCommand cmd = new DeviceLongInfoCommand(uuids.toArray(new String[0]));
        cmd.setInputLastTime(mPreferences.getLong(Constants.LONG_POLLING_LAST_TIME, 0));
        cmd.setCommandResultCallback(mResultCallback);
        synchronized (this) {
            // For example, a restart moves the generation from 3 to 4 while a retry from run 3 is
            // sleeping; that retry arrives with 3 and returns without sending, leaving run 4's
            // command in place.
            if (generation != mGeneration) {
                return;
            }
            // Set before sending, so even a very fast result passes the identity check in
            // mResultCallback.
            mCommand = cmd;
        }
        LOG.d(C, "poll last_time = " + cmd.getInputLastTime() + ", devices = " + uuids.size());
        mTalmetroWebServer.sendCommand(cmd);
    }

    private WebCommand.WebCommandResultCallback mResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand cmd, int resultCode) {
            final int generation;
            synchronized (LongPollingProcess.this) {
                // Results from replaced or stopped commands are ignored.
                if (cmd != mCommand) {
                    return;
                }
                if (resultCode == WebCommand.COMMAND_RESULT_FAIL_USER_TOKEN_ERROR) {
                    // Clearing mCommand ends the loop: no retry and no next poll until
                    // startLongPolling runs again.
                    mCommand = null;
                }
                // Captured under the lock, so the retry thread sends only if no restart happened
                // while it slept.
                generation = mGeneration;
            }
            LOG.d(C, "poll result = " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                // No poll is sent here; the next one comes from updateByLongPollingDone once the
                // container has applied this result.
                mDataContainer.updateByLongPolling((DeviceLongInfoCommand) cmd);
            } else if (resultCode != WebCommand.COMMAND_RESULT_FAIL_USER_TOKEN_ERROR) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(WAIT_UPDATE_LONG_POLLING_TIME);
                        } catch (InterruptedException e) {
                            return;
                        }
                        poll(generation);
                    }
                }.start();
            }
        }
    };

    /**
     * Runs on the container's thread after a result was applied. Ignored while no answered poll
     * waits (stopped, or a restart's poll is still on its way).
     */
    @Override
    public void updateByLongPollingDone(long nowLastTime) {
        int generation;
        synchronized (this) {
            // Goes on only when the current command has been answered; a done signal that arrives
            // while a restart's poll is still out is ignored.
            if (mCommand == null || !mCommand.isCommandDone()) {
                return;
            }
            // Taking the maximum keeps the stored time from going backwards: with 5000 stored and
            // 4000 reported, 5000 is kept.
            long lastTime = Math.max(nowLastTime, mPreferences.getLong(Constants.LONG_POLLING_LAST_TIME, 0));
            mPreferences.edit().putLong(Constants.LONG_POLLING_LAST_TIME, lastTime).commit();
            generation = mGeneration;
        }
        // Called outside the lock; poll takes the lock itself for its generation check.
        poll(generation);
    }
}
