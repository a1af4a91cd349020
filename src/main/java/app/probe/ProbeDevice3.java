/*
 * Builds a probe device's settings tree and the scan presets inside it. The constructor derives
 * names from the label and builds two Probe plans. The first holds the fast and slow presets
 * behind a ChannelFilter. The second holds the compound preset. Only then does it call
 * buildPipeline, which binds the two plans to transport modes under a transducer property and
 * wraps that with module and live properties. createSession pairs a new ProbeSession with a
 * freshly built pipeline and a session config that uses GainTable. Each preset fills base,
 * adaptive and timing blocks, builds through PipelineConfig, and attaches an ImageFrameProcessor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Wifi probe with two probes: stage 0 holds a fast and a slow scan preset behind a build-in-PA
 * property, and stage 1 holds one compound scan preset.
 */
public class ProbeDevice3 extends ProbeBase {

    /**
     * The gain is nonzero only for cellRaw 1: bmode 0x21 gives +7, bmode 0x23 gives -7, and every
     * other pair gives 0.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int cellRaw, int bmode) {
            // Only the low four bits count, so 0x13 and 0x03 both select -7.
            int bx = bmode & 0xF;
            if (cellRaw == 1) {
                if (bx == 1) return 7f;
                if (bx == 3) return -7f;
            }
            return 0f;
        }
    }

    public ProbeDevice3(String label) {
        // displayName is "UXH" plus the label text starting three characters after the first space
        int sep = label.indexOf(" ");
        // With no space in the label, sep is -1, so the displayName takes text from index 2 and variant
        // becomes the first character. A label ending fewer than three characters after the space
        // throws.
        this.displayName = ("UXH" + label.substring(sep + 3)).toUpperCase();
        this.model = "UX-8HS";
        this.variant = label.charAt(sep + 1);
        this.name = label;

        // The two plan names share the same prefix and differ only in the transport suffix, which
        // is the same string buildPipeline uses as the bind key for that plan.
        String df = ProbeType.PROBE_WIFI.toString() + "." + getTypeName()
                + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String bp = ProbeType.PROBE_WIFI.toString() + "." + getTypeName()
                + "." + TransportConfig.TransportMode.TRANS_B.toString();

        Probe defaultPlan = buildDefaultPlan(df);
        Probe buildInPaPlan = buildSinglePlan(bp);

        // Index 0 is the fast/slow plan and index 1 is the compound plan; buildPipeline and
        // TransportConfig rely on this order.
        this.probes = new ArrayList<Probe>();
        this.probes.add(defaultPlan);
        this.probes.add(buildInPaPlan);

        // This must run after probes is filled, because buildPipeline reads probes 0 and 1.
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transport config becomes a child of this node, and the node is passed last to
        // SettingGroup.of beside the module and live properties.
        ResultNode root =
                new Properties.TransducerProperty(false, true, probes, 0);

        // TransportConfig: stage 0 → TRANS_A, stage 1 → TRANS_B
        TransportConfig transport = new TransportConfig();
        root.addChild(transport);
        // Needs at least two probes, otherwise get(1) throws IndexOutOfBoundsException.
        SettingGroup defaultMgr = this.probes.get(0).settings;
        SettingGroup buildInPaMgr = this.probes.get(1).settings;
        // Stage 0's settings are bound under the TRANS_A key and stage 1's under TRANS_B, matching
        // the suffixes of the plan names built in the constructor.
        transport.bind(defaultMgr, TransportConfig.TransportMode.TRANS_A.toString());
        transport.bind(buildInPaMgr, TransportConfig.TransportMode.TRANS_B.toString());

        // The live property is handed to the group directly, not added under the transducer property.
        Properties.LiveProperty liveProp =
                new Properties.LiveProperty(true, true, false);
        // Each call builds a new node tree, and createSession calls it again instead of reusing
        // settings.
        return SettingGroup.of(
                new ChannelConfig.ModuleConfig(
                        true, false,
                        DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(),
                        ProbeBase.resolveAddress(this.name)),
                liveProp, root);
    }

    /**
     * The session's store comes from a new buildPipeline result rather than from settings, so the
     * session and this device do not hold the same node tree; cb.state points back at this device.
     */
    @Override
    public DefaultSensor createSession(Source ctx) {
        ProbeSession cb = new ProbeSession(ctx);
        SessionFactory imgCfg = SessionFactory.create(buildPipeline());
        cb.setStore(imgCfg);

        SessionConfig session = BuilderFactoryB.create();
        // Attaching GainTable makes the session's gain offsets depend on cellRaw and the low
        // nibble of bmode, as shown above.
        session.gainCurve = new GainTable();
        cb.setChannel(session);

        cb.state = this;
        return cb;
    }

