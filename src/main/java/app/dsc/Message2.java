package app.dsc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One frame or packet from the probe: header fields, the time it was made and its payloads keyed by
 * name ("b_data", "color_data", "power_data", "pw_data", "miscs", ...).
 */
public class Message2 {
    public Date date;
    public String type;
    public String id;
    public String source;
    public String target;
    public Map<String, Object> data = new HashMap<>();

    public String name;
    public String baseName;
    public String deviceName;
    public String deviceId;
    public String hostName;
    public String sessionKey;
    public String probeId;
    public String probeName;
    public String probeModel;
    public String probeLabel;
    public String serialNumber;
    public String transducerName;
    public String typeName;
    public String beamLabel;
    public String beamSetupId;
    public String modeName;
    public String setupName;
    /** Count of frames the probe's reader completed, written by ColorParams. */
    public int frameIndex;
}
