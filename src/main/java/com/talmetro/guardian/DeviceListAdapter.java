/*
 * Binds a list of device records to rows that each have a front and a back face, filling in names,
 * photos, status text, a colored pulsing circle and sliding status banners from each record's
 * missing state, connector and duty state. Records are held twice: mList fixes row order, and
 * mDeviceInfo indexes the same records by UID for lookup; add, update and clear change both.
 * getView reads the user set by setUser and passes each row's duty flag to the SwipeListView set
 * by setSwipeListView, so both setters should be called before rows are drawn. The animations, and
 * the banner layouts they last targeted, are adapter-wide fields shared by every row.
 */
package com.talmetro.guardian;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.bt.Peripheral;
import com.talmetro.guardian.ui.SwipeListView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class DeviceListAdapter extends BaseAdapter {
	private static final Class LOG_CLASS = DeviceListAdapter.class;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Row order: position n shows mList.get(n), and sort() reorders this list in place.
	 */
	private Vector<TalmetroGuardianWebInfo> mList;
	/**
	 * Same records keyed by UID; if two added records share a UID, mList keeps both but this map
	 * keeps only the one added last.
	 */
	private HashMap<String, TalmetroGuardianWebInfo> mDeviceInfo;
	private Peripheral mPeripheral;
	private ImageLoader mPhotoLoader;
	/**
	 * The banner most recently chosen to slide out (mCloseLayout) or slide in (mAnimationLayout);
	 * shared by all rows and read later by the animation end listeners, so each holds whatever row
	 * was bound last.
	 */
	private RelativeLayout mCloseLayout = null, mAnimationLayout = null;
	/**
	 * mCircleAnimation is reassigned on every bind to the red, green, gray or yellow pulse picked
	 * for that row, then started on the row's circle at the end of getView.
	 */
	private Animation mSlideAnimation, mBackAnimation, mCircleAnimation;
	/**
	 * Compared by equals against a record's first reporter and against its watchers to choose the
	 * reporter wording and whether banners slide in.
	 */
	private TalmetroUser mUser;
	private SwipeListView mListView;

	/**
	 * Views looked up once per inflated row and stored as the row's tag, so recycled rows skip
	 * findViewById. isCanShowDetail starts true and is changed only by the duty-state branches of
	 * getView; getIsCanShowDetail reads it.
	 */
	public class ViewHolder {
		RelativeLayout frontLayout, backLayout, signalLostLayout,
				signalFoundLayout, signalTooFarLayout;
		TextView frontName, frontState, backName, backState;
		ImageView backPhotoCircleBackground;
		CircleImageView frontPhoto, backPhoto;
		int state;
		boolean isCanShowDetail = true;
		boolean isAnimationAlreadyRun = false;
	}

	/**
	 * Must be set before getView runs, because every bind calls setItemDuty on this list view.
	 */
	public void setSwipeListView(SwipeListView swipeListView) {
		mListView = swipeListView;
	}

	public DeviceListAdapter(Context context) {
		mContext = context;
		mList = new Vector<TalmetroGuardianWebInfo>();
		mDeviceInfo = new HashMap<String, TalmetroGuardianWebInfo>();
		mLayoutInflater = LayoutInflater.from(context);
		mPhotoLoader = ImageLoader.getInstance();
		mPeripheral = Peripheral.getInstance(context);
		// Slides a banner in from 700 pixels to the right over 2 s; mBackAnimation moves it back
		// out by the same 700 pixels in 1 s.
		mSlideAnimation = new TranslateAnimation(700, 0, 0, 0);
		mBackAnimation = new TranslateAnimation(0, 700, 0, 0);
		mSlideAnimation.setDuration(2000);
		mBackAnimation.setDuration(1000);
		// Runs before the gray circle animation is fetched below, which is the pulse held until
		// the first row is bound.
		Utils.createDefaultCircleAnimation(mContext);
		mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
		mListView = null;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public TalmetroGuardianWebInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a fresh row: inflate it and look up its views once. Front and
		// back faces reuse the same child ids, so each lookup is scoped to its face layout to get
		// that face's copy.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.device_list_row,
					parent, false);
			RelativeLayout frontLayout = (RelativeLayout) convertView
					.findViewById(R.id.front);
			RelativeLayout backLayout = (RelativeLayout) convertView
					.findViewById(R.id.back);
			holder.backLayout = (RelativeLayout) convertView
					.findViewById(R.id.back);
			holder.frontLayout = (RelativeLayout) convertView
					.findViewById(R.id.front);
			holder.frontName = (TextView) frontLayout
					.findViewById(R.id.barcketName);
			holder.frontState = (TextView) frontLayout.findViewById(R.id.state);
			holder.frontPhoto = (CircleImageView) frontLayout
					.findViewById(R.id.barcketPhoto);
			holder.backName = (TextView) backLayout
					.findViewById(R.id.barcketName);
			holder.backState = (TextView) backLayout.findViewById(R.id.state);
			holder.backPhoto = (CircleImageView) backLayout
					.findViewById(R.id.barcketPhoto);
			holder.backPhotoCircleBackground = (ImageView) backLayout
					.findViewById(R.id.barcketPhotoCircleBackground);
			holder.signalLostLayout = (RelativeLayout) backLayout
					.findViewById(R.id.signalLostLayout);
			holder.signalFoundLayout = (RelativeLayout) backLayout
					.findViewById(R.id.signalFoundLayout);
			holder.signalTooFarLayout = (RelativeLayout) backLayout
					.findViewById(R.id.signalTooFarLayout);
			convertView.setTag(holder);
		} else {
			// Recycled row: the tag holds the ViewHolder stored when it was inflated, so every
			// field below is overwritten for the new record.
			holder = (ViewHolder) convertView.getTag();
		}
		final TalmetroGuardianWebInfo item = mList.get(position);
		holder.frontName.setText(item.getName());
		holder.backName.setText(item.getName());
		// Shows the default picture for the type first (type 1 gets one image, every other type
		// the other), so a recycled row drops the previous device's photo at once while the real
		// one loads.
		holder.frontPhoto.setImageResource(item.getType() == 1 ? R.drawable.img_defult
				: R.drawable.img_defult_puppy);
		holder.backPhoto.setImageResource(item.getType() == 1 ? R.drawable.img_defult
				: R.drawable.img_defult_puppy);
		// With a usable URL the photo is loaded into both faces separately; a failed load cancels
		// that view's display task, leaving the default image set above.
		if (Utils.isValidPhotoUrl(item.getPhotoUrl())) {
			mPhotoLoader.displayImage(item.getPhotoUrl(), holder.frontPhoto,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							mPhotoLoader.cancelDisplayTask((ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
			mPhotoLoader.displayImage(item.getPhotoUrl(), holder.backPhoto,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							mPhotoLoader.cancelDisplayTask((ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		} else {
			mPhotoLoader.displayImage("drawable://"
					+ (item.getType() == 1 ? R.drawable.img_defult
							: R.drawable.img_defult_puppy), holder.frontPhoto);
			mPhotoLoader.displayImage("drawable://"
					+ (item.getType() == 1 ? R.drawable.img_defult
							: R.drawable.img_defult_puppy), holder.backPhoto);
		}

		LOG.d(LOG_CLASS, item.getUID() + " item.getMissingState() == " + item.getMissingState());

		// missing state 1: the device has been reported missing
		if (item.getMissingState() == 1) {
			convertView.setBackgroundResource(R.color.missing_backgrund);
			holder.frontLayout
					.setBackgroundResource(R.color.missing_backgrund);
			holder.backLayout
					.setBackgroundResource(R.drawable.missing_list_item_selected);
			holder.backName.setTextColor(mContext.getResources().getColor(
					R.color.white));
			holder.backName.setText(item.getName()
					+ mContext.getString(R.string.is_missing));
			holder.backState.setTextColor(mContext.getResources().getColor(
					R.color.white));
			// Only the first reporter decides the text: no reporters gives the server message, the
			// signed-in user gives the "you" wording, anyone else is named through the format
			// string.
			if (item.getReporters().size() == 0) {
				holder.backState.setText(R.string.reported_by_server);
			} else if (item.getReporters().get(0).equals(mUser)) {
				holder.backState.setText(String.format(mContext
						.getResources().getString(R.string.reported_by_you),
						item.getReporters().get(0).getName()));
			} else {
				holder.backState.setText(String.format(mContext
						.getResources().getString(R.string.reported_by),
						item.getReporters().get(0).getName()));
			}
			// The front face repeats whatever reporter text the back face just received.
			holder.frontState.setText(holder.backState.getText());
			mCircleAnimation = Utils.getRedCircleAnimation(mContext);
			holder.backPhotoCircleBackground
					.setImageResource(R.drawable.dashboard_photo_circle_red);
		} else {
			convertView.setBackgroundResource(R.color.gary);
			holder.frontLayout.setBackgroundResource(R.color.gary);
			holder.backLayout
					.setBackgroundResource(R.drawable.list_item_selected);
			// Only the first connector is shown. Green styling needs both that this connector is
			// the current user and that the Bluetooth peripheral knows a device with this record's
			// UID; every other connected case falls to gray.
			if ((item.getConnector() != null)
					&& (item.getConnector().size() != 0)) {
				final TalmetroUser connector = item.getConnector().get(0);
				LOG.d(LOG_CLASS, "" + item.getUID() + " item.getConnector() size = "
						+ item.getConnector().size() + ", connector = "
						+ connector.getName());

				if (connector.getIsMe()) {
					TalmetroBTGuardianDevice device = (TalmetroBTGuardianDevice) mPeripheral
							.findTalmetroDeviceByDeviceUUID(item
									.getUID());
					if (device != null) {
						// Type 1 records get the guardian blue name, all other types the puppy
						// blue.
						if (item.getType() == 1) {
							holder.backName.setTextColor(mContext
									.getResources().getColor(
											R.color.guardian_blue));
						} else {
							holder.backName.setTextColor(mContext
									.getResources().getColor(
											R.color.puppy_blue));
						}
						mCircleAnimation = Utils.getGreenCircleAnimation(mContext);
						holder.backPhotoCircleBackground
								.setImageResource(R.drawable.dashboard_photo_circle_green);
						holder.frontState.setText(Utils.getIsWithString(
								mContext, connector));
						holder.backState.setText(Utils.getIsWithString(
								mContext, connector));
						holder.backState.setTextColor(mContext.getResources()
								.getColor(R.color.content_gary));
					} else {
						mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
						holder.backPhotoCircleBackground
								.setImageResource(R.drawable.dashboard_photo_circle_glay);
						holder.frontState.setText(Utils.getIsWithString(
								mContext, connector));
						holder.backState.setText(Utils.getIsWithString(
								mContext, connector));
						holder.backState.setTextColor(mContext.getResources()
								.getColor(R.color.content_gary));
						holder.backName.setTextColor(mContext.getResources()
								.getColor(R.color.gary));
					}
				} else {
					mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
					holder.backName.setTextColor(mContext.getResources()
							.getColor(R.color.gary));
					holder.backPhotoCircleBackground
							.setImageResource(R.drawable.dashboard_photo_circle_glay);
					holder.backPhotoCircleBackground
							.setImageResource(R.drawable.dashboard_photo_circle_glay);
					holder.frontState.setText(Utils.getIsWithString(mContext,
							connector));
					holder.backState.setText(Utils.getIsWithString(mContext,
							connector));
					holder.backState.setTextColor(mContext.getResources()
							.getColor(R.color.content_gary));
				}
			} else {
				// No connector list, or an empty one: the row says nobody is in charge and uses
				// gray styling.
				LOG.d(LOG_CLASS, ""+item.getUID() + " has no connector");
				holder.frontState.setText(R.string.no_one_is_charge);
				holder.backState.setText(R.string.no_one_is_charge);
				holder.backState.setTextColor(mContext.getResources().getColor(
						R.color.content_gary));
				holder.backName.setTextColor(mContext.getResources().getColor(
						R.color.gary));
				mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
				holder.backPhotoCircleBackground
						.setImageResource(R.drawable.dashboard_photo_circle_glay);
			}
		}

		LOG.d(LOG_CLASS, "" + item.getUID() + " dutyState = " + item.getDutyState());
		// duty states: 0 default, 1 out, 2 too far, 3 lost, 4 offline, 5 in area
		if (item.getDutyState() == 2) {
			// A missing device keeps its missing styling here: no too-far banner, no yellow pulse,
			// and isCanShowDetail is left as it was.
			if (item.getMissingState() == 1) {
			} else {
				// Acting only when the banner is GONE means a recycled row already showing it is
				// not slid in again; the slide plays only when the user is among the watchers, but
				// the banner becomes visible either way.
				if (holder.signalTooFarLayout.getVisibility() == View.GONE) {
					if (item.getWatchers().contains(mUser)){
						holder.signalTooFarLayout.setAnimation(mSlideAnimation);
						mAnimationLayout = holder.signalTooFarLayout;
						mSlideAnimation.start();
					}
					holder.signalTooFarLayout.setVisibility(View.VISIBLE);
					holder.signalLostLayout.setVisibility(View.GONE);
					holder.signalFoundLayout.setVisibility(View.GONE);
					holder.isCanShowDetail = true;
					// The listener is attached after start and clears the animation from
					// mAnimationLayout, the last banner slid in by any row.
					mSlideAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mAnimationLayout.clearAnimation();
								}
							});
				}
				mCircleAnimation = Utils.getYellowCircleAnimation(mContext);
				holder.backPhotoCircleBackground
						.setImageResource(R.drawable.dashboard_photo_circle_yellow);
			}
		} else if (item.getDutyState() == 5) {
			// Duty state 5 shows a banner only for a missing device: the found banner appears,
			// detail is turned off and the pulse is red. Without a missing report all banners are
			// hidden and detail is allowed.
			if (item.getMissingState() == 1) {
				if (holder.signalFoundLayout.getVisibility() == View.GONE) {
					if (item.getWatchers().contains(mUser)){
						holder.signalFoundLayout.setAnimation(mSlideAnimation);
						mAnimationLayout = holder.signalFoundLayout;
						mSlideAnimation.start();
					}
					holder.signalFoundLayout.setVisibility(View.VISIBLE);
					holder.signalTooFarLayout.setVisibility(View.GONE);
					holder.signalLostLayout.setVisibility(View.GONE);
					holder.isCanShowDetail = false;
					mSlideAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mAnimationLayout.clearAnimation();
								}
							});
				}
				mCircleAnimation = Utils.getRedCircleAnimation(mContext);
				holder.backPhotoCircleBackground
						.setImageResource(R.drawable.dashboard_photo_circle_red);
			} else {
				holder.signalLostLayout.setVisibility(View.GONE);
				holder.signalTooFarLayout.setVisibility(View.GONE);
				holder.signalFoundLayout.setVisibility(View.GONE);
				holder.isCanShowDetail = true;
			}
		} else if (item.getDutyState() == 1) {
			if (holder.signalFoundLayout.getVisibility() == View.VISIBLE) {
				holder.signalFoundLayout.setAnimation(mBackAnimation);
				mCloseLayout = holder.signalFoundLayout;
			} else if (holder.signalTooFarLayout.getVisibility() == View.VISIBLE) {
				holder.signalTooFarLayout.setAnimation(mBackAnimation);
				mCloseLayout = holder.signalTooFarLayout;
			} else if (holder.signalLostLayout.getVisibility() == View.VISIBLE) {
				holder.signalLostLayout.setAnimation(mBackAnimation);
				mCloseLayout = holder.signalLostLayout;
			}
			mBackAnimation.start();
			mBackAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mCloseLayout.setVisibility(View.GONE);
					mCloseLayout.clearAnimation();
				}
			});
			holder.signalFoundLayout.setVisibility(View.GONE);
			holder.signalTooFarLayout.setVisibility(View.GONE);
			holder.signalLostLayout.setVisibility(View.GONE);
			holder.isCanShowDetail = true;
		} else if (item.getDutyState() == 3) {
			if (item.getMissingState() == 1) {

			} else {
				if (holder.signalLostLayout.getVisibility() == View.GONE) {
					if (item.getWatchers().contains(mUser)){
						holder.signalLostLayout.setAnimation(mSlideAnimation);
						mAnimationLayout = holder.signalLostLayout;
						mSlideAnimation.start();
					}
					holder.signalLostLayout.setVisibility(View.VISIBLE);
					holder.signalTooFarLayout.setVisibility(View.GONE);
					holder.signalFoundLayout.setVisibility(View.GONE);
					holder.isCanShowDetail = false;
					mSlideAnimation
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mAnimationLayout.clearAnimation();
								}
							});
				}
			}
			mCircleAnimation = Utils.getRedCircleAnimation(mContext);
			holder.backPhotoCircleBackground
					.setImageResource(R.drawable.dashboard_photo_circle_red);
		} else if (item.getDutyState() == 4) {
			holder.signalLostLayout.setVisibility(View.GONE);
			holder.signalTooFarLayout.setVisibility(View.GONE);
			holder.signalFoundLayout.setVisibility(View.GONE);
			holder.isCanShowDetail = true;
		} else if (item.getDutyState() == 0) {
			holder.signalLostLayout.setVisibility(View.GONE);
			holder.signalTooFarLayout.setVisibility(View.GONE);
			holder.signalFoundLayout.setVisibility(View.GONE);
			mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
			holder.backPhotoCircleBackground
					.setImageResource(R.drawable.dashboard_photo_circle_glay);
			holder.isCanShowDetail = true;
		}

		// Every path through the missing and connector branches assigns mCircleAnimation, so the
		// pulse started here always comes from this row's own bind.
		holder.backPhotoCircleBackground.startAnimation(mCircleAnimation);
		// Duty state goes in the plain tag and missing state under R.id.missingState, so code
		// holding only the back view can read both.
		holder.backLayout.setTag(item.getDutyState());
		holder.backLayout.setTag(R.id.missingState, item.getMissingState());
		if (item != null) {
			LOG.d(LOG_CLASS, "bindView " + item.getUID() + " isDuty ="
					+ item.isDuty());
			// Passes this row's duty flag and position to the swipe list; requires
			// setSwipeListView to have been called.
			mListView.setItemDuty(convertView, item.isDuty(), position);
		}
		return convertView;
	}

	/**
	 * Appends to the end of the row order and indexes by UID, then refreshes; call sort()
	 * afterwards for priority order.
	 */
	public void addDeviceInfo(TalmetroGuardianWebInfo item) {
		mList.add(item);
		mDeviceInfo.put(item.getUID(), item);
		notifyDataSetChanged();
	}

	/**
	 * Unlike add, update and sort, this does not call notifyDataSetChanged, so the list keeps
	 * showing old rows until the caller refreshes or adds.
	 */
	public void clearDevice() {
		mList.clear();
		mDeviceInfo.clear();
	}

	/**
	 * position must lie in 0..size-1, or Vector.set throws; the map entry is then replaced under
	 * the new item's UID.
	 */
	public void updateDeviceInfo(int position, TalmetroGuardianWebInfo item) {
		mList.set(position, item);
		mDeviceInfo.remove(item.getUID());
		mDeviceInfo.put(item.getUID(), item);
		notifyDataSetChanged();
	}

	/**
	 * Matches with the record type's equals and returns the first index, or -1 when absent.
	 */
	public int getPositionByInfo(TalmetroGuardianWebInfo info) {
		return mList.indexOf(info);
	}

	public TalmetroGuardianWebInfo getWebInfoByUID(String uid) {
		return mDeviceInfo.get(uid);
	}

	public void setUser(TalmetroUser user) {
		mUser = user;
	}

	/**
	 * Linear scan comparing UIDs; the first matching row wins and -1 means no row has that UID.
	 */
	public int getPositionByUUID(String uuid) {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getUID().equals(uuid))
				return i;
		}
		return -1;
	}
	
	/**
	 * Binds a brand-new row for the position (no convertView, no parent), with all of getView's
	 * side effects, and reads the flag left in its holder rather than the row currently on screen.
	 */
	public boolean getIsCanShowDetail(int position){
		ViewHolder holder = (ViewHolder) getView(position, null, null).getTag();
		return holder.isCanShowDetail;
	}

	/*
	 *
	 * if return 1 s1 is less priority to s2 return -1 s1 is more priority to s2
	 */
	private Comparator<TalmetroGuardianWebInfo> mCompareFunction = new Comparator<TalmetroGuardianWebInfo>() {
		// Higher display priority sorts first: priorities 3 and 1 give -1, so the priority 3
		// record comes before; equal priorities fall back to name order, so "alpha" comes before
		// "beta".
		@Override
		public int compare(TalmetroGuardianWebInfo s1, TalmetroGuardianWebInfo s2) {
			return s1.getDisplayPriority() > s2.getDisplayPriority() ? -1 : (s1
					.getDisplayPriority() < s2.getDisplayPriority() ? 1 : s1.getName().compareTo(s2.getName()));
		}
	};

	/**
	 * Reorders mList in place and redraws; mDeviceInfo needs no change since its lookups are by
	 * UID.
	 */
	public void sort() {
		Collections.sort(mList, mCompareFunction);
		notifyDataSetChanged();
	}

}
