package app.probe;

import java.util.Map;

/**
 * Splits a raw frame of an imaging mode into its parts: "b_data" (the B lines), "suffix_data"
 * (the colour, power or PW lines after them) and "miscs"; null when the frame does not fit.
 */
public interface SystemInfo {
    Map<String, Object> parse(byte[] frame, String mode);

    /** Parses a frame and keeps its parts for getImage and getRawData; false when it is no frame of the mode. */
    boolean build(byte[] frame, String mode);

    /** The B data of the frame build kept. */
    byte[] getImage();

    /** The extra rows (colour, power or PW) of the frame build kept. */
    byte[] getRawData();
}
