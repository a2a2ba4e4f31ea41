/*
 * Runs a one-row swipe tutorial while six tutorial images are decoded and scaled in the
 * background, then opens ExplanationActivity once both are done. onCreate starts ScaleBitmapTask
 * first, wires up the SwipeListView callbacks, and builds two looping finger hints: an on-duty
 * hint that slides left, and an off-duty hint that slides right and is shown after the row opens.
 * The swipe-close callback and the task's onPostExecute each check state the other one sets, so
 * whichever of the two finishes second starts the next screen. The alert receiver is registered
 * only between onResume and onPause.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.guardian.ui.SwipeListView;
import com.talmetro.guardian.ui.SwipeListViewListener;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;

public class GettingStartActivity extends Activity {

	public final static String TUTORIAL_DISMISSED_KEY = "com.talmetro.guardian.tutorial";

	private SwipeListView mListView;
	private GettingStartAdapter mAdapter;
	/**
	 * Play counter shared by both finger hints. Each fade-out end bumps it and restarts its set
	 * until it reaches 2, so a hint plays three times. The swipe-start callbacks reset it to 0.
	 */
	private int mCount = 0;
	private TextView mCaption;
	private ImageView mDutyFinger;
	private ImageView mOffDutyFinger;
	private ImageView mDutyArrow;
	private ImageView mOffDutyArrow;
	private Animation mDutyAlphaAnimation;
	private Animation mOuttoLeftAnimation;
	private AnimationSet mDutyAnimatorSet;
	private Animation mOffDutyAlphaAnimation;
	private Animation mOuttoRightAnimation;
	private AnimationSet mOffDutyAnimatorSet;
	// Set by whichever finishes first, the bitmap scaling or the swipe back; the second one moves on
	private boolean mIsReaded = false;
	// Set once the bitmap scaling is done; only then may a swipe back move on
	private boolean mIsScaled = false;

	/**
	 * Scaled tutorial images kept in static fields so they outlive this activity; ScaleBitmapTask
	 * decodes one again only when it is null or recycled.
	 */
	public static Bitmap mExplanBitmap01;
	public static Bitmap mExplanBitmap02;
	public static Bitmap mExplanBitmap03;
	public static Bitmap mExplanBitmap04;
	public static Bitmap mExplanBitmap05;
	public static Bitmap mExplanBitmap06;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getting_start);

		// Started before the views are set up so that decoding overlaps the tutorial; its
		// completion is handled on the UI thread in onPostExecute.
		new ScaleBitmapTask().execute();
		
		mListView = (SwipeListView) findViewById(R.id.listView);
		mAdapter = new GettingStartAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
		mCaption = (TextView) findViewById(R.id.caption);
		mDutyFinger = (ImageView) findViewById(R.id.onDutyFinger);
		mOffDutyFinger = (ImageView) findViewById(R.id.offDutyFinger);
		// Only the on-duty hint shows at first; the off-duty finger and arrow appear once the row
		// has been opened.
		mOffDutyFinger.setVisibility(View.GONE);
		mDutyArrow = (ImageView) findViewById(R.id.onDutyArrow);
		mOffDutyArrow = (ImageView) findViewById(R.id.offDutyArrow);
		mOffDutyArrow.setVisibility(View.GONE);
		
		// These callbacks use animation fields that are assigned further down in onCreate. That
		// works only because no swipe callback can fire before onCreate returns.
		mListView.setSwipeListViewListener(new SwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight,
					boolean switchButton) {

				// Row fully opened: switch to the second step, showing the off-duty arrow, caption
				// and finger hint in place of the on-duty ones.
				mOffDutyArrow.setVisibility(View.VISIBLE);
				mDutyArrow.setVisibility(View.GONE);
				mDutyFinger.clearAnimation();
				mDutyFinger.setVisibility(View.GONE);
				mCaption.setText(R.string.dashboard_intro_02);
				mOffDutyFinger.setVisibility(View.VISIBLE);
				mOffDutyFinger.setAnimation(mOffDutyAnimatorSet);

			}

			@Override
			public void onClosed(int position, boolean fromRight,
					boolean switchButton) {
				
				// Leaving the tutorial needs both the images scaled and the row swiped back. If
				// scaling is still running, the flag lets onPostExecute launch the next screen
				// instead.
				if (mIsScaled) {
					Intent i = new Intent();
					i.setClass(getApplicationContext(), ExplanationActivity.class);
					startActivity(i);
					finish();
				} else {
					mIsReaded = true;
				}

			}

			@Override
			public void onClickFrontView(int position) {
				
			}

			@Override
			public void onClickBackView(int position) {
				
			}

			@Override
			public void onStartOpen(int position, int action,
					boolean right) {

				// Stops the on-duty hint as soon as a drag starts, and resets mCount so the next
				// hint gets its full three plays.
				mDutyAlphaAnimation.cancel();
				mOuttoLeftAnimation.cancel();
				mDutyAnimatorSet.cancel();
				mDutyFinger.setVisibility(View.GONE);
				mDutyFinger.clearAnimation();
				mCount = 0;
				
			}

			@Override
			public void onStartClose(int position, boolean right) {
				// Same for the off-duty hint once the row starts closing.
				mOffDutyAnimatorSet.cancel();
				mOffDutyFinger.clearAnimation();
				mOffDutyFinger.setVisibility(View.GONE);
				mCount = 0;
			}

		});

		// Animation
		mOuttoLeftAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -0.8f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		// Slides the finger left by 80% of the parent width with no vertical move; in a
		// 1080-pixel-wide parent it travels 864 pixels.
		mOuttoLeftAnimation.setDuration(500);
		mOuttoLeftAnimation.setStartOffset(700);
		mOuttoLeftAnimation.setInterpolator(new AccelerateInterpolator());
		mOuttoLeftAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Shows the finger when the slide begins, because the end of a previous loop may
				// have hidden it.
				mDutyFinger.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mDutyAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		mDutyAlphaAnimation.setDuration(300);
		mDutyAlphaAnimation.setStartOffset(1200);
		mDutyAlphaAnimation.setInterpolator(new AccelerateInterpolator());
		mDutyAlphaAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The first end moves mCount from 0 to 1 and restarts the set, and the second end
				// moves it from 1 to 2 and restarts. At the third end mCount is 2, so the finger
				// is hidden and the count is reset, which gives three plays in all.
				if (mCount == 2) {
					mDutyFinger.setVisibility(View.GONE);
					mCount = 0;
				} else {
					mCount++;
					mDutyAnimatorSet.start();
				}
			}
		});

		// A single fade-in instance shared by both sets; it is also added to the off-duty set
		// below.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(200);
		mDutyAnimatorSet = new AnimationSet(true);
		mDutyAnimatorSet.addAnimation(alphaAnimation);
		mDutyAnimatorSet.addAnimation(mOuttoLeftAnimation);
		mDutyAnimatorSet.addAnimation(mDutyAlphaAnimation);
		mDutyAnimatorSet.setDuration(2000);
		// Attaches the on-duty hint to its finger so that it plays from the start of the tutorial.
		mDutyFinger.setAnimation(mDutyAnimatorSet);

		// Mirror of the left slide: 80% of the parent width to the right, hinting at the swipe
		// back.
		mOuttoRightAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.8f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		mOuttoRightAnimation.setDuration(500);
		mOuttoRightAnimation.setStartOffset(300);
		mOuttoRightAnimation.setInterpolator(new AccelerateInterpolator());
		mOuttoRightAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mOffDutyFinger.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mOffDutyAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		mOffDutyAlphaAnimation.setDuration(300);
		mOffDutyAlphaAnimation.setStartOffset(800);
		mOffDutyAlphaAnimation.setInterpolator(new AccelerateInterpolator());
		mOffDutyAlphaAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The same three-play loop as the on-duty hint, sharing mCount with it.
				if (mCount == 2) {
					mOffDutyFinger.setVisibility(View.GONE);
					mCount = 0;
				} else {
					mCount++;
					mOffDutyAnimatorSet.start();
				}
			}
		});

		mOffDutyAnimatorSet = new AnimationSet(true);
		mOffDutyAnimatorSet.addAnimation(alphaAnimation);
		mOffDutyAnimatorSet.addAnimation(mOuttoRightAnimation);
		mOffDutyAnimatorSet.addAnimation(mOffDutyAlphaAnimation);
		// Not attached to a view here; onOpened attaches it when the row opens.
		mOffDutyAnimatorSet.setDuration(1700);

	}

	class ScaleBitmapTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Each image is decoded only if it is missing or recycled, so a later visit reuses the
			// bitmaps from an earlier one.
			if (mExplanBitmap01 == null || mExplanBitmap01.isRecycled()) {
				// Scaled without filtering to fill the screen below the status bar; a 1080x1920
				// screen with a 75-pixel status bar gives 1080x1845.
				mExplanBitmap01 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_01),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			if (mExplanBitmap02 == null || mExplanBitmap02.isRecycled()) {
				mExplanBitmap02 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_02),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			if (mExplanBitmap03 == null || mExplanBitmap03.isRecycled()) {
				mExplanBitmap03 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_03),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			if (mExplanBitmap04 == null || mExplanBitmap04.isRecycled()) {
				mExplanBitmap04 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_04),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			if (mExplanBitmap05 == null || mExplanBitmap05.isRecycled()) {
				mExplanBitmap05 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_05),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			if (mExplanBitmap06 == null || mExplanBitmap06.isRecycled()) {
				mExplanBitmap06 = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(), R.drawable.getting_start_06),
						Utils.getScreenWidth(),
						Utils.getScreenHeight() - Utils.getStatusBarHeight(getApplicationContext()),
						false);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, the same thread as the swipe callbacks, so the two flags are
			// only touched there.
			mIsScaled = true;
			
			// If the row was already swiped back, move on now; otherwise the flag records that
			// scaling is finished.
			if (mIsReaded) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), ExplanationActivity.class);
				startActivity(i);
				finish();
			} else {
				mIsReaded = true;
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Treat as managed, do not pass up to the system.
	}

	/**
	 * Shows an application dialog for device alerts while this screen is in front.
	 */
	private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {

			if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(mIntent
					.getAction())) {

				TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();

				int state = mIntent.getExtras().getInt(
						"talmetro_key_device_alert_type");

				// A Bluetooth scan failure needs no device details; other alert types pass on the
				// device name and uuid taken from the extras.
				if (state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL) {
					talmetroApp.setBTFailedDialog(GettingStartActivity.this);
				} else {
					String name = mIntent.getExtras().getString(
							"talmetro_key_device_name");
					String uuid = mIntent.getExtras().getString(
							"talmetro_key_device_uuid");
					talmetroApp.setDialog(GettingStartActivity.this, state, name, uuid);
				}

				talmetroApp.showDialog();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is not left registered while
		// the activity is paused.
		unregisterReceiver(mAlertBroadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
	}

}
