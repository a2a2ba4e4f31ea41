/*
 * Acts as the launch screen: it decides where the user goes next and, when the server reports a
 * newer build, walks the user through updating. onCreate starts the background service, registers
 * the download-complete receiver and resets the remind-later flag. onResume then sends the user to
 * registration when no access token is stored, or sends an app-info request whose callback shows a
 * force or suggest update dialog or falls through to startDeviceListActivity. Two flags shared by
 * the callbacks make that redirect happen at most once and hold it off while the version check is
 * pending. When the store cannot be opened, the APK is fetched through DownloadManager, its
 * progress is polled every three seconds into a dialog, and it is installed when the matching
 * completion broadcast arrives.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.service.GuardianBackgroundService;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppInfoCommand;
import com.talmetro.web.command.WebCommand;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LandingPageActivity extends Activity {
    
    public static final String TAG              = "LandingPageActivity";
    
    private static final Class LANDING_PAGE_CLASS = LandingPageActivity.class;
    
    private SharedPreferences   mPreferences;
    private GuardianDBDataContainer mDataContainer;
    private TalmetroWebServer mTalmetroWebServer;
    
    // Landing Page Activity have not redirect any and forever activity
    // if already, set the value true, refrain others can redirect activities
    private boolean mAleadyRedirectActivity = false;
    
    /**
     * Set while the app-info request is outstanding or an update dialog is showing.
     * startDeviceListActivity does nothing while it is true, so a data-container update that
     * arrives mid-check cannot navigate away from the dialog.
     */
    private boolean mIsCheckingUpdate = false;
    
    // Download APK file from web
    private DownloadHandler mHandler;
    private DownloadManager mDownloadManager;
    /**
     * Id returned by enqueue for the APK download; the completion receiver and the progress query
     * both match on it. It stays 0 until a download is started.
     */
    private long mDownloadId = 0;
    private CompleteReceiver mCompleteReceiver;
    /**
     * Created only when a download starts, so it may still be null when onDestroy runs.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Filled from a successful app-info response and used as the download URL; it stays empty
     * until then.
     */
    private String mApkUrl = "";
    /**
     * Views of the download dialog. They are assigned in createAPKDownloadDialog before polling
     * starts, so DownloadHandler finds them set when the first progress message arrives.
     */
    private View mDownloadView;
    private TextView mDownloadPrecent;
    private TextView mDownloadSize;
    private ProgressBar mDownloadProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before setContentView so the map SDK is ready ahead of any view that uses it.
        SDKInitializer.initialize(getApplicationContext());
        
        // Cleared on every creation so a fresh instance is allowed to redirect exactly once.
        mAleadyRedirectActivity = false;
        
        Utils.initScreenSize(this);
        setContentView(R.layout.landing_page_layout);
        
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mPreferences     = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        mDataContainer   = GuardianDBDataContainer.getInstance(
                getApplicationContext());
        // The maps follow the phone's locale: Baidu in China, Google elsewhere.
        mDataContainer.setLocaleInChina("CN".equals(Locale.getDefault().getCountry()));
        
        // Started on every launch; later startService calls reach the same running service rather
        // than starting another.
        Intent intent = new Intent(this, GuardianBackgroundService.class);
        startService(intent);
        
        // Register UI Handler for Download APK file
        mHandler = new DownloadHandler();
        
        // Register Downloader to update APK file
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole activity, not just while it is resumed, and a download finishing while paused
        // still triggers the install.
        mCompleteReceiver = new CompleteReceiver();
        
        // Set LOG file title
        LOG.setFileTitle("Guardian");
        
        // Register the broadcast
        registerReceiver(mCompleteReceiver,
                         new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        
        // Reset the remind-later flag of the update dialog
        mPreferences.edit()
                    .putBoolean("talmetro_key_app_update_remind_later", false)
                    .apply();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Register Data Change Callback
        mDataContainer.registerFinishCallback(mUpdateContainerCallback);
       
        // The container callback is registered first so that a data update can trigger the
        // redirect; onPause removes it. Both branches below test the stored access token, and an
        // empty string means the user has not logged in.
        if (Utils.isNetworkAvailable(getApplicationContext()) == true) {
            // No access token, redirect Activity to Registration
            if (mPreferences.getString("talmetro_access_token", "").equals("")) {
                // The one-second delay keeps the landing screen visible before the welcome screen
                // opens; finish removes this activity from the back stack so Back does not return
                // to it.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(LandingPageActivity.this, WelcomeActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 1000);
            }
            // Check Version
            else {
                // Set Web Server Session Info
                mTalmetroWebServer.setAccessToken(mPreferences.getString("talmetro_access_token", ""));
                // Together with the token set above, the uid gives the shared web server its
                // session before the app-info command is sent.
                mTalmetroWebServer.setUID(mPreferences.getString("talmetro_uid", ""));
                // Raised before the request so the container callback cannot redirect while the
                // answer is pending. Every outcome below either clears it or leaves it set behind
                // an update dialog.
                mIsCheckingUpdate = true;
                // The request carries the installed version name.
                AppInfoCommand command = new AppInfoCommand(
                        Utils.getVersionName(getApplicationContext()));
                command.setCommandResultCallback(
                        new WebCommand.WebCommandResultCallback() {
                    @Override
                    public void execute(WebCommand command, int resultCode) {
                        // A failed request never blocks the user: the else branch clears the check
                        // flag and continues as if no update existed.
                        if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                            
                            AppInfoCommand infoCommand = ((AppInfoCommand)command);
                            // Kept for the direct-download path taken when the store cannot be
                            // opened.
                            mApkUrl = infoCommand.getResultAndroidDirectDownloadUrl();
                            // Update Privacy Policy
                            mPreferences.edit()
                                        .putBoolean("talmetro_key_eula",
                                                    infoCommand.getResultNeedCheckPolicy())
                                        .apply();
                            
                            // Update GA ID
                            if (infoCommand.getResultGoogleAnalyticsTraceId() != null
                                && !infoCommand.getResultGoogleAnalyticsTraceId().equals("")) {
                                // A null or empty tracker id leaves the previously stored one in
                                // place.
                                mPreferences.edit()
                                            .putString("talmetro_ga_tracker_id",
                                                       infoCommand.getResultGoogleAnalyticsTraceId())
                                            .apply();
                            }
                            
                            // Force Update
                            if (infoCommand.isNeedForceUpdate() == true) {
                                // For a forced update mIsCheckingUpdate stays true, so the
                                // redirect stays blocked and the only ways on are the store or the
                                // download. The dialog is built on the UI thread and skipped if
                                // the activity is already finishing, so no dialog is attached to a
                                // screen that is going away.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() != true) { 
                                            createForceUpdateDialog();
                                        }
                                    } 
                                });
                            }
                            // Suggest Update
                            else if (infoCommand.hasNewVersion() == true) {
                                // A suggested update also leaves mIsCheckingUpdate set; it is
                                // cleared only when the user picks Ignore in the dialog.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() != true) { 
                                            createSuggestUpdateDialog();
                                        }
                                    } 
                                });
                            }
                            // All OK, start Device List Activity directly
                            else {
                                // Update Update Trigger Level
                                mPreferences.edit().putInt("talmetro_key_app_update_type", 0)
                                                   .apply();
                                // Cleared before the call, since startDeviceListActivity does
                                // nothing while a check is pending.
                                mIsCheckingUpdate = false;
                                startDeviceListActivity();
                            }
                        }
                        // Failure, just start Device List Activity
                        else {
                            mIsCheckingUpdate = false;
                            startDeviceListActivity();
                        }
                    }
                });
                
                // Returns at once; the result arrives later through the callback above.
                mTalmetroWebServer.sendCommand(command);
            }
        }
        // No network, redirect Activity to Device List Activity
        else {
            // No access token, redirect Activity to Registration
            if (mPreferences.getString("talmetro_access_token", "").equals("")) {
                // Offline with no token behaves exactly like the online case: welcome screen after
                // one second.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(LandingPageActivity.this, WelcomeActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 1000);
            }
            // Go to Device List Activity
            else {
                // Offline with a token skips the version check. If an earlier resume left
                // mIsCheckingUpdate set behind an update dialog, this call does nothing.
                startDeviceListActivity();
            }
        }
    }
    
    /**
     * Removing the callback here, paired with the registration in onResume, keeps the container
     * from redirecting while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister Data Change Callback
        mDataContainer.unregisterFinishCallback(mUpdateContainerCallback);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unregister Broadcast
        unregisterReceiver(mCompleteReceiver);
        // Stop polling the download progress
        if (mScheduledExecutorService != null) {
            // shutdownNow stops the three-second polling; without it updateView would keep
            // querying and posting to the views of a destroyed activity.
            mScheduledExecutorService.shutdownNow();
        }
    }
    
    // Data Container Update Finish Callback
    private GuardianDBDataContainer.GuardianDBDataContainerCallback mUpdateContainerCallback
            = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
        // Lets a finished container refresh trigger the redirect. The guards in
        // startDeviceListActivity drop the call if a redirect already happened or a version check
        // is still running.
        @Override
        public void update() {
            startDeviceListActivity();
        }
    };
    
    private void startDeviceListActivity() {
        // Both flags must be clear. The redirect flag is set before navigating, so any later call
        // from the web or container callbacks becomes a no-op.
        if (mAleadyRedirectActivity == false && mIsCheckingUpdate == false) {
            mAleadyRedirectActivity = true;
            
            String selfUID = mPreferences.getString("talmetro_uid", "");
            // A stored uid whose user is not in the container is treated like no uid. For example,
            // uid "42" stored but findUser returning null leads to WelcomeActivity instead of the
            // device list.
            if (selfUID.equals("") || mDataContainer.findUser(selfUID) == null) {
                Intent i = new Intent(LandingPageActivity.this, WelcomeActivity.class);
                startActivity(i);
                finish();
           
            }
            else {
                Intent i = new Intent(LandingPageActivity.this, DeviceListActivity.class);
                startActivity(i);
                finish();
            }
        }
    }
    
    /**
     * Create Force Update Dialog
     */
    private void createForceUpdateDialog() {

        // Non-cancelable and with only a positive button, so Back cannot dismiss it and the user
        // must take the update path.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
               .setMessage(R.string.force_update_message);
        builder.setPositiveButton(R.string.ok,
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
             // Open Google Play
                // Use Google API
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LandingPageActivity.this)
                    == ConnectionResult.SUCCESS) {
                    Uri uri = Uri.parse("market://details?id=com.talmetro.guardian");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    finish();
                }
                // Not Use Google API, download the APK directly
                else {
                    // onClick already runs on the UI thread, where runOnUiThread runs the runnable
                    // at once, so the download dialog is built before this dialog is dismissed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createAPKDownloadDialog();
                        }
                    });
                }
                
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Create Suggest Update Dialog
     */
    private void createSuggestUpdateDialog() {
        
        // Offers the same store-or-download choice as the force dialog, plus an Ignore button that
        // lets the user carry on.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
               .setMessage(R.string.force_update_message);
        builder.setPositiveButton(R.string.ok,
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
             // Open Google Play
                // Use Google API
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(LandingPageActivity.this)
                    == ConnectionResult.SUCCESS) {
                    Uri uri = Uri.parse("market://details?id=com.talmetro.guardian");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    finish();
                }
                // Not Use Google API, download the APK directly
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createAPKDownloadDialog();
                        }
                    });
                }
                
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.ignore,
                                  new DialogInterface.OnClickListener() {
            // Ignore records remind-later and clears the check flag before redirecting; without
            // clearing it, startDeviceListActivity would return without doing anything.
            public void onClick(DialogInterface dialog, int which) {
                // Remind Later, not the first time
                mPreferences.edit()
                            .putBoolean("talmetro_key_app_update_remind_later", true)
                            .apply();
                mIsCheckingUpdate = false;
                startDeviceListActivity();
                dialog.dismiss();
            }
        });
        // Because it cannot be cancelled, the dialog closes only through its buttons, and each
        // button leaves the flags in a known state.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void createAPKDownloadDialog() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated views are stored in fields so that DownloadHandler updates the same widgets
        // shown in this dialog.
        mDownloadView = LayoutInflater.from(getApplicationContext()).inflate(
                                          R.layout.dialog_apk_download, null);
        mDownloadProgress = (ProgressBar)mDownloadView.findViewById(R.id.download_progress);
        mDownloadSize     = (TextView)mDownloadView.findViewById(R.id.download_size);
        mDownloadPrecent  = (TextView)mDownloadView.findViewById(R.id.download_precent);
        builder.setView(mDownloadView);

        // Non-cancelable and without buttons, so it stays up until install finishes the activity.
        builder.setCancelable(false);
        builder.create().show();
        
        // Started only after the progress views are assigned, because polling writes into them.
        startDownloadAPKFromWeb();
    }
    
    // -------------------------- Broadcast ----------------------------
    /**
     * Install APK file after download complete
     * 
     * @param context
     * @param filePath Downloaded APK full path+name
     */
    private void install(Context context, String filePath) {  
        // Only a non-empty regular file is handed to the installer; otherwise nothing happens and
        // the progress dialog stays on screen.
        Intent i = new Intent(Intent.ACTION_VIEW);  
        File file = new File(filePath);
        
        if (file.length() > 0 
            && file.exists() 
            && file.isFile()
            ){
            // A file URI with the package-archive MIME type routes the intent to the package
            // installer. NEW_TASK is added because the context comes from the broadcast and may
            // not be an activity.
            i.setDataAndType(Uri.parse("file://" + filePath),  
                             "application/vnd.android.package-archive");  
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
            // Start to install
            context.startActivity(i);
            
            // Finish main APP Activity
            finish();
        }
    }
    
    /**
     * Update UI View
     */
    private void updateView() {
        // Runs on an executor thread. It only reads the download row and hands the numbers to
        // mHandler, which changes the views on the main thread.
        DownloadManager.Query query = new DownloadManager.Query();  
        query.setFilterById(mDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        // When no row matches mDownloadId, nothing is sent this tick.
        if (cursor.moveToFirst()) {
            // obtainMessage(what, arg1, arg2, obj) packs what as 0, bytes so far as arg1, total
            // bytes as arg2 and the status as obj, which DownloadHandler unboxes.
            mHandler.sendMessage(
                    mHandler.obtainMessage(0, 
                                           cursor.getInt(
                                            cursor.getColumnIndex(
                                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)), 
                                           cursor.getInt(
                                                   cursor.getColumnIndex(
                                                   DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 
                                           cursor.getInt(
                                                   cursor.getColumnIndex(
                                                   DownloadManager.COLUMN_STATUS))));
        }
        // Closed on every tick, whether or not a row was found, so repeated polling does not leak
        // cursors.
        cursor.close();
    }
    
    /**
     * Start Download APK from web
     */
    private void startDownloadAPKFromWeb() {
        // Create Download folder
        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        
        // Makes sure the public Downloads folder exists before DownloadManager writes into it.
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }
        
        // Delete old APK
        String apkFilePath = new StringBuilder(
                Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator).append(Environment.DIRECTORY_DOWNLOADS)
                .append(File.separator).append("guardian.apk").toString();
        // This path must stay equal to the destination set below and to the path rebuilt in
        // CompleteReceiver, because install reads from this fixed location.
        File file = new File(apkFilePath);
        // Removing an earlier copy keeps the fixed path from pointing at a stale APK.
        if (file.exists()) {
            file.delete();
        }
        
        // Entry Download APK thread
        DownloadManager.Request request;  
        // Download URL
        request = new DownloadManager.Request(Uri.parse(mApkUrl));
        
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, 
                                                  "guardian.apk");  
        // The system notification is hidden because progress is shown in the in-app dialog; the
        // entry still appears in the Downloads UI.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(true);
        // enqueue returns immediately with the id while the system service performs the transfer.
        mDownloadId = mDownloadManager.enqueue(request);  
        
        scheduledUpdateView();
    }
    
    /**
     * Created in onCreate on the main thread, so its messages are handled there and it may touch
     * views, even though updateView sends from the executor.
     */
    private class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
                case 0: 
                    int status = ((Integer)msg.obj).intValue();
                    // Statuses that Utils.isDownloading accepts show the progress views; any other
                    // status hides them and resets the bar.
                    if (Utils.isDownloading(status)) {
                        mDownloadProgress.setVisibility(View.VISIBLE);
                        mDownloadProgress.setMax(0);
                        mDownloadProgress.setProgress(0);
                        mDownloadSize.setVisibility(View.VISIBLE);
                        mDownloadPrecent.setVisibility(View.VISIBLE);
                        // The total is -1 while DownloadManager does not yet know the size, so the
                        // bar goes indeterminate with zero texts. Example: arg1 1048576 and arg2
                        // 4194304 give max 4194304 and progress 1048576, a quarter of the bar.
                        if (msg.arg2 < 0) {
                            mDownloadProgress.setIndeterminate(true);
                            mDownloadPrecent.setText("0%");
                            mDownloadSize.setText("0M/0M");
                        }
                        else {
                            mDownloadProgress.setIndeterminate(false);
                            mDownloadProgress.setMax(msg.arg2);
                            mDownloadProgress.setProgress(msg.arg1);
                            mDownloadPrecent.setText(Utils.getNotiPercent(msg.arg1, msg.arg2));
                            mDownloadSize.setText(
                                    new StringBuilder(Utils.getAppSize(msg.arg1))
                                    .append("/")
                                    .append(Utils.getAppSize(msg.arg2)));
                        }
                        
                    }
                    else {
                        mDownloadProgress.setVisibility(View.GONE);
                        mDownloadProgress.setMax(0);
                        mDownloadProgress.setProgress(0);
                        mDownloadSize.setVisibility(View.GONE);
                        mDownloadPrecent.setVisibility(View.GONE);
                    }
                    
                    break;
                default:
                        break;
            }
        }
    }
    
    /**
     * Receives every download-complete broadcast, and the id check limits the install to the APK
     * enqueued here. A broadcast with no id extra reads as -1.
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {  
            long completeDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);  
            // Check if the received broadcast is for our enqueued download by matching download id  
            if (completeDownloadId == mDownloadId) {
                // Rebuilds the same path that startDownloadAPKFromWeb deleted and used as the
                // download destination.
                String apkFilePath = new StringBuilder(
                        Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append(File.separator).append(Environment.DIRECTORY_DOWNLOADS)
                        .append(File.separator).append("guardian.apk").toString();

                install(context, apkFilePath);
            }
        }
    }
    
    private void scheduledUpdateView() {
        // scheduleAtFixedRate runs updateView immediately and then every 3 seconds until
        // shutdownNow in onDestroy.
        mScheduledExecutorService = Executors.newScheduledThreadPool(3);
        mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        }, 0, 3, TimeUnit.SECONDS);
    }
}
