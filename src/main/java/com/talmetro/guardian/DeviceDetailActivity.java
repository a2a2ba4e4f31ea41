/*
 * Shows one tracked device's detail screen: its name and photo, its owner and first connector, its
 * last GPS position on a Google map (and also on a Baidu map when the data container reports a
 * China locale), its battery level, its missing state and its alert range. updateView redraws
 * every view from the shared GuardianDBDataContainer. It runs on resume and whenever the
 * container, the Bluetooth peripheral or a web command result signals a change. Renaming, a new
 * photo, cancelling a missing report and removing the device are sent as WebCommand objects. Their
 * callbacks post view work through runOnUiThread. The range seek bar snaps to three stops that
 * stand for distances 5, 10 and 20. The chosen stop is written back as a warning RSSI on snap, on
 * back and on pause.
 */
package com.talmetro.guardian;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.BadgeView;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroDeviceWebInfo;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DevicePhotoUpdateCommand;
import com.talmetro.web.command.DeviceRemoveCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.talmetro.web.command.WebCommand;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners registered in onResume are removed in onPause, so the activity reacts to container,
 * peripheral and alert broadcasts only while it is in the foreground.
 */
public class DeviceDetailActivity extends Activity {

    private CircleImageView mWhoCarePhoto;
    private CircleImageView mUserPhoto;
    private RelativeLayout mWhoChargeLayout;
    private RelativeLayout mSafetyLayout;
    private LinearLayout mReportLayout;
    private FrameLayout mReportFoundLayout;
    private LinearLayout mBatteryLayout;
    private FrameLayout mConnectSocialLayout;
    private RelativeLayout mDetailLayout;

    private ImageView mBarcketPhoto;
    private TextView mMore;
    private TextView mBarcketName;
    private TextView mWhoChargeTitle;
    private Button mBatteryState;

    /**
     * Device UUID taken from the launching intent. Every container lookup and every web command on
     * this screen is keyed by it.
     */
    private String mUUID;
    /**
     * UID of the signed-in user, read from default shared preferences. It is used to find
     * mTalmetroUser and is forwarded to the caring team and map screens.
     */
    private String mUserUID;

    private BadgeView mBackButton;
    private BadgeView mSettingButton;
    /**
     * Progress dialog shared by rename, photo upload and removal. Each command's result path
     * dismisses it.
     */
    private Dialog mProcessDialog;
    /**
     * Shown only while a cancel-missing command is in flight; mReportResultCallback dismisses it
     * whatever the result.
     */
    private Dialog mReportMissingDialog;

    private Peripheral mPeripheral;

    private GuardianDBDataContainer mDataContainer;

    /**
     * Scratch file that the camera writes to and the crop step overwrites. It is kept across
     * recreation through onSaveInstanceState.
     */
    private File mTmpPhotoFile;
    /**
     * Google map taken from the MapFragment. It may be null, so every use is guarded.
     */
    private GoogleMap mMap;

    private SharedPreferences mPreferences;
    /**
     * Owner of mGuardian, refreshed by updateView. It is null when the device is not in the
     * container.
     */
    private TalmetroUser mOwner;

    private SeekBar mRangeSeekBar;

    private ImageLoader mPhotoLoader;

    /**
     * The signed-in user record, looked up by mUserUID in updateView. Its UID is compared with the
     * owner's to choose owner-only actions.
     */
    private TalmetroUser mTalmetroUser;

    private TalmetroWebServer mTalmetroWebServer;

    /**
     * Request codes read back in onActivityResult: camera or pre-KitKat picker, the crop step, and
     * the KitKat-and-later document picker. The values only need to be distinct.
     */
    private static final int RESULT_SELECT_IMAGE = 0;
    private static final int RESULT_CROP_IMAGE = 2;
    private static final int RESULT_SELECT_IMAGE_KITKAT = 1;

    /**
     * The device record shown here. updateView reassigns it from the container each time, so the
     * other callbacks see the latest copy.
     */
    private TalmetroGuardianWebInfo mGuardian;
    /**
     * Set once removal is confirmed and never cleared. From then on, container updates stop
     * redrawing the screen and instead check whether the device has left the user's list.
     */
    private boolean mIsRemovingDevice = false;
    /**
     * Set by a successful remove command and cleared when the success dialog is shown. The dialog
     * therefore appears at most once, however many container updates follow.
     */
    private boolean mNeedShowSucessDialog = false;
    private MapView mMapView = null;

    /**
     * Plain pin icon for the Baidu marker; the marker toggles between this and mInfoViewBitmap.
     * Both bitmaps are recycled in onDestroy.
     */
    private BitmapDescriptor mAnchorBitmap;
    /**
     * Bitmap of the "last seen here" view built by createBaiduInfoView. It is rebuilt on every
     * Baidu redraw after the previous one is recycled.
     */
    private BitmapDescriptor mInfoViewBitmap;
    /**
     * Becomes true in the first Baidu onMapLoaded call. After that, updateView places the marker
     * itself instead of waiting for the callback.
     */
    private boolean mIsMapLoaded = false;

    /**
     * Whether the Baidu marker currently shows the info view rather than the anchor icon. Each
     * marker tap flips it.
     */
    private boolean mIsInfoViewShowing = false;

    private ImageView mMapMask;

    private static final Class LOG_CLASS = DeviceDetailActivity.class;

