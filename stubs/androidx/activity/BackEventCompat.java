// Replacement for androidx.activity.BackEventCompat (an AAR no registry here serves):
// a predictive-back event: how far the swipe has gone and from which edge.
package androidx.activity;

public class BackEventCompat {
    public static final int EDGE_LEFT = 0;
    public static final int EDGE_RIGHT = 1;

    private final float progress;
    private final int swipeEdge;

    public BackEventCompat(float progress, int swipeEdge) {
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    public float getProgress() {
        return progress;
    }

    public int getSwipeEdge() {
        return swipeEdge;
    }
}
