// Stand-in for DragSelectRecyclerView's DragSelectTouchListener (library not available here): drag over RecyclerView items to select a range.
package com.michaelflisar.dragselectrecyclerview;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * startDragSelection(position) starts a drag at that item (usually from a long press). While the
 * finger moves, the range from the start item to the item under the finger is kept, and every
 * change is reported: items that enter the range with isSelected=true, items that leave it with
 * false (the start item itself is reported only through onSelectionStarted). Lifting the finger
 * ends the drag.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {
    private static final String TAG = "DragSelectTouchListener";

    private OnDragSelectListener mSelectListener;
    private boolean mDebug = false;
    private boolean mIsActive = false;
    private int mStart = RecyclerView.NO_POSITION;
    private int mEnd = RecyclerView.NO_POSITION;

    public DragSelectTouchListener() {
    }

    public DragSelectTouchListener withSelectListener(OnDragSelectListener selectListener) {
        mSelectListener = selectListener;
        return this;
    }

    public DragSelectTouchListener withDebug(boolean enabled) {
        mDebug = enabled;
        return this;
    }

    public void startDragSelection(int position) {
        mIsActive = true;
        mStart = position;
        mEnd = position;
        if (mDebug) {
            Log.d(TAG, "drag started at " + position);
        }
        if (mSelectListener instanceof OnAdvancedDragSelectListener) {
            ((OnAdvancedDragSelectListener) mSelectListener).onSelectionStarted(position);
        } else if (mSelectListener != null) {
            mSelectListener.onSelectChange(position, position, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mIsActive) {
            return false;
        }
        // The event that makes RecyclerView hand the gesture to this listener is not passed to
        // onTouchEvent afterwards, so it is handled here too.
        handle(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mIsActive) {
            handle(rv, e);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void handle(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        moveTo(position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsActive = false;
                if (mDebug) {
                    Log.d(TAG, "drag finished at " + mEnd);
                }
                if (mSelectListener instanceof OnAdvancedDragSelectListener) {
                    ((OnAdvancedDragSelectListener) mSelectListener).onSelectionFinished(mEnd);
                }
                break;
            default:
                break;
        }
    }

    private void moveTo(int position) {
        if (position == mEnd) {
            return;
        }
        int oldMin = Math.min(mStart, mEnd);
        int oldMax = Math.max(mStart, mEnd);
        int newMin = Math.min(mStart, position);
        int newMax = Math.max(mStart, position);
        mEnd = position;
        // Both ranges hold the start item, so what changed is at most one run on each side of it.
        if (newMin < oldMin) {
            notifyChange(newMin, oldMin - 1, true);
        } else if (newMin > oldMin) {
            notifyChange(oldMin, newMin - 1, false);
        }
        if (newMax > oldMax) {
            notifyChange(oldMax + 1, newMax, true);
        } else if (newMax < oldMax) {
            notifyChange(newMax + 1, oldMax, false);
        }
    }

    private void notifyChange(int start, int end, boolean isSelected) {
        if (mDebug) {
            Log.d(TAG, "select change " + start + ".." + end + " " + isSelected);
        }
        if (mSelectListener != null) {
            mSelectListener.onSelectChange(start, end, isSelected);
        }
    }

    public interface OnDragSelectListener {
        void onSelectChange(int start, int end, boolean isSelected);
    }

    public interface OnAdvancedDragSelectListener extends OnDragSelectListener {
        void onSelectionStarted(int start);

        void onSelectionFinished(int end);
    }
}
