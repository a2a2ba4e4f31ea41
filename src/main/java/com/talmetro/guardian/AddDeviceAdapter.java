/*
 * Backs the add-device list with scanned Bluetooth guardian devices kept in display order, plus
 * two maps: one holding the device objects by UUID and one holding server-side info. Each row is
 * drawn from its list entry. Once info for the row's UUID exists, that info decides the row's
 * picture, title and state text. Until then the row shows a connecting state with a spinning icon.
 * addDevice and addDeviceInfo both notify the list, so rows redraw as scan results and web replies
 * arrive in either order. clearList empties all three collections together.
 */
package com.talmetro.guardian;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetro.bt.TalmetroBTGuardianDevice;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Vector;

public class AddDeviceAdapter extends BaseAdapter {
    
    public static final String TAG = "AdddeviceAdapter";
    public static final Class C = AddDeviceAdapter.class;
    private LayoutInflater mLayoutInflater;
    /**
     * Display order of rows. getCount, getItem and getView read only this list, so each addDevice
     * call adds one more row.
     */
    private Vector<TalmetroBTGuardianDevice> mList;
    /**
     * Device objects by UUID, used for existence checks and replacement. Replacing an entry here
     * does not touch mList, so a row keeps drawing from the instance that was first added.
     */
    private HashMap<String, TalmetroBTGuardianDevice> mDeviceList;
    /**
     * Server info stored under the info's own UID but looked up in getView by the device UUID, so
     * a row picks up info only when those two strings are equal.
     */
    private HashMap<String, TalmetroGuardianWebInfo> mDeviceInfoList;
    private ImageLoader mPhotoLoader;
    private Context mContext;
    /**
     * One animation instance shared by every row that is in the connecting state.
     */
    private Animation mCircleAnimation;

    public AddDeviceAdapter(Context context) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mList = new Vector<TalmetroBTGuardianDevice>();
        mDeviceList = new HashMap<String, TalmetroBTGuardianDevice>();
        mDeviceInfoList = new HashMap<String, TalmetroGuardianWebInfo>();
        mPhotoLoader = ImageLoader.getInstance();
        
