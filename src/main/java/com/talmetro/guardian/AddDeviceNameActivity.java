/*
 * Collects a name for the device being added and hands it on to AddDevicePhotoActivity, together
 * with the device UUID, uid and type taken from the incoming extras. Tapping Done in the header
 * starts the photo step for a result. onActivityResult passes RESULT_OK or RESULT_PROCESS_EXPIRED
 * back to its own caller and finishes, so the flow unwinds in one pass. The Cancel button and the
 * Back key return RESULT_CANCELED.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.ui.HeaderView;

public class AddDeviceNameActivity extends Activity {
    public static final String TAG = "AddDeviceNameActivity";
    private static final Class activityClass = AddDeviceNameActivity.class;

    private TextView mYouConnectTo;
    private HeaderView mHeaderView;
    private EditText mName;
    private int mType;
    private String mUID;
    private String mDeviceUUID;
    private RelativeLayout mRootLayout;
    private InputMethodManager mInputManager;

    /**
     * The extras must be read before initView, because initView picks the device label from mType.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_name_layout);

        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle bundle = getIntent().getExtras();
        mDeviceUUID = bundle.getString("talmetro_key_device_uuid");
        mUID = bundle.getString("talmetro_key_uid");
        mType = bundle.getInt("talmetro_key_type");

        final Resources resource = getResources();

        initView(resource);

        mHeaderView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        mHeaderView.setRightTitle(resource.getString(R.string.done));
        mHeaderView.setRightTitleOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces becomes "" and the tap does
                // nothing. The user stays on this screen.
                String deviceName = mName.getText().toString().trim();
                if (deviceName.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("talmetro_key_device_uuid", mDeviceUUID);
                    bundle.putString("talmetro_key_uid", mUID);
                    bundle.putString("talmetro_key_device_name", mName.getText().toString().trim());
                    bundle.putInt("talmetro_key_type", mType);

                    Intent intent = new Intent(AddDeviceNameActivity.this, AddDevicePhotoActivity.class);
                    intent.putExtras(bundle);
                    // The single request code 0 is not checked in onActivityResult. Only the
                    // result code matters there.
                    startActivityForResult(intent, 0);
                }
            }
        });

        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the root layout outside the field hides the soft keyboard.
                mInputManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);
            }
        });
    }

    private void initView(Resources resource) {
        mName = (EditText) findViewById(R.id.name);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(resource.getString(R.string.add_device));
        mYouConnectTo = (TextView) findViewById(R.id.youConnectTo);
        Spannable span;
        // type 1 is the guardian device, anything else a puppy
        if (mType == 1) {
            span = new SpannableString(resource.getString(R.string.guardian));
            span.setSpan(new ForegroundColorSpan(resource.getColor(R.color.guardian_blue)), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span = new SpannableString(resource.getString(R.string.puppy));
            span.setSpan(new ForegroundColorSpan(resource.getColor(R.color.puppy_blue)), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The space and the coloured span are appended after the text already in the layout. The
        // label reads as that text followed by the device kind.
        mYouConnectTo.append(" ");
        mYouConnectTo.append(span);
        mRootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as RESULT_CANCELED from the photo step, keeps this screen open so
        // the user can change the name and try again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (resultCode == AddDevicePhotoActivity.RESULT_PROCESS_EXPIRED) {
            setResult(AddDevicePhotoActivity.RESULT_PROCESS_EXPIRED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }
}
