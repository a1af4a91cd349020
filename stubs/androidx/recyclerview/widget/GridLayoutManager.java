// Replacement for androidx.recyclerview.widget.GridLayoutManager (an AAR no registry here serves):
// how many columns the RecyclerView replacement lays its items in.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
