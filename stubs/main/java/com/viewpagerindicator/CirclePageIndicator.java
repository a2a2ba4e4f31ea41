// Stand-in for ViewPagerIndicator's CirclePageIndicator: one circle per page of its ViewPager, the current one
// in the fill colour; page events are passed on to the listener set here.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mSnap;
    private int mSelectedPage;
    private int mScrollPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fixed radius and colours ignore the XML attributes, which the library reads.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mFillPaint.setColor(Color.WHITE);
        mPagePaint.setColor(0x80FFFFFF);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // There is no check for a missing adapter, which the library rejects with an
        // IllegalStateException.
        mViewPager = view;
        view.setOnPageChangeListener(this);
        mSelectedPage = mScrollPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        mFillPaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        mPagePaint.setColor(pageColor);
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is ignored here, unlike the library.
        setMeasuredDimension(resolveSize((int) (3 * mRadius * getCount()), widthMeasureSpec),
                resolveSize((int) (2 * mRadius) + 1, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 3 * mRadius;
        float first = (getWidth() - (count - 1) * step) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(first + i * step, y, mRadius, mPagePaint);
        }
        float current = mSnap ? mSelectedPage : mScrollPage + mPageOffset;
        canvas.drawCircle(first + current * step, y, mRadius, mFillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mScrollPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
