package app.probe;

import java.util.Arrays;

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
        public float[] depthLimits = new float[4];
        public int[] frameRates = new int[4];
        public float maxFrequency;
        /** The grey map: TableBuilder's, or 256 entries copied in. */
        public int[] tables = new int[256];
        /** A linear array's width in mm. */
        public float width;
    }

    /**
     * The imaging block: count columns of B focus depths per focus position (thresholds), step
     * columns of a second table (limits), the centre frequencies without and with harmonic
     * imaging in MHz (gain, decay), and rounds compound steer angles (offsets).
     */
    public static class AdaptiveParams {
        public int mode, count, step, rounds;
        public float[][] thresholds = new float[8][4];
        public float[][] limits = new float[8][4];
        public float gain, decay;
        public int[] offsets = new int[16];
    }

    /**
     * The colour and PW block. Colour: phases focus depths (delays), packet size (pulseWidth),
     * the box's half width in lines (burst), its middle and half height in samples (sampleWindow,
     * stride), its least width (depth), passes PRFs in Hz (pulseFreqs), the centre frequency in
     * MHz (scale), the wall filter's taps and shift steer angles (phaseOffsets). PW: repeats focus
     * depths (timing), groups PRFs (bands), the gate's length in samples (bins), the centre
     * frequency (ratio) and levels steer angles (offsets). Then maxIndex weights, and whether the
     * colour and PW beams steer (fast, smooth).
     */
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
     * M line, the colour and PW nodes of the Doppler block, and the imaging nodes (dynamic range,
     * harmonic, focus, compound, VGAIN, enhancement). The probe reports zoom and gain, so their B
     * values are in use; the mode is the app's.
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
            // The probe's access-point setting, which ProbeCommandBuilder sends when it changes.
            chain.add(new Properties.ApProperty(false, 0));
            if (hasTimingParams) {
                addDoppler(chain, timingParams, base.lineSamples, base.lineCount, base.depthLimits[0]);
            }
        }
        if (hasAdaptiveParams) {
            AdaptiveParams a = adaptiveParams;
            chain.add(new ImagingSettings.DynamicRangeSetting(30, 90, true, true, 60));
            chain.add(new ImagingSettings.HarmonicSetting(a.gain, a.decay, true, true, false));
            chain.add(new ImagingSettings.FocusSetting(rows(a.thresholds, 4, a.count), 4, a.count, true, true, 0));
            chain.add(new ImagingSettings.CompoundSetting(Arrays.copyOf(a.offsets, a.rounds), true, true, false));
            int[] vgain = new int[8];
            Arrays.fill(vgain, 128);
            chain.add(new ImagingSettings.GainSetting(128, 0, 255, 1, true, true, vgain));
            chain.add(new ImagingSettings.ImageEnhanceSetting(0, 3, true, true, 0));
        }
        return new ScanPreset(name, chain);
    }

    /** Most lines a colour box spans: its rows of 256 half samples fill the frame's 32 extra lines. */
    public static final int BOX_LINES = 64;

    /**
     * The colour, power and PW nodes of the Doppler block, for frames of the given lines and
     * samples whose full depth is depth mm. The colour box starts in the middle (lines and depth),
     * the PW gate on the middle line, its start one of every 8th sample.
     */
    public static void addDoppler(SettingGroup chain, TimingParams t, int lines, int samples, float depth) {
        chain.add(new PulseWaveParams.ColorF0Samples(t.scale));
        chain.add(new PulseWaveParams.ColorPowerGain(0, 100, true, true, 50));
        chain.add(new PulseWaveParams.ColorPowerFocus(rows(t.delays, t.phases), 0, t.phases - 1, true, true, t.phases / 2));
        chain.add(new PulseWaveParams.ColorPowerPrf(Arrays.copyOf(t.pulseFreqs, t.passes), 0, t.passes - 1, true, true, t.passes / 2));
        chain.add(new PulseWaveParams.ColorPowerWf(0, 3, true, true, 1));
        float[] steers = new float[t.shift];
        for (int i = 0; i < steers.length; i++) {
            steers[i] = t.phaseOffsets[i];
        }
        // Depth (x) in samples, lines (y): top, bottom, first and last line.
        chain.add(new PulseWaveParams.ColorPowerQuadrangle(steers, 0, t.shift - 1, 0, lines - 1, 0, samples - 1,
                t.depth, BOX_LINES - 1, t.stride, samples + 2, true, true, 0,
                t.sampleWindow - t.stride, t.sampleWindow + t.stride, lines / 2 - t.burst, lines / 2 + t.burst - 1));

        chain.add(new PulseWaveParams.F0Samples(t.ratio));
        int[] prfs = Arrays.copyOf(t.bands, t.groups);
        chain.add(new PulseWaveParams.Prf(prfs, 0, t.groups - 1, prfs, prfs, true, true, t.groups / 2));
        chain.add(new PulseWaveParams.Focus(rows(t.timing, t.repeats), 0, t.repeats - 1, true, true, t.repeats / 2));
        chain.add(new PulseWaveParams.Steer(Arrays.copyOf(t.offsets, t.levels), 0, t.levels - 1, true, true, 0));
        chain.add(new PulseWaveParams.Gain(0, 100, true, true, 50));
        chain.add(new PulseWaveParams.DynamicRange(30, 90, true, true, 60));
        // Gate starts every 8 samples, sent in half samples, and their depths in mm.
        int[] starts = new int[samples / 8];
        float[] depths = new float[starts.length];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = i * 4;
            depths[i] = i * 8 * depth / samples;
        }
        chain.add(new PulseWaveParams.Volume(starts, depths, 0, starts.length - 1, t.bins / 2, t.bins * 4, 0, samples,
                true, true, depth / samples, starts.length / 2, t.bins * 2, lines / 2));
        chain.add(new PulseWaveParams.Angle(0));
        chain.add(new PulseWaveParams.SingleTask());
    }

    /** The first n rows of a table, each cut to columns entries. */
    public static float[][] rows(float[][] table, int n, int columns) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = Arrays.copyOf(table[i], columns);
        }
        return rows;
    }

    /** n one-entry rows of a list of values. */
    public static float[][] rows(float[] values, int n) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = new float[]{values[i]};
        }
        return rows;
    }
}
