package app.probe;

import java.util.Map;

/**
 * Splits a raw frame of an imaging mode into its parts: "b_data" (the B lines), "suffix_data"
 * (the colour, power or PW lines after them) and "miscs"; null when the frame does not fit.
 */
public interface SystemInfo {
    Map<String, Object> parse(byte[] frame, String mode);
}
