/*
 * Supplies the single swipeable row for the tutorial list. getView inflates a row with front and
 * back layouts, each holding a CircleImageView found by the same id inside its own layout, and
 * binds one fixed photo to both. The row count is always one. The Vector that addDeviceInfo fills
 * and clearDevice empties does not change that count, but each change still calls
 * notifyDataSetChanged.
 */
package com.talmetro.guardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Vector;

public class GettingStartAdapter extends BaseAdapter
{
    private Vector<TalmetroGuardianWebInfo> mList;
    private TalmetroUser mUser;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public GettingStartAdapter(Context context)
    {
        this.mContext = context;
        this.mList = new Vector<TalmetroGuardianWebInfo>();
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // Fixed at one row, whatever mList holds.
        return 1;
    }

    @Override
    public TalmetroGuardianWebInfo getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    public class ViewHolder
    {
        RelativeLayout backLayout;
        CircleImageView backPhoto;
        RelativeLayout frontLayout;
        CircleImageView frontPhoto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Views are looked up once per inflated row and cached in the holder; recycled rows get
        // the holder back from the tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.getting_start_list_row, parent, false);
            RelativeLayout frontLayout = (RelativeLayout) convertView.findViewById(R.id.front);
            RelativeLayout backLayout = (RelativeLayout) convertView.findViewById(R.id.back);
            holder.backLayout = (RelativeLayout) convertView
                    .findViewById(R.id.back);
            holder.frontLayout = (RelativeLayout) convertView
                    .findViewById(R.id.front);
            // The two photos share an id, so each one is searched within its own layout to get two
            // distinct views.
            holder.frontPhoto = (CircleImageView) frontLayout
                    .findViewById(R.id.barcketPhoto);
            holder.backPhoto = (CircleImageView) backLayout
                    .findViewById(R.id.barcketPhoto);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.frontPhoto.setImageResource(R.drawable.little_girl_photo);
        holder.backPhoto.setImageResource(R.drawable.little_girl_photo);
        // Both tags are set on every bind, so a recycled row always carries a plain tag of 1 and a
        // missingState tag of 0.
        holder.backLayout.setTag(1);
        holder.backLayout.setTag(R.id.missingState, 0);

        return convertView;
    }

    public void addDeviceInfo(TalmetroGuardianWebInfo device)
    {
        mList.add(device);
        notifyDataSetChanged();
    }

    public void clearDevice()
    {
        mList.clear();
        notifyDataSetChanged();
    }
}
