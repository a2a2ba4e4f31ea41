/*
 * swipe() decides for each gesture whether a row is being dragged. Once a horizontal move passes
 * the touch slop, it takes over that row's front view, cancels the list's own handling of the
 * touch and tracks the finger; on release it hands the result to move(). The public open and close
 * calls share move() with swipe: it records the state in mOpened, slides the visible front view
 * and reports to the listener. The state lives here, keyed by adapter position, and views only
 * reflect it, so recycled rows show the right state only when the adapter calls setItemDuty on
 * bind.
 */
package com.talmetro.guardian.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talmetro.guardian.R;

/**
 * List whose rows hold a front view (R.id.front) over a back view (R.id.back). Swiping a row's
 * front to the left opens the row by moving the front aside; swiping it back to the right closes
 * it. The opened state is kept per position.
 */
public class SwipeListView extends ListView {

    /**
     * Duration of the open and close slide, in milliseconds.
     */
    private static final int ANIMATION_TIME = 250;
    private SwipeListViewListener mListener;
    /**
     * 0 turns swiping off; any other mode lets rows be swiped.
     */
    private int mSwipeMode = 3;
    /**
     * Opened flag per adapter position; a position never stored reads as false, meaning closed.
     */
    private SparseBooleanArray mOpened = new SparseBooleanArray();
    /**
     * Distance in pixels the finger must travel sideways before a swipe starts.
     */
    private int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Row under the finger at ACTION_DOWN, or INVALID_POSITION when the touch landed on no row.
     */
    private int mDownPosition = INVALID_POSITION;
    /**
     * The front view being dragged, null while no row is swiped.
     */
    private View mSwipeFront;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener == null) {
                    return;
                }
                // Chooses by the stored state, not by where the front view sits: a tap on an
                // opened row goes to onClickBackView.
                if (mOpened.get(position)) {
                    mListener.onClickBackView(position);
                } else {
                    mListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        mListener = listener;
    }

    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    /**
     * Opens the row as the user's own swipe would, so onOpened reports byUser.
     */
    public void openAnimate(int position) {
        move(position, true, true, true, false);
    }

    /**
     * Reports byUser false, unlike the single-argument form.
     */
    public void openAnimate(int position, boolean animate) {
        move(position, true, animate, false, false);
    }

    /**
     * A silent call only moves the row and fires no event.
     */
    public void openAnimate(int position, boolean animate, boolean silent) {
        move(position, true, animate, false, silent);
    }

    public void closeAnimate(int position, boolean animate) {
        move(position, false, animate, false, false);
    }

    public void closeAnimate(int position, boolean animate, boolean silent) {
        move(position, false, animate, false, silent);
    }

    /**
     * Called by the adapter on every bind: shows the row opened or closed, without events.
     */
    public void setItemDuty(View row, boolean duty, int position) {
        mOpened.put(position, duty);
        slide(row.findViewById(R.id.front), duty, false);
    }

    private void move(int position, boolean open, boolean animate, boolean byUser, boolean silent) {
        mOpened.put(position, open);
        // Children are indexed from the first visible row, so position 12 with first visible 10 is
        // child 2; a row off screen gives null, and only its stored state changes until
        // setItemDuty applies it on bind.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            slide(row.findViewById(R.id.front), open, animate);
        }
        if (mListener != null && !silent) {
            if (open) {
                mListener.onOpened(position, false, byUser);
            } else {
                mListener.onClosed(position, false, byUser);
            }
        }
    }

    private void slide(View front, boolean open, boolean animate) {
        // Open moves the front a full width to the left, for example -1080 for a 1080 px list;
        // closed is 0.
        float x = open ? -getWidth() : 0;
        // Cancels any running slide, so an older animation cannot overwrite the new target.
        front.animate().cancel();
        if (animate) {
            front.animate().translationX(x).setDuration(ANIMATION_TIME);
        } else {
            front.setTranslationX(x);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both paths run swipe(): intercepting catches the drag when a child would otherwise take
        // the touch, and onTouchEvent handles it when the list has the touch itself.
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onTouchEvent(ev);
    }

    /**
     * A mostly horizontal drag on a row moves its front with the finger. On release past a third
     * of the width the row changes state; otherwise it goes back. Returns true while swiping, so
     * the list neither scrolls nor clicks.
     */
    private boolean swipe(MotionEvent ev) {
        if (mSwipeMode == 0) {
            return false;
        }
        // On ACTION_DOWN this uses the previous gesture's start point, but that branch never reads
        // dx.
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwipeFront = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeFront == null) {
                    // A swipe needs a valid row, a move beyond the slop, and more horizontal than
                    // vertical travel. With a slop of 16, dx -30 and dy 10 starts one; dx -30 and
                    // dy 40 does not.
                    if (mDownPosition == INVALID_POSITION || Math.abs(dx) <= mTouchSlop
                            || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
                        return false;
                    }
                    mSwipeFront = getChildAt(mDownPosition - getFirstVisiblePosition()).findViewById(R.id.front);
                    mSwipeFront.animate().cancel();
                    if (mListener != null) {
                        if (mOpened.get(mDownPosition)) {
                            mListener.onStartClose(mDownPosition, false);
                        } else {
                            mListener.onStartOpen(mDownPosition, 0, false);
                        }
                    }
                    // Ends the list's own press and scroll handling of this touch.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // The drag is measured from where the row rests: opened rows start at -width.
                float base = mOpened.get(mDownPosition) ? -getWidth() : 0;
                // Clamped between -width and 0: with a width of 900 and a closed row, dx -1200
                // gives -900 and dx 50 gives 0.
                mSwipeFront.setTranslationX(Math.max(-getWidth(), Math.min(0, base + dx)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeFront == null) {
                    return false;
                }
                mSwipeFront = null;
                boolean opened = mOpened.get(mDownPosition);
                boolean open = opened;
                // A cancel keeps the previous state and just slides the row back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A third of the width with integer division: at 900, a closed row opens when
                    // dx is below -300, and an opened row stays open unless dragged right by 300
                    // or more.
                    open = opened ? dx < getWidth() / 3 : dx < -getWidth() / 3;
                }
                // Silent when the state is unchanged, so a snap back fires no event; a real change
                // is reported as byUser.
                move(mDownPosition, open, true, true, open == opened);
                return true;
        }
        return false;
    }
}
