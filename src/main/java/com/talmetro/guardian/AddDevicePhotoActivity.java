/*
 * Final step of adding a device: the user may pick a photo, then registers the device with the web
 * server. A photo comes from the picker or the camera, goes through the system crop into
 * mTmpPhotoFile, and is loaded into mPhotoBitmp. After registration succeeds, the photo is
 * uploaded if one was set. The success dialog appears only when the server side is done and
 * GuardianDBDataContainer also holds the device. mNeedShowSucessDialog links the web callbacks to
 * the container callback, which is registered only between onResume and onPause. The activity
 * returns RESULT_OK, RESULT_CANCELED or RESULT_PROCESS_EXPIRED.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroDeviceWebInfo;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.DeviceAddCommand;
import com.talmetro.web.command.DevicePhotoUpdateCommand;
import com.talmetro.web.command.WebCommand;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class AddDevicePhotoActivity extends Activity {
    public static final String TAG = "AddDevicePhotoActivity";
    private static final Class activityClass = AddDevicePhotoActivity.class;
    /**
     * Returned when the server reports a user token error. AddDeviceNameActivity passes it on to
     * its own caller.
     */
    public static final int RESULT_PROCESS_EXPIRED = 99;

    private HeaderView mHeaderView;
    private CircleImageView mPhoto;
    private String mDeviceName;
    private String mDeviceUUID;
    private String mUID;
    private int mType;
    private TalmetroWebServer mTalmetroWebServer;
    private Peripheral mPeripheral;
    private Dialog mProcessDialog;
    private Button mChoosePhotoButton;
    private Button mTakePhotoButton;
    private GuardianDBDataContainer mDataContainer;
    /**
     * Set once registration, and the photo upload if there is one, has succeeded.
     * addDeviceComplete clears it, so later container updates do not show a second success dialog.
     */
    private boolean mNeedShowSucessDialog;
    /**
     * Shared output target for the camera and the crop. It is saved across recreation and deleted
     * in onDestroy.
     */
    private File mTmpPhotoFile;
    /**
     * Stays null until a crop result loads. Whether it is null decides if a photo upload follows
     * registration.
     */
    private Bitmap mPhotoBitmp;
    private ImageLoader mPhotoLoader;
    /**
     * The camera and the pre-19 picker both use request code 0. onActivityResult tells them apart
     * by whether the returned Intent is null.
     */
    private static final int RESULT_SELECT_IMAGE = 0;
    private static final int RESULT_SELECT_IMAGE_KITKAT = 1;
    private static final int RESULT_CROP_IMAGE = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_photo_layout);

        final Resources resource = getResources();

        Bundle bundle = getIntent().getExtras();
        mDeviceUUID = bundle.getString("talmetro_key_device_uuid");
        mUID = bundle.getString("talmetro_key_uid");
        mDeviceName = bundle.getString("talmetro_key_device_name");
        mType = bundle.getInt("talmetro_key_type");

        mPeripheral = Peripheral.getInstance(getApplicationContext());
        mTalmetroWebServer = TalmetroWebServer.getInstance();

        mProcessDialog = Utils.createBindingProgressDialog(AddDevicePhotoActivity.this);
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
        mNeedShowSucessDialog = false;
        mTmpPhotoFile = Utils.getTempFile(getApplicationContext());
        // The camera or crop may still write into the temp file of the activity this one replaces
        if (savedInstanceState != null) {
            mTmpPhotoFile = (File) savedInstanceState.getSerializable("talmetro_tmp_photo_file");
        }
        mPhotoLoader = ImageLoader.getInstance();
        initView(resource);
        setClickListener();
    }

    private void setClickListener() {
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration always goes first. Any photo is uploaded only from
                // mRegisterResultCallback after it reports success.
                DeviceAddCommand command = new DeviceAddCommand(mDeviceUUID, mDeviceName, mUID, "T}:]", 0);
                command.setCommandResultCallback(mRegisterResultCallback);
                mTalmetroWebServer.sendCommand(command);

                // The progress dialog stays up until one of the result callbacks dismisses it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) mProcessDialog.findViewById(R.id.message)).setText(R.string.processing);
                        mProcessDialog.show();
                    }
                });
            }
        });
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mChoosePhotoButton = (Button) findViewById(R.id.choosePhoto);
        mChoosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 19, ACTION_PICK goes through a chooser with request code 0. From API
                // 19, ACTION_OPEN_DOCUMENT uses code 1, and its Uri is resolved to a file path in
                // onActivityResult.
                if (Build.VERSION.SDK_INT < 19) {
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
            }
        });
        mTakePhotoButton = (Button) findViewById(R.id.takePhoto);
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes straight into the temp file. A null result Intent under code 0
                // is then treated as a camera result.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
                startActivityForResult(cameraIntent, RESULT_SELECT_IMAGE);
            }
        });

        mPhoto.setOnClickListener(mPhotoClickListener);
    }

    private void initView(Resources resource) {
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mPhoto = (CircleImageView) findViewById(R.id.photo);
        // Shown until a crop result replaces it.
        mPhoto.setImageResource(R.drawable.img_defult);

        mHeaderView.setTitle(resource.getString(R.string.add_device));
        mHeaderView.setRightTitle(resource.getString(R.string.done));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the temp file path across recreation so onCreate can restore it.
        outState.putSerializable("talmetro_tmp_photo_file", mTmpPhotoFile);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The crop was started with return-data false, so the image is read back from the temp
            // file and not from the Intent.
            if (requestCode == RESULT_CROP_IMAGE && data != null) {
                try {
                    mPhotoBitmp = MediaStore.Images.Media.getBitmap(AddDevicePhotoActivity.this.getContentResolver(), Uri.fromFile(mTmpPhotoFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If getBitmap threw, mPhotoBitmp keeps its earlier value, which is null on the
                // first try.
                mPhoto.setImageBitmap(mPhotoBitmp);
            } else {
                if (requestCode == RESULT_SELECT_IMAGE) {
                    if (data != null) {
                        // A picker result that has an Intent but no Uri is ignored.
                        if (data.getData() != null) {
                            doCrop(data.getData());
                        }
                    } else {
                        // camera wrote the picture to the temp file
                        doCrop(Uri.fromFile(mTmpPhotoFile));
                    }
                } else if (requestCode == RESULT_SELECT_IMAGE_KITKAT) {
                    // The document Uri is turned into a file path so that the crop can read it
                    // through a file Uri.
                    String path = Utils.getPath(getApplicationContext(), data.getData());
                    doCrop(Uri.fromFile(new File(path)));
                }
            }
        }
    }

    /**
     * Rounded corners with radius 200 are applied only to what is shown. The unrounded bitmap is
     * kept for upload.
     */
    public void setPhoto(Bitmap bitmap) {
        mPhoto.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap, 200));
        mPhotoBitmp = bitmap;
    }

    private void doCrop(Uri uri) {
        // Asks the system crop for a 1:1 square scaled to 640x640, written into the temp file. The
        // result comes back as RESULT_CROP_IMAGE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
        startActivityForResult(intent, RESULT_CROP_IMAGE);
    }

    /**
     * OK returns RESULT_OK, which AddDeviceNameActivity passes on to close the whole flow.
     */
    private void createSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevicePhotoActivity.this);
        builder.setTitle(R.string.success).setMessage(R.string.success);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Only dismisses, so the user can press Done again and resend the registration.
     */
    private void createAddDeviceErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevicePhotoActivity.this);
        builder.setTitle(R.string.error).setMessage(R.string.add_device_error);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The device is already registered, so this still ends with RESULT_OK even though the photo
     * failed.
     */
    private void createAddDeviceSuccessButUploadPhotoFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevicePhotoActivity.this);
        builder.setTitle(R.string.error).setMessage(R.string.device_add_success_but_photo_fail);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        builder.create().show();
    }

    private void createExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddDevicePhotoActivity.this);
        builder.setTitle(R.string.error).setMessage(R.string.process_expired);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_PROCESS_EXPIRED);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Handles the registration result. On success with a photo, it starts the upload. On success
     * without a photo, it marks the flow ready. On a token error, it shows the expired dialog. On
     * any other failure, it shows the retryable error dialog. Dialog work is posted with
     * runOnUiThread.
     */
    private WebCommand.WebCommandResultCallback mRegisterResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand webCommand, int resultCode) {
            LOG.d(activityClass, "mRegisterResultCallback resultcode == " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                if (mPhotoBitmp != null) {
                    DevicePhotoUpdateCommand updateCommand = new DevicePhotoUpdateCommand(mDeviceUUID, mPhotoBitmp);
                    updateCommand.setCommandResultCallback(mUpdatePhotoResultCallback);
                    mTalmetroWebServer.sendCommand(updateCommand);
                } else {
                    LOG.d(activityClass, "mRegisterResultCallback before addTmpDevice");
                    LOG.d(activityClass, "mRegisterResultCallback end addTmpDevice");
                    mNeedShowSucessDialog = true;
                    // Long polling starts, then the device is checked for at once. If the
                    // container does not hold it yet, mDataCallback repeats the check on each
                    // container update.
                    LongPollingProcess.getInstance(getApplicationContext()).startLongPolling(true);
                    tryToProcessAddDeviceFlow();
                }
            } else {
            	if (resultCode == WebCommand.COMMAND_RESULT_FAIL_USER_TOKEN_ERROR) {
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	mProcessDialog.dismiss();
	                        createExpiredDialog();
	                    }
	                });
		        } else {
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	mProcessDialog.dismiss();
	                        createAddDeviceErrorDialog();
	                    }
	                });
	            }
            }
        }
    };

    /**
     * Handles the photo upload result, which only runs after a successful registration. A failure
     * still ends in RESULT_OK through the photo-fail dialog.
     */
    private WebCommand.WebCommandResultCallback mUpdatePhotoResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand webCommand, int resultCode) {
            mProcessDialog.dismiss();
            LOG.d(activityClass, "mUpdatePhotoResultCallback resultCode == " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                LOG.d(activityClass, "update photo success");
                mNeedShowSucessDialog = true;
                LongPollingProcess.getInstance(getApplicationContext()).startLongPolling(true);
                tryToProcessAddDeviceFlow();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        createAddDeviceSuccessButUploadPhotoFailDialog();
                    }
                });
            }
        }
    };

    View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A chooser opens with the gallery as the main choice and the camera as an extra
            // choice. Both come back under RESULT_SELECT_IMAGE.
            final Intent galleryintent = new Intent(Intent.ACTION_PICK);
            galleryintent.setType("image/*");

            final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, galleryintent);
            chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.input_source));
            Intent[] intentArray = new Intent[1];
            intentArray[0] = camera;
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooser, RESULT_SELECT_IMAGE);
        }
    };

    /**
     * Completes only when the flag is set and the device is in the container. It is called from
     * both web callbacks and from mDataCallback, so whichever of these comes last shows the
     * dialog.
     */
    private void tryToProcessAddDeviceFlow() {
        if (mNeedShowSucessDialog) {
            if (existAddDevice()) {
                addDeviceComplete();
            }
        }
    }

    private boolean existAddDevice() {
        // The device counts as added only once the local data container can find its UUID.
        TalmetroDeviceWebInfo device = mDataContainer.findDevice(mDeviceUUID);
        return device != null;
    }

    private void addDeviceComplete() {
        mNeedShowSucessDialog = false;
        mDataContainer.tryActiviteInvokeBackupToDB(true);
        runOnUiThread(new Runnable() {
            public void run() {
                LOG.d(activityClass, "create success Dialog");
                mProcessDialog.dismiss();
                createSuccessDialog();
            }
        });
    }

    GuardianDBDataContainer.GuardianDBDataContainerCallback mDataCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
        @Override
        public void update() {
            LOG.d(activityClass, "addDevice dataContainer update");
            tryToProcessAddDeviceFlow();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the activity is resumed, and paired with the unregister call in
        // onPause.
        mDataContainer.registerFinishCallback(mDataCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataContainer.unregisterFinishCallback(mDataCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temp photo file when the activity is destroyed.
        if (mTmpPhotoFile.exists()) {
            mTmpPhotoFile.delete();
        }
    }
}
