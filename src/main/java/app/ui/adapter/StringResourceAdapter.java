/*
 * Lists string resources named by key and shows each key's resource text. For keys starting with
 * "Users", a non-empty edited text stored in PreferenceStore under "edit_" plus the key is shown
 * instead. Taps report position, key and label to an ItemActionListener; rows for "Users" keys
 * also report long presses through a GestureDetector that takes over the row's touch events.
 * getItemLabel and resolveLabel apply the same lookup outside row binding.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calnozo.wirelessusg4.AppResources;

import java.util.List;

import ultrasound.PreferenceStore;

public class StringResourceAdapter extends BaseAdapter {

    public Context context;
    public List<String> keys;
    public ItemActionListener listener;

    public StringResourceAdapter(Context context, List<String> keys, ItemActionListener listener){
        this.context = context;
        this.keys = keys;
        this.listener = listener;
    }

    @Override
    public int getCount(){
        return keys.size();
    }
    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemLabel(int position){
        String key = keys.get(position);
        // getIdentifier returns 0 for a key with no string resource, and getString then throws
        // Resources.NotFoundException, so every key must name an existing string.
        int id = context.getResources().getIdentifier(key,"string",context.getPackageName());
        String label = context.getResources().getString(id);

        // fetch modified string
        if (key.startsWith("Users")) {
            PreferenceStore prefs = PreferenceStore.getInstance(null);
            String modified = prefs.getString("edit_"+key,"");
            if (!modified.isEmpty()) {
                return modified;
            }
        }
        return label;
    }

    public String resolveLabel(String key){
        String label;
        // Unlike getItemLabel, a null or empty key gives an empty label instead of a failed
        // resource lookup.
        if (key != null && !key.isEmpty()) {
            int id = context.getResources().getIdentifier(key,"string", context.getPackageName());
            label = context.getResources().getString(id);
        } else {
            return "";
        }

        // fetch modified string
        if (key.startsWith("Users")) {
            PreferenceStore prefs = PreferenceStore.getInstance(null);
            String modified = prefs.getString("edit_"+key,"");
            if (!modified.isEmpty()) {
                return modified;
            }
        }
        return label;
    }

    @Override
    public View getView(final int position, View view, ViewGroup container) {

        TextViewHolder holder;
        if (view == null) {
            holder = new TextViewHolder();
            view = View.inflate(context, AppResources.LayoutIds.stringItem, null);

            holder.labelView = view.findViewById(AppResources.ViewIds.textLabel);

            view.setTag(holder);
        } else {
            holder = (TextViewHolder) view.getTag();
        }

        final String key = keys.get(position);

        // set text label
        int id = context.getResources().getIdentifier(key,"string",context.getPackageName());
        String label = context.getResources().getString(id);
        holder.labelView.setText(label);

        if (key.startsWith("Users")) {
            // fetch modified string
            PreferenceStore prefs = PreferenceStore.getInstance(null);
            String modified = prefs.getString("edit_"+key,"");
            if (!modified.isEmpty()) {
                label = modified;
            }
            holder.labelView.setText(label);

            view.setClickable(true);
            view.setLongClickable(true);

            // A new detector is made on each bind, so a recycled row reports the position, key and
            // label of the item it now shows.
            final GestureDetector detector = new GestureDetector(context,new TapGestureListener(position,key,label));
            // Returning true consumes every touch event, so a click listener left on a recycled
            // row from the other branch never fires; the detector alone raises taps and long
            // presses.
            final View.OnTouchListener touchListener = (v, event) -> {
                detector.onTouchEvent(event);
                return true;
            };

            view.setOnTouchListener(touchListener);
        } else {
            // Removes a touch listener left from a "Users" row this view showed before, which
            // would otherwise swallow the taps.
            view.setOnTouchListener(null);
            // label may be reassigned above, so the anonymous class needs this effectively final
            // copy.
            final String finalLabel = label;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position,key, finalLabel);
                    }
                }
            });
        }


        return view;
    }

    public class TextViewHolder {
        public TextView labelView;
    }

    /**
     * Carries the row's values captured at bind time and forwards single taps and long presses to
     * the adapter's listener when one is set.
     */
    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        public int position;
        public String key;
        public String label;

        public TapGestureListener(int position,String key, String label){
            this.position = position;
            this.key = key;
            this.label = label;
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            if (listener != null) {
                listener.onItemLongClick(position,key, label);
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent e) {
            if (listener != null) {
                listener.onItemClick(position,key, label);
            }
            return super.onSingleTapUp(e);
        }

    }

    public static ItemActionListener getListener(StringResourceAdapter adapter){
        return adapter.listener;
    }

    public interface ItemActionListener{
        void onItemClick(int position, String key, String label);
        void onItemLongClick(int position, String key, String label);
    }

}
