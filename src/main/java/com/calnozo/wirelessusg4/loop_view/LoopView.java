package com.calnozo.wirelessusg4.loop_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import loop.LoopListener;

/**
 * A wheel picker whose items turn in a loop: the item on the centre line is the selected one and
 * the last item is followed by the first. A drag turns the wheel; on release it settles on the
 * item nearest the centre line and tells the listener its index. The item of the channel in use
 * (setChannelMode) is drawn in its own colour.
 */
public class LoopView extends View {
    public static final int VISIBLE_ITEMS = 5;
    public static final int SELECTED_COLOR = Color.BLACK;
    public static final int OTHER_COLOR = Color.GRAY;
    public static final int IN_USE_COLOR = Color.rgb(0x34, 0x9D, 0xFF);

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final List<String> items = new ArrayList<>();
    public LoopListener listener;
    public float itemHeight;
    /** The selected position, from 0. */
    public int selected;
    /** How far the drag in progress has turned the wheel, in pixels; positive towards later items. */
    public float dragOffset;
    public float lastY;
    public boolean is5g;
    /** The channel in use as a position from 1, or 0 for none. */
    public int channelPosition;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16f);
        refresh();
    }

    public void setListener(LoopListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        selected = 0;
        invalidate();
    }

    /** The text size in sp. */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
    }

    /** Lays the wheel out again for the items and text size set. */
    public void refresh() {
        itemHeight = textPaint.getTextSize() * 2f;
        requestLayout();
        invalidate();
    }

    /** The band and the position (from 1) of the channel in use. */
    public void setChannelMode(boolean is5g, int channelPosition) {
        this.is5g = is5g;
        this.channelPosition = channelPosition;
        invalidate();
    }

    /** Selects the item at position (from 0) without telling the listener. */
    public void setInitPosition(int position) {
        selected = wrap(position);
        dragOffset = 0;
        invalidate();
    }

    public int wrap(int position) {
        int n = items.size();
        return n == 0 ? 0 : ((position % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : items) {
            widest = Math.max(widest, textPaint.measureText(item));
        }
        int width = (int) (widest + itemHeight * 2);
        int height = (int) (itemHeight * VISIBLE_ITEMS);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;
        int turned = Math.round(dragOffset / itemHeight);
        float rest = dragOffset - turned * itemHeight;
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            int position = wrap(selected + turned + k);
            float y = centerY + k * itemHeight - rest;
            if (position == channelPosition - 1) {
                textPaint.setColor(IN_USE_COLOR);
            } else {
                textPaint.setColor(k == 0 ? SELECTED_COLOR : OTHER_COLOR);
            }
            textPaint.setFakeBoldText(k == 0);
            canvas.drawText(items.get(position), getWidth() / 2f, y + textOffset, textPaint);
        }
        textPaint.setColor(OTHER_COLOR);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, textPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings later items to the centre line.
                dragOffset += lastY - event.getY();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset += lastY - event.getY();
                selected = wrap(selected + Math.round(dragOffset / itemHeight));
                dragOffset = 0;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                if (listener != null && !items.isEmpty()) {
                    listener.onItemSelected(selected);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
