/*
 * Backs a list that mixes section headers with co-guardian entries for one device, and lets the
 * user remove a co-guardian from it. getView builds a header row or an entry row showing the
 * user's name, a photo loaded through ImageLoader and a delete button. Tapping delete checks the
 * network and asks for confirmation. It then sends a TrackerResponseCommand for mDeviceUUID and
 * the user's UID, and remembers the row in mDeleteItem. The shared mRemoveCoGuardResultCallback
 * then either drops that row from the list and the local database, or shows a failure dialog. Call
 * setDeviceUUID and setDeviceName before any removal, because the command and the dialog text read
 * them.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.TrackerResponseCommand;
import com.talmetro.web.command.WebCommand;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Vector;

public class CaringTeamAdapter extends BaseAdapter{
	/**
	 * Used as the tag for every LOG.d call in this class.
	 */
	private static final Class C = CaringTeamAdapter.class;
	private Context mContext;
	/**
	 * Rows in display order, so a list position indexes straight into this Vector.
	 */
	private Vector<ListViewItem> mList;
	private LayoutInflater mInflater;
	private int mSelectedItem = -1;
	/**
	 * Row awaiting server confirmation of removal; one field is shared by all rows, so a newer
	 * confirmation replaces an older pending one.
	 */
	private ListViewItem mDeleteItem;
	private ImageLoader mPhotoLoader;
	private String mDeviceUUID;
	private String mDeviceName;
	private TalmetroWebServer mTalmetroWebServer;
	private Dialog mProcessDialog;
	private GuardianDBDataContainer mDataContainer;
	/**
	 * May run off the UI thread, so the list and adapter changes are posted through runOnUiThread
	 * on the hosting Activity.
	 */
	private WebCommand.WebCommandResultCallback mRemoveCoGuardResultCallback = new WebCommand.WebCommandResultCallback() {
		@Override
		public void execute(WebCommand command, int resultCode) {
			mProcessDialog.dismiss();
			LOG.d(C, "mRemoveCoGuardResultCallback resultCode = " + resultCode);
			if(resultCode == WebCommand.COMMAND_RESULT_SUCCESS){
				((Activity)mContext).runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						if(mDeleteItem != null){
							mList.remove(mDeleteItem);
							notifyDataSetChanged();
							// The local user-device link is removed only after the server reports
							// success; the cast holds because only entry rows carry a delete
							// button.
							mDataContainer.removeUserDevice(
								((CaringTeamEntryItem) mDeleteItem).getUser().getUID(), mDeviceUUID, true);
							if (mProcessDialog != null && mProcessDialog.isShowing()) {
								mProcessDialog.dismiss();
							}
						}
					}
				});
			} else {
				((Activity)mContext).runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.createRemoveCoguardFailedDialog((Activity)mContext);
					}
				});
			}
		}
	};
	
	/**
	 * Takes an Activity rather than a Context because the callbacks cast mContext to Activity to
	 * post work and show dialogs.
	 */
	public CaringTeamAdapter(Activity activity) {
		mContext = activity;
		mInflater = LayoutInflater.from(activity);
		mList = new Vector<ListViewItem>();
		mPhotoLoader = ImageLoader.getInstance();
		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mProcessDialog = Utils.createProcessingProgressDialog(activity);
		mDataContainer = GuardianDBDataContainer.getInstance(activity);
	}

	public String getDeviceUUID() {
		return mDeviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.mDeviceUUID = deviceUUID;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ListViewItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void addCaringTeam(ListViewItem item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ListViewItem item = mList.get(position);
		if (item != null) {
			if(item.isSection()){
				CaringTeamSectionItem headerItem = (CaringTeamSectionItem)item;
				// A fresh view is inflated on every call and convertView is not reused, so a
				// recycled header is never shown as an entry row or the reverse.
				v = mInflater.inflate(R.layout.caring_team_listview_snippet_owner, null);
				TextView title = (TextView)v.findViewById(R.id.title);
				title.setText(headerItem.getTitle());
			} else {
				final CaringTeamEntryItem entryItem = (CaringTeamEntryItem)item;
				v = mInflater.inflate(R.layout.caring_team_listview_item_layout, null);
				TextView name = (TextView)v.findViewById(R.id.name);
				ImageView photo = (ImageView)v.findViewById(R.id.photo);
				ImageView delButton = (ImageView)v.findViewById(R.id.deleteButton);
				final TalmetroUser user = entryItem.getUser();
				name.setText(user.getName());
				// The placeholder stays visible until the remote photo loads, and it is restored
				// if loading fails.
				photo.setImageResource(R.drawable.img_defult);
				if (Utils.isValidPhotoUrl(user.getPhotoUrl())) {
					mPhotoLoader.displayImage(user.getPhotoUrl(), photo, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View iconView,
						        FailReason failReason) {
							((CircleImageView)iconView).setImageResource(R.drawable.img_defult);
							mPhotoLoader.cancelDisplayTask((CircleImageView)iconView);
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
					mPhotoLoader.displayImage("drawable://2130837697", photo);
				}
				if (!entryItem.isDisplayDeleteButton()) {
					// INVISIBLE rather than GONE, so the button still takes up its space in the
					// row.
					delButton.setVisibility(View.INVISIBLE);
				}
				delButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Network is checked before the confirmation dialog, so no command is
						// queued while offline.
						if(Utils.isNetworkAvailable(mContext)){
							createRemoveCoguarDialog(item, user);
						}else{
							Utils.createNetworkNotAvailableDialog((Activity) mContext);
						}
					}
				});
			}
		}
		// Applied to both row kinds; the same selector drawable is used for headers and entries.
		v.setBackgroundResource(R.drawable.list_item_selected);
		return v;
	}
	
	private void createRemoveCoguarDialog(final ListViewItem item, final TalmetroUser user){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The device name is formatted into the message, so setDeviceName must have been called
		// first.
		builder.setTitle(R.string.remove_co_guardian_title)
				.setMessage(String.format(mContext.getResources().getString(R.string.remove_co_guardian_message), mDeviceName));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress dialog stays up until mRemoveCoGuardResultCallback dismisses it.
				mProcessDialog.show();
				LOG.d(C, "mDeviceUUID == " + mDeviceUUID + " mUserUID ==  " + user.getUID());
				TrackerResponseCommand command = new TrackerResponseCommand(mDeviceUUID, user.getUID(), 2);
				command.setCommandResultCallback(mRemoveCoGuardResultCallback);
				mTalmetroWebServer.sendCommand(command);
				mDeleteItem = item;
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public void setSelectItem(int selectItem) {
		this.mSelectedItem = selectItem;
		notifyDataSetChanged();
	}

	public void setDeviceName(String name) {
		this.mDeviceName = name;
	}
	
	/**
	 * Empties every row, including section headers, and refreshes the list.
	 */
	public void clearMember() {
		mList.clear();
		notifyDataSetChanged();
	}
}
