package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's receive side: what the transport delivers is written here under its key ("socket"),
 * and the observer hears each update as {"state": ..., "raw": frame}. This base, the USB devices',
 * has no framing of its own: each write is one frame, its state the last status edge's. A
 * device's curve corrects the gain its status reports.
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
    /** The probe's state as its status edges ("socket_data", 5A A5 02 live, 5A A5 01 frozen) tell it. */
    public Map<String, Object> state = new HashMap<>();

    public void write(byte[] data, String key) {
        if (observer != null && data != null) {
            Map<String, Object> update = new HashMap<>();
            if ("socket_data".equals(key)) {
                if (data.length > 2 && data[0] == 0x5A && data[1] == (byte) 0xA5) {
                    state.put("live", data[2] == 0x02);
                }
            } else {
                update.put("raw", data);
            }
            update.put("state", state);
            observer.update(update);
        }
    }
}