    @Override
    public Source createTransport() {
        // A new DefaultContext is returned on every call.
        return new DefaultContext();
    }

    /**
     * Fills the base, adaptive and timing blocks, joins the Doppler values, builds the preset
     * under the given name, and then attaches the image-processing chain to preset.pipeline.
     */
    public ScanPreset buildFastScan(String name) {
        // ── base parameters ──
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.angle = 45f; base.ratio = 1.0454522f;
        base.invert = false;
        base.lineSamples = 192; base.lineCount = 512;
        // Each frequency equals clockRate divided by the lineCounts entry at the same index: 4e7 /
        // 9 = 4.4444445e6, 4e7 / 16 = 2.5e6, 4e7 / 24 ≈ 1.6666666e6 and 4e7 / 31 ≈ 1.2903226e6.
        // Changing one of these values therefore needs the matching change in the other.
        base.frequencies[0] = 4.4444445e6f; base.frequencies[1] = 2.5e6f;
        base.frequencies[2] = 1.6666666e6f; base.frequencies[3] = 1.2903226e6f;
        base.tableSizes[0] = 512; base.tableSizes[1] = 512;
        base.tableSizes[2] = 512; base.tableSizes[3] = 512;
        base.depthLimits[0] = 90; base.depthLimits[1] = 160; base.depthLimits[2] = 240; base.depthLimits[3] = 305;
        base.clockRate = 4e7f;
        base.lineCounts[0] = 9; base.lineCounts[1] = 16;
        base.lineCounts[2] = 24; base.lineCounts[3] = 31;
        // Each preset builds its own table set rather than sharing one.
        base.tables = new TableBuilder(5).build();

        // ── adaptive parameters ──
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.countA = 1; adaptive.countB = 1; adaptive.countC = 1;
        // Only column 0 of each threshold row is set, and the four values match timing.levels
        // below.
        adaptive.thresholdsA[0][0] = 40; adaptive.thresholdsA[1][0] = 60;
        adaptive.thresholdsA[2][0] = 80; adaptive.thresholdsA[3][0] = 100;
        adaptive.mode = 1; adaptive.offsets[0] = 0;
        adaptive.minGain = 3.2f; adaptive.maxGain = 4f;
        adaptive.thresholdsB[0][0] = 40; adaptive.thresholdsB[1][0] = 60;
        adaptive.thresholdsB[2][0] = 80; adaptive.thresholdsB[3][0] = 100;

        // ── timing parameters ──
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.enabled = true;
        timing.count = 4;
        timing.levels[0] = 40; timing.levels[1] = 60;
        timing.levels[2] = 80; timing.levels[3] = 100;
        timing.delay = 0x14; timing.windowA = 16;
        // Integer division gives 512 × 2 / 5 = 1024 / 5 = 204.
        timing.windowSize = base.lineCount * 2 / 5;
        timing.windowB = 16;
        timing.pulseWidth = 0x40; timing.pulseCount = 4;
        timing.freqs[0] = 1250; timing.freqs[1] = 1600;
        timing.freqs[2] = 2500; timing.freqs[3] = 3200;
        timing.scale = 2.5f; timing.limit = 0x10; timing.stepSize = 1;
        timing.shifts[0] = 0;
        timing.repeat = 4;
        timing.levelsAlt[0] = 40; timing.levelsAlt[1] = 60;
        timing.levelsAlt[2] = 80; timing.levelsAlt[3] = 100;
        timing.repeatAlt = 4;
        timing.freqsAlt[0] = 1250; timing.freqsAlt[1] = 1600;
        timing.freqsAlt[2] = 2500; timing.freqsAlt[3] = 3200;
        timing.groupSize = 8;
        timing.gainScale = 2.5f;
        timing.stepAlt = 1;
        timing.shiftsAlt[0] = 0;
        timing.order = 3;
        timing.masks[0] = 255; timing.masks[1] = 128; timing.masks[2] = 64;
        timing.useMask = true; timing.useShift = false;

        // ── Build ──
        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;       cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive; cfg.hasAdaptiveParams = true;
        // This runs after every timing field it forwards has been set; calling it earlier would
        // pass values not yet filled in.
        joinDoppler(timing);
        cfg.timingParams = timing;   cfg.hasTimingParams = true;
        ScanPreset preset = cfg.build(name);

        // ── Image processing ──
        ImageFrameProcessor dec = new ImageFrameProcessor();
        // The map is sized from base.lineCount and base.lineSamples, so it must follow the base setup.
        dec.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        // The same filter instance feeds both sessionInfo and layoutCache, so any later change to
        // its fields reaches both.
        ColorFlowFilter dsc = new ColorFlowFilter();
        dsc.mode = 2; dsc.averageWeight = 2;
        // The fast preset turns the threshold off (false, -1) and keeps the filter active, while
        // the slow preset uses (true, 0x30) with bypassFilter set.
        dsc.setThreshold(false, -1); dsc.bypassFilter = false;

        dec.sessionInfo = ScanStageFactory.forOptions(dsc);
        dec.layoutCache = ResponseProcessor.of(dsc);
        dec.rendererState = new SectorCodec();
        dec.outputSink = new ParamPacketBuilder();
        // The fast and compound presets pass 1 to Counter and the slow preset passes 0.
        dec.imageScaler = new Counter(1);

        preset.pipeline = dec;
        return preset;
    }

