/*
 * Waits 100 ms on its own thread, then sets the given touch handler's panning flag back to true;
 * if the sleep is interrupted, the stack trace is printed and the flag is still set.
 */
package com.calnozo.wirelessusg4.view;

public class DelayedResetThread extends Thread {

    public final ScanViewerTouchHandler touchHandler;

    public DelayedResetThread(ScanViewerTouchHandler touchHandler) {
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
        ScanViewerTouchHandler.setPanning(touchHandler, true);
    }
}
