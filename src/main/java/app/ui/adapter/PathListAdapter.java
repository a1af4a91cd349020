/*
 * Shows each PathItem as a row labelled with the part of its path after the last slash. A check
 * icon is visible only on selected items. Rows are recycled through a PathViewHolder kept in the
 * view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.wirelessusg4.AppResources;

import java.util.List;

/**
 * Lists resource paths by their file name, with a check mark on selected entries.
 */
public class PathListAdapter extends  BaseAdapter{

    public Context context;
    public List<PathItem> items;

    public void setItems(List<PathItem> items) {
        this.items = items;
    }

    public class PathViewHolder {
        public ImageView checkIcon;
        public TextView labelView;
    }

    public PathListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount(){
        // items must be set through setItems before the list asks for rows, since its size is read
        // directly.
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

    @Override
    public View getView(final int position, View view, ViewGroup container) {

        PathViewHolder holder;
        // A new row is inflated and gets its holder as the tag; a recycled row takes the holder
        // back from its tag.
        if (view == null) {
            holder = new PathViewHolder();
            view = View.inflate(context, AppResources.LayoutIds.listItem, null);

            holder.checkIcon = (ImageView) view.findViewById(AppResources.ViewIds.checkIcon);
            holder.labelView = view.findViewById(AppResources.ViewIds.labelView);
            
            view.setTag(holder);
        } else {
            holder = (PathViewHolder) view.getTag();
        }
        String path = items.get(position).path;
        // For "/data/scans/a.dcm" the label is "a.dcm"; a path with no slash gives lastIndexOf -1,
        // so +1 keeps the whole string.
        String label = path.substring(path.lastIndexOf("/")+1);
        holder.labelView.setText(label);

        // Both branches set visibility because a recycled row would otherwise keep the previous
        // item's check state.
        if (items.get(position).selected) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
