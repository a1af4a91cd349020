/*
 * Image button that keeps firing clicks while a finger stays on it. Touch-down starts a polling
 * thread. While pressed is set and that thread is still the current pollThread, it posts a message
 * on every tenth 15 ms tick, and clickHandler answers each message by calling performClick.
 * Touch-up, or any action other than down and move, clears pressed and ends the loop.
 */
package com.calnozo.wirelessusg4;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

public class USImageButton extends AppCompatImageButton implements View.OnTouchListener {
    /**
     * Written on the main thread and read by the polling thread, hence volatile.
     */
    public volatile boolean pressed = false;
    private volatile Thread pollThread;

    /**
     * Built with no Looper argument, so it handles messages on the thread that constructs the
     * button, normally the main thread. The message's what value is not checked.
     */
    public Handler clickHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            performClick();

            super.handleMessage(msg);
        }
    };

    public USImageButton(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public USImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public USImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    // While held down, repeats a click roughly every 150 ms
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                pressed = false;
                break;
            case MotionEvent.ACTION_DOWN:
                pressed = true;

                Thread mThread = new Thread() {

                    @Override
                    public void run() {
                        int delayCount = 0;
                        // Comparing with pollThread ends an older loop once a newer press has
                        // replaced it, so only one thread sends clicks.
                        while (pressed && pollThread == this) {
                            try {
                                Thread.sleep(15);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            delayCount++;
                            // Fires at ticks 9, 19, 29 and so on. The first repeat comes after
                            // about 135 ms of sleeping, then one follows every 150 ms.
                            if (delayCount % 10 == 9) {
                                android.os.Message m = new android.os.Message();
                                m.what = 0x1000;
                                clickHandler.sendMessage(m);
                            }
                        }
                        super.run();
                    }

                };
                pollThread = mThread;
                mThread.start();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                pressed = false;
                break;
        }
        // Returning false passes the touch on to the normal handling as well, so an ordinary tap
        // still produces its usual click.
        return false;
    }
}