    /**
     * Follows the same steps as buildFastScan but with 128 samples per line, angle 0, and a
     * different frequency, depth, threshold and pulse set.
     */
    public ScanPreset buildSlowScan(String name) {
        // ── base parameters ──
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.angle = 0f; base.ratio = 1.4835298f;
        base.invert = false;
        base.lineSamples = 128; base.lineCount = 512;
        // The same clockRate / lineCounts relation holds here: 4e7 / 9, 4e7 / 12, 4e7 / 16 and 4e7
        // / 20.
        base.frequencies[0] = 4.4444445e6f; base.frequencies[1] = 3.3333332e6f;
        base.frequencies[2] = 2.5e6f;      base.frequencies[3] = 2.0e6f;
        base.tableSizes[0] = 512; base.tableSizes[1] = 512;
        base.tableSizes[2] = 512; base.tableSizes[3] = 512;
        base.depthLimits[0] = 90; base.depthLimits[1] = 120;
        base.depthLimits[2] = 160; base.depthLimits[3] = 200;
        base.clockRate = 4e7f;
        base.lineCounts[0] = 9; base.lineCounts[1] = 12;
        base.lineCounts[2] = 16; base.lineCounts[3] = 20;
        base.tables = new TableBuilder(5).build();

        // ── adaptive parameters ──
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.countA = 1; adaptive.countB = 1; adaptive.countC = 1;
        adaptive.thresholdsA[0][0] = 50; adaptive.thresholdsA[1][0] = 50;
        adaptive.thresholdsA[2][0] = 80; adaptive.thresholdsA[3][0] = 80;
        adaptive.mode = 1; adaptive.offsets[0] = 0;
        adaptive.minGain = 3.2f; adaptive.maxGain = 4f;
        adaptive.thresholdsB[0][0] = 50; adaptive.thresholdsB[1][0] = 50;
        adaptive.thresholdsB[2][0] = 80; adaptive.thresholdsB[3][0] = 80;

        // ── timing parameters ──
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.enabled = true;
        timing.count = 4;
        timing.levels[0] = 50; timing.levels[1] = 50;
        timing.levels[2] = 80; timing.levels[3] = 80;
        timing.delay = 0x14; timing.windowA = 16;
        // This again works out to 204, since lineCount is 512 in this preset as well.
        timing.windowSize = base.lineCount * 2 / 5;
        timing.windowB = 16;
        timing.pulseWidth = 0x30; timing.pulseCount = 4;
        timing.freqs[0] = 2000; timing.freqs[1] = 3200;
        timing.freqs[2] = 4000; timing.freqs[3] = 5000;
        timing.scale = 2.5f; timing.limit = 0x10; timing.stepSize = 1;
        timing.shifts[0] = 0;
        timing.repeat = 4;
        timing.levelsAlt[0] = 50; timing.levelsAlt[1] = 50;
        timing.levelsAlt[2] = 80; timing.levelsAlt[3] = 80;
        timing.repeatAlt = 4;
        timing.freqsAlt[0] = 2000; timing.freqsAlt[1] = 2500;
        timing.freqsAlt[2] = 3200; timing.freqsAlt[3] = 4000;
        timing.groupSize = 8;
        timing.gainScale = 2.5f;
        timing.stepAlt = 1;
        timing.shiftsAlt[0] = 0;
        timing.order = 3;
        timing.masks[0] = 255; timing.masks[1] = 128; timing.masks[2] = 64;
        timing.useMask = true; timing.useShift = false;

        // ── Build ──
        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;     cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive; cfg.hasAdaptiveParams = true;
        joinDoppler(timing);
        cfg.timingParams = timing; cfg.hasTimingParams = true;
        ScanPreset preset = cfg.build(name);

        // ── Image processing ──
        ImageFrameProcessor dec = new ImageFrameProcessor();
        dec.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter dsc = new ColorFlowFilter();
        // Unlike the fast preset, this one also sets smoothing, and its averageWeight is 3 instead
        // of 2.
        dsc.mode = 2; dsc.averageWeight = 3;
        dsc.smoothing = 1;
        dsc.setThreshold(true, 0x30); dsc.bypassFilter = true;

        dec.sessionInfo = ScanStageFactory.forOptions(dsc);
        dec.layoutCache = ResponseProcessor.of(dsc);
        dec.rendererState = new SectorCodec();
        dec.outputSink = new ParamPacketBuilder();
        dec.imageScaler = new Counter(0);

        preset.pipeline = dec;
        return preset;
    }