    /* set missing command result callback */
    private WebCommand.WebCommandResultCallback mReportResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(WebCommand command, int resultCode) {
            // Handles the result of the cancel-missing command from the report-found dialog. On
            // success, the local record gets missing state 0 before notifyChange, so other
            // container listeners read the cleared state. The screen is then redrawn unless
            // removal has started. On failure, only the progress dialog closes.
            mReportMissingDialog.dismiss();
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                mGuardian.setMissingState(0);
                mDataContainer.notifyChange();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!mIsRemovingDevice) {
                            updateView();
                        }
                    }
                });
            }

        }
    };

    /**
     * Handles the result of the rename command sent by createChangeNameDialog. On success, only
     * the in-memory mGuardian takes the new name; the title text is changed by the next
     * updateView. On failure, an error dialog is posted to the UI thread.
     */
    private WebCommand.WebCommandResultCallback mChangeNameResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(WebCommand command, int resultCode) {

            mProcessDialog.dismiss();
            LOG.d(LOG_CLASS , "mChangeNameResultCallback resultCode == " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                LOG.d(LOG_CLASS , "change name success");
                DeviceUpdateCommand updateCommand = (DeviceUpdateCommand) command;
                // The name is read back from the command itself, so the trimmed text typed in the
                // dialog is what gets stored.
                mGuardian.setName(updateCommand.getInputDeviceName());
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.createChangeNameFailedDialog(DeviceDetailActivity.this);
                    }
                });

            }

        }

    };

    /**
     * Handles the result of DevicePhotoUpdateCommand from setPhoto. On success, the cropped bitmap
     * carried by the command is shown at once. On failure, a change-photo error dialog is posted.
     */
    private WebCommand.WebCommandResultCallback mUpdatePhotoResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(final WebCommand command, int resultCode) {
            mProcessDialog.dismiss();
            LOG.d(LOG_CLASS , "mUpdatePhotoResultCallback resultCode == " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                LOG.d(LOG_CLASS , "update photo success");
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProcessDialog.dismiss();
                        DevicePhotoUpdateCommand updateCommand = (DevicePhotoUpdateCommand) command;
                        mBarcketPhoto.setImageBitmap(updateCommand.getInputPhoto());
                    }
                });

                // This runs on the callback's own thread, outside the posted Runnable. It caches
                // the same bitmap in the container under mUUID as the device's temporary photo.
                mDataContainer.setDevicePhotoTmp(mUUID, ((DevicePhotoUpdateCommand) command).getInputPhoto());
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.createChangePhotoFailedDialog(DeviceDetailActivity.this);
                    }
                });
            }
        }
    };

    /**
     * Bluetooth peripheral listener registered in onResume. Only single-device changes for this
     * device with a battery level other than -1 update the screen: the level is shown as text, the
     * battery row is revealed and its icon is chosen. Example: level 35 shows "35%" with the low
     * icon, and level -1 is ignored.
     */
    Peripheral.TalmetroDeviceListChangeCallback mChangeCallback = new Peripheral.TalmetroDeviceListChangeCallback() {

        // Changes to the whole device list are ignored; only the single-device overload below
        // acts.
        @Override
        public void onChange(ArrayList<TalmetroBTDevice> talmetroDeviceList) {
        }

        @Override
        public void onChange(final TalmetroBTDevice talmetroDevice) {
            LOG.d(LOG_CLASS ,  "DeviceDetailActivity" , "mChangeCallback " + talmetroDevice.getDeviceUUID() +
                    " BatteryLevel ==  " + talmetroDevice.getBatteryLevel());
            if (talmetroDevice.getDeviceUUID().equals(mGuardian.getUID()) && talmetroDevice.getBatteryLevel() != -1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mBatteryState.setText(String.valueOf(talmetroDevice.getBatteryLevel()) + "%");
                        mBatteryLayout.setVisibility(View.VISIBLE);
                        changeBatteryColor(talmetroDevice.getBatteryLevel());
                    }
                });
            }
        }

    };

    /**
     * Handles the result of DeviceRemoveCommand. Success does not close the screen: it arms
     * mNeedShowSucessDialog and starts long polling so the container gets refreshed.
     * mDataContainerCallback then shows the success dialog once the device is gone. Failure
     * dismisses the progress dialog and offers a retry dialog. In both cases mIsRemovingDevice
     * stays true.
     */
    private WebCommand.WebCommandResultCallback removeResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(WebCommand command, final int resultCode) {
            LOG.d(LOG_CLASS , "removeResultCallback  resultCode = " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                mNeedShowSucessDialog = true;
                LongPollingProcess.getInstance(getApplicationContext()).startLongPolling(true);
            } else {
                mProcessDialog.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.createtTryAgainDialog(DeviceDetailActivity.this);
                    }
                });

            }

        }
    };

    /**
     * Container change listener registered in onResume. Normally it redraws the screen. After
     * removal is confirmed, it instead checks whether removal took effect and, only if a success
     * was reported, shows the success dialog. The flag is cleared before the dialog is shown, so
     * later updates do not repeat it.
     */
    private GuardianDBDataContainer.GuardianDBDataContainerCallback mDataContainerCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
        @Override
        public void update() {
            LOG.d(LOG_CLASS , "mDataContainerCallback  update mIsRemovingDevice ==  " + mIsRemovingDevice);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mIsRemovingDevice) {
                        updateView();
                    } else {
                        TalmetroDeviceWebInfo info = mDataContainer.findDevice(mUUID);
                        LOG.d(LOG_CLASS , "longPolling mUUID = " + mUUID + ", info = " + info);
                        // The user is looked up by the web server's UID here, not by mUserUID.
                        TalmetroUser user = mDataContainer.findUser(mTalmetroWebServer.getUID());
                        // The two checks cover both outcomes. A record that is still present
                        // counts as removed only if the user neither owns nor tracks the device. A
                        // missing record always counts as removed.
                        if (info != null) {
                            if (!user.isOwnedDevice(mUUID) && !user.isTrackedDevice(mUUID)) {
                                if (mNeedShowSucessDialog) {
                                    mNeedShowSucessDialog = false;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            createSuccessDialog();

                                        }
                                    });
                                }
                            }
                        }
                        if (info == null) {
                            if (mNeedShowSucessDialog) {
                                mNeedShowSucessDialog = false;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        createSuccessDialog();

                                    }
                                });
                            }
                        }
                    }

                }
            });

        }
    };

    /**
     * Receives the app's alert-dialog broadcast while this screen is in the foreground and hands
     * it to the application object to display. A Bluetooth scan failure gets its own dialog. Every
     * other alert type reads a device name and UUID from the intent's extras, which it expects to
     * be present.
     */
    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(intent.getAction())) {
                TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();
                int state = intent.getExtras().getInt("talmetro_key_device_alert_type");
                if (state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
                    talmetroApp.setBTFailedDialog(DeviceDetailActivity.this);
                } else {
                    String name = intent.getExtras().getString("talmetro_key_device_name");
                    String uuid = intent.getExtras().getString("talmetro_key_device_uuid");
                    talmetroApp.setDialog(DeviceDetailActivity.this, state, name, uuid);
                }
                // The callback is attached on every alert so that report or cancel outcomes come
                // back to this activity's onAlertResult.
                talmetroApp.setCallBack(mAlertDialogCallback);
                talmetroApp.showDialog();
            }
        }
    };

    /**
     * Maps the four report and cancel outcomes onto onAlertResult: both successes redraw the
     * screen, and both failures show the network-unavailable dialog.
     */
    private TalmetroApplication.AlertDialogResultCallback mAlertDialogCallback = new TalmetroApplication.AlertDialogResultCallback() {

        @Override
        public void onReportMissingSuccess() {
            onAlertResult(true);
        }

        @Override
        public void onReportMissingFailed() {
            onAlertResult(false);
        }

        @Override
        public void onCancelMissingSuccess() {
            onAlertResult(true);
        }

        @Override
        public void onCancelMissingFailed() {
            onAlertResult(false);
        }
    };

    /**
     * Does its view work inside runOnUiThread, so it can be called from any thread.
     */
    private void onAlertResult(final boolean success) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (success) {
                    updateView();
                } else {
                    Utils.createNetworkNotAvailableDialog(DeviceDetailActivity.this);
                }
            }
        });
    }


    /**
     * Creates the dialogs and singletons, reads the signed-in user's UID and the device UUID, then
     * calls initView and setListener. Data is first drawn in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, because the inflated layout holds the Baidu MapView.
        SDKInitializer.initialize(getApplicationContext());
        // The camera or crop may still write into the temp file of the activity this one replaces
        if (savedInstanceState != null) {
            mTmpPhotoFile = (File) savedInstanceState.getSerializable("talmetro_tmp_photo_file");
        }
        setContentView(R.layout.device_detail_layout);

        mPhotoLoader = ImageLoader.getInstance();
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mProcessDialog = Utils.createProcessingProgressDialog(this);
        mReportMissingDialog = Utils.createReportMissingProgressDialog(this);
        mTalmetroWebServer = TalmetroWebServer.getInstance();

        LOG.d(LOG_CLASS , "user token " + mPreferences.getString("talmetro_access_token", ""));
        mUserUID = mPreferences.getString("talmetro_uid", "");
        // The launching intent must carry extras with this key, because getExtras() is
        // dereferenced directly.
        mUUID = getIntent().getExtras().getString("bundle_key_device_uuid");
        mPeripheral = Peripheral.getInstance(getApplicationContext());
        // initView must run before setListener, which attaches listeners to the views and map that
        // initView fetches.
        initView();
        setListener();

    }

    /**
     * Looks up all views once and hides the Google map's zoom buttons when that map is available.
     * The Baidu MapView is made visible only when the container reports a China locale and is
     * hidden otherwise.
     */
    private void initView() {
        mMap =
                ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if (mMap != null) {
            if (mMap.getUiSettings() != null) {
                mMap.getUiSettings().setZoomControlsEnabled(false);
            }
        }

        mWhoCarePhoto = (CircleImageView) findViewById(R.id.whoChargePhoto);
        mUserPhoto = (CircleImageView) findViewById(R.id.photo);
        mBarcketPhoto = (ImageView) findViewById(R.id.barcketPhoto);
        mRangeSeekBar = (SeekBar) findViewById(R.id.range);
        mBarcketName = (TextView) findViewById(R.id.barcketName);

        mBackButton = (BadgeView) findViewById(R.id.backButton);
        mBackButton.setBackgrundImage(R.drawable.bar_back_button);

        mSettingButton = (BadgeView) findViewById(R.id.settings);
        mSettingButton.setBackgrundImage(R.drawable.settings_button);

        mWhoChargeLayout = (RelativeLayout) findViewById(R.id.whoChargeLayout);
        mWhoChargeTitle = (TextView) findViewById(R.id.whoChargeTitle);
        mBatteryState = (Button) findViewById(R.id.batteryState);
        mBatteryLayout = (LinearLayout) findViewById(R.id.batteryLayout);
        mDetailLayout = (RelativeLayout) findViewById(R.id.deviceDetailLayout);
        mSafetyLayout = (RelativeLayout) findViewById(R.id.safetyLayout);
        mReportLayout = (LinearLayout) findViewById(R.id.reportLayout);
        mReportFoundLayout = (FrameLayout) findViewById(R.id.reportFoundLayout);
        mConnectSocialLayout = (FrameLayout) findViewById(R.id.connectSocialNetworkLayout);
        mMapMask = (ImageView) findViewById(R.id.mapMask);
        mMore = (TextView) findViewById(R.id.more);

        mMapView = (MapView) findViewById(R.id.bmapView);
        mAnchorBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_map);

        LOG.d(LOG_CLASS , "app locale in China=" + mDataContainer.isInChina());

        if (mDataContainer.isInChina()) {
            mMapView.setVisibility(View.VISIBLE);
        } else {
            mMapView.setVisibility(View.GONE);
        }

        // Placeholder images shown until updateView loads the real photos. A type 1 device gets
        // one large default; every other type gets the puppy default.
        mUserPhoto.setImageResource(R.drawable.img_defult);
        mWhoCarePhoto.setImageResource(R.drawable.img_defult);
        mGuardian = mDataContainer.findDevice(mUUID);
        if (mGuardian != null) {
            mBarcketPhoto.setImageResource(mGuardian.getType() == 1 ? R.drawable.img_big_defult : R.drawable.img_big_defult_puppy);
        }
    }

    /**
     * Attaches every interaction on the screen. Map taps open SearchMapActivity, and releasing the
     * seek bar snaps it to a stop. The back button saves the range and finishes, and the settings
     * button opens a popup whose items depend on ownership. The remaining rows open the caring
     * team, share, cancel-missing and profile flows.
     */
    private void setListener() {
        if (mMap != null) {
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                    startSearchMapActivity();
                }
            });
        }
        mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the bar snaps to a stop: 1 to 25 go to 0, 26 to 75 go to 50, and 76
                // to 99 go to 100. Example: a release at 60 animates to 50, and one at 80 to 100.
                // Progress 0 and 100 match no branch because they already sit on a stop. 25 is
                // caught by the first branch before the overlapping second one.
                if (seekBar.getProgress() > 0 && seekBar.getProgress() <= 25) {
                    animationProgress(seekBar.getProgress(), 0);
                } else if (seekBar.getProgress() >= 25 && seekBar.getProgress() <= 75) {
                    animationProgress(seekBar.getProgress(), 50);
                } else if (seekBar.getProgress() >= 76 && seekBar.getProgress() <= 99) {
                    animationProgress(seekBar.getProgress(), 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writes the range to the database right away before the activity finishes.
                writeWarningRssi(true);
                finish();
            }
        });
        mSettingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(DeviceDetailActivity.this, v);
                // Only the owner gets rename, camera, gallery, sound and remove; anyone else gets
                // sound and remove. This relies on updateView having set mTalmetroUser and
                // mGuardian. The order argument fixes each item's position.
                if (mTalmetroUser.getUID().equals(mGuardian.getOwner().getUID())) {
                    popupMenu.getMenu().add(Menu.NONE, R.id.changeName, 0, R.string.change_name);
                    popupMenu.getMenu().add(Menu.NONE, R.id.takePicture, 1, R.string.take_photo);
                    popupMenu.getMenu().add(Menu.NONE, R.id.choosePicture, 2, R.string.camera_roll);
                    popupMenu.getMenu().add(Menu.NONE, R.id.changeSound, 3, R.string.change_alarm_sound);
                    popupMenu.getMenu().add(Menu.NONE, R.id.removeDevice, 4, R.string.remove_device);

                } else {
                    popupMenu.getMenu().add(Menu.NONE, R.id.changeSound, 0, R.string.change_alarm_sound);
                    popupMenu.getMenu().add(Menu.NONE, R.id.removeDevice, 1, R.string.remove_device);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.changeName:
                                createChangeNameDialog();
                                break;
                            case R.id.takePicture:
                                // Each capture gets a new temp file. With no data intent returned,
                                // onActivityResult crops this file.
                                mTmpPhotoFile = Utils.getTempFile(getApplicationContext());
                                Intent cameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
                                startActivityForResult(cameraIntent, RESULT_SELECT_IMAGE);
                                break;
                            case R.id.choosePicture:
                                mTmpPhotoFile = Utils.getTempFile(getApplicationContext());
                                // Before KitKat, a pick chooser is used and may return a content
                                // URI. From KitKat on, the document picker is used under its own
                                // request code, and its URI is turned into a file path in
                                // onActivityResult.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_PICK);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
                                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.camera_roll)), RESULT_SELECT_IMAGE);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, RESULT_SELECT_IMAGE_KITKAT);
                                }
                                break;
                            case R.id.changeSound:
                                // The alarm sound screen receives only the device UUID.
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        "bundle_key_device_uuid",
                                        mUUID);
                                Intent i = new Intent();
                                i.setClass(getApplicationContext(),
                                        ChangeAlarmSoundActivity.class);
                                i.putExtras(bundle);
                                startActivity(i);
                                break;
                            case R.id.removeDevice:
                                // Network availability is checked before the confirmation dialog
                                // is shown, and again when removal is confirmed.
                                if (Utils.isNetworkAvailable(getApplicationContext())) {
                                    createRemoveDeviceDialog();
                                } else {
                                    Utils.createNetworkNotAvailableDialog(DeviceDetailActivity.this);
                                }

                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }

        });
        mWhoChargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caring team screen receives both the device UUID and the signed-in user's
                // UID.
                Intent i = new Intent(DeviceDetailActivity.this, CaringTeamActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("talmetro_key_device_uuid", mUUID);
                bundle.putString("talmetro_key_uid", mUserUID);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        mConnectSocialLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createSendIntent();
            }
        });
        mReportFoundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming sends a DeviceUpdateCommand with missing state 0, which cancels the
                // missing report. mReportMissingDialog stays up until mReportResultCallback runs.
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetailActivity.this);
                builder.setMessage(R.string.cancel_missing_report);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mReportMissingDialog.show();

                        DeviceUpdateCommand cancelMissingCommand = new DeviceUpdateCommand();
                        cancelMissingCommand.setDeviceUUID(mUUID);
                        cancelMissingCommand.setMissingState(0);
                        cancelMissingCommand.setCommandResultCallback(mReportResultCallback);

                        mTalmetroWebServer.sendCommand(cancelMissingCommand);

                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();

            }
        });

        mUserPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the user's own profile dialog if the owner is the signed-in user.
                // Otherwise it shows the other user's dialog together with the device.
                if (mOwner.getUID().equals(mTalmetroUser.getUID())) {
                    Utils.showMeDialog(DeviceDetailActivity.this, mOwner);
                } else {
                    Utils.showUserDialog(DeviceDetailActivity.this, mOwner, mGuardian);
                }
            }
        });

        mWhoCarePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the first connector is shown and tappable; with no connectors the tap does
                // nothing.
                if (mGuardian.getConnector() != null && mGuardian.getConnector().size() > 0) {
                    TalmetroUser connector = mGuardian.getConnector().get(0);
                    if (connector.getUID().equals(mTalmetroUser.getUID())) {
                        Utils.showMeDialog(DeviceDetailActivity.this, connector);
                    } else {
                        Utils.showUserDialog(DeviceDetailActivity.this, connector, mGuardian);
                    }
                }
            }
        });
    }

    /**
     * Animates the bar from the release point to the stop over 500 ms, setting the progress on
     * every frame. The range is written only when the animation ends, with updateDBImmediate
     * false, so the stored value comes from a stop and never from an intermediate frame. A
     * cancelled animation writes nothing.
     */
    private void animationProgress(int progress, int finalProgress) {
        ValueAnimator anim = ValueAnimator.ofInt(progress, finalProgress);
        anim.setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (Integer) animation.getAnimatedValue();
                mRangeSeekBar.setProgress(animProgress);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                writeWarningRssi(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.start();
    }

    /**
     * Redraws first unless removal is under way, then registers the peripheral, container and
     * alert-broadcast listeners. onPause undoes all three.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsRemovingDevice) {
            updateView();
        }
        mPeripheral.registerTalmetroDeviceListChangeCallbacks(mChangeCallback);
        mDataContainer.registerFinishCallback(mDataContainerCallback);
        Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
    }

    /**
     * Re-reads the user, the device and its owner from the container and redraws everything from
     * them; if the device is absent, no view changes. It handles, in order: the connector title
     * and photo, the owner photo, the device photo, the Google marker, the Baidu marker, the range
     * stop, the missing-state styling and the battery.
     */
    private void updateView() {
        mTalmetroUser = mDataContainer.findUser(mUserUID);
        mGuardian = mDataContainer.findDevice(mUUID);
        mOwner = mGuardian != null ? mGuardian.getOwner() : null;
        if (mGuardian != null) {
            mBarcketName.setText(mGuardian.getName());
            // With a connector, the title says who is with the device. With none, it shows the
            // missing text in white when missing state is 1, and "no one is in charge" otherwise.
            if (mGuardian.getConnector() != null && mGuardian.getConnector().size() > 0) {

                TalmetroUser connector = mGuardian.getConnector().get(0);
                LOG.d(LOG_CLASS , "item.getConnector() size = " + mGuardian.getConnector().size() + ", connector = " + connector.getName() + " isme = " + connector.getIsMe());
                mWhoChargeTitle.setText(Utils.getIsWithString(getApplicationContext(), connector));
                setWhoCareTitleColor();
                // A valid URL is loaded asynchronously, with the default image restored on
                // failure. Otherwise a bundled drawable is shown through the same loader.
                if (Utils.isValidPhotoUrl(mGuardian.getConnector().get(0).getPhotoUrl())) {
                    mPhotoLoader.displayImage(mGuardian.getConnector().get(0).getPhotoUrl(), mWhoCarePhoto, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            ((CircleImageView) view).setImageResource(R.drawable.img_defult);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                } else {
                    mPhotoLoader.displayImage("drawable://2130837697", mWhoCarePhoto);
                }
            } else {
                if (mGuardian.getMissingState() == 1) {
                    mWhoChargeTitle.setText(R.string.is_missing);
                    mWhoChargeTitle.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mWhoChargeTitle.setText(R.string.no_one_is_charge);
                    setWhoCareTitleColor();
                }
                mWhoCarePhoto.setImageResource(R.drawable.img_defult);
            }
            if (mOwner != null) {
                if (Utils.isValidPhotoUrl(mOwner.getPhotoUrl())) {

                    mPhotoLoader.displayImage(mOwner.getPhotoUrl(), mUserPhoto, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ((CircleImageView) view).setImageResource(R.drawable.img_defult);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

                } else {
                    mPhotoLoader.displayImage("drawable://2130837697", mUserPhoto);
                }
            } else {
                mUserPhoto.setImageResource(R.drawable.img_defult);
            }
            if (mGuardian != null) {
                LOG.d(LOG_CLASS , "device Photo = " + mGuardian.getPhotoUrl());
                if (Utils.isValidPhotoUrl(mGuardian.getPhotoUrl())) {
                    mPhotoLoader.displayImage(
                            mGuardian.getPhotoUrl(),
                            mBarcketPhoto,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    ((ImageView) view).setImageResource(mGuardian.getType() == 1 ? R.drawable.img_big_defult : R.drawable.img_big_defult_puppy);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                } else {

                    mPhotoLoader.displayImage("drawable://" + (mGuardian.getType() == 1 ? R.drawable.img_big_defult : R.drawable.img_big_defult_puppy), mBarcketPhoto);
                }
            } else {
                mBarcketPhoto.setImageResource(R.drawable.img_big_defult);
            }

            if (mMap != null) {
                // Returning null from getInfoWindow keeps the default frame and uses
                // getInfoContents for the body. The body is bold "last seen here" text, red when
                // the device is missing and black otherwise.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        TextView txtView = new TextView(getApplicationContext());
                        txtView.setText(R.string.last_seen_here);
                        txtView.setTypeface(null, Typeface.BOLD);
                        if (mGuardian.getMissingState() == 1) {
                            txtView.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            txtView.setTextColor(getResources().getColor(android.R.color.black));
                        }

                        return txtView;
                    }
                });

                // The map is cleared first, so repeated redraws keep a single marker. The camera
                // then jumps without animation to zoom 16 on the last GPS fix. With no fix, the
                // map keeps its previous content.
                if (mGuardian.getGPS() != null) {
                    mMap.clear();
                    LatLng guardianLatLng = new LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(guardianLatLng);
                    Marker marker = mMap.addMarker(markerOptions);
                    marker.showInfoWindow();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(guardianLatLng, 16));
                }
            }

            // The Baidu path runs only with a GPS fix and in China. A new info bitmap is drawn
            // from a fresh view on each pass, because a change in missing state changes its text
            // colour.
            if (mGuardian.getGPS() != null && mDataContainer.isInChina()) {
                if (mInfoViewBitmap != null) {
                    mInfoViewBitmap.recycle();
                }
                mInfoViewBitmap = BitmapDescriptorFactory.fromView(createBaiduInfoView());
                final BaiduMap map = mMapView.getMap();
                mMapView.getMap().getUiSettings().setCompassEnabled(false);
                // Hides the MapView's ZoomControls and RelativeLayout children; the compass was
                // disabled just above.
                int count = mMapView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = mMapView.getChildAt(i);
                    if (child instanceof ZoomControls
                            || child instanceof RelativeLayout) {
                        child.setVisibility(View.INVISIBLE);
                    }
                }
                // Once the map has loaded, each refresh places the marker at once.
                BaiduMap.OnMapLoadedCallback loaded = new BaiduMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        mIsMapLoaded = true;
                        map.clear();
                        com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                        // Zoom level 14 here, against 16 on the Google map.
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(point, 14);
                        OverlayOptions option = new com.baidu.mapapi.map.MarkerOptions().position(point).icon(mInfoViewBitmap);
                        map.setMapStatus(u);
                        map.addOverlay(option);
                        mIsInfoViewShowing = true;
                    }
                };
                // mIsMapLoaded is set only inside onMapLoaded, so the direct call below is skipped
                // until the map has reported loading once.
                map.setOnMapLoadedCallback(loaded);
                if (mIsMapLoaded) {
                    loaded.onMapLoaded();
                }
                map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public boolean onMapPoiClick(MapPoi mapPoi) {
                        return false;
                    }

                    @Override
                    public void onMapClick(com.baidu.mapapi.model.LatLng point) {
                        startSearchMapActivity();
                    }
                });
                // Each marker tap clears the overlays and adds one marker at the same point with
                // the other icon, toggling between the info bitmap and the plain anchor. Returning
                // true consumes the tap.
                map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.baidu.mapapi.map.Marker marker) {
                        if (mIsInfoViewShowing) {
                            map.clear();
                            com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions option = new com.baidu.mapapi.map.MarkerOptions().position(point).icon(mAnchorBitmap);
                            map.addOverlay(option);
                            mIsInfoViewShowing = false;
                        } else {
                            map.clear();
                            com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(mGuardian.getGPS().getLatitude(), mGuardian.getGPS().getLongitude());
                            OverlayOptions option = new com.baidu.mapapi.map.MarkerOptions().position(point).icon(mInfoViewBitmap);
                            map.addOverlay(option);
                            mIsInfoViewShowing = true;
                        }
                        return true;
                    }
                });
            }

            // Converts the stored warning RSSI back to a distance and truncates it to an int. A
            // result of exactly 5, 10 or 20 moves the bar to 0, 50 or 100; for example, 10.7
            // truncates to 10 and gives 50. Any other distance leaves the bar where it was. This
            // is the reverse of writeWarningRssi.
            int range = (int) com.talmetro.tools.Utils.rssiToDistance(mGuardian.getWarningRssi());
            LOG.d(LOG_CLASS , "range == " + range);
            if (range == 5) {
                mRangeSeekBar.setProgress(0);
            } else if (range == 10) {
                mRangeSeekBar.setProgress(50);
            } else if (range == 20) {
                mRangeSeekBar.setProgress(100);
            }
            // Missing state 1 switches to the missing styling: a tinted background, the red map
            // mask, the safety row hidden, the report row shown and white "more" text.
            if (mGuardian.getMissingState() == 1) {
                mDetailLayout.setBackgroundColor(getResources().getColor(R.color.missing_backgrund));
                mSafetyLayout.setVisibility(View.GONE);
                mReportLayout.setVisibility(View.VISIBLE);
                mMore.setTextColor(getResources().getColor(R.color.white));
                mMapMask.setBackgroundResource(R.drawable.map_msk_red);
            } else {
                mDetailLayout.setBackgroundColor(getResources().getColor(R.color.white));
                mSafetyLayout.setVisibility(View.VISIBLE);
                mReportLayout.setVisibility(View.GONE);
                mMapMask.setBackgroundResource(R.drawable.map_msk);
                mMore.setTextColor(getResources().getColor(R.color.more_black));
            }

            // The battery level is shown only when above 0. This code never hides the row, so once
            // shown it stays visible.
            if (mGuardian.getBatteryLevel() > 0) {
                mBatteryState.setText(String.valueOf(mGuardian.getBatteryLevel()) + "%");
                changeBatteryColor(mGuardian.getBatteryLevel());
                mBatteryLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the connector title colour by device type: guardian blue for type 1, puppy blue
     * otherwise.
     */
    private void setWhoCareTitleColor() {
        if (mGuardian.getType() == 1) {
            mWhoChargeTitle.setTextColor(getResources().getColor(R.color.guardian_blue));
        } else {
            mWhoChargeTitle.setTextColor(getResources().getColor(R.color.puppy_blue));
        }
    }

    /**
     * Unregisters the three listeners registered in onResume and writes the current range straight
     * to the database. unregisterReceiver needs the matching registration in onResume, so the two
     * must stay paired.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPeripheral.unregisterTalmetroDeviceListChangeCallbacks(mChangeCallback);
        mDataContainer.unregisterFinishCallback(mDataContainerCallback);
        writeWarningRssi(true);
        unregisterReceiver(mAlertBroadcast);
    }

    /**
     * Shows a dialog pre-filled with the current name. Done sends a DeviceUpdateCommand with the
     * trimmed text when the network is up, and mChangeNameResultCallback handles the reply. No
     * check is made on the entered text, so an empty name is sent as typed.
     */
    private void createChangeNameDialog() {
        View inputView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.change_name_dialog_layout, null);

        final EditText deviceName = (EditText) inputView.findViewById(R.id.deviceName);
        deviceName.setText(mGuardian.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    mProcessDialog.show();
                    DeviceUpdateCommand updateCommand = new DeviceUpdateCommand();
                    updateCommand.setDeviceUUID(mUUID);
                    updateCommand.setDeviceName(deviceName.getText().toString().trim());
                    updateCommand.setCommandResultCallback(mChangeNameResultCallback);
                    mTalmetroWebServer.sendCommand(updateCommand);
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utils.createNetworkNotAvailableDialog(DeviceDetailActivity.this);
                        }
                    });

                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(inputView);
        builder.create().show();
    }

    /**
     * Saves mTmpPhotoFile, which may be null, as a Serializable so a recreated activity can still
     * find the camera or crop output.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("talmetro_tmp_photo_file", mTmpPhotoFile);
    }

    /**
     * Drives the photo pipeline: a camera or picker result goes to doCrop, and the crop result
     * goes to setPhoto. Results other than RESULT_OK are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The bitmap is read from mTmpPhotoFile, where the crop wrote it; the returned intent
            // only has to be non-null. A read failure is only printed.
            if (requestCode == RESULT_CROP_IMAGE && data != null) {
                try {
                    setPhoto(MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(mTmpPhotoFile)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == RESULT_SELECT_IMAGE) {
                // No data intent means the camera wrote to mTmpPhotoFile, so that file is cropped.
                // A data URI comes from the pre-KitKat picker and is cropped directly; a data
                // intent without a URI is ignored.
                if (data != null) {
                    if (data.getData() != null) {
                        doCrop(data.getData());
                    }
                } else {
                    doCrop(Uri.fromFile(mTmpPhotoFile));
                }
            } else if (requestCode == RESULT_SELECT_IMAGE_KITKAT) {
                // The document URI is resolved to a file path, and a file URI for it is handed to
                // the crop step.
                String path = Utils.getPath(getApplicationContext(), data.getData());
                doCrop(Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Sends a DevicePhotoUpdateCommand for mUUID with the bitmap when the network is up, and shows
     * the network dialog otherwise. mUpdatePhotoResultCallback displays the bitmap on success.
     */
    public void setPhoto(Bitmap bitmap) {
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            mProcessDialog.show();
            DevicePhotoUpdateCommand updateCommand = new DevicePhotoUpdateCommand(mUUID, bitmap);
            updateCommand.setCommandResultCallback(mUpdatePhotoResultCallback);
            mTalmetroWebServer.sendCommand(updateCommand);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Utils.createNetworkNotAvailableDialog(DeviceDetailActivity.this);
                }
            });

        }
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 640 by 640. The result is written to
     * mTmpPhotoFile rather than returned in the intent, since return-data is false, which is why
     * onActivityResult reads the file.
     */
    private void doCrop(Uri data) {
        LOG.d(LOG_CLASS , "doCrop data = " + data);
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(data, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 640);
        cropIntent.putExtra("outputY", 640);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
        startActivityForResult(cropIntent, RESULT_CROP_IMAGE);
    }


    /**
     * Shows a confirmation whose message differs for the owner and for a co-guard. Confirming with
     * the network up sets mIsRemovingDevice before sending. Any container update from then on is
     * treated as a removal check rather than a redraw.
     */
    private void createRemoveDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_to_remove_device);
        if (mTalmetroUser.getUID().equals(mGuardian.getOwner().getUID())) {
            builder.setMessage(R.string.you_are_owner);
        } else {
            builder.setMessage(R.string.you_can_not_co_guard_after_removal);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    mIsRemovingDevice = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mProcessDialog.show();
                        }
                    });
                    DeviceRemoveCommand removeCommand = new DeviceRemoveCommand();
                    removeCommand.setDeviceUUID(mUUID);
                    removeCommand.setCommandResultCallback(removeResultCallback);
                    mTalmetroWebServer.sendCommand(removeCommand);
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utils.createNetworkNotAvailableDialog(DeviceDetailActivity.this);
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Closes the progress dialog that has been up since removal began, then shows success; OK
     * finishes the activity.
     */
    private void createSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.success).setMessage(R.string.success);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        mProcessDialog.dismiss();
        builder.create().show();
    }

    /**
     * Maps the bar's stop to a distance (0 to 5, 50 to 10, 100 to 20) and converts it to an RSSI
     * threshold stored on mGuardian. Any other progress, such as 37, falls back to distance 10.
     * updateDBImmediate is passed through to the container's write.
     */
    private void writeWarningRssi(boolean updateDBImmediate) {
        int rssi = 0;
        switch (mRangeSeekBar.getProgress()) {
            case 0:
                rssi = com.talmetro.tools.Utils.distanceToRssi(5D);
                break;
            case 50:
                rssi = com.talmetro.tools.Utils.distanceToRssi(10D);
                break;
            case 100:
                rssi = com.talmetro.tools.Utils.distanceToRssi(20D);
                break;
            default:
                rssi = com.talmetro.tools.Utils.distanceToRssi(10D);
                break;
        }
        mDataContainer.setDeviceWarningRssi(mGuardian, rssi, updateDBImmediate);
    }

    /**
     * Builds the share chooser for a help message: the kid text formatted with the device name for
     * type 1, the pet text otherwise. Only activities whose class names contain one of four
     * package prefixes are offered. Each gets an explicit intent with the device photo URI
     * attached, and the in-app share screen is added to the list.
     */
    private void createSendIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (mGuardian.getType() == 1) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_kid), mGuardian.getName()));
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_pet), mGuardian.getName()));
        }
        PackageManager pm = getPackageManager();
        Intent sendIntent;
        List<Intent> intentList = new ArrayList<Intent>();
        // This first intent is used only to find the activities that accept plain-text sends.
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo app : activityList) {
            Log.d("TAG", "app.activityInfo.name ==  " + app.activityInfo.name);
            if ((app.activityInfo.name.contains("com.android.mms"))
                    || (app.activityInfo.name.contains("com.twitter"))
                    || (app.activityInfo.name.contains("com.google.android.apps.plus"))
                    || (app.activityInfo.name.contains("com.google.android.gm"))
                    ) {
                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                if (mGuardian.getType() == 1) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_kid), mGuardian.getName()));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_pet), mGuardian.getName()));
                }
                sendIntent.putExtra(Intent.EXTRA_STREAM, Utils.getPhotoFileUri(mGuardian.getPhotoUrl()));
                sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                sendIntent.setComponent(name);
                intentList.add(sendIntent);
            }
        }
        // The in-app intent is always appended, so the list is never empty when remove(0) takes
        // the chooser's main intent. The rest become extra choices. Example: matching apps a and b
        // give chooser(a) with [b, in-app]; no matches give chooser(in-app) alone.
        intentList.add(addTalmetroFacebookShareIntent());
        Intent chooserIntent = Intent.createChooser(intentList.remove(0), "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));

        startActivity(chooserIntent);
    }

    /**
     * Builds an explicit intent to the app's own share activity, carrying the device photo URL in
     * EXTRA_TITLE rather than as a stream.
     */
    private Intent addTalmetroFacebookShareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (mGuardian.getType() == 1) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_kid), mGuardian.getName()));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.help_message_pet), mGuardian.getName()));
        }
        final ComponentName name = new ComponentName(
                "com.talmetro.guardian", "com.talmetro.guardian.ui.TalmetroFacebookShareUI");
        sendIntent.setComponent(name);
        sendIntent.putExtra(Intent.EXTRA_TITLE, mGuardian.getPhotoUrl());
        return sendIntent;
    }

    /**
     * A level above 40 uses the normal icon, and 40 or below uses the low icon; for example, 41 is
     * normal and 40 is low.
     */
    private void changeBatteryColor(int level) {
        if (level > 40) {
            mBatteryState.setBackgroundResource(R.drawable.icon_bettery_defult);
        } else {
            mBatteryState.setBackgroundResource(R.drawable.icon_bettery_low);
        }
    }

    /**
     * Inflates the marker layout, hides its photo and shows bold "last seen here" text, red when
     * the device is missing. Wrap-content layout params are set because the view is inflated
     * without a parent.
     */
    private View createBaiduInfoView() {
        View v = getLayoutInflater().inflate(R.layout.baidu_map_maker_layout, null);
        ((ImageView) v.findViewById(R.id.photo)).setVisibility(View.GONE);
        TextView lastLocation = (TextView) v.findViewById(R.id.lastLaction);
        lastLocation.setText(getResources().getString(R.string.last_seen_here));
        lastLocation.setTypeface(null, Typeface.BOLD);
        if (mGuardian.getMissingState() == 1) {
            lastLocation.setTextColor(getResources().getColor(R.color.red));
        } else {
            lastLocation.setTextColor(getResources().getColor(android.R.color.black));
        }
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    /**
     * Opens SearchMapActivity with the device UUID and user UID; both maps' click listeners use
     * it.
     */
    private void startSearchMapActivity() {
        Intent i = new Intent(DeviceDetailActivity.this, SearchMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("talmetro_key_device_uuid", mUUID);
        bundle.putString("talmetro_key_uid", mUserUID);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Releases both Baidu marker bitmaps. mInfoViewBitmap stays null if no Baidu marker was ever
     * built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAnchorBitmap != null) {
            mAnchorBitmap.recycle();
        }
        if (mInfoViewBitmap != null) {
            mInfoViewBitmap.recycle();
        }
    }
}
