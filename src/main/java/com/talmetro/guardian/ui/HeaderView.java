/*
 * A header bar that inflates a layout resource and adds it as its only child, then exposes a
 * title, a right-hand text and left and right image buttons through setters for text, images,
 * click listeners and visibility. Both constructors run the same inflation, so the child views
 * exist before any setter is called. Callers attach click behaviour directly to each child through
 * the listener setters.
 */
package com.talmetro.guardian.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.guardian.R;

public class HeaderView extends RelativeLayout {

    private TextView mTitle;
    private TextView mRightTitle;
    private ImageView mLeftButton;
    private ImageView mRightButton;
    private HeaderView.HeaderCallBack mCallBack;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root drops the root element's layout_ attributes from the XML, so
        // addView gives the inflated layout default layout params.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.header_layout, null);
        // Each cast fails with a ClassCastException if the layout gives that id to a different
        // kind of view.
        mTitle = (TextView) layout.findViewById(R.id.title);
        mRightTitle = (TextView) layout.findViewById(R.id.rightTitle);
        mLeftButton = (ImageView) layout.findViewById(R.id.leftButton);
        mRightButton = (ImageView) layout.findViewById(R.id.rightButton);
        addView(layout);
    }

    public void setCallBack(HeaderCallBack callBack) {
        mCallBack = callBack;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Takes a string resource id, which the TextView resolves against the current resources.
     */
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }


    public TextView getRightTitle() {
        return mRightTitle;
    }

    public void setRightTitle(String rightTitle) {
        mRightTitle.setText(rightTitle);
    }

    public void setLeftButtonImage(int resId) {
        mLeftButton.setImageResource(resId);
    }

    public void setRightButtonImage(int resId) {
        mRightButton.setImageResource(resId);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener l) {
        mLeftButton.setOnClickListener(l);
    }

    public void setRightButtonOnClickListener(View.OnClickListener l) {
        mRightButton.setOnClickListener(l);
    }

    public void setRightTitleOnClickListener(View.OnClickListener l) {
        mRightTitle.setOnClickListener(l);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE; GONE also removes the button from layout so
     * the neighbouring views can take its space.
     */
    public void setRightButtonVisibility(int visibility) {
        mRightButton.setVisibility(visibility);
    }

    public void setRightTitleVisibility(int visibility) {
        mRightTitle.setVisibility(visibility);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface HeaderCallBack {
        void onLeftButtonClick();

        void onRightButtonClick();
    }

}
