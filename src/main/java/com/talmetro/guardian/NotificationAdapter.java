/*
 * Backs a list of notification rows, each showing a message picked by notification type, a device
 * photo, and accept or deny buttons. Callers fill the list through addNotification and
 * clearNotification, and getView binds each row and wires its buttons. For a join request, a
 * button shows the shared progress dialog and sends a tracker response command through the web
 * server singleton. On success, the matching result callback marks the stored row read through the
 * content resolver. It then, on the UI thread, drops the item from the list, updates the badge
 * count and the shared data container, and refreshes. setBadgeView must be called before any
 * result arrives, because the callbacks use mBadgeView directly.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.providers.GuardianDatabaseHelper;
import com.talmetro.guardian.ui.BadgeView;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.TrackerResponseCommand;
import com.talmetro.web.command.WebCommand;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Vector;

public class NotificationAdapter extends BaseAdapter {

	private static final Class LOG_TAG = NotificationAdapter.class;

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	public class ViewHolder {
		TextView message;
		ImageView accpetButton;
		ImageView deniedButton;
		CircleImageView photo;
	}

	private LayoutInflater mLayoutInflater;
	private Vector<TalmetroNotification> mList;
	private Activity mActivity;
	private ImageLoader mPhotoLoader;
	private TalmetroWebServer mTalmetroWebServer;

	private Dialog mProcessDialog;
	/**
	 * The item whose response is in flight. It is set right after a command is sent, and both
	 * result callbacks read it to know which item to remove. There is only one slot, so a newer
	 * tap replaces it.
	 */
	private TalmetroNotification mDeleteNotification;
	private BadgeView mBadgeView;
	private GuardianDBDataContainer mDataContainer;

	public NotificationAdapter(Activity activity) {
		mActivity = activity;
		mLayoutInflater = LayoutInflater.from(activity.getApplicationContext());
		mList = new Vector<TalmetroNotification>();
		mPhotoLoader = ImageLoader.getInstance();
		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mProcessDialog = Utils.createProcessingProgressDialog(activity);
		mDataContainer = GuardianDBDataContainer.getInstance(activity
				.getApplicationContext());
	}

	/**
	 * Handles the result of an accept response. It may run off the main thread, which is why the
	 * list and badge changes are posted with runOnUiThread. Both success and request-not-found
	 * remove the item; any other result only shows the network dialog and leaves the item listed.
	 */
	private WebCommand.WebCommandResultCallback mTrackerResponseResultCallback = new WebCommand.WebCommandResultCallback() {

		@Override
		public void execute(WebCommand command, int result) {
			mProcessDialog.dismiss();
			TrackerResponseCommand responseCommand = (TrackerResponseCommand) command;
			LOG.d(LOG_TAG, "mTrackerResponseResultCallback result = " + result);
			if (result == WebCommand.COMMAND_RESULT_SUCCESS) {
				// Marks the stored notify row read where device_uuid and request_uuid match. The
				// second selection argument comes from getInputUserUID.
				ContentValues notifyItem = new ContentValues();
				notifyItem
						.put("is_read", true);
				mActivity
						.getContentResolver()
						.update(
								GuardianDatabaseHelper.Notify.CONTENT_URI,
								notifyItem,
								"device_uuid = ? and request_uuid = ?",
								new String[] {
										responseCommand.getInputDeviceUUID(),
										responseCommand.getInputUserUID() });
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LOG.d(LOG_TAG,
								"mTrackerResponseResultCallback result = "
										+ mDeleteNotification);
						// Stays null if no response was sent from this adapter, in which case only
						// the refresh below runs.
						if (mDeleteNotification != null) {
							mList.remove(mDeleteNotification);
							mBadgeView.setBadgeNumber(mList.size());
							// An accepted item is removed from the data container, while a denied
							// one is only marked read there.
							mDataContainer.removeNotification(
									mDeleteNotification, true);
							mDataContainer.notifyChange();
						}
						NotificationAdapter.this.notifyDataSetChanged();
					}
				});
			}else if(result == WebCommand.COMMAND_RESULT_FAIL_DEVICE_TRACKER_REQUEST_NOT_FOUND){
				// A request the server no longer knows is handled like a success: the row is
				// marked read and the item removed, so it does not stay stuck in the list.
				ContentValues notifyItem = new ContentValues();
				notifyItem.put("is_read",
						true);
				mActivity
						.getContentResolver()
						.update(
								GuardianDatabaseHelper.Notify.CONTENT_URI,
								notifyItem,
								"device_uuid = ? and request_uuid = ?",
								new String[] {
										responseCommand.getInputDeviceUUID(),
										responseCommand.getInputUserUID() });

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LOG.d(LOG_TAG,
								"mTrackerResponseResultCallback result = "
										+ mDeleteNotification);
						if (mDeleteNotification != null) {
							mList.remove(mDeleteNotification);
							mBadgeView.setBadgeNumber(mList.size());
							mDataContainer.removeNotification(
									mDeleteNotification, true);
							mDataContainer.notifyChange();
						}
						NotificationAdapter.this.notifyDataSetChanged();
					}
				});
				
			}else {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.createNetworkNotAvailableDialog(mActivity);
					}
				});
			}
		}
	};

	/**
	 * Handles the result of a deny response. Only success changes anything here. Every other
	 * result, including request-not-found, shows the network dialog and leaves the item in the
	 * list.
	 */
	private WebCommand.WebCommandResultCallback mTrackerResponseDeniedResultCallback = new WebCommand.WebCommandResultCallback() {

		@Override
		public void execute(WebCommand command, int result) {
			mProcessDialog.dismiss();
			TrackerResponseCommand responseCommand = (TrackerResponseCommand) command;
			LOG.d(LOG_TAG, "mTrackerResponseDeniedResultCallback result = "
					+ result);
			if (result == WebCommand.COMMAND_RESULT_SUCCESS) {
				ContentValues notifyItem = new ContentValues();
				notifyItem
						.put("is_read", true);
				mActivity
						.getContentResolver()
						.update(
								GuardianDatabaseHelper.Notify.CONTENT_URI,
								notifyItem,
								"device_uuid = ? and request_uuid = ?",
								new String[] {
										responseCommand.getInputDeviceUUID(),
										responseCommand.getInputUserUID() });

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LOG.d(LOG_TAG,
								"mTrackerResponseDeniedResultCallback mDeleteNotification = "
										+ mDeleteNotification);
						if (mDeleteNotification != null) {
							mList.remove(mDeleteNotification);
							mBadgeView.setBadgeNumber(mList.size());
							mDataContainer.makeNotificationAsRead(
									mDeleteNotification, true, true);
							mDataContainer.notifyChange();
						}
						NotificationAdapter.this.notifyDataSetChanged();
					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.createNetworkNotAvailableDialog(mActivity);
					}
				});
			}
		}
	};

	@Override
	public int getCount() {
		// The count reflects only what addNotification has put in mList, so an empty list gives
		// zero rows.
		return mList.size();
	}

	@Override
	public TalmetroNotification getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so one is inflated and its holder
		// stored as the tag. Otherwise the holder saved on an earlier call is reused.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mLayoutInflater.inflate(
					R.layout.notification_listview_item, parent, false);

			holder.deniedButton = (ImageView) convertView
					.findViewById(R.id.deleteButton);

			holder.accpetButton = (ImageView) convertView
					.findViewById(R.id.acceptButton);

			holder.message = (TextView) convertView.findViewById(R.id.message);

			holder.photo = (CircleImageView) convertView
					.findViewById(R.id.photo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The buttons' listeners are replaced on every bind, so a recycled row acts on this
		// position's item rather than the one it showed before.
		final TalmetroNotification notify = mList.get(position);

		// 1: co-guard request, 2: request answered, 3: waiting for confirmation
		if (notify.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_JOIN) {
			holder.message.setText(String.format(mActivity.getResources()
					.getString(R.string.ask_to_co_guard),
					notify.getRequestName(), notify.getDeviceName()));
			// Only join requests show the deny button. The other types hide it so a recycled row
			// does not keep a stale one.
			holder.deniedButton.setVisibility(View.VISIBLE);
		} else if (notify.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_RESPONSE) {
			if (notify.isRequestAccept()) {
				holder.message.setText(String.format(mActivity.getResources()
						.getString(R.string.coguard_approve), notify
						.getDeviceName()));
				holder.deniedButton.setVisibility(View.GONE);
			} else {
				holder.message.setText(String.format(mActivity.getResources()
						.getString(R.string.coguard_denied), notify
						.getDeviceName()));
				holder.deniedButton.setVisibility(View.GONE);
			}
		} else if (notify.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_WAIT_FOR_CONFIRM) {
			holder.message
					.setText(R.string.co_guard_waiting_for_confirmation);
			holder.deniedButton.setVisibility(View.GONE);
		}

		// For a join request, accept sends a response to the server. For any other type, it just
		// dismisses the item locally, marking it read without a network call.
		holder.accpetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (notify.getNotifyType() == TalmetroNotification.NOTIFY_TYPE_JOIN) {
					if (Utils.isNetworkAvailable(mActivity
							.getApplicationContext()) == true) {
						// The dialog is dismissed at the start of whichever result callback runs.
						mProcessDialog.show();

						// response value 0 accepts the request
						TrackerResponseCommand accpetCommand = new TrackerResponseCommand(
								notify.getDeviceUUID(), notify.getRequestUUID(),
								0);

						accpetCommand
								.setCommandResultCallback(mTrackerResponseResultCallback);

						mTalmetroWebServer.sendCommand(accpetCommand);

						// The callback reads this field on the UI thread to know which item to
						// drop.
						mDeleteNotification = notify;
					} else {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Utils.createNetworkNotAvailableDialog(mActivity);
							}
						});
					}
				} else {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Removes the item, shrinks the badge to the new list size, and marks
							// it read in the container, all on the UI thread.
							if (notify != null) {
								mList.remove(notify);
								mBadgeView.setBadgeNumber(mList.size());
								mDataContainer.makeNotificationAsRead(notify,
										true, true);
							}
							NotificationAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}
		});

		// Deny always sends response value 1. The button is only visible for join requests.
		holder.deniedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(mActivity.getApplicationContext()) == true) {
					mProcessDialog.show();

					// response value 1 denies the request
					TrackerResponseCommand deleteCommand = new TrackerResponseCommand(
							notify.getDeviceUUID(), notify.getRequestUUID(),
							1);
					deleteCommand
							.setCommandResultCallback(mTrackerResponseDeniedResultCallback);
					mTalmetroWebServer.sendCommand(deleteCommand);

					mDeleteNotification = notify;
				} else {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utils.createNetworkNotAvailableDialog(mActivity);
						}
					});
				}
			}
		});

		// The placeholder is set first, so a recycled row never shows the previous item's photo
		// while a new one loads or when the URL fails the validity check.
		holder.photo.setImageResource(R.drawable.img_linking_device);

		if (Utils.isValidPhotoUrl(notify.getDevicePhoto())) {
			mPhotoLoader.displayImage(notify.getDevicePhoto(), holder.photo,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							CircleImageView photo = (CircleImageView) view;
							// A failed download leaves the placeholder in place instead of an
							// empty circle.
							photo.setImageResource(R.drawable.img_linking_device);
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
			mPhotoLoader.displayImage("drawable://2130837699", holder.photo);
		}

		return convertView;
	}

	/**
	 * Changes only the backing list. The caller must call notifyDataSetChanged for the list view
	 * to reflect it.
	 */
	public void clearNotification() {
		mList.clear();
	}

	public void addNotification(TalmetroNotification notification) {
		// No duplicate check is made, so adding the same notification twice shows two rows.
		mList.add(notification);
	}

	/**
	 * The badge is set to the remaining list size after every removal.
	 */
	public void setBadgeView(BadgeView badgeView) {
		mBadgeView = badgeView;
	}
}
