/*
 * Base list adapter that holds a list of items and gets each row from SparseViewHolder, which
 * either inflates the shared list item layout or reuses a recycled row. It then passes the holder
 * and that position's item to bindView, which subclasses implement to fill the row.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calnozo.wirelessusg4.AppResources;

import java.util.List;

/**
 * 列表適配器模板類型
 */
public abstract class GenericAdapter<T> extends  BaseAdapter{

    public List<T> items;
    public Context context;

    public GenericAdapter(Context context){
        this.context =context;
    }

    public void setItems(List<T> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view has no positions to request before
        // setItems is called.
        return items == null? 0 : items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SparseViewHolder viewHolder = SparseViewHolder.from(convertView, parent, AppResources.LayoutIds.listItem, position);
        bindView(viewHolder,(T) getItem(position));
        return viewHolder.getItemView();
    }

    public abstract void bindView(SparseViewHolder viewHolder, T item);


}
