package app.probe;

import app.dsc.BData;
import app.dsc.PowerData;

/**
 * Runs the color-flow engine on a single frame, passing the frame data together with
 * the reference taken from the B-mode data, and stores the result in the frame's output.
 */
public class ResponseProcessor implements FrameFilter {
    /**
     * Factory that binds the colour-flow engine used by every filterFrame call.
     */
    public static ResponseProcessor of(ColorFlowFilter engine) {
        ResponseProcessor rp = new ResponseProcessor();
        rp.engine = engine;
        return rp;
    }

    @Override
    public PowerData filterFrame(PowerData packet, BData bData, int slot) {
        // This overwrites packet.pixels and returns the same packet. The slot is passed straight
        // through to the engine.
        packet.pixels = engine.processFrameMedianWithReference(
            packet.pixelsAlt, bData.image,
            packet.width, packet.height, packet.offsetX, packet.offsetY, slot);
        return packet;
    }

    public ColorFlowFilter engine;
}
