package app.probe;

import java.util.Map;

/**
 * A scan preset's frame pipeline: the session hands it each raw frame with the probe's state, and
 * a subclass turns the frame into an image for the session's listener. This base drops the frame.
 */
public class BaseProcessor {
    public void process(byte[] frame, Map<String, Object> state, DefaultSensor session) {
    }
}
