package app.probe;

/**
 * A scan preset's parameters, in blocks a device fills (each with its flag set), and the preset
 * built from them: its settings chain. The base block gives the frame geometry and the zoom
 * levels; the blocks a preset leaves unset add nothing.
 */
public class PipelineConfig {
    /** The modes a preset offers, B first. */
    public static final String[] MODES = {DeviceBase.ImageMode.MODE_B.toString(), DeviceBase.ImageMode.MODE_BM.toString(),
            DeviceBase.ImageMode.MODE_BC.toString(), DeviceBase.ImageMode.MODE_BP.toString(), DeviceBase.ImageMode.MODE_BD.toString()};

    /** The frame geometry and the four zoom levels. */
    public static class BaseParams {
        public float fovDegrees, fovRadians;
        public boolean useDynamic;
        /** Lines of a frame, and the samples of each line. */
        public int lineSamples, lineCount;
        /** Per zoom level: the sample rate, the table size, the depth in mm and the rate divider. */
        public float[] frequencies = new float[4];
        public int[] tableSizes = new int[4];
        public int[] depthLimits = new int[4];
        public int[] frameRates = new int[4];
        public float maxFrequency;
        /** The grey map. */
        public int[] tables;
    }

    public static class AdaptiveParams {
        public int mode, count, step, rounds;
        public float[][] thresholds = new float[8][4];
        public float[][] limits = new float[8][4];
        public float gain, decay;
        public int[] offsets = new int[16];
    }

    public static class TimingParams {
        public int period, phases, pulseWidth, burst, sampleWindow, depth, stride, passes, taps, shift, repeats,
                groups, bins, levels, maxIndex;
        public float scale, ratio;
        public float[] delays = new float[16];
        public float[] timing = new float[16];
        public int[] pulseFreqs = new int[16];
        public int[] phaseOffsets = new int[16];
        public int[] bands = new int[16];
        public int[] offsets = new int[16];
        public int[] weights = new int[16];
        public boolean fast, smooth;
    }

    /** The wide geometry of B and BM: their frames have lineSamples lines. */
    public static class SampleParams {
        public int lineSamples, blockWidth, blockHeight, gateWidth, gateHeight;
    }

    public BaseParams baseParams;
    public boolean hasBaseParams;
    public AdaptiveParams adaptiveParams;
    public boolean hasAdaptiveParams;
    public TimingParams timingParams;
    public boolean hasTimingParams;
    public SampleParams sampleParams;
    public boolean hasSampleParams;

    /**
     * The preset's chain: mode (the frame geometry of each mode below it), zoom, gain, grey map and
     * M line. The probe reports zoom and gain, so their B values are in use; the mode is the app's.
     */
    public ScanPreset build(String name) {
        SettingGroup chain = new SettingGroup();
        if (hasBaseParams) {
            BaseParams base = baseParams;
            float[] depths = new float[base.depthLimits.length];
            for (int i = 0; i < depths.length; i++) {
                depths[i] = base.depthLimits[i];
            }
            int bLines = hasSampleParams ? sampleParams.lineSamples : base.lineSamples;
            Properties.ModeProperty mode = new Properties.ModeProperty(MODES, true, false, MODES[0]);
            Child geometry = new Child();
            mode.addChild(geometry);
            for (String m : MODES) {
                boolean wide = m.equals(MODES[0]) || m.equals(MODES[1]);
                geometry.bind(SettingGroup.of(new Properties.BaseProperty(wide ? bLines : base.lineSamples, base.lineCount, 0, 0)), m);
            }
            chain.add(mode);
            chain.add(new Properties.ZoomProperty(depths.length, base.frequencies, base.tableSizes, depths, true, true, 0));
            chain.add(new Properties.GainProperty(0, 100, true, true, 50));
            chain.add(new Properties.GrayMapProperty(base.tables));
            chain.add(new Properties.BmLineProperty(bLines / 2));
        }
        return new ScanPreset(name, chain);
    }
}
