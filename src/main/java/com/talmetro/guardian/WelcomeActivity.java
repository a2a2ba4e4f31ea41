/*
 * Shows a four-page intro pager whose title and description follow the selected page, with buttons
 * to sign in, sign up or log in through Facebook. The Facebook path is a chain: onClickLogin opens
 * a session, SessionStatusCallback fetches the Graph "me" user, facebookLogin runs, and each web
 * command's callback sends the next command (user info, then app info), ending with long polling
 * starting. Login results go into the default SharedPreferences. The screen is left from
 * mUpdateContainerCallback, registered only between onResume and onPause. Failures along the chain
 * dismiss the progress dialog and show a login-failed dialog.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.LongPollingProcess;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppInfoCommand;
import com.talmetro.web.command.SocialLoginCommand;
import com.talmetro.web.command.UserInfoCommand;
import com.talmetro.web.command.WebCommand;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeActivity extends Activity {
	public static final String TAG = "WelcomeActivity";
	/**
	 * Every LOG call in this activity passes this class, not WelcomeActivity.
	 */
	private static final Class logClass = LongPollingProcess.class;

	// /< intro image
	public static Bitmap mIntroBitmap01;
	public static Bitmap mIntroBitmap02;
	public static Bitmap mIntroBitmap03;
	public static Bitmap mIntroBitmap04;

	private GuardianDBDataContainer mDataContainer;

	// /< Viewpager
	private PageIndicator mIndicator;
	private ViewPager mPager;
	private WelcomePagerAdapter mAdapter;

	// /< button
	private Button mFBLoginButton;
	private Button mSigninButton;
	private Button mSignupButton;
	private TextView mTitle;
	private TextView mDesc;

	public static final int REQUEST_CODE_SINGUP = 0;
	public static final int RESULT_CODE_REJECT_EULA = 999;

	private TalmetroWebServer mTalmetroWebServer;
	private Dialog mProcessDialog;
	private SharedPreferences mPreferences;

	/**
	 * Set on the first Facebook button click and never reset. It keeps a session opened silently
	 * in onCreate from a cached token from starting the server login on its own.
	 */
	private boolean mIsClickFBLogin = false;
	/**
	 * Copied from the social login result and read later by mUpdateContainerCallback to choose the
	 * next screen.
	 */
	private boolean mIsExist = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wellcome_layout);

		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mProcessDialog = Utils.createProcessingProgressDialog(WelcomeActivity.this);

		mDataContainer = GuardianDBDataContainer.getInstance(getApplicationContext());
		
		// Only when no session is active: restore one from saved state, else create a new one, and
		// make it active. If a cached token was loaded, it is opened for read right away without
		// UI. Because the flag is still false, that open does not reach makeMeRequest.
		Session session = Session.getActiveSession();
		LOG.d(logClass, TAG, "welcome session == " + session);
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}

		// The order matters: initView hands mAdapter to the pager, setupPageIndicator needs
		// mPager, and setupClickListener needs the buttons found by initView.
		mAdapter = new WelcomePagerAdapter();
		initView();
		setupPageIndicator();
		setupClickListener();
	}

	private void initView() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mFBLoginButton = (Button) findViewById(R.id.fbSignin);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.welcome_title_01);
		mDesc = (TextView) findViewById(R.id.desc);
		// Starts hidden to match case 0 of onPageSelected, which shows no description.
		mDesc.setVisibility(View.GONE);
		mSigninButton = (Button) findViewById(R.id.signin);
		mSignupButton = (Button) findViewById(R.id.signup);
	}

	private void setupClickListener() {
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, SignInActivity.class);
				startActivity(i);
				// Finishing here means Back from the sign-in screen does not return to the intro.
				finish();
				
			}
		});
		
		mSignupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WelcomeActivity.this, SignUpActivity.class);
				startActivityForResult(i,REQUEST_CODE_SINGUP);
				finish();
				
			}
		});
		
		mFBLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network only a dialog is shown, and mIsClickFBLogin stays false.
				if(Utils.isNetworkAvailable(getApplicationContext())){
					onClickLogin();					
				}else{
					Utils.createNetworkNotAvailableDialog(WelcomeActivity.this);
				}
			}
		});
	}

	private void setupPageIndicator() {
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator = indicator;
		mIndicator.setViewPager(mPager);

		indicator.setSnap(true);
		// The listener is set on the indicator, which is attached to the pager. Indexes 0 to 3
		// match the four adapter images; page 0 hides the description and the others show it.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				switch (index) {
				case 0:
					mTitle.setText(R.string.welcome_title_01);
					mDesc.setText("");
					mDesc.setVisibility(View.GONE);
					break;
				case 1:
					mTitle.setText(R.string.welcome_title_02);
					mDesc.setText(R.string.welcome_desc_02);
					mDesc.setVisibility(View.VISIBLE);
					break;
				case 2:					
					mTitle.setText(R.string.welcome_title_03);
					mDesc.setText(R.string.welcome_desc_03);
					mDesc.setVisibility(View.VISIBLE);
					break;
				case 3:
					mTitle.setText(R.string.welcome_title_04);
					mDesc.setText(R.string.welcome_desc_04);
					mDesc.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the active Facebook session first, so it can finish its login
		// flow whatever the request code.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SINGUP) {
			if (resultCode == RESULT_CODE_REJECT_EULA) {
				finish();
			}
		}
	}

	private void onClickLogin() {
		mIsClickFBLogin = true;

		Session session = Session.getActiveSession();
		LOG.d(logClass, TAG, "onClickLogin   session == " + session);
		// A missing, already opened or closed session is replaced by openActiveSession with login
		// UI allowed. An unopened one, such as the fresh session set after CLOSED_LOGIN_FAILED, is
		// opened for read with the four listed permissions.
		if (session == null || session.isOpened() || session.isClosed()) {
			LOG.d(logClass, TAG, "Session.openActiveSession(this, true, statusCallback)");
			Session.openActiveSession(this, true, statusCallback);
		} else {
			Session.OpenRequest request = new Session.OpenRequest(WelcomeActivity.this);
			request.setCallback(statusCallback);
			request.setPermissions(Arrays.asList("public_profile", "user_friends", "user_birthday", "email"));
			session.openForRead(request);
			
			LOG.d(logClass, TAG, "session.openForRead + permission = " + session.getPermissions());
		}
	}

	/**
	 * The reply is used only if its session is still the active one and a user came back. The
	 * session token and the user id go to the server, and the progress dialog shown here is
	 * dismissed by a later callback in the chain.
	 */
	private void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null) {						
						LOG.d(logClass, TAG, "id = "+user.getId());

						// facebook sign in
						mProcessDialog.show();
						mTalmetroWebServer.facebookLogin(session.getAccessToken(), user.getId(), mFacebookLoginResultCallback);
					}
				}
				if (response.getError() != null) {
				}
			}
		});
		request.executeAsync();

	}

	/**
	 * All four drawables are decoded once, up front, into bitmap copies, so getCount is 4 and
	 * pages are never decoded again.
	 */
	class WelcomePagerAdapter extends PagerAdapter {
		private int[] Images = { R.drawable.intro_01_bg, R.drawable.intro_02_bg, R.drawable.intro_03_bg,
				R.drawable.intro_04_bg };

		private List<Bitmap> mImageList = new ArrayList<Bitmap>();

		public WelcomePagerAdapter() {
			for(int res : Images){
				Bitmap bitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), res));
				mImageList.add(bitmap);
			}
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The ImageView itself is returned as the page key, which is why isViewFromObject
			// compares by identity.
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setImageBitmap(mImageList.get(position));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
			LOG.d(logClass, "destroyItem position =" + position);
		}
	}

	@Override
	public void onStart() {
		// The status callback is attached only while the activity is visible and removed again in
		// onStop.
		super.onStart();
		Session session = Session.getActiveSession();
		session.addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session session = Session.getActiveSession();
		session.removeCallback(statusCallback);
	}

	
	/**
	 * On success, stores the uid, token and Facebook flag, then asks for user info. On failure,
	 * only the dialogs are handled and the Facebook session is left open, unlike the later steps.
	 */
	private WebCommand.WebCommandResultCallback mFacebookLoginResultCallback = new WebCommand.WebCommandResultCallback() {
		@Override
		public void execute(WebCommand command, int resultCode) {
			LOG.d(logClass, TAG, "mFacebookLoginResultCallback resultCode == " + resultCode);
			if(resultCode == WebCommand.COMMAND_RESULT_SUCCESS)		{
				SocialLoginCommand loginCommand = (SocialLoginCommand) command;
				String uid = loginCommand.getResultUID();
				String token = loginCommand.getResultUserToken();
				mIsExist = loginCommand.getResultIsExist();
				
				// A non-empty talmetro_uid is what lets mUpdateContainerCallback leave this screen.
				mPreferences.edit().putString("talmetro_uid",uid)
				.putString("talmetro_access_token", token)
				.putBoolean("talmetro_connect_facebook", true)
				.apply();
				
				// For get UserInfo
				UserInfoCommand userInfoCommand = new UserInfoCommand(new String[]{uid});
				// The new token is given to the server object before the user-info command is
				// sent.
				mTalmetroWebServer.setAccessToken(token);
				userInfoCommand.setCommandResultCallback(mUserInfoResultCallback);
				mTalmetroWebServer.sendCommand(userInfoCommand);
			}else{				
				// The failure dialog is created through runOnUiThread.
				mProcessDialog.dismiss();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Utils.createLoginFailedDialog(WelcomeActivity.this);
						
					}
				});
			}
		}
		
	};
	private WebCommand.WebCommandResultCallback mUserInfoResultCallback = new WebCommand.WebCommandResultCallback() {
		@Override
		public void execute(WebCommand command, int resultCode) {
			LOG.d(logClass, TAG, "mUserInfoResultCallback resultCode == " + resultCode);
			// On success, the app version name is sent for checking, continuing the chain in
			// mAppInfoResultCallback.
			if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
				// check App version is valid
				AppInfoCommand appInfoCommand = new AppInfoCommand(Utils.getVersionName(getApplicationContext()));
				appInfoCommand.setCommandResultCallback(mAppInfoResultCallback);
				mTalmetroWebServer.sendCommand(appInfoCommand);
			} else {
				mProcessDialog.dismiss();				
				Session session = Session.getActiveSession();
				// The token is cleared, so the next Facebook click starts a new login instead of
				// reusing this session.
				session.closeAndClearTokenInformation();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Utils.createLoginFailedDialog(WelcomeActivity.this);						
					}
				});
			}
		}
	};

	private WebCommand.WebCommandResultCallback mAppInfoResultCallback = new WebCommand.WebCommandResultCallback() {
		@Override
		public void execute(WebCommand command, int resultCode) {
			LOG.d(logClass, TAG, "mAppInfoResultCallback resultCode = " + resultCode);

			// On success, the progress dialog stays up; it is dismissed in
			// mUpdateContainerCallback once the data container reports an update.
			if (resultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
				boolean needCheckPolicy = ((AppInfoCommand) command).getResultNeedCheckPolicy();
				mPreferences.edit().putBoolean("talmetro_key_eula", needCheckPolicy)
						.apply();

				LongPollingProcess lpp = LongPollingProcess.getInstance(getApplicationContext());
				lpp.startLongPolling();
			} else {
				mProcessDialog.dismiss();
				Session session = Session.getActiveSession();
				session.closeAndClearTokenInformation();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Utils.createLoginFailedDialog(WelcomeActivity.this);						
					}
				});
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the session so that onCreate's restoreSession can recover it after the activity is
		// recreated.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
			
	/**
	 * Leaves only if a non-empty talmetro_uid is stored. For example, uid "42" with mIsExist true
	 * opens DeviceListActivity, and with false opens HelpActivity. If the uid is empty, the dialog
	 * closes and the screen stays.
	 */
	private GuardianDBDataContainer.GuardianDBDataContainerCallback mUpdateContainerCallback = new GuardianDBDataContainer.GuardianDBDataContainerCallback() {
		@Override
		public void update() {
			LOG.d(logClass, TAG, "mUpdateContainerCallback updateFinish");
			mProcessDialog.dismiss();
			LOG.d(logClass, TAG, "" + mPreferences.getString("talmetro_uid", ""));
			if (!mPreferences.getString("talmetro_uid", "").equals("")) {						
				if(mIsExist){
					Intent i = new Intent(WelcomeActivity.this, DeviceListActivity.class);
					startActivity(i);
					finish();
				}
				else{
					Intent i = new Intent(WelcomeActivity.this, HelpActivity.class);
					startActivity(i);
					finish();					
				}
			}
		}
	};

	
	/**
	 * Three independent checks run on each state change, so one call can both start the "me"
	 * request and handle other states.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// only continue to the login request when the user clicked the Facebook button
			if (session != null && session.isOpened() && mIsClickFBLogin == true) {
				makeMeRequest(session);
			}

			// After a failed login, a new unopened session becomes active, so the next click takes
			// the openForRead branch with permissions.
			if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
				Session newSession = new Session(WelcomeActivity.this);
				Session.setActiveSession(newSession);
			}

			// A user cancel only dismisses the progress dialog if it is showing.
			if (exception != null && exception instanceof FacebookOperationCanceledException) {
				if (mProcessDialog != null && mProcessDialog.isShowing()) {
					mProcessDialog.dismiss();
				}
			}
		}
	}

	/**
	 * A field initializer, so it is set before onCreate uses it even though it is declared further
	 * down.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	@Override
	protected void onResume() {
		super.onResume();
		
		// The container callback is active only while resumed; an update arriving while paused
		// does not move this screen.
		mDataContainer.registerFinishCallback(mUpdateContainerCallback);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mDataContainer.unregisterFinishCallback(mUpdateContainerCallback);		
	}
}