    // ── Compound scan preset ──
    public ScanPreset buildCompoundScan(String name) {
        // ── base parameters ──
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        // The ratio is derived from the same 31.68 that is stored as aperture, so the two should
        // be changed together.
        base.angle = 100000f;
        base.ratio = AngleUtils.toAngle(31.68f);
        base.invert = true;
        base.aperture = 31.68f;
        base.lineSamples = 192;
        base.lineCount = 512;
        // The frequencies again equal clockRate / lineCounts: 4e7 / 2 = 2e7, 4e7 / 4 = 1e7, 4e7 /
        // 6 ≈ 6.6666665e6 and 4e7 / 10 = 4e6.
        base.frequencies[0] = 2.0e7f; base.frequencies[1] = 1.0e7f;
        base.frequencies[2] = 6.6666665e6f; base.frequencies[3] = 4.0e6f;
        base.tableSizes[0] = 502; base.tableSizes[1] = 502;
        base.tableSizes[2] = 502; base.tableSizes[3] = 502;
        base.depthLimits[0] = 20; base.depthLimits[1] = 40; base.depthLimits[2] = 60; base.depthLimits[3] = 100;
        base.clockRate = 4e7f;
        base.lineCounts[0] = 2; base.lineCounts[1] = 4;
        base.lineCounts[2] = 6; base.lineCounts[3] = 10;
        base.tables = new TableBuilder(5).build();

        // ── adaptive parameters ──
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        // Unlike the other presets, countA is 0 and countC is 2, and mode 3 comes with three
        // offsets: 0, 7 and -7.
        adaptive.countA = 0; adaptive.countB = 1; adaptive.countC = 2;
        adaptive.thresholdsA[0][0] = 6; adaptive.thresholdsA[1][0] = 10;
        adaptive.thresholdsA[2][0] = 20; adaptive.thresholdsA[3][0] = 30;
        adaptive.mode = 3; adaptive.offsets[0] = 0;
        adaptive.offsets[1] = 7;
        adaptive.offsets[2] = -7;
        adaptive.minGain = 7.5f; adaptive.maxGain = 10f;
        adaptive.thresholdsB[0][0] = 6; adaptive.thresholdsB[1][0] = 10;
        adaptive.thresholdsB[2][0] = 20; adaptive.thresholdsB[3][0] = 30;

        // ── timing parameters ──
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        // Timing is disabled here, yet its fields are still filled and joined, so the config
        // carries complete values.
        timing.enabled = false;
        timing.count = 4;
        timing.levels[0] = 10; timing.levels[1] = 15;
        timing.levels[2] = 25; timing.levels[3] = 35;
        timing.delay = 0x0A; timing.windowA = 16;
        // Here the window is half the line count: 512 / 2 = 256.
        timing.windowSize = base.lineCount / 2;
        timing.windowB = 16;
        timing.pulseWidth = 0x40; timing.pulseCount = 4;
        timing.freqs[0] = 1250; timing.freqs[1] = 2000;
        timing.freqs[2] = 3200; timing.freqs[3] = 4000;
        timing.scale = 5.0f; timing.limit = 0x10; timing.stepSize = 5;
        // Five shift entries are set here, where the other presets set only index 0.
        timing.shifts[0] = 0; timing.shifts[1] = 7;
        timing.shifts[2] = 12; timing.shifts[3] = -7; timing.shifts[4] = -12;

        timing.repeat = 4;
        timing.levelsAlt[0] = 10; timing.levelsAlt[1] = 15;
        timing.levelsAlt[2] = 25; timing.levelsAlt[3] = 35;
        // repeatAlt is 8 and freqsAlt fills indexes 0 to 7, while repeat stays 4 with four freqs;
        // the other presets use 4 for both.
        timing.repeatAlt = 8;
        timing.freqsAlt[0] = 1250; timing.freqsAlt[1] = 2000;
        timing.freqsAlt[2] = 3200; timing.freqsAlt[3] = 4000;
        timing.freqsAlt[4] = 2500; timing.freqsAlt[5] = 4000;
        timing.freqsAlt[6] = 6400; timing.freqsAlt[7] = 8000;
        timing.groupSize = 8;
        timing.gainScale = 5.0f;
        timing.stepAlt = 5;
        timing.shiftsAlt[0] = 0; timing.shiftsAlt[1] = 7;
        timing.shiftsAlt[2] = 12; timing.shiftsAlt[3] = -7; timing.shiftsAlt[4] = -12;
        timing.order = 3;
        timing.masks[0] = 255; timing.masks[1] = 128; timing.masks[2] = 64;
        timing.useMask = true; timing.useShift = true;

        // ── Build ──
        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;     cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive; cfg.hasAdaptiveParams = true;
        joinDoppler(timing);
        cfg.timingParams = timing; cfg.hasTimingParams = true;
        ScanPreset preset = cfg.build(name);

        // ── Compound feature ──
        ResultNode cpNode = preset.chain.settings.get(
                DeviceBase.ImageFeature.COMPOUND.toString());
        if (cpNode != null && cpNode.getNext() != null) {
            ((ImagingSettings.CompoundSetting) cpNode.getNext()).setEnabled2(true);
        }

        // ── Image processing ──
        ImageFrameProcessor dec = new ImageFrameProcessor();
        dec.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter dsc = new ColorFlowFilter();
        // Only averageWeight is set, so the filter's mode and threshold keep whatever defaults
        // ColorFlowFilter has.
        dsc.averageWeight = 2;
        dec.sessionInfo = ScanStageFactory.forOptions(dsc);
        dec.layoutCache = ResponseProcessor.of(dsc);
        dec.rendererState = new SectorCodec();
        dec.outputSink = new ParamPacketBuilder();
        dec.imageScaler = new Counter(1);

        float[] depthAngles = new float[4];
        for (int i = 0; i < 4; i++) {
            // The division is done in double and then cast: 770000 / 2e7 = 0.0385 and 770000 / 4e6
            // = 0.1925.
            depthAngles[i] = (float) (770000.0 / base.frequencies[i]);
        }
        // The steering filter is given the same line geometry, angle and ratio as the base block,
        // so those values must stay in step.
        dec.compoundSteer = new MultiChannelFilter(
                base.lineSamples, base.lineCount,
                base.angle, base.ratio,
                7.f, depthAngles, 1.f);

        preset.pipeline = dec;
        return preset;
    }

