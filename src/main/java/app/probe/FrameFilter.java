/*
 * Single-method contract turning power data, B-mode data and a line count into power data.
 */
package app.probe;

public interface FrameFilter {

    public app.dsc.PowerData filterFrame(app.dsc.PowerData dopData, app.dsc.BData bMode, int lineCount);

}
