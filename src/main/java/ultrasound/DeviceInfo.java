package ultrasound;

/**
 * Descriptor of an ultrasound probe: its scan geometry and flow parameters (the imaging and
 * transmit ones are ProbeSettings'), the imaging levels chosen for it, and the parts of its
 * session. Each level is an index into the tables
 * of scanParams; the getters read the tables at the current index.
 */
public class DeviceInfo extends ProbeSettings {

    /**
     * Scan geometry: sample and line counts, the depth, limit and filter tables per depth step.
     */
    public static class ScanParams {
        public float beginX;
        public float endX;
        public boolean linear;
        public int samples = 128;
        public int lines = 128;
        public int[] depths = new int[4];
        public int[] limits = new int[4];
        public int[] filters = new int[4];
        public Calibration hpf;
        /** Sampling rate of the receive data, in Hz. */
        public float sos = 4.0E7f;
    }

    /**
     * Colour flow and spectral (PW) parameters.
     */
    public static class FlowParams {
        public int title;
        public int numModes;
        public int[] gainChannel = new int[4];
        public int cfmPriBytes;
        public int tissueEnergyBytes;
        public int cfmWeightBytes;
        public int cfmPackBytes;
        public int cfmPacks;
        public int cfmFrameInterval;
        public int[] cfmKaiserIndex = new int[4];
        public float cfmGp;
        public int tissueEnergyCount;
        public int spectraLines;
        public int[] spectraOffsets = new int[5];
        public boolean hasDoppler;
        public int vbwNumModes;
        public int[] vbwGainChannel = new int[4];
        public int vbwNumKernels;
        public int[] vbwQfs = new int[4];
        public float vbwGp;
        public int vbwEnergyCount;
        public int vbwSpectraLines;
        public int[] vbwSpectraOffsets = new int[5];
        public int vbwSpectraPnumCount;
        public int[] vbwPnum = new int[3];
        public boolean hasVbwSpectra;
    }

    /** Depth range per depth step, and the frame rates at high and normal line density. */
    public static class Timing {
        public float[] depths = new float[4];
        public int highRate = 30;
        public int normalRate = 20;
    }

    public static class Features {
        public boolean colorSupported;
        public boolean pwSupported;
    }

    public static class QInfo {
        public boolean enabled;
        public boolean extendedEnabled;
    }

    public ScanParams scanParams = new ScanParams();
    public FlowParams flowParams = new FlowParams();
    public Features features = new Features();
    public QInfo qInfo = new QInfo();
    public Timing timing = new Timing();
    /** Steering angle in degrees of each steering code. */
    public int[] steerAngles = {0, 7, 12, 16, 20, 25, 30, 35};

    public int rangeStart;
    public int rangeEnd;
    public int rangeCenter;

    public boolean steerable;
    public boolean harmonicEnabled;
    public boolean colorEnabled;
    public int frameRate = 30;
    public int lineDensity;
    public int baseFrequency;
    public int depthIndex;
    public int gainIndex;
    public int focusIndex;
    public int zoomIndex;
    public int prfIndex;
    public int wallFilterIndex;
    public int steerIndex;
    public int packetSize;
    public int colorGainIndex;
    public int persistence;
    public int frequencyIndex;
    public int pulseCount;
    public int pulseWidth;
    public int transmitVoltage;
    public int scanMode;
    public int dynamicRangeIndex;
    public int harmonicIndex;

    public FrameReader frameReader;
    public BlockTransform blockTransform;
    public ColorFlowFilter colorFlowFilter;
    public Modulator modulator;

    public DeviceInfo() {
    }

    public DeviceInfo(String name) {
        super(name);
    }

    /**
     * A new descriptor built from the same name; subclasses that hold a selection copy it too.
     */
    public DeviceInfo copy() {
        return new DeviceInfo(name);
    }

