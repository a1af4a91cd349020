package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's receive side: what the transport delivers is written here under its key ("socket"),
 * and the observer hears each update as {"state": ..., "raw": frame}. This base has no framing of
 * its own: each write is one frame. A device's curve corrects the gain its status reports.
 */
public class SessionConfig {
    /** Hears the probe's state and frames. */
    public interface Observer {
        void update(Map<String, Object> data);
    }

    public Observer observer;
    public GainCurve gainCurve;
    /** A device's reading of the steer and compound flags its probe reports. */
    public MetricSource metricSource;

    public void write(byte[] data, String key) {
        if (observer != null && data != null) {
            Map<String, Object> update = new HashMap<>();
            update.put("raw", data);
            observer.update(update);
        }
    }
}
