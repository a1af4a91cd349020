/*
 * Holds references to the text and image views of one list row, so they are looked up only once.
 */
package app.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
    public TextView nameText;
    public TextView statusText;
    public TextView typeText;
    public TextView sizeText;
    public TextView dateText;
    public ImageView thumbnail;
    public ImageView icon;
    public ImageView checkIcon;
}