    /**
     * Resets the levels, then reads the stored receive range around the middle sample.
     */
    public void applyDefaults() {
        depthIndex = 0;
        gainIndex = 0;
        focusIndex = 0;
        zoomIndex = 0;
        rangeStart = scanParams.samples / 2 - 30;
        rangeEnd = scanParams.samples / 2 + 30;
        rangeCenter = scanParams.samples / 2;
    }

    /** Preference keys of the receive range, one set per probe name. */
    public String startKey() {
        return name + "_rangeStart";
    }

    public String endKey() {
        return name + "_rangeEnd";
    }

    public String centerKey() {
        return name + "_rangeCenter";
    }

    public void setSteerable(boolean steerable) {
        this.steerable = steerable;
    }

    @Override
    public boolean hasColorFlow() {
        return features.colorSupported;
    }

    public boolean isMultiMode() {
        return false;
    }

    public Device getLinkedDevice() {
        return null;
    }

    // Parts of the session, made once per descriptor.

    public FrameReader createFrameReader() {
        return new FrameReader();
    }

    public BlockTransform createBlockTransform() {
        return new BlockTransform();
    }

    public ColorFlowFilter createColorFlowFilter() {
        return new ColorFlowFilter();
    }

    public ScanConverter createScanConverter() {
        return new ScanConverter();
    }

    public FrameReader getFrameReader() {
        if (frameReader == null) {
            frameReader = createFrameReader();
        }
        return frameReader;
    }

    public BlockTransform getBlockTransform() {
        if (blockTransform == null && usesBlockTransform()) {
            blockTransform = createBlockTransform();
        }
        return blockTransform;
    }

    public ColorFlowFilter getColorFlowFilter() {
        if (colorFlowFilter == null) {
            colorFlowFilter = createColorFlowFilter();
        }
        return colorFlowFilter;
    }

    public Modulator getModulator() {
        if (modulator == null) {
            modulator = new Modulator();
        }
        return modulator;
    }

    // What the probe supports.

    public boolean isPaSupported() {
        return false;
    }

    public boolean isHarmonicSupported() {
        return false;
    }

    public boolean isDopplerSupported() {
        return flowParams.hasDoppler;
    }

    public boolean isLinear() {
        return scanParams.linear;
    }

    /** A head whose descriptor sets its lines has a probe on it. */
    public boolean hasProbe() {
        return scanParams.lines > 0;
    }

    public boolean hasFlowAngle() {
        return false;
    }

    public boolean usesBlockTransform() {
        return true;
    }

    // Geometry.

    public int getElementCount() {
        return imagingParams.elementCount;
    }

    public int getLineCount() {
        return scanParams.lines;
    }

    public int getLineCountAt(int depth) {
        return scanParams.lines;
    }

    @Override
    public int getSampleCount() {
        return scanParams.samples;
    }

    public float getSoundSpeed() {
        return ScanConverter.SOUND_SPEED;
    }

    /**
     * Seconds between two samples at depth step index: the step's decimation (scanParams.filters)
     * over the sampling rate.
     */
    public float getTiming(int index) {
        return scanParams.filters[index] / scanParams.sos;
    }

    /** Scan angle (convex) or width (linear) between the first and last line. */
    public float getScanAngle() {
        return scanParams.endX - scanParams.beginX;
    }

    public float getRadius() {
        return imagingParams.range;
    }

    public float getPitch() {
        return getScanAngle() / Math.max(1, imagingParams.elementCount - 1);
    }

    public float getLineAngle(int line) {
        return scanParams.beginX + getScanAngle() * line / Math.max(1, scanParams.lines - 1);
    }

    public int getDepthAt(int index) {
        return scanParams.depths[index];
    }

    public float getDepthMm(int index) {
        return scanParams.depths[index] * getTiming(index) * getSoundSpeed() / 2.0f * 1000.0f;
    }

    public float getPixelSize(int depthIndex, int height) {
        return getDepthMm(depthIndex) / Math.max(1, height);
    }

    public int getDepthMin() {
        return 0;
    }

    public int getDepthMax() {
        return scanParams.depths.length - 1;
    }

    public int getDepthStep() {
        return 1;
    }

    public int getFocusCount() {
        return imagingParams.numTe;
    }

