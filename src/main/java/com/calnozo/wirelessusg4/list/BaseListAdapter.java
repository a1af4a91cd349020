package com.calnozo.wirelessusg4.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calnozo.wirelessusg4.R;

import java.util.List;

/**
 * A list adapter over a list it holds by reference, whose rows carry a swipe menu. The subclass
 * builds each row in getView, gives it its position (bindPosition) and adds the menu's buttons to
 * the row (resetMenu, then addMenuItem). The buttons stay hidden until SwipeListView opens the
 * row's menu; a press on one tells the item-click listener the row's position and the button.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, View view);
    }

    public Context context;
    public List<T> items;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** The row now shows the item at position: its menu buttons and a long press report it. */
    public void bindPosition(final View row, final int position) {
        row.setTag(R.id.swipe_position, position);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(position, row);
                }
                return true;
            }
        });
    }

    /** Takes the menu buttons of the row's earlier item out of the row; its menu is closed. */
    public void resetMenu(View row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (group.getChildAt(i).getTag(R.id.swipe_menu) != null) {
                group.removeViewAt(i);
            }
        }
    }

    /** Adds a button at the end of the row's menu, hidden until the menu opens. */
    public void addMenuItem(final View row, final View item) {
        item.setTag(R.id.swipe_menu, Boolean.TRUE);
        item.setVisibility(View.GONE);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick((Integer) row.getTag(R.id.swipe_position), item);
                }
            }
        });
        ((ViewGroup) row).addView(item);
    }

    /** Shows or hides the menu buttons of a row. */
    public static void setMenuShown(View row, boolean shown) {
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag(R.id.swipe_menu) != null) {
                child.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    }
}
