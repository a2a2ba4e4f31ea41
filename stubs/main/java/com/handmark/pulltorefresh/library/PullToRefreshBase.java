// Stand-in for PullToRefresh's PullToRefreshBase: a LinearLayout around a view; a downward pull while that view
// is at its top calls the refresh listener once, until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    final T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY;

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any release after a downward drag past the touch slop, with the view at its top,
        // refreshes at once; the real library shows a header and needs a pull past its height.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !mRefreshing && mOnRefreshListener != null
                && event.getY() - mDownY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && !mRefreshableView.canScrollVertically(-1)) {
            mRefreshing = true;
            mOnRefreshListener.onRefresh(this);
        }
        super.dispatchTouchEvent(event);
        // Keeps the whole gesture coming here even when no child takes it (an empty list).
        return true;
    }
}
