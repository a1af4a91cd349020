// Stands in for Material Components' back-animation helper (MaterialBackAnimationHelper), which
// no registry here serves: it keeps the view, the animation durations and the back event in
// progress, and eases the raw back progress.
package app.animation;

import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.activity.BackEventCompat;

public abstract class BackAnimationHelper<V extends View> {
    public final V view;
    /** Slide-out duration at progress 0 and at progress 1, and the reset duration, in ms. */
    public final long hideDurationStart = 300;
    public final long hideDurationEnd = 150;
    public final long resetDuration = 100;

    private final PathInterpolator progressInterpolator = new PathInterpolator(0.1f, 0.1f, 0f, 1f);
    private BackEventCompat backEvent;

    public BackAnimationHelper(V view) {
        this.view = view;
    }

    public float interpolateProgress(float progress) {
        return progressInterpolator.getInterpolation(progress);
    }

    public void startBackEvent(BackEventCompat backEvent) {
        this.backEvent = backEvent;
    }

    /** Keeps the new event; returns the one before it, null when no back gesture was started. */
    public BackEventCompat updateBackEvent(BackEventCompat backEvent) {
        BackEventCompat last = this.backEvent;
        this.backEvent = backEvent;
        return last;
    }

    /** Ends the gesture; returns its last event, null when none was in progress. */
    public BackEventCompat consumeBackEvent() {
        BackEventCompat last = this.backEvent;
        this.backEvent = null;
        return last;
    }
}
