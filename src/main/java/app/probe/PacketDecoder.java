package app.probe;

import app.dsc.BData;
import app.dsc.ColorData;

/** A frame pipeline's colour stage: filters a frame's colour data against its B data. */
public interface PacketDecoder {
    ColorData apply(ColorData data, BData frame, int reference);
}
