/*
 * Asks to join as co-guard of one device, whose uid, name, owner and photo URL come from the
 * launching extras. onCreate sets the stored access token on the shared web server, fills the
 * views and wires the buttons. The OK button checks the network, shows a progress dialog and sends
 * a TrackerJoinCommand. Its result callback hides the progress dialog and shows a success or error
 * dialog. On success it also stores a wait-for-confirm notification, and closing that dialog sets
 * RESULT_OK before the activity finishes.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.ui.HeaderView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.TrackerJoinCommand;
import com.talmetro.web.command.WebCommand;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class SendRequestActivity extends Activity {

    /**
     * Extra keys that callers use to pass the device details.
     */
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_DEVICE_PHOTO_URL = "device_photo_url";
    public static final String KEY_DEVICE_OWNER = "device_owner";
    public static final String KEY_DEVICE_UID = "device_uid";

    public static final String TAG = "SendRequestActivity";
    /**
     * Tag class; it is not read in this file.
     */
    public static final Class C = SendRequestActivity.class;

    private SharedPreferences mPreferences;

    private TalmetroWebServer mTalmetroWebServer;
    private GuardianDBDataContainer mDataContainer;
    private ImageLoader mPhotoLoader;

    private HeaderView mHeaderView;

    private CircleImageView mPhoto;
    private TextView mName;
    private TextView mOwner;
    private Button mOkButton;
    private Button mCancelButton;

    private Dialog mProcessDialog;

    private String mUid;
    private String mDeviceName;
    private String mPhotoUrl;
    private String mOwnerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_request_layout);

        mPhotoLoader = ImageLoader.getInstance();
        mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());

        Resources r = getResources();

        mProcessDialog = Utils.createProcessingProgressDialog(this);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mTalmetroWebServer = TalmetroWebServer.getInstance();
        // The token is set before any command is sent; with no stored token the empty string is
        // used.
        mTalmetroWebServer.setAccessToken(mPreferences.getString("talmetro_access_token", ""));

        initView(r);

        Bundle bundle = getIntent().getExtras();
        // Without extras, every device field stays null and the views keep their layout content.
        if(null != bundle) {
            mUid = bundle.getString(KEY_DEVICE_UID);
            mDeviceName = bundle.getString(KEY_DEVICE_NAME);
            mPhotoUrl = bundle.getString(KEY_DEVICE_PHOTO_URL);
            mOwnerName = bundle.getString(KEY_DEVICE_OWNER);
            mName.setText(mDeviceName);
            // The owner name is formatted into the belong_to string resource.
            mOwner.setText(String.format(getResources().getString(R.string.belong_to), mOwnerName));

            // The placeholder shows at once; a valid URL replaces it asynchronously and restores
            // it on failure, and any other value loads the fixed drawable URI.
            mPhoto.setImageResource(R.drawable.img_defult);
            if(Utils.isValidPhotoUrl(mPhotoUrl)) {
                mPhotoLoader.displayImage(mPhotoUrl, mPhoto, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        ((CircleImageView) view).setImageResource(R.drawable.img_defult);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }else{
                mPhotoLoader.displayImage("drawable://2130837697", mPhoto);
            }
        }

        setClickListener();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so on first start the photo is requested a
        // second time.
        if(Utils.isValidPhotoUrl(mPhotoUrl)) {
            mPhotoLoader.displayImage(mPhotoUrl, mPhoto, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    ((CircleImageView) view).setImageResource(R.drawable.img_defult);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }else{
            mPhotoLoader.displayImage("drawable://2130837697", mPhoto);
        }
    }


    private void initView(Resources r){
        mHeaderView = (HeaderView)findViewById(R.id.header);

        // The header shows only its left button, which closes the screen.
        mHeaderView.setTitle("");
        mHeaderView.setRightTitleVisibility(View.GONE);
        mHeaderView.setRightButtonVisibility(View.GONE);


        mPhoto = (CircleImageView)findViewById(R.id.photo);
        mName = (TextView)findViewById(R.id.barcketName);
        mOwner = (TextView)findViewById(R.id.owner);
        mOkButton = (Button)findViewById(R.id.yesButton);
        mCancelButton = (Button)findViewById(R.id.cancelButton);
    }

    private void setClickListener(){
        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only the dialog appears; no command is sent and the screen
                // stays open.
                if(!Utils.isNetworkAvailable(getApplicationContext())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.createNetworkNotAvailableDialog(SendRequestActivity.this);
                        }
                    });
                }else {
                    // The progress dialog stays up until mJoinResultCallback dismisses it.
                    mProcessDialog.show();
                    TrackerJoinCommand joiner = new TrackerJoinCommand(mUid);
                    // The callback is attached before sending, so the result always reaches this
                    // activity.
                    joiner.setCommandResultCallback(mJoinResultCallback);
                    mTalmetroWebServer.sendCommand(joiner);
                }
            }
        });
    }

    /**
     * Only the success title sets RESULT_OK; any title closes the activity when OK is pressed.
     */
    private void showDialog(final int title, int message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title).setMessage(message);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if(title == R.string.success){
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });

        dialog.show();
    }

    private WebCommand.WebCommandResultCallback mJoinResultCallback = new WebCommand.WebCommandResultCallback() {
        @Override
        public void execute(WebCommand command, final int resultCode) {
            // The dialogs are built inside runOnUiThread, so they are created on the UI thread.
            mProcessDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                        showDialog(R.string.success, R.string.co_guard_request_success);
                        // The pending notification is stored only after a successful join, so a
                        // failed request leaves no notification.
                        createWaitForConfirmNotifaction();
                    } else {
                        showDialog(R.string.error, R.string.co_guard_request_fail);
                    }
                }
            });
        }
    };

    /**
     * Adds an unread notification of type 3 for this device, with the stored uid of the current
     * user as requester. The time is the wall-clock time in seconds.
     */
    private void createWaitForConfirmNotifaction(){
        TalmetroNotification request = new TalmetroNotification();
        request.setDeviceName(mDeviceName);
        request.setDeviceOwnerName(mOwnerName);
        request.setDeviceUUID(mUid);
        request.setIsRead(false);
        request.setRequestUUID(mPreferences.getString("talmetro_uid", ""));
        // Integer division drops the milliseconds: 1700000123456 ms becomes 1700000123.
        request.setUpdateTime(System.currentTimeMillis()/1000);
        request.setNotifyType(TalmetroNotification.NOTIFY_TYPE_WAIT_FOR_CONFIRM);
        mDataContainer.addNotification(request);
    }
}
