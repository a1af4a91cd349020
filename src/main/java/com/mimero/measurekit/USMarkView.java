/*
 * A view that draws entirely through its MarkLayer renderer, while static fields hold mark bitmaps
 * and the last size reported by any instance. setRenderer swaps the renderer and redraws.
 */
package com.mimero.measurekit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.measure.ArrowLine;
import app.measure.MarkLayer;
import app.measure.MeasureItem;
import app.measure.TextAnnotation;

public class USMarkView extends View {
	/**
	 * Shared by every instance; getBitmap indexes these arrays directly, so they must be set
	 * before it is called.
	 */
	public static Bitmap[] normalMarks = null;    //正常情况下的图片
	public static Bitmap[] highlightMarks = null;//选中情况下的图片
    /**
     * Overwritten by whichever instance's size changed most recently.
     */
    public static int viewWidth = 0;
    public static int viewHeight = 0;

	public MarkLayer renderer = new MarkLayer();
	public MeasureItem topLabels = null;
	public MeasureItem bottomLabels = null;
	public TextAnnotation topMarks = null;
	public TextAnnotation bottomMarks = null;
	public ArrowLine leftScale = null;
	public ArrowLine rightScale = null;
	
	public static Bitmap getBitmap(int index, boolean highlight) {
		if (highlight) {
			return highlightMarks[index];
		} else {
			return normalMarks[index];
		}
	}
	
	public static void setNormalMarks(Bitmap[] marks) {
		normalMarks = marks;
	}
	
	public static void setHighlightMarks(Bitmap[] marks) {
		highlightMarks = marks;
	}

	/**
	 * Recycles each non-null bitmap not yet recycled and then nulls both arrays, so the setters
	 * must run again before any later getBitmap call.
	 */
	public static void recycleMarks() {
		if (null!=normalMarks) {
			for (Bitmap bitmap:normalMarks) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			normalMarks = null;
		}
		if (null!=highlightMarks) {
			for (Bitmap bitmap:highlightMarks) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			highlightMarks = null;
		}
	}
	
	public USMarkView(Context context) {
		super(context);
	}

	public USMarkView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public USMarkView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Clears the four cached label and mark fields but keeps leftScale and rightScale, then
	 * invalidates so onDraw uses the new renderer.
	 */
	public void setRenderer(MarkLayer _renderer) {
		renderer = _renderer;
		topLabels = null;
		bottomLabels = null;
		topMarks = null;
		bottomMarks = null;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		renderer.draw(canvas);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}
}
