/*
 * Walks the user through a six-page picture tutorial in a ViewPager, with a circle indicator, a
 * caption above or below the pages and one button that either advances or finishes. The pages draw
 * bitmaps that GettingStartActivity holds in static fields. The adapter copies those references
 * when it is built, and this activity recycles and clears them once it finishes for good. A
 * page-change listener keeps the caption, the button text and the button action in step with the
 * current page. While the screen is resumed, a receiver turns alert broadcasts into dialogs
 * through the application object.
 */
package com.talmetro.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ExplanationActivity extends FragmentActivity{
	/**
	 * Caption naming the device state that the current page illustrates; onCreate starts it on the
	 * first page's text.
	 */
	private TextView mState = null;
	private ExplanationPagerAdapter mAdapter = null;
	private ViewPager mPager = null;
	private Button mDoneButton = null;
	private PageIndicator mIndicator;
	private static Class C = ExplanationActivity.class;

	/**
	 * Registered only between onResume and onPause, so alert dialogs are raised only while this
	 * screen is in front.
	 */
	private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {

		public void onReceive(Context mContext, Intent mIntent) {
			if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"
					.equals(mIntent.getAction())) {
				TalmetroApplication talmetroApp = (TalmetroApplication) getApplication();
				int state = mIntent.getExtras().getInt(
						"talmetro_key_device_alert_type");
				// A Bluetooth scan failure gets a dialog with no device details; every other alert
				// type passes the device name and uuid from the extras along with the type, and
				// either way the application then shows the dialog.
				if(state == TalmetroApplication.BUNDLE_KEY_ALERT_TYPE_BT_SCAN_FAIL){
					talmetroApp.setBTFailedDialog(ExplanationActivity.this);
				}else{
					String name = mIntent.getExtras().getString(
							"talmetro_key_device_name");
					String uuid = mIntent.getExtras().getString(
							"talmetro_key_device_uuid");
					talmetroApp.setDialog(ExplanationActivity.this, state, name,
							uuid);
				}
				talmetroApp.showDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explanation);

		mState = (TextView) findViewById(R.id.state);
		mState.setText(R.string.get_start_offduty);
		mDoneButton = (Button) findViewById(R.id.done);
		mAdapter = new ExplanationPagerAdapter();
		mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter has to be set before the indicator is bound below, because
		// CirclePageIndicator.setViewPager refuses a pager without an adapter.
		mPager.setAdapter(mAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator = indicator;
		indicator.setFillColor(getResources().getColor(R.color.red));
		indicator.setPageColor(getResources().getColor(R.color.gary));
		indicator.setViewPager(mPager);
		indicator.setSnap(true);
		// After setViewPager the indicator is the pager's own page-change listener, so this
		// listener is attached to the indicator, which forwards each event to it.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
            public void onPageScrollStateChanged(int state) {
            }

			@Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            // Position is the page at the left edge of a scroll, so while dragging back from
	            // page 2 toward page 1 the caption already shows page 1's text; any position past
	            // 5 leaves the caption unchanged.
	            switch(position){
	            	case 0:
	            		mState.setText(R.string.get_start_offduty);
	            		break;
	            	case 1:
	            		mState.setText(R.string.get_start_connected);
	            		break;
	            	case 2:
	            		mState.setText(R.string.get_start_toofar);
	            		break;
	            	case 3:
	            		mState.setText(R.string.get_start_signal_lost);
	            		break;
	            	case 4:
	            		mState.setText(R.string.get_start_missing);
	            		break;
	            	case 5:
	            		mState.setText(R.string.get_start_signal_found);
	            		break;
	            	default:
	            		break;
	            }
				// Page 5 is the sixth and last page, matching the adapter's count of six, so only
				// there does the button read done.
				if (position==5) {  
					mDoneButton.setText(R.string.done);
                } else {  
                	mDoneButton.setText(R.string.next);
                } 
            }

			@Override
            public void onPageSelected(final int position) {
				// On the last page the button marks the tutorial as seen and closes
				if (position == 5) {  
					mDoneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							// Apply writes the flag in the background, so finish runs at once
							// without waiting on storage.
							preference.edit().putBoolean("com.talmetro.guardian.tutorial", true).apply();
							finish();
						}
				
					});
				}else {
					mDoneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Uses the captured position plus one, so a tap on page 3 scrolls
							// smoothly to page 4.
							mPager.setCurrentItem(position + 1, true);
						}
	
					});
				}
            }

		});
		// Stays in use until the first onPageSelected replaces it, and it reads the current page
		// at tap time, so from page 0 the first tap goes to page 1.
		View.OnClickListener doneListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}

		};

		mDoneButton.setOnClickListener(doneListener);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A screen rebuilt after a rotation still shows the shared bitmaps
		if (isFinishing()) {
			recycleBitmap();
		}
	}

	/**
	 * Recycles each shared tutorial bitmap that is still set and clears its static field, so later
	 * code finds null rather than a recycled bitmap; fields already null are skipped, so a second
	 * call does nothing.
	 */
	private void recycleBitmap(){
		if(GettingStartActivity.mExplanBitmap01 != null){
			GettingStartActivity.mExplanBitmap01.recycle();
			GettingStartActivity.mExplanBitmap01 = null;
		}
		if(GettingStartActivity.mExplanBitmap02 != null){
			GettingStartActivity.mExplanBitmap02.recycle();
			GettingStartActivity.mExplanBitmap02 = null;
		}
		if(GettingStartActivity.mExplanBitmap03 != null){
			GettingStartActivity.mExplanBitmap03.recycle();
			GettingStartActivity.mExplanBitmap03 = null;
		}
		if(GettingStartActivity.mExplanBitmap04 != null){
			GettingStartActivity.mExplanBitmap04.recycle();
			GettingStartActivity.mExplanBitmap04 = null;
		}
		if(GettingStartActivity.mExplanBitmap05 != null){
			GettingStartActivity.mExplanBitmap05.recycle();
			GettingStartActivity.mExplanBitmap05 = null;
		}
		if(GettingStartActivity.mExplanBitmap06 != null){
			GettingStartActivity.mExplanBitmap06.recycle();
			GettingStartActivity.mExplanBitmap06 = null;
		}
		// Only asks the runtime for a garbage collection, which it is free to ignore.
		System.gc();
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two calls must stay together.
		unregisterReceiver(mAlertBroadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.registerNotExportedReceiver(this, mAlertBroadcast, new IntentFilter("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW"));
	}

	/**
	 * Has one page for each bitmap copied in the constructor; getCount follows the list size,
	 * which stays six even when a field was null, because null entries are still added.
	 */
	class ExplanationPagerAdapter extends PagerAdapter {
		private int[] Images = new int[] { R.drawable.getting_start_01,
				R.drawable.getting_start_02, R.drawable.getting_start_03,
				R.drawable.getting_start_04, R.drawable.getting_start_05,
				R.drawable.getting_start_06};
		private List<Bitmap> mImageList = new ArrayList<Bitmap>();

		public ExplanationPagerAdapter(){
			mImageList.add(GettingStartActivity.mExplanBitmap01);
			mImageList.add(GettingStartActivity.mExplanBitmap02);
			mImageList.add(GettingStartActivity.mExplanBitmap03);
			mImageList.add(GettingStartActivity.mExplanBitmap04);
			mImageList.add(GettingStartActivity.mExplanBitmap05);
			mImageList.add(GettingStartActivity.mExplanBitmap06);
		}
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a plain identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setImageBitmap(mImageList.get(position));
			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key is the ImageView that instantiateItem returned, so it is removed directly.
			container.removeView((ImageView) object);
		}
	}
}
