/*
 * Shows the profile screen of the user whose uid is stored under "talmetro_uid" and lets that user
 * replace the profile photo. onCreate loads preferences, the uid, the package version and shared
 * singletons; onCreateView binds views and listeners; and onResume refreshes the name, the photo
 * and the Facebook switch each time the screen returns. Tapping the photo or the settings button
 * opens a chooser of camera or gallery, onActivityResult routes the choice through doCrop into a
 * 640x640 crop, and the crop result is decoded and uploaded by setPhoto. mTmpPhotoFile links these
 * steps and is kept in the saved instance state.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.BadgeView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.UserPhotoUpdateCommand;
import com.talmetro.web.command.WebCommand;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public class UserInfoFragment extends Fragment
{
    private static final Class CLASS = UserInfoFragment.class;

    /**
     * Request codes that tell onActivityResult which step returned: the pre-KitKat picker, the
     * KitKat document picker, or the crop.
     */
    private static final int RESULT_SELECT_IMAGE = 0;
    private static final int RESULT_SELECT_IMAGE_KITKAT = 1;
    private static final int RESULT_CROP_IMAGE = 2;

    /**
     * Shared target file: the camera writes its capture here, and the crop writes its output here.
     * It is replaced on each photo tap and read back after the crop returns.
     */
    private File mTmpPhotoFile;

    private SharedPreferences mPreferences;

    private ImageLoader mPhotoLoader;
    private TalmetroUser mTalmetroUser;
    private TalmetroWebServer mTalmetroWebServer;
    private GuardianDBDataContainer mDataContainer;


    /**
     * Read once in onCreate; when no uid is stored it is the empty string, and that is what
     * findUser receives.
     */
    private String mUserUID;
    /**
     * Shown while a photo upload runs and dismissed by the upload callback on either outcome.
     */
    private Dialog mProcessDialog;
    private PackageInfo mPackageInfo;

    //UI components.
    private BadgeView mMenu;
    private BadgeView mSetting;
    private FrameLayout mNameLayout;
    private FrameLayout mPasswordLayout;
    private FrameLayout mContactLayout;
    private FrameLayout mPolicyLayout;
    private FrameLayout mVersionLayout;
    private TextView mVersion;
    private ImageView mPhoto;
    private TextView mName;
    private Switch mFacebookSwitch;
    private FrameLayout mFacebookConnectLayout;

    private Uri mImageUri;

    public static Fragment newInstance()
    {
        UserInfoFragment fragment = new UserInfoFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mProcessDialog = Utils.createProcessingProgressDialog(getActivity());
        mPhotoLoader = ImageLoader.getInstance();
        mDataContainer = GuardianDBDataContainer.getInstance(getActivity());
        mUserUID = mPreferences.getString("talmetro_uid", "");
        // The camera or crop may still write into the temp file of the fragment this one replaces
        if (savedInstanceState != null)
        {
            mTmpPhotoFile = (File) savedInstanceState.getSerializable("talmetro_tmp_photo_file");
        }

        try
        {
            // If the lookup fails, mPackageInfo stays null and the version text keeps only its
            // layout content.
            mPackageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.user_info_layout, container, false);
        // Fetched here and used by setPhoto, so an upload relies on onCreateView having run.
        mTalmetroWebServer = TalmetroWebServer.getInstance();
        mNameLayout = (FrameLayout) rootView.findViewById(R.id.nameLayout);
        mPasswordLayout = (FrameLayout) rootView.findViewById(R.id.password);
        mContactLayout = (FrameLayout) rootView.findViewById(R.id.emergencyCall);
        mPolicyLayout = (FrameLayout) rootView.findViewById(R.id.policy);
        mVersionLayout = (FrameLayout) rootView.findViewById(R.id.versionLayout);
        mMenu = (BadgeView) rootView.findViewById(R.id.menu);
        mMenu.setBackgrundImage(R.drawable.bar_menu_red_button);
        mSetting = (BadgeView) rootView.findViewById(R.id.settings);
        mSetting.setBackgrundImage(R.drawable.settings_button);
        mPhoto = (ImageView) rootView.findViewById(R.id.photo);
        mName = (TextView) rootView.findViewById(R.id.name);
        mFacebookSwitch = (Switch) rootView.findViewById(R.id.facebookSwitch);
        mFacebookConnectLayout = (FrameLayout) rootView.findViewById(R.id.facebookConnect);
        mVersion = (TextView) rootView.findViewById(R.id.version);
        // Must come after all the findViewById calls, because the listeners are attached to these
        // fields.
        setClickListener();

        // Appends to the text the layout already holds; for example versionName "1.2" with
        // versionCode 5 adds "1.2(5)".
        if(mPackageInfo != null)
        {
            mVersion.append(mPackageInfo.versionName);
            mVersion.append(String.format("(%s)", mPackageInfo.versionCode));
        }
        // Placeholder until onResume loads the stored user's photo.
        mPhoto.setImageResource(R.drawable.img_big_defult);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The user is looked up again on every resume, so a name changed in the activity started
        // from the name row shows when this screen returns.
        mTalmetroUser = mDataContainer.findUser(mUserUID);
        if(mTalmetroUser != null)
        {
            mName.setText(mTalmetroUser.getName());
            // A valid URL is loaded asynchronously, and only a load failure replaces it with the
            // default image.
            if(Utils.isValidPhotoUrl(mTalmetroUser.getPhotoUrl()))
            {
                mPhotoLoader.displayImage(mTalmetroUser.getPhotoUrl(), mPhoto, new ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        ((ImageView)view).setImageResource(R.drawable.img_big_defult);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {

                    }
                });
            }
            else
            {
                // Otherwise the image comes from a fixed drawable id, passed through the loader's
                // drawable URI scheme.
                mPhotoLoader.displayImage("drawable://2130837693", mPhoto);
            }
        }
        else
        {
            // No stored user matches the uid, so the default image stays.
            mPhoto.setImageResource(R.drawable.img_big_defult);
        }

        // The switch is set only once a value has been stored. Until then it keeps its layout
        // state. setChecked fires the change listener only when the state differs, and the
        // listener then writes back the same value.
        if(mPreferences.contains("talmetro_connect_facebook"))
        {
            mFacebookSwitch.setChecked(mPreferences.getBoolean("talmetro_connect_facebook",
                    false));
        }
    }

    private void setClickListener()
    {
        mNameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), ModifyUserNameActivity.class);
                getActivity().startActivity(i);
            }
        });

        mPasswordLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), ModifyPasswordActivity.class);
                getActivity().startActivity(i);
            }
        });

        mContactLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), ModifyEmergencyContactActivity.class);
                getActivity().startActivity(i);
            }
        });

        mPolicyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), PrivacyPolicyActivity.class);
                getActivity().startActivity(i);
            }
        });
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the navigation drawer fragment is registered with this fragment manager
                // under R.id.navigation_drawer.
                NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)
                        getFragmentManager().findFragmentById(R.id.navigation_drawer);

                drawerFragment.openDraw();
            }
        });

        // The photo and the settings button share one listener, so both start the photo
        // replacement flow.
        mPhoto.setOnClickListener(mPhotoClickListener);
        mSetting.setOnClickListener(mPhotoClickListener);

        mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // apply persists asynchronously; onResume reads this value back to restore the
                // switch.
                mPreferences.edit().putBoolean("talmetro_connect_facebook", isChecked).apply();
            }
        });
    }

    View.OnClickListener mPhotoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A fresh temp file for each tap; the camera and later the crop both write to it.
            mTmpPhotoFile = Utils.getTempFile(getActivity());

            Intent galleryintent;
            // Before KitKat the classic pick action is used; from KitKat on, an openable document
            // is requested instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                galleryintent = new Intent(Intent.ACTION_PICK, null);
                galleryintent.setType("image/*");
            }
            else
            {
                galleryintent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                galleryintent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryintent.setType("image/*");
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera saves the full image to the file and may return no data
            // intent, which is why the result handler falls back to mTmpPhotoFile when data is
            // null.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, galleryintent);
            chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.input_source));

            // The camera appears as an extra entry beside the gallery choice in the chooser.
            Intent[] intentArray = {cameraIntent};
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The request code records which picker was used, because the two kinds of result are
            // handled differently.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                startActivityForResult(chooser, RESULT_SELECT_IMAGE);
            }
            else
            {
                startActivityForResult(chooser, RESULT_SELECT_IMAGE_KITKAT);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment, restored in onCreate, still knows which file the
        // camera or crop writes to.
        outState.putSerializable("talmetro_tmp_photo_file", mTmpPhotoFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        LOG.d(CLASS, "onActivityResult requestCode = " + requestCode);

        // Cancelled or failed results are ignored entirely, and the photo stays unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            // The cropped image is read from mTmpPhotoFile, not from the returned intent; data is
            // only checked for null.
            if (requestCode == RESULT_CROP_IMAGE && data != null)
            {
                try
                {
                    setPhoto(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                            Uri.fromFile(mTmpPhotoFile)));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else if (requestCode == RESULT_SELECT_IMAGE)
            {
                // Asks the media scanner to index the temp file so a camera capture becomes
                // visible to media apps.
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri contentUri = Uri.fromFile(mTmpPhotoFile);
                mediaScanIntent.setData(contentUri);
                getActivity().sendBroadcast(mediaScanIntent);

                // A gallery pick returns its URI in data, and a camera capture may return null
                // data, so then the temp file is cropped. Non-null data with no URI crops nothing.
                if (data != null)
                {
                    if (data.getData() != null)
                    {
                        doCrop(data.getData());
                    }
                }
                else
                {
                    doCrop(Uri.fromFile(mTmpPhotoFile));
                }
            }
            else if (requestCode == RESULT_SELECT_IMAGE_KITKAT)
            {
                if (data != null)
                {
                    // The document URI is turned into a file path by Utils.getPath and then
                    // wrapped as a file URI for the crop.
                    String path = Utils.getPath(getActivity(), data.getData());
                    doCrop(Uri.fromFile(new File(path)));
                }
                else
                {
                    doCrop(Uri.fromFile(mTmpPhotoFile));
                }
            }
        }
    }

    /**
     * Uploads the bitmap for the stored uid when a network is available; the result arrives in
     * mUpdatePhotoResultCallback, which dismisses the progress dialog. Without a network, only a
     * dialog is shown and nothing is sent.
     */
    public void setPhoto(Bitmap bitmap)
    {
        if(Utils.isNetworkAvailable(getActivity().getApplicationContext()))
        {
            mProcessDialog.show();
            // Uses the uid from the same "talmetro_uid" preference as mUserUID.
            UserPhotoUpdateCommand updateCommand = new UserPhotoUpdateCommand(
                    mPreferences.getString("talmetro_uid", ""), bitmap);
            updateCommand.setCommandResultCallback(mUpdatePhotoResultCallback);
            mTalmetroWebServer.sendCommand(updateCommand);
        }
        else
        {
            // Posted to the UI thread because the dialog is a UI operation.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Utils.createNetworkNotAvailableDialog(getActivity());
                }
            });
        }
    }

    /**
     * Handles the upload result. On success it shows the uploaded bitmap and caches it in the data
     * container; on any other result code it only closes the progress dialog.
     */
    private WebCommand.WebCommandResultCallback mUpdatePhotoResultCallback = new WebCommand.WebCommandResultCallback()
    {
        @Override
        public void execute(final WebCommand command, int resultCode)
        {
            LOG.d(CLASS, "mUpdatePhotoResultCallback resultCode == " + resultCode);
            if(resultCode == WebCommand.COMMAND_RESULT_SUCCESS)
            {
                // The user may have left the profile screen while the upload ran
                Activity activity = getActivity();
                if (activity != null)
                {
                    // View updates and the dialog dismissal are posted to the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            UserPhotoUpdateCommand updateCommand = (UserPhotoUpdateCommand) command;
                            mPhoto.setImageBitmap(updateCommand.getInputPhoto());
                            mProcessDialog.dismiss();
                        }
                    });
                }

                // Runs even when the fragment is no longer attached, so the data container still
                // receives the uploaded photo.
                mDataContainer.setUserPhotoTmp(mUserUID, ((UserPhotoUpdateCommand)command).getInputPhoto());
            }
            else
            {
                // On failure the previous photo stays on screen.
                mProcessDialog.dismiss();
            }
        }
    };

    private void doCrop(Uri data)
    {
        LOG.d(CLASS, "doCrop data = " + data);
        // Asks for a square 1:1 crop scaled to 640x640. With "return-data" false, the result is
        // written to mTmpPhotoFile instead of being returned in the intent, which is why the crop
        // branch of onActivityResult reads the file.
        final Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.setDataAndType(data, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 640);
        cropIntent.putExtra("outputY", 640);
        cropIntent.putExtra("return-data", false);
        // When the source is the camera capture, the crop reads from and writes to the same
        // mTmpPhotoFile.
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpPhotoFile));
        startActivityForResult(cropIntent, RESULT_CROP_IMAGE);
    }
}
