package ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A probe model as DeviceHub builds it from a device id such as "SL-3 0001": its names, the imaging
 * parameters its descriptor sets, the exam presets, the gain and zoom in use, and the session it
 * creates.
 */
public class ProbeSettings extends Device {

    /** The device id the probe announced, e.g. "SL-3 0001". */
    public String prefix = "";
    /** The model part of the id, e.g. "SL-3". */
    public String modelName = "";
    public int modeCode = 0;
    public int modeIndex = 0;

    public ProbeInfo info;
    public JSONObject presets = new JSONObject();
    public int gain = 60;
    public int zoom = 2;

    /**
     * What the UDP status packet of type 0x00 tells of the probe.
     */
    public static class ProbeInfo {
        public int type, power, boost, pushMode;
        public String id, label, deviceId, deviceName;
    }

    /**
     * The descriptors write these in their constructors. Arrays are per zoom level 0..3; several
     * descriptors name one table differently, so those names share one array.
     */
    public static class ImagingParams {
        public float pulseRate, maxRate, sampleRate, frequency, maxValue, maxLimit, range;
        public float angle, arcAngle, sectorAngle, angleLimit, maxAngle, angleRange;
        public float width, depth, maxDepth, offset, scale, gate, scanWidth, scanHeight;
        public boolean linear, enabled, inverted;
        public int lineCount, elementCount, sampleCount, pointsPerLine, gainLimit;
        public int height, widthPx, heightPx;
        public int numModes, numTe, numDefaultTe, defaultMode;
        public Calibration calibration, pitch;

        /** Samples per line. */
        public int[] zoomSamples = new int[4];
        public int[] focusSamples = zoomSamples, sampleCounts = zoomSamples, lineWidths = zoomSamples,
                gains = zoomSamples, sizeX = zoomSamples;
        /** Image depth. */
        public int[] zoomDepths = new int[4];
        public int[] focusDepths = zoomDepths, periods = zoomDepths, gainSteps = zoomDepths;
        /** Zoom factor. */
        public int[] zoomFactors = new int[4];
        public int[] depthLevels = zoomFactors, minPeriods = zoomFactors, steps = zoomFactors,
                depthSteps = zoomFactors, lowLevels = zoomFactors;

        public int[] volumeSteps = new int[4];
        public float[] depths = new float[4];
        public float[] pixelSizes = new float[4];
        public int[] defaultOffs = new int[4];
        public int[][] tes = new int[4][2];
        public int[][] defaultTes = new int[4][2];

        public float getMaxGain(int level) {
            return zoomDepths[level];
        }
    }

    public ProbeSettings() {
    }

    public ProbeSettings(String name) {
        this.name = name;
        this.prefix = name;
        int space = name.indexOf(' ');
        this.modelName = space > 0 ? name.substring(0, space) : name;
    }

    /**
     * The family code, e.g. "WHP", kept as the base name frames carry.
     */
    public void setPrefix(String prefix) {
        this.baseName = prefix;
    }

    public String getName() {
        return name;
    }

    /**
     * Exam presets as {'exam':{'gain':g,'zoom':z},...}; text that does not parse leaves none.
     */
    public void loadPresets(String json) {
        try {
            presets = new JSONObject(json);
        } catch (JSONException e) {
            presets = new JSONObject();
            e.printStackTrace();
        }
    }

    public void setInfo(ProbeInfo info) {
        this.info = info;
    }

    /**
     * The B-mode Wi-Fi session: 5A A5 commands and line packets over DeviceConnection.
     */
    public ScanDevice createView() {
        ScanControl session = new ScanControl();
        session.settings = this;
        session.frameReader = new FrameReader(imaging.lineCount, 0);
        session.setDepth(imaging.lineCount / 2);
        return session;
    }

    /**
     * Whether the probe images colour flow; the B-mode probes described here do not.
     */
    public boolean hasColorFlow() {
        return false;
    }

    public int getModeIndex() {
        return modeIndex;
    }

    public int getSampleCount() {
        return imaging.sampleCount;
    }

    public int getRatio(int level) {
        return imaging.zoomFactors[level];
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getGainLevel() {
        return gain;
    }

    public int getZoomLevel() {
        return zoom;
    }
}
