package com.calnozo.wirelessusg4.view;

/**
 * Turns panning back on 100 ms after a second finger lifts; an interrupt skips only the wait.
 */
public class DelayedResetThread extends Thread {

    public final TouchHandler touchHandler;

    public DelayedResetThread(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void run() {
        super.run();
        try {
            sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        TouchHandler.setPanning(touchHandler, true);
    }
}