        Utils.createDefaultCircleAnimation(mContext);
        mCircleAnimation = Utils.getGaryCircleAnimation(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public TalmetroBTGuardianDevice getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Checks the UUID map rather than mList; after clearList it returns false for every device.
     */
    public boolean isDeviceExist(TalmetroBTGuardianDevice device) {
        return mDeviceList.containsKey(device.getDeviceUUID());
    }
    
    public TalmetroBTGuardianDevice getDeviceByUUID(String uuid) {
        return mDeviceList.get(uuid);
    }
    
    public TalmetroGuardianWebInfo getDeviceWebInfo(String uuid) {
        return mDeviceInfoList.get(uuid);
    }
    
    public void replaceBTGuardianDeviceByUUID(String UUID, TalmetroBTGuardianDevice device) {
        mDeviceList.remove(UUID);
        mDeviceList.put(UUID, device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles row views. The child views are looked up once per inflated row and cached in a
        // ViewHolder stored as the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.add_device_listview_layout, parent, false);
            holder.txtName = (TextView) convertView.findViewById(R.id.name);
            holder.txtState = (TextView) convertView.findViewById(R.id.state);
            holder.photo = (CircleImageView) convertView.findViewById(R.id.photo);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TalmetroBTGuardianDevice item = mList.get(position);
        holder.uuid = item.getDeviceUUID();
        // Default title; it is replaced below only when info carries a non-empty name.
        holder.txtName.setText("Talmetro " + item.getDeviceName());

        // Once info exists there are three cases. A device flagged illegal gets the error picture
        // and icon. A device with no owner UID is shown as new, with a red name and no icon. Any
        // other device shows its name, type and photo.
        if (mDeviceInfoList.get(item.getDeviceUUID()) != null) {
            TalmetroGuardianWebInfo info = mDeviceInfoList.get(item.getDeviceUUID());
            if (info.isIllegalDevice()) {
                holder.photo.setImageResource(R.drawable.img_linking_device_error);
                holder.icon.setImageResource(R.drawable.icon_error);
                holder.icon.clearAnimation();
                holder.icon.setVisibility(View.VISIBLE);
                holder.txtState.setText(R.string.device_incorrect);
            } else if (info.getOwner().getUID() == null || info.getOwner().getUID().equalsIgnoreCase("null")) {
                holder.photo.setImageResource(R.drawable.img_new_device);
                holder.txtState.setText("");
                holder.txtName.setTextColor(mContext.getResources().getColor(R.color.red));
                holder.icon.clearAnimation();
                holder.icon.setVisibility(View.GONE);
            } else {
                if (info.getName() != null && !info.getName().equals("")) {
                    holder.txtName.setText(info.getName());
                    
                    // Type 1 is a guardian, type 2 a puppy
                    if (info.getType() == 1) {
                        holder.txtName.setTextColor(mContext.getResources().getColor(R.color.guardian_blue));
                        holder.txtState.setText(R.string.guardian);
                    } else if (info.getType() == 2) {
                        holder.txtState.setText(R.string.puppy);
                        holder.txtName.setTextColor(mContext.getResources().getColor(R.color.puppy_blue));
                    }
                }
                // A URL that passes the check is loaded asynchronously into the photo view. The
                // listener shows a placeholder while loading and keeps it if loading fails.
                if (Utils.isValidPhotoUrl(info.getPhotoUrl())) {
                    mPhotoLoader.displayImage(info.getPhotoUrl(), holder.photo, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            ((CircleImageView)view).setImageResource(R.drawable.img_linking_device);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ((CircleImageView)view).setImageResource(R.drawable.img_linking_device);
                            // On failure the placeholder set just above stays and this view's
                            // display task is cancelled.
                            mPhotoLoader.cancelDisplayTask((CircleImageView)view);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                        
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                        
                    });
                } else {
                    mPhotoLoader.displayImage("drawable://2130837699", holder.photo);
                }
                
                holder.icon.setImageResource(R.drawable.cell_rectagle);
                holder.icon.clearAnimation();
                holder.icon.setVisibility(View.VISIBLE);
            }
            

        } else {
            // No info yet, so the row shows the connecting state with the shared spinning icon.
            // This lasts until addDeviceInfo stores info under this device's UUID.
            holder.photo.setImageResource(R.drawable.img_linking_device);
            holder.txtState.setText(R.string.connecting);
            holder.txtName.setTextColor(mContext.getResources().getColor(R.color.add_device_gray));
            holder.icon.setImageResource(R.drawable.img_linking_device_loading);
            holder.icon.startAnimation(mCircleAnimation);
            holder.icon.setVisibility(View.VISIBLE);
        }
        convertView.setBackgroundResource(R.drawable.list_item_selected);
        
        return convertView;
    }
    
    /**
     * Cached child views of one row view. uuid records which device the row was last bound to.
     */
    public class ViewHolder {
        String uuid;
        TextView txtName;
        TextView txtState;
        CircleImageView photo;
        ImageView icon;
    }
    
    /**
     * Appends to both the row list and the map. The fragment checks isDeviceExist first, because a
     * repeated call would add a second row for the same device.
     */
    public void addDevice(TalmetroBTGuardianDevice item) {
        mList.add(item);
        mDeviceList.put(item.getDeviceUUID(), item);
        notifyDataSetChanged();
    }
    
    /**
     * Keyed by info.getUID(); a later info with the same UID overwrites the earlier one.
     */
    public void addDeviceInfo(TalmetroGuardianWebInfo info) {
        mDeviceInfoList.put(info.getUID(), info);
        notifyDataSetChanged();
    }
    
    /**
     * Info is cleared as well, so devices found again after a refresh start over in the connecting
     * state.
     */
    public void clearList() {
        mList.clear();
        mDeviceInfoList.clear();
        mDeviceList.clear();
        notifyDataSetChanged();
    }
}
