/*
 * Wraps a ColorFlowFilter as a PacketDecoder. apply replaces data.pixels with the filter's medoid
 * result, computed from pixelsAlt and the image in ctx, and returns the same data object.
 */
package app.probe;

import app.dsc.BData;
import app.dsc.ColorData;

public class ScanStageFactory implements PacketDecoder {

    public ColorFlowFilter options;

    public static ScanStageFactory forOptions(ColorFlowFilter options) {
        ScanStageFactory t = new ScanStageFactory();
        t.options = options;
        return t;
    }

    @Override
    public ColorData apply(ColorData data, BData ctx, int rf) {
        // options must already be set, normally through forOptions; the frame size and offsets
        // come from data and rf is passed through unchanged.
        data.pixels = this.options.processFrameMedoidWithReference(
                data.pixelsAlt,
                ctx.image,
                data.width, data.height,
                data.offsetX, data.offsetY,
                rf);
        return data;
    }
}
