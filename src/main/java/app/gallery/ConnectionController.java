package app.gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of the image list popup: one picture per bitmap, in the order given. A tap on a
 * picture loads it: the callback hears onLoadStart and then onLoadComplete, or onLoadError when
 * the bitmap is no longer there (recycled).
 */
public class ConnectionController extends RecyclerView.Adapter<ConnectionController.ImageHolder> {
    public interface BitmapCallback {
        void onLoadStart(int index);

        void onLoadError(int index);

        void onLoadComplete(int index);
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public ImageHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    public final List<Bitmap> bitmaps = new ArrayList<>();
    public BitmapCallback callback;

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    /** Shows these bitmaps in place of the ones before; the list is copied. */
    public void G(List<Bitmap> list) {
        bitmaps.clear();
        bitmaps.addAll(list);
        notifyDataSetChanged();
    }

    /** The bitmap at index, or null past the end. */
    public Bitmap getBitmap(int index) {
        return index >= 0 && index < bitmaps.size() ? bitmaps.get(index) : null;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // Pictures of 64 dp square, with 4 dp of padding round each.
        float density = parent.getResources().getDisplayMetrics().density;
        int side = (int) (64 * density);
        int padding = (int) (4 * density);
        image.setLayoutParams(new ViewGroup.LayoutParams(side + 2 * padding, side + 2 * padding));
        image.setPadding(padding, padding, padding, padding);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ImageHolder(image);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, final int position) {
        holder.image.setImageBitmap(getBitmap(position));
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    /** Tells the callback that the bitmap at index is taken, or that it is gone. */
    public void load(int index) {
        if (callback == null) {
            return;
        }
        callback.onLoadStart(index);
        Bitmap bitmap = getBitmap(index);
        if (bitmap == null || bitmap.isRecycled()) {
            callback.onLoadError(index);
        } else {
            callback.onLoadComplete(index);
        }
    }
}
