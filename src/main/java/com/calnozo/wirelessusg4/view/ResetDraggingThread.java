/*
 * Waits 100 ms on its own thread, then sets the TouchHandler's dragging flag, so a one-finger drag
 * resumes shortly after the second finger lifts.
 */
package com.calnozo.wirelessusg4.view;

public class ResetDraggingThread extends Thread {
    public final TouchHandler handler;

    public ResetDraggingThread(TouchHandler hl) {
        super();
        this.handler = hl;
    }

    @Override
    public void run() {
        super.run();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.dragging = true;
    }
}