    public int getFocusDepthAt(int index) {
        return imagingParams.tes[depthIndex][index];
    }

    public int getFrequencyAt(int index) {
        return scanParams.filters[index];
    }

    public float getFrequencyMhz(int index) {
        return getFrequencyAt(index) / 10.0f;
    }

    public int getBaseFrequency() {
        return baseFrequency;
    }

    public void setBaseFrequency(int frequency) {
        baseFrequency = frequency;
    }

    public int getHarmonicFrequency() {
        return baseFrequency * 2;
    }

    public int getGainMin() {
        return 0;
    }

    public int getGainMax() {
        return 100;
    }

    public int getGainStep() {
        return 2;
    }

    public int getGainAt(int index) {
        return scanParams.limits[index];
    }

    public int getZoomMin() {
        return 0;
    }

    public int getZoomMax() {
        return scanParams.depths.length - 1;
    }

    public int getLevelForCode(byte code) {
        return code & 3;
    }

    public int getDefaultLevel() {
        return 2;
    }

    public int getAmpMode() {
        return 0;
    }

    public int getProbeCode() {
        return modeCode;
    }

    // Colour and Doppler tables.

    public int getPrfCount() {
        return flowParams.numModes;
    }

    public int getWallFilterCount() {
        return flowParams.vbwNumKernels;
    }

    public int getSteerCount() {
        return flowParams.spectraLines;
    }

    public int getSteerAngle() {
        return flowParams.spectraOffsets[steerIndex];
    }

    /** The angle of a steering code; only its low three bits count. */
    public float getSteerAngle(byte code) {
        return steerAngles[code & 7];
    }

    public int getColorGain() {
        return flowParams.gainChannel[colorGainIndex];
    }

    public int getColorGainMax() {
        return flowParams.gainChannel.length - 1;
    }

    public ProbeSettings.ImagingParams getImagingParams(int code) {
        return imaging;
    }

    // Levels.

    public int getDepthIndex() {
        return depthIndex;
    }

    public void setDepthIndex(int index) {
        depthIndex = index;
    }

    public int getGainIndex() {
        return gainIndex;
    }

    public void setGainIndex(int index) {
        gainIndex = index;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int index) {
        focusIndex = index;
    }

    public void setZoomIndex(int index) {
        zoomIndex = index;
    }

    public int getPrfIndex() {
        return prfIndex;
    }

    public void setPrfIndex(int index) {
        prfIndex = index;
    }

    public int getWallFilterIndex() {
        return wallFilterIndex;
    }

    public void setWallFilterIndex(int index) {
        wallFilterIndex = index;
    }

    public void setSteerIndex(int index) {
        steerIndex = index;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int size) {
        packetSize = size;
    }

    public void setColorGainIndex(int index) {
        colorGainIndex = index;
    }

    public int getPersistence() {
        return persistence;
    }

    public void setPersistence(int persistence) {
        this.persistence = persistence;
    }

    public void setFrequencyIndex(int index) {
        frequencyIndex = index;
    }

    public int getPulseCount() {
        return pulseCount;
    }

    public void setPulseCount(int count) {
        pulseCount = count;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public void setPulseWidth(int width) {
        pulseWidth = width;
    }

    public int getTransmitVoltage() {
        return transmitVoltage;
    }

    public void setTransmitVoltage(int voltage) {
        transmitVoltage = voltage;
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int mode) {
        scanMode = mode;
    }

    public int getDynamicRangeLevel() {
        return dynamicRangeIndex;
    }

    public void setDynamicRangeIndex(int index) {
        dynamicRangeIndex = index;
    }

    public void setHarmonicIndex(int index) {
        harmonicIndex = index;
    }

    public void setHarmonicEnabled(boolean enabled) {
        harmonicEnabled = enabled;
    }

    public void setColorEnabled(boolean enabled) {
        colorEnabled = enabled;
    }

    public void setLineDensity(int density) {
        lineDensity = density;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int rate) {
        frameRate = rate;
    }
}
