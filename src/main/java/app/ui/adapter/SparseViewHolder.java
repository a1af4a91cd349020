/*
 * Wraps one inflated row view and stores itself in that view's tag, so a recycled view leads back
 * to its holder. It caches child views by id, so repeated lookups skip findViewById. Setters
 * return the holder so calls can be chained.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SparseViewHolder {
    public View itemView;
    public int position;
    public Context context;
    public final SparseArray<View> views;

    public SparseViewHolder(Context context, ViewGroup parent, int layoutId, int position){
        this.context = context;
        this.position = position;
        this.views = new SparseArray<>();
        this.itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // from relies on this tag to recover the holder when the list hands back a recycled view.
        this.itemView.setTag(this);
    }

    public static SparseViewHolder from(View convertView, ViewGroup parent, int layoutId, int position){
        if (convertView == null) {
            return new SparseViewHolder(parent.getContext(), parent, layoutId,position);
        } else {
            // convertView must have been created by this class, or the cast fails; only the
            // position changes, since the inflated view and its cache stay valid for the same
            // layout.
            SparseViewHolder holder = (SparseViewHolder) convertView.getTag();
            holder.position = position;
            return holder;
        }
    }

    public View getItemView(){
        return this.itemView;
    }

    public int getPosition(){
        return position;
    }

    public <T extends View>T getView(int viewId) {
        View view = views.get(viewId);
        // On a cache miss the view is searched in the row and stored under its id.
        if(view == null){
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public SparseViewHolder setText(int viewId, String value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public SparseViewHolder setImageRes(int viewId, int drawable) {
        ImageView view = getView(viewId);
        view.setImageResource(drawable);
        return this;
    }

    public SparseViewHolder setImageBitmap2(int viewId, Bitmap bitmap) {
        ImageView view = getItemView().findViewById(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    public SparseViewHolder setSubtitle(int viewId, String value) {
        return this;
    }

}
