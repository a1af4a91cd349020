package com.calnozo.wirelessusg4.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows open their swipe menu (BaseListAdapter.addMenuItem) on a swipe to the left and
 * close it on a swipe to the right. Opening one row's menu closes the menu open before.
 */
public class SwipeListView extends ListView {
    public float downX;
    public float downY;
    public int downPosition = INVALID_POSITION;
    public View openRow;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX;
            View row = getChildAt(downPosition - getFirstVisiblePosition());
            if (row != null && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                if (openRow != null && openRow != row) {
                    BaseListAdapter.setMenuShown(openRow, false);
                }
                BaseListAdapter.setMenuShown(row, dx < 0);
                openRow = dx < 0 ? row : null;
                // The lift ends a swipe, not a press of the row or a button.
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
