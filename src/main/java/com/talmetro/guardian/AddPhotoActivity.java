/*
 * Lets the user pick a profile picture from the gallery or the camera, crop it to a square,
 * preview it and upload it before moving on to the device list. Each of the three pick actions
 * creates a fresh temp file and starts another activity. onActivityResult sends picked or captured
 * images to doCrop, which writes the crop back into that same temp file. The crop result is loaded
 * through setPhoto. The Next button either uploads mPhotoBitmap or skips the upload, and
 * mIsPressNextButton decides whether a data-container update or upload result may leave the
 * screen.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserPhotoUpdateCommand;
import com.talmetro.web.command.WebCommand;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class AddPhotoActivity extends Activity {
    public static final String TAG = "AddPhotoActivity";

    private static final Class CLASS = AddPhotoActivity.class;

    /**
     * Request codes that onActivityResult routes on. The select code is shared by the gallery
     * pick, the camera and the pre-KitKat chooser. The KitKat code marks results that come back as
     * document URIs and need Utils.getPath.
     */
    private static final int RESULT_SELECT_IMAGE = 0x00;

    private static final int RESULT_CROP_IMAGE = 0x02;

    private static final int RESULT_SELECT_IMAGE_KITKAT = 0x01;

    /**
     * Set only by the Next button or a successful upload. Both mCallback and the upload runnable
     * check it, so a container update that arrives before Next never leaves the screen.
     */
    private boolean mIsPressNextButton = false;

    private Dialog mProcessDialog;
    private HeaderView mHeaderView;
    /**
     * Replaced on every pick or take action. The camera output, the crop output and the file read
     * after cropping all use it, so it must stay the same from the pick until the crop result.
     */
    private File mTmpPhotoFile;

    private CircleImageView mPhoto;

    private Button mChoosePhotoButton;
    private Button mTakePhotoButton;

    private TalmetroWebServer mTalmetroWebServer;
    private SharedPreferences mPreferences;

    /**
     * Keeps createSuccessDialog from showing more than once per activity instance.
     */
    private boolean mIsAlreadyCreateSuccessDialog = false;

    /**
     * Stays null until a crop result loads. The Next button uses it to choose between uploading
     * and skipping.
     */
    private Bitmap mPhotoBitmap;

    private GuardianDBDataContainer mDataContainer;

    View.OnClickListener mPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new temp file per tap, so the camera and the crop write into a fresh file.
            mTmpPhotoFile = Utils.getTempFile(getApplicationContext());

            Intent galleryIntent;
            // Before KitKat, ACTION_PICK returns a content URI that can be cropped directly. From
            // KitKat on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                galleryIntent = new Intent(Intent.ACTION_PICK, null);
                galleryIntent.setType("image/*");
            } else {
                galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType("image/*");
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            chooser.putExtra(
                    Intent.EXTRA_TITLE,
                    getString(R.string.input_source));

            // The camera goes in as an initial intent, so the chooser lists it next to the gallery
            // apps.
            Intent[] intentArray = { cameraIntent };
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // The request code follows the same version split, so onActivityResult knows whether
            // to resolve the URI with Utils.getPath.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                startActivityForResult(chooser, RESULT_SELECT_IMAGE);
            } else {
                startActivityForResult(chooser, RESULT_SELECT_IMAGE_KITKAT);
            }
        }
    };

    private GuardianDBDataContainer.GuardianDBDataContainerCallback mCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {

        @Override
        public void update() {
            LOG.d(CLASS, "mCallback  update user == " + mDataContainer.findUser(mPreferences.getString("talmetro_uid", "")));
            // Users are keyed by the "talmetro_uid" preference, with an empty string when it is
            // unset.
            TalmetroUser user = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
            // Runs on every container update while resumed. It navigates only once Next has been
            // pressed and the user record exists.
            if (user == null || !mIsPressNextButton) {
                return;
            }
            Intent i = new Intent(AddPhotoActivity.this, DeviceListActivity.class);
            startActivity(i);
            finish();
        }
    };

    private WebCommand.WebCommandResultCallback mUdateUserPhotoResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(WebCommand command, int resultCode) {
            LOG.d(CLASS, "mUdateUserPhotoResultCallback resultCode == " + resultCode);
            if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                // Set before posting, so mCallback can still navigate later if the user record is
                // missing when the runnable runs.
                mIsPressNextButton = true;
                LOG.d(CLASS, "update photo success");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mProcessDialog.dismiss();
                        // Stores the bitmap that was just uploaded against the current uid before
                        // the user lookup.
                        mDataContainer.setUserPhotoTmp(mPreferences.getString("talmetro_uid", ""), mPhotoBitmap);
                        TalmetroUser user = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
                        // If the user is not in the container yet, the screen stays open. Because
                        // the flag is now set, mCallback navigates on a later update while the
                        // activity is resumed.
                        if (user == null || !mIsPressNextButton) {
                            return;
                        }
                        Intent i = new Intent(AddPhotoActivity.this, DeviceListActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            } else {
                // On failure the flag stays unchanged and the failure dialog is shown, so Next can
                // be pressed again to retry.
                mProcessDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.createChangePhotoFailedDialog(AddPhotoActivity.this);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_photo_layout);
        // The camera or crop may still write into the temp file of the activity this one replaces
        if (savedInstanceState != null) {
            // Null when the key was never saved, for example before any pick action.
            mTmpPhotoFile = (File) savedInstanceState.getSerializable("talmetro_tmp_photo_file");
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mProcessDialog = Utils.createProcessingProgressDialog(this);
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());

        Resources resource = getResources();
        mHeaderView = (HeaderView) findViewById(R.id.header);

        mPhoto = (CircleImageView) findViewById(R.id.photo);
        // The default image is shown with the same 200 corner radius that setPhoto uses.
        mPhoto.setImageBitmap(Utils.getRoundedCornerBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.img_defult), 200));

        mHeaderView.setTitle(resource.getString(R.string.add_photo));
        mHeaderView.setRightTitle(resource.getString(R.string.next));
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the branch. The upload path dismisses it in
                // mUdateUserPhotoResultCallback, and the skip path dismisses it right away.
                mProcessDialog.show();
                if (mPhotoBitmap != null) {
                    // Send request to web.
                    UserPhotoUpdateCommand command = new UserPhotoUpdateCommand(mPreferences.getString("talmetro_uid", ""), mPhotoBitmap);
                    command.setCommandResultCallback(mUdateUserPhotoResultCallback);

                    mTalmetroWebServer.sendCommand(command);
                } else {
                    // Without a photo the upload is skipped. If the user record is missing, the
                    // flag lets mCallback navigate once it arrives.
                    mIsPressNextButton = true;
                    mProcessDialog.dismiss();
                    TalmetroUser user = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
                    if (user == null) {
                        return;
                    }
                    Intent i = new Intent(AddPhotoActivity.this, DeviceListActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });

        mChoosePhotoButton = (Button) findViewById(R.id.choosePhoto);
        mChoosePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picked image returns as a data URI, which onActivityResult crops. A result
                // whose data has no URI is ignored.
                mTmpPhotoFile = Utils.getTempFile(getApplicationContext());

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));

                startActivityForResult(
                        Intent.createChooser(intent,
                                getResources().getString(R.string.camera_roll)),
                        RESULT_SELECT_IMAGE);
            }
        });

        mTakePhotoButton = (Button) findViewById(R.id.takePhoto);
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera saves into the temp file, and a result with no data makes
                // onActivityResult crop that file.
                mTmpPhotoFile = Utils.getTempFile(getApplicationContext());
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));

                startActivityForResult(cameraIntent, RESULT_SELECT_IMAGE);

            }
        });

        mPhoto.setOnClickListener(mPhotoClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so container updates during a pause neither navigate nor
        // finish the activity.
        mDataContainer.registerFinishCallback(mCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataContainer.unregisterFinishCallback(mCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the temp file path across recreation while the camera or crop activity is in
        // front.
        outState.putSerializable("talmetro_tmp_photo_file", mTmpPhotoFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so the previous preview and mPhotoBitmap stay.
        if (resultCode == Activity.RESULT_OK) {
            // The crop is asked not to return data, so the bitmap is read from the temp file it
            // wrote.
            if (requestCode == RESULT_CROP_IMAGE && data != null) {
                try {
                    setPhoto(MediaStore.Images.Media.getBitmap(getContentResolver(),
                            Uri.fromFile(mTmpPhotoFile)));
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.createChangePhotoFailedDialog(this);
                }
            } else if (requestCode == RESULT_SELECT_IMAGE) {
                if (data != null) {
                    if (data.getData() != null) {
                        doCrop(data.getData());
                    }
                } else {
                    // Camera wrote the picture straight into the temp file
                    doCrop(Uri.fromFile(mTmpPhotoFile));
                }
            } else if (requestCode == RESULT_SELECT_IMAGE_KITKAT) {
                if (data != null) {
                    // Converts the document URI to a file path, then crops that file.
                    String path = Utils.getPath(getApplicationContext(), data.getData());
                    doCrop(Uri.fromFile(new File(path)));
                } else {
                    // Camera wrote the picture straight into the temp file
                    doCrop(Uri.fromFile(mTmpPhotoFile));
                }
            }
        }
    }

    public void setPhoto(Bitmap bitmap) {
        // The full bitmap is kept for upload, while the view gets a rounded copy with radius 200.
        mPhotoBitmap = bitmap;
        mPhoto.setImageBitmap(Utils.getRoundedCornerBitmap(bitmap, 200));
    }

    private void doCrop(Uri data) {
        // Requests a 1:1 crop scaled to 640x640, written into mTmpPhotoFile instead of being
        // returned. On the camera path the input and output are the same file. The result comes
        // back as RESULT_CROP_IMAGE.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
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

    // ========= dialog===========
    private void createSuccessDialog() {
        // Shows once per instance; its OK button opens the device list and finishes this activity.
        if (mIsAlreadyCreateSuccessDialog == false) {
            mIsAlreadyCreateSuccessDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.success).setMessage(R.string.success);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = new Intent(AddPhotoActivity.this, DeviceListActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            builder.create().show();
        }
    }
}
