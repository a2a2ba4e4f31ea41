/*
 * Stacks two children in a FrameLayout: a centred ImageView for the picture and, on top, a
 * TextView drawn as a red circle at least 16 dp across and pinned top right. setBackgrundImage
 * only changes the picture. setBadgeNumber always writes the number but shows the badge only for
 * counts above zero, so negative counts are hidden too.
 */
package com.talmetro.guardian.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Image button with a red count badge in its top right corner. The badge is hidden at 0.
 */
public class BadgeView extends FrameLayout {

    private ImageView mImage;
    private TextView mBadge;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new ImageView(context);
        // Lets a selector image follow this view's pressed state.
        mImage.setDuplicateParentStateEnabled(true);
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        // 16 dp in pixels, for example 32 px at density 2; as a minimum size it keeps one digit
        // round, and longer text widens the circle into an oval.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        mBadge = new TextView(context);
        mBadge.setBackground(circle);
        mBadge.setMinWidth(size);
        mBadge.setMinHeight(size);
        mBadge.setGravity(Gravity.CENTER);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mBadge.setVisibility(GONE);
        // Added after the image, so the badge is drawn above it.
        addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setBackgrundImage(int resId) {
        mImage.setImageResource(resId);
    }

    public void setBadgeNumber(int number) {
        mBadge.setText(String.valueOf(number));
        // The text is updated even when hidden, so the badge shows the current number as soon as
        // it becomes visible.
        mBadge.setVisibility(number > 0 ? VISIBLE : GONE);
    }
}