    /**
     * The fast preset is named with the DEFAULT suffix and the slow one with BUILD_IN_PA. Both go
     * into the entries list in that order, and the ChannelFilter binds each preset's chain under
     * the matching applier mode.
     */
    public Probe buildDefaultPlan(String name) {
        String e1 = name + "." + ScanPreset.Preset.DEFAULT.toString();
        String e2 = name + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset df = buildFastScan(e1);
        ScanPreset bp = buildSlowScan(e2);

        SettingGroup defaultPlan = df.chain;
        SettingGroup buildInPaPlan = bp.chain;

        List<ScanPreset> entries = new ArrayList<ScanPreset>();
        entries.add(df);
        entries.add(bp);

        // The first flag is true here and false in buildSinglePlan; the other arguments match.
        ResultNode bpProp =
                new Properties.BuildInPaProperty(true, false, entries, false);

        ChannelFilter mux = new ChannelFilter();
        mux.bind(defaultPlan, ChannelFilter.ApplierMode.DEFAULT.toString());
        mux.bind(buildInPaPlan, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        bpProp.addChild(mux);

        SettingGroup root = SettingGroup.of(bpProp);
        return new Probe(name, root, df, bp);
    }

    public Probe buildSinglePlan(String name) {
        // Concatenation calls toString on the enum implicitly, giving the same suffix as the
        // explicit call in buildDefaultPlan.
        String e1 = name + "." + ScanPreset.Preset.DEFAULT;
        ScanPreset df = buildCompoundScan(e1);
        SettingGroup dfMgr = df.chain;

        List<ScanPreset> entries = new ArrayList<ScanPreset>();
        entries.add(df);

        ResultNode bpProp =
                new Properties.BuildInPaProperty(false, false, entries, false);

        ChannelFilter mux = new ChannelFilter();
        mux.bind(dfMgr, ChannelFilter.ApplierMode.DEFAULT.toString());
        bpProp.addChild(mux);

        SettingGroup root = SettingGroup.of(bpProp);
        // This plan passes a single preset to Probe, where buildDefaultPlan passes two.
        return new Probe(name, root, df);
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // t is passed along with its own fields, so PipelineConfig.joinDoppler receives each value
        // both inside t and as a separate argument.
        PipelineConfig.joinDoppler(t, t.count, t.levels, t.windowA, t.windowSize, t.windowB, t.pulseWidth,
                t.pulseCount, t.freqs, t.scale, t.stepSize, t.shifts, t.repeat, t.levelsAlt, t.repeatAlt,
                t.freqsAlt, t.groupSize, t.gainScale, t.stepAlt, t.shiftsAlt);
    }
}
