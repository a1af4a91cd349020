/*
 * Describes a two-channel probe. The constructor derives its display name, variant and name from
 * the host string, then builds one channel with two scan presets and one with a single preset, and
 * assembles the device settings. Each configureMode method fills base, adaptive and timing
 * parameter blocks, builds a ScanPreset from them under the given key, and attaches a
 * FrameProcessor2 pipeline with its own color flow stage. buildPipeline reads the settings of
 * probes 0 and 1, so it needs the probes list filled first. createSession and createTransport
 * produce session objects, and GainMapper supplies per-code steering values.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class UxDevice extends ProbeBase {

    public UxDevice(String host) {
        // The character right after the first space becomes the variant, and the text from three
        // characters after it becomes the display suffix. For "ab X-12", index is 2, the variant
        // is 'X' and the display name is "UXH12". With no space, index is -1, so the suffix starts
        // at position 2. The host needs at least two characters after the space, or substring
        // throws.
        int index = host.indexOf(" ");
        this.displayName = ("UXH" + host.substring(index + 3)).toUpperCase();
        this.model = "UX-8HS";
        this.variant = host.charAt(index + 1);
        this.name = host;
        // The two keys differ only in the transport mode, A or B, and prefix every preset key
        // built below.
        String keyA = ProbeBase.ProbeType.PROBE_USB + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String keyB = ProbeBase.ProbeType.PROBE_USB + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        // Channel A gets the default and built-in PA presets and channel B a single default
        // preset; the order of the adds below is the order buildPipeline relies on.
        Probe chA = buildPairedChannel(keyA);
        Probe chB = buildSingleChannel(keyB);
        this.probes = new ArrayList<>();
        this.probes.add(chA);
        this.probes.add(chB);
        // This must come after probes is filled, because buildPipeline reads entries 0 and 1.
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {

        ResultNode group4 = new ObservableStates.ObservableNode(false, true, probes, 0);
        TransportConfig trans = new TransportConfig();
        group4.addChild(trans);
        SettingGroup gA = this.probes.get(0).settings;
        SettingGroup gB = this.probes.get(1).settings;
        // Each channel's settings are bound under the same transport mode name used in its key.
        trans.bind(gA, TransportConfig.TransportMode.TRANS_A.toString());
        trans.bind(gB, TransportConfig.TransportMode.TRANS_B.toString());

        ObservableStates.FlagSetting group6 = new ObservableStates.FlagSetting(true, true, false);

        // The group holds, in order, the module config with the address resolved from name, the
        // flag setting and the transport node.
        return SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(this.name)),
                group6,
                group4
        );

    }

    @Override
    public DefaultSensor createSession(Source connection) {

        // Each session gets a fresh settings tree from buildPipeline rather than sharing
        // this.settings.
        ProbeSession pro = new ProbeSession(connection);
        pro.setStore(SessionFactory.create(buildPipeline()));

        SessionConfig info = BuilderFactory.create();
        info.gainCurve = new GainMapper();

        pro.setChannel(info);
        // The session keeps a reference back to this device.
        pro.state = this;
        return pro;
    }


    @Override
    public Source createTransport() {
        ProbeSession3 ses = new ProbeSession3();
        // The transport wraps a new PrinterModel connection on every call.
        ses.attachConnection(new PrinterModel());
        return ses;
    }


    /**
     * Builds the sector preset: sweep 45, 192 samples per line over 512 lines, and four steps with
     * depth limits 90 to 305 and line counts 9 to 31.
     */
    public ScanPreset configureMode1(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sweep = 45.0f;
        base.angleRad = 1.0454522f;
        base.scaled = false;
        base.lineSamples = 192;
        base.lineCount = 512;
        // The four entries of frequencies, tableSizes, depthLimits and lineCounts are filled index
        // by index, with the frequency falling as the depth limit rises.
        base.frequencies[0] = 4_444_444.5f;
        base.frequencies[1] = 2_500_000.0f;
        base.frequencies[2] = 1_666_666.6f;
        base.frequencies[3] = 1_290_322.6f;

        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;

        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 160.0f;
        base.depthLimits[2] = 240.0f;
        base.depthLimits[3] = 305.0f;
        base.sampleRate = 40_000_000.0f;

        base.lineCounts[0] = 9;
        base.lineCounts[1] = 16;
        base.lineCounts[2] = 24;
        base.lineCounts[3] = 31;

        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adam = new PipelineConfig.AdaptiveParams();

        // Min and max level are both 1, and each threshold table sets only column 0 of its four
        // rows.
        adam.minLevel = 1;
        adam.maxLevel = 1;
        adam.thresholdsA[0][0] = 40.0f;
        adam.thresholdsA[1][0] = 60.0f;
        adam.thresholdsA[2][0] = 80.0f;
        adam.thresholdsA[3][0] = 100.0f;
        adam.stepA = 1;
        adam.thresholdsB[0][0] = 40.0f;
        adam.thresholdsB[1][0] = 60.0f;
        adam.thresholdsB[2][0] = 80.0f;
        adam.thresholdsB[3][0] = 100.0f;

        // A single offset of 0.
        adam.count = 1;
        adam.offsets[0] = 0;

        adam.attack = 3.2f;
        adam.release = 4.0f;

        PipelineConfig.TimingParams moon = new PipelineConfig.TimingParams();
        moon.modeIndex = 1;
        moon.groupSize = 4;
        moon.levels[0] = 40.0f;
        moon.levels[1] = 60.0f;
        moon.levels[2] = 80.0f;
        moon.levels[3] = 100.0f;

        moon.pulseWidth = 20;
        moon.window = 16;
        // blockSize derives from lineCount: 512 * 2 / 5 is 1024 / 5, which integer division
        // truncates to 204.
        moon.blockSize = base.lineCount * 2 / 5;
        moon.stride = 16;
        moon.maxDepth = 64;
        moon.passes = 4;

        moon.pulseFrequencies[0] = 1250;
        moon.pulseFrequencies[1] = 1600;
        moon.pulseFrequencies[2] = 2500;
        moon.pulseFrequencies[3] = 3200;
        moon.gain = 2.5f;
        moon.filterOrder = 16;
        moon.filterType = 1;

        moon.phaseOffsets[0] = 0;
        moon.smoothOrder = 4;

        moon.levelsAlt[0] = 40.0f;
        moon.levelsAlt[1] = 60.0f;
        moon.levelsAlt[2] = 80.0f;
        moon.levelsAlt[3] = 100.0f;

        // altCount 4 matches the four alternate frequencies set below, which repeat
        // pulseFrequencies.
        moon.altCount = 4;
        moon.altFrequencies[0] = 1250;
        moon.altFrequencies[1] = 1600;
        moon.altFrequencies[2] = 2500;
        moon.altFrequencies[3] = 3200;
        moon.altStride = 8;
        moon.altGain = 2.5f;
        moon.altMode = 1;

        moon.altOffsets[0] = 0;
        moon.altOrder = 3;

        moon.weights[0] = 255;
        moon.weights[1] = 128;
        moon.weights[2] = 64;

        moon.enabled = true;
        moon.inverted = false;

        // All three blocks are attached with their has-flags set before build turns them into the
        // preset keyed by key.
        PipelineConfig bb = new PipelineConfig();

        bb.baseParams = base;
        bb.hasBaseParams = true;
        bb.adaptiveParams = adam;
        bb.hasAdaptiveParams = true;
        bb.timingParams = moon;
        bb.hasTimingParams = true;
        ScanPreset res = bb.build(key);

        // Mode 1's stage uses weight 2 and setThreshold(false, -1) with bypassFilter false; mode 2
        // uses weight 3, smoothing 1, (true, 48) and bypass true.
        ColorFlowFilter stg = new ColorFlowFilter();
        stg.mode = 2;
        stg.averageWeight = 2;
        stg.setThreshold(false, -1);
        stg.bypassFilter = false;

        ImageFrameProcessor p3 = new FrameProcessor2();
        // The map is sized from base.lineCount and base.lineSamples, so it follows any change to them
        // above.
        p3.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        p3.sessionInfo = ScanStageFactory.forOptions(stg);
        p3.layoutCache = ResponseProcessor.of(stg);
        p3.rendererState = new SectorCodec();
        p3.outputSink = new ByteFilterBase();
        // Counter(1) is used here and in mode 3; mode 2 uses Counter(0).
        p3.imageScaler = new Counter(1);

        // The preset is completed by attaching the pipeline after build returns it.
        res.pipeline = p3;
        return res;
    }

    /**
     * Builds the narrower preset: sweep 12, 80 degrees converted to radians, 128 samples per line,
     * and depth limits 90 to 200 with line counts 9 to 20.
     */
    public ScanPreset configureMode2(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sweep = 12.0f;
        base.angleRad = (float) Math.toRadians(80.0);
        base.scaled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4_444_444.5f;
        base.frequencies[1] = 3_333_333.2f;
        base.frequencies[2] = 2_500_000.0f;
        base.frequencies[3] = 2_000_000.0f;

        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;

        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 120.0f;
        base.depthLimits[2] = 160.0f;
        base.depthLimits[3] = 200.0f;
        base.sampleRate = 40_000_000.0f;

        base.lineCounts[0] = 9;
        base.lineCounts[1] = 12;
        base.lineCounts[2] = 16;
        base.lineCounts[3] = 20;

        // Each mode builds its own tables from a new TableBuilder(5).
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adam = new PipelineConfig.AdaptiveParams();

        adam.minLevel = 1;
        adam.maxLevel = 1;
        // Thresholds come in pairs: 50 for the first two steps and 80 for the last two. The timing
        // levels below repeat them.
        adam.thresholdsA[0][0] = 50.0f;
        adam.thresholdsA[1][0] = 50.0f;
        adam.thresholdsA[2][0] = 80.0f;
        adam.thresholdsA[3][0] = 80.0f;
        adam.stepA = 1;
        adam.thresholdsB[0][0] = 50.0f;
        adam.thresholdsB[1][0] = 50.0f;
        adam.thresholdsB[2][0] = 80.0f;
        adam.thresholdsB[3][0] = 80.0f;

        adam.count = 1;
        adam.offsets[0] = 0;

        adam.attack = 3.2f;
        adam.release = 4.0f;

        PipelineConfig.TimingParams moon = new PipelineConfig.TimingParams();
        moon.modeIndex = 1;
        moon.groupSize = 4;
        moon.levels[0] = 50.0f;
        moon.levels[1] = 50.0f;
        moon.levels[2] = 80.0f;
        moon.levels[3] = 80.0f;

        moon.pulseWidth = 20;
        moon.window = 16;
        // This gives the same 204 as mode 1, since lineCount is again 512, while maxDepth drops to
        // 48.
        moon.blockSize = base.lineCount * 2 / 5;
        moon.stride = 16;
        moon.maxDepth = 48;
        moon.passes = 4;

        moon.pulseFrequencies[0] = 2000;
        moon.pulseFrequencies[1] = 3200;
        moon.pulseFrequencies[2] = 4000;
        moon.pulseFrequencies[3] = 5000;
        moon.gain = 2.5f;
        moon.filterOrder = 16;
        moon.filterType = 1;

        moon.phaseOffsets[0] = 0;
        moon.smoothOrder = 4;

        moon.levelsAlt[0] = 50.0f;
        moon.levelsAlt[1] = 50.0f;
        moon.levelsAlt[2] = 80.0f;
        moon.levelsAlt[3] = 80.0f;

        moon.altCount = 4;
        // The alternate frequencies differ from pulseFrequencies: 2000, 2500, 3200, 4000 against
        // 2000, 3200, 4000, 5000.
        moon.altFrequencies[0] = 2000;
        moon.altFrequencies[1] = 2500;
        moon.altFrequencies[2] = 3200;
        moon.altFrequencies[3] = 4000;
        moon.altStride = 8;
        moon.altGain = 2.5f;
        moon.altMode = 1;

        moon.altOffsets[0] = 0;
        moon.altOrder = 3;

        moon.weights[0] = 255;
        moon.weights[1] = 128;
        moon.weights[2] = 64;

        moon.enabled = true;
        moon.inverted = false;

        PipelineConfig bb = new PipelineConfig();
        bb.baseParams = base;
        bb.hasBaseParams = true;
        bb.adaptiveParams = adam;
        bb.hasAdaptiveParams = true;
        bb.timingParams = moon;
        bb.hasTimingParams = true;
        ScanPreset res = bb.build(key);

        ColorFlowFilter stg = new ColorFlowFilter();
        stg.mode = 2;
        stg.averageWeight = 3;
        stg.smoothing = 1;
        stg.setThreshold(true, 48);
        stg.bypassFilter = true;

        ImageFrameProcessor p3 = new FrameProcessor2();
        // With 128 samples per line, this map is smaller than mode 1's 192-sample map.
        p3.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        p3.sessionInfo = ScanStageFactory.forOptions(stg);
        p3.layoutCache = ResponseProcessor.of(stg);
        p3.rendererState = new SectorCodec();
        p3.outputSink = new ByteFilterBase();
        p3.imageScaler = new Counter(0);

        res.pipeline = p3;
        return res;
    }

    /**
     * Builds the scaled preset. The 31.68-degree angle is stored raw and converted with
     * AngleUtils, and sweep is 100000. Frequencies run from 20,000,000 down to 4,000,000 over
     * depth limits 20 to 100, and every table size is 502. Only this mode enables the compound
     * sub-setting and adds a compound steering stage.
     */
    public ScanPreset configureMode3(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sweep = 100000.0f;
        base.angleRad = AngleUtils.toRadians(31.68f);
        base.scaled = true;
        base.rawAngle = 31.68f;
        base.lineSamples = 192;
        base.lineCount = 512;
        base.frequencies[0] = 20_000_000.0f;
        base.frequencies[1] = 10_000_000.0f;
        base.frequencies[2] = 6_666_666.5f;
        base.frequencies[3] = 4_000_000.0f;

        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;

        base.depthLimits[0] = 20.0f;
        base.depthLimits[1] = 40.0f;
        base.depthLimits[2] = 60.0f;
        base.depthLimits[3] = 100.0f;
        base.sampleRate = 40_000_000.0f;

        base.lineCounts[0] = 2;
        base.lineCounts[1] = 4;
        base.lineCounts[2] = 6;
        base.lineCounts[3] = 10;

        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adam = new PipelineConfig.AdaptiveParams();

        // minLevel 0 and stepA 2 differ from the other two modes, as do attack 7.5 and release 10.
        adam.minLevel = 0;
        adam.maxLevel = 1;
        adam.thresholdsA[0][0] = 6.0f;
        adam.thresholdsA[1][0] = 10.0f;
        adam.thresholdsA[2][0] = 20.0f;
        adam.thresholdsA[3][0] = 30.0f;
        adam.stepA = 2;
        adam.thresholdsB[0][0] = 6.0f;
        adam.thresholdsB[1][0] = 10.0f;
        adam.thresholdsB[2][0] = 20.0f;
        adam.thresholdsB[3][0] = 30.0f;

        adam.attack = 7.5f;
        adam.release = 10.0f;

        // Three offsets, 0, 7 and -7, the same ±7 that GainMapper returns.
        adam.count = 3;
        adam.offsets[0] = 0;
        adam.offsets[1] = 7;
        adam.offsets[2] = -7;

        PipelineConfig.TimingParams moon = new PipelineConfig.TimingParams();
        moon.modeIndex = 0;
        moon.groupSize = 4;
        moon.levels[0] = 10.0f;
        moon.levels[1] = 15.0f;
        moon.levels[2] = 25.0f;
        moon.levels[3] = 35.0f;

        moon.pulseWidth = 10;
        moon.window = 16;
        // Here blockSize is lineCount / 2, which is 256.
        moon.blockSize = base.lineCount / 2;
        moon.stride = 16;
        moon.maxDepth = 64;
        moon.passes = 4;

        moon.pulseFrequencies[0] = 1250;
        moon.pulseFrequencies[1] = 2000;
        moon.pulseFrequencies[2] = 3200;
        moon.pulseFrequencies[3] = 4000;
        moon.gain = 5.0f;
        moon.filterOrder = 16;
        moon.filterType = 5;

        // Five phase offsets, symmetric around 0 at ±7 and ±12; the alternate offsets below repeat
        // them.
        moon.phaseOffsets[0] = 0;
        moon.phaseOffsets[1] = 7;
        moon.phaseOffsets[2] = 12;
        moon.phaseOffsets[3] = -7;
        moon.phaseOffsets[4] = -12;
        moon.smoothOrder = 4;

        moon.levelsAlt[0] = 10.0f;
        moon.levelsAlt[1] = 15.0f;
        moon.levelsAlt[2] = 25.0f;
        moon.levelsAlt[3] = 35.0f;

        // Eight alternate frequencies: the first four repeat pulseFrequencies and the last four
        // double them (1250 becomes 2500, 4000 becomes 8000).
        moon.altCount = 8;
        moon.altFrequencies[0] = 1250;
        moon.altFrequencies[1] = 2000;
        moon.altFrequencies[2] = 3200;
        moon.altFrequencies[3] = 4000;
        moon.altFrequencies[4] = 2500;
        moon.altFrequencies[5] = 4000;
        moon.altFrequencies[6] = 6400;
        moon.altFrequencies[7] = 8000;
        moon.altStride = 8;
        moon.altGain = 5.0f;
        moon.altMode = 5;

        moon.altOffsets[0] = 0;
        moon.altOffsets[1] = 7;
        moon.altOffsets[2] = 12;
        moon.altOffsets[3] = -7;
        moon.altOffsets[4] = -12;
        moon.altOrder = 3;

        moon.weights[0] = 255;
        moon.weights[1] = 128;
        moon.weights[2] = 64;

        moon.enabled = true;
        // inverted is true only in this mode.
        moon.inverted = true;

        PipelineConfig bb = new PipelineConfig();
        bb.baseParams = base;
        bb.hasBaseParams = true;
        bb.adaptiveParams = adam;
        bb.hasAdaptiveParams = true;
        bb.timingParams = moon;
        bb.hasTimingParams = true;
        ScanPreset res = bb.build(key);

        // The compound setting is looked up in the chain that build produced. Its next node is
        // enabled only when both exist; otherwise the preset is left as built.
        ResultNode sh = res.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (sh != null && sh.getNext() != null) {
            ((ImagingSettings.CompoundSetting) sh.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor p3 = new FrameProcessor2();
        p3.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        // This stage sets only averageWeight and leaves every other field at its default.
        ColorFlowFilter stg = new ColorFlowFilter();
        stg.averageWeight = 2;
        p3.sessionInfo = ScanStageFactory.forOptions(stg);
        p3.layoutCache = ResponseProcessor.of(stg);
        p3.rendererState = new SectorCodec();
        p3.outputSink = new ByteFilterBase();
        p3.imageScaler = new Counter(1);

        Aggregator rams = new Aggregator();
        // One factor per frequency, 770000 divided by it: 20,000,000 gives 0.0385, 10,000,000
        // gives 0.077 and 4,000,000 gives 0.1925.
        float[] factors = new float[4];
        for (int idx = 0; idx < 4; ++idx) {
            factors[idx] = (float) (77000.0 * 10.0 / base.frequencies[idx]);
        }

        // The four factors become the wavelengths of a MultiChannelFilter with one FrameProcessor
        // each, so frame ids 0 to 3 are filtered and any other id passes through. lineSamples 192
        // goes in as lins and lineCount 512 as smps, with rate 7 and sos 1. The filter is the
        // aggregator's default.
        rams.setDefault(new MultiChannelFilter(base.lineSamples, base.lineCount, base.sweep, base.angleRad, 7.0f, factors, 1.0f));
        p3.compoundSteer = rams;

        res.pipeline = p3;
        return res;
    }

    /**
     * Puts the mode 1 preset under key.DEFAULT and the mode 2 preset under key.BUILD_IN_PA, then
     * binds each preset's chain to the matching applier mode under a BuildInPaProperty node.
     */
    public Probe buildPairedChannel(String key) {
        String k1 = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String k2 = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset level1 = configureMode1(k1);
        ScanPreset level2 = configureMode2(k2);

        SettingGroup level1Config = level1.chain;
        SettingGroup level2Config = level2.chain;

        List<ScanPreset> rinks = new ArrayList<>();
        rinks.add(level1);
        rinks.add(level2);
        ResultNode structKl3 = new Properties.BuildInPaProperty(true, false, rinks, false);

        ChannelFilter mup = new ChannelFilter();
        mup.bind(level1Config, ChannelFilter.ApplierMode.DEFAULT.toString());
        mup.bind(level2Config, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());

        structKl3.addChild(mup);
        SettingGroup block3 = SettingGroup.of(structKl3);
        // The Probe receives the key, the group and both presets, in mode 1 then mode 2 order.
        return new Probe(key, block3, level1, level2);

    }

    /**
     * Same structure with only the mode 3 preset; the property's first flag is false here, where
     * the paired channel passes true.
     */
    public Probe buildSingleChannel(String key) {
        // Concatenation uses the enum's toString implicitly, giving the same key form as
        // buildPairedChannel.
        String k1 = key + "." + ScanPreset.Preset.DEFAULT;
        ScanPreset level1 = configureMode3(k1);
        SettingGroup level1Config = level1.chain;
        List<ScanPreset> rinks = new ArrayList<>();
        rinks.add(level1);
        ResultNode structKl3 = new Properties.BuildInPaProperty(false, false, rinks, false);
        ChannelFilter mup = new ChannelFilter();
        mup.bind(level1Config, ChannelFilter.ApplierMode.DEFAULT.toString());
        structKl3.addChild(mup);
        SettingGroup block3 = SettingGroup.of(structKl3);
        return new Probe(key, block3, level1);

    }

    // Steering angle for mode 1: +7 for frame code 1, -7 for frame code 3 (low nibble), else 0.
    public static class GainMapper implements GainCurve {
        @Override
        public float gainAt(int mode, int code) {
            // Only the low four bits count: in mode 1, code 0x21 has low bits 1 and returns 7.0,
            // and code 0x13 has low bits 3 and returns -7.0.
            int low = code & 0xf;
            if (mode == 1) {
                if (low == 1) {
                    return 7.0f;
                }
                if (low == 3) {
                    return -7.0f;
                }
            }
            return 0.0f;
        }
    }

}
