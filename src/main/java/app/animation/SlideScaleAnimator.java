package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.BackEventCompat;
import androidx.annotation.GravityInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.R;
import com.google.android.material.animation.AnimationUtils;

/** Logic to animate to offset and scale a view as the back progress changes. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SlideScaleAnimator extends BackAnimationHelper<View>
{
	/**
	 * Horizontal shrink distance, in pixels, used when the swipe edge differs from the gravity edge.
	 */
	public final float offsetLeft;

	/**
	 * Horizontal growth distance, in pixels, used when the swipe edge matches the gravity edge.
	 */
	public final float offsetRight;

	/**
	 * Vertical shrink distance, in pixels.
	 */
	public final float offsetVertical;


	/**
	 * All three offsets are read once here, so later changes to the view's resources are not
	 * picked up.
	 */
	public SlideScaleAnimator(@NonNull View view)
	{
		super(view);
		Resources res = view.getResources();
		offsetLeft = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
		offsetRight = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
		offsetVertical = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
	}


	public void scaleInAll()
	{
		// There is nothing to reset unless consumeBackEvent returns a non-null event.
		if (super.consumeBackEvent() == null) {return;}
		AnimatorSet anim = new AnimatorSet();
		anim.playTogether(
				ObjectAnimator.ofFloat(view, View.SCALE_X, 1),
				ObjectAnimator.ofFloat(view, View.SCALE_Y, 1));
		if (view instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				View child = parent.getChildAt(i);
				// Only the children's vertical scale is animated back here. Their horizontal scale
				// is left as applyProgress last set it.
				anim.playTogether(
						ObjectAnimator.ofFloat(child, View.SCALE_Y, 1));
			}
		}
		anim.setDuration(resetDuration);
		anim.start();
	}


	public final boolean hasGravity(@GravityInt int gravity, @GravityInt int value)
	{
		// Every bit of value must appear in the resolved gravity, not just one of them.
		return (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(view)) & value) == value;
	}


	/**
	 * Animates the slide-out when back is committed.
	 *
	 * @param gravity A gravity value used to decide if a predictive
	 *                back animation should animate from the left of the view or the right.
	 * @param listener An animation listener to track the progress of the animation.
	 * @param updateListener An animator update listener to track the progress of the animation.
	 */
	public void slideOut(
			@NonNull BackEventCompat backEvent,
			@GravityInt int gravity,
			@Nullable Animator.AnimatorListener listener,
			@Nullable ValueAnimator.AnimatorUpdateListener updateListener)
	{

		// Slide the view out horizontally towards its gravity edge, past its margin.
		boolean started = backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;
		boolean left = hasGravity(gravity, Gravity.LEFT);
		int marginEdge = getMarginFor(left);
		// The slide distance is the scaled width plus the margin on that side. For example, width
		// 400, scaleX 0.9 and margin 16 give 376 px, which is negated for left gravity.
		float translation = view.getWidth() * view.getScaleX() + marginEdge;
		translation = left ? -translation : translation;

		ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, translation);

		if (updateListener != null)
		{
			anim.addUpdateListener(updateListener);
		}

		anim.setInterpolator(new FastOutSlowInInterpolator());
		long duration = AnimationUtils.lerp(hideDurationStart, hideDurationEnd, backEvent.getProgress());
		anim.setDuration(duration);
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Reset view values back to their initial states and properties.
				view.setTranslationX(0);
				// After the slide, progress 0 is applied with the same edge and gravity, which
				// puts the scales back to their starting values.
				applyProgress(0, started, gravity);
			}
		});
		if (listener != null)
		{
			anim.addListener(listener);
		}

		anim.start();
	}


	public final int getMarginFor(boolean left)
	{
		int margin = 0;
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if (params instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
			// This stays 0 when the layout params carry no margins.
			margin = left ? marginParams.leftMargin : marginParams.rightMargin;
		}

		return margin;
	}


	/**
	 * Called when a back gesture starts.
	 *
	 * @param backEvent The {@link BackEventCompat} object.
	 */
	public void onBackStarted(@NonNull BackEventCompat backEvent)
	{
		super.startBackEvent(backEvent);
	}


	/**
	 * Apply the updated progress on the view. The view is anchored at the edge of its gravity.
	 *
	 * @param progress Progress of the current swipe, between [0, 1].
	 * @param swipingLeft True if the swipe started from the left edge.
	 * @param gravity A gravity value used to decide at which edge the view is anchored.
	 */
	@VisibleForTesting
	public void applyProgress(float progress, boolean swipingLeft, @GravityInt int gravity)
	{
		progress = interpolateProgress(progress);

		// Scale horizontally by +offsetRight when the swipe edge matches the gravity edge,
		// otherwise by -offsetLeft.
		boolean left = hasGravity(gravity, Gravity.LEFT);
		// This is true when the swipe started on the same side as the gravity edge.
		boolean useListGravity = swipingLeft == left;
		final int width = view.getWidth();
		final int height = view.getHeight();
		float v;
		// This guard skips unmeasured views, so the divisions below never divide by zero. v holds
		// the height as a float.
		if (width <= 0 || (v = height) <= 0) {return;}
		// The pixel offsets become fractions of the view size. For example, offsetRight 24 on a
		// width of 400 gives 0.06.
		float ol = offsetLeft / width, or = offsetRight / width;
		float ov = offsetVertical / v;

		// Anchor the view at its gravity edge.
		view.setPivotX(left ? 0 : width);

		float scale = AnimationUtils.lerp(0, !useListGravity ? -ol : or, progress);
		view.setScaleX(1 + scale);

		float scaleY = AnimationUtils.lerp(0, ov, progress);
		view.setScaleY(1 - scaleY);
		if (view instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				View child = parent.getChildAt(i);
				// Pivots are in the child's own coordinates. width - getRight() + getWidth()
				// equals width - getLeft(), the parent's right edge, while -getLeft() and
				// -getTop() are the parent's left and top edges.
				child.setPivotX(left ? width - child.getRight() + child.getWidth() : -child.getLeft());
				child.setPivotY(-child.getTop());
				float xScale = 1;
				if (useListGravity)
				{
					xScale = 1 - scale;
				}
				// The child's vertical scale offsets the parent's, and the division is skipped
				// when 1 - scaleY is 0. For example, scale 0.06, scaleY 0.04 and xScale 0.94 give
				// 1.06 / 0.96 * 0.94 ≈ 1.038.
				float yScale = (1 - scaleY) != 0 ? (1 + scale) / (1 - scaleY) * xScale : 1.0f;
				child.setScaleX(xScale);
				child.setScaleY(yScale);
			}
		}
	}


	/**
	 * Applies the progress of the given back event to the view.
	 *
	 * @param gravity A gravity value used to decide at which edge the view is anchored.
	 */
	public void onBackCommitted(@NonNull BackEventCompat backEvent, @GravityInt int gravity)
	{
		// A commit is ignored when updateBackEvent returns null.
		if (super.updateBackEvent(backEvent) == null) {return;}
		boolean started = backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;
		applyProgress(backEvent.getProgress(), started, gravity);
	}
}
