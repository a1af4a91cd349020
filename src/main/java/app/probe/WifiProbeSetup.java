/*
 * Builds the settings for a wireless probe with two transducers and creates sessions and
 * transports for it. The constructor reads display fields from the profile tag and builds one
 * Probe per transducer. Each Probe pairs a default preset with a built-in PA preset made by the
 * four preset builders. It then builds the top-level tree with buildPipeline, which binds probe 0
 * under TRANS_A and probe 1 under TRANS_B below a module node and a live node. createSession calls
 * buildPipeline again for the session's own tree and attaches a gain curve, a command builder and
 * this setup.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Wi-Fi probe setup with two transducers (A / B), each carrying a default
 * and a built-in PA preset.
 */
public class WifiProbeSetup extends ProbeBase {

    /** Fixed offsets: +7 at position 129, -7 at position 131, else 0. */
    public static class OffsetTable implements GainCurve {
        /**
         * The segment argument is ignored and only exact matches count, so position 0x82 (130),
         * between the two listed positions, returns 0.
         */
        @Override
        public float gainAt(int segment, int position) {
            if (position == 0x81) return 7f;
            if (position == 0x83) return -7f;
            return 0f;
        }
    }

    /**
     * The tag must contain a space followed by at least two more characters. With no space, ei is
     * -1, so the variant becomes the first character and displayName uses substring(2). A tag too
     * short for either index throws StringIndexOutOfBoundsException.
     */
    public WifiProbeSetup(String profileTag) {
        int ei = profileTag.indexOf(" ");
        // The displayName skips the space, the variant character and one more character. For a tag
        // like "P B-7", ei is 1, so the variant is 'B' and displayName is "E85" followed by "7".
        displayName = "E85" + profileTag.substring(ei + 3);
        model = "E8500";
        variant = profileTag.charAt(ei + 1);
        name = profileTag;

        ProbeType kind = ProbeType.PROBE_WIFI;
        // Each key has the form kind.typeName.mode, and the two keys differ only in the last part.
        // The bundle builders append one more dot-separated preset name to each key.
        String pathKey1 = kind.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String pathKey2 = kind.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();

        // Transducer A gets the low-power default and the passive APC boost built-in preset.
        // Transducer B gets the passive default and the built-in profile.
        Probe probeA = createDefaultBundle(pathKey1);
        Probe probeB = createAlternateBundle(pathKey2);

        // The list order fixes the indexes buildPipeline relies on: A must be at 0 and B at 1, or
        // the transport bindings swap.
        probes = new ArrayList<>();
        probes.add(probeA);
        probes.add(probeB);

        // This must run after probes and name are set, because buildPipeline reads both.
        settings = buildPipeline();
    }

    /**
     * This method needs probes to hold at least two entries and name to be set. Otherwise
     * probes.get(1) or resolveAddress receives missing data, and the call fails or binds the wrong
     * groups.
     */
    @Override
    public SettingGroup buildPipeline() {
        // Two-transducer dispatch node (A / B)
        ResultNode dispatchNode = new Properties.TransducerProperty(true, true, probes, 0);

        // The transport node hangs under the dispatch node, and each transducer's group is bound
        // under its mode string as the key.
        TransportConfig transportChannel = new TransportConfig();
        dispatchNode.addChild(transportChannel);

        // These are the probes' existing groups, not rebuilt ones. Each call to buildPipeline
        // therefore binds the same two group objects, so the settings tree and every session tree
        // share the per-transducer groups.
        SettingGroup groupA = probes.get(0).settings;
        SettingGroup groupB = probes.get(1).settings;
        transportChannel.bind(groupA, TransportConfig.TransportMode.TRANS_A.toString());
        transportChannel.bind(groupB, TransportConfig.TransportMode.TRANS_B.toString());

        // New live and module nodes are created on every call, unlike the per-probe groups above.
        Properties.LiveProperty liveProp = new Properties.LiveProperty(true, true, false);

        // The module address is resolved from name, so name must be assigned before this runs.
        ChannelConfig.ModuleConfig probeChan = new ChannelConfig.ModuleConfig(
                true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(),
                ProbeBase.resolveAddress(name));

        // The chain lists the module node first, then the live node, then the dispatch node that
        // carries both transducers.
        SettingGroup chain = SettingGroup.of(
                probeChan, liveProp, dispatchNode);
        return chain;
    }

    /**
     * Each session gets a fresh top-level tree, a new gain curve and a new command builder. Only
     * the per-probe groups and this setup object are shared between sessions.
     */
    @Override
    public DefaultSensor createSession(Source link) {
        ProbeSession ses = new ProbeSession(link);

        // The session gets its own tree from a new buildPipeline call rather than sharing settings.
        ses.setStore(SessionFactory.create(buildPipeline()));

        // Channel options are enabled and the fixed OffsetTable curve is attached before the
        // config is handed to the session.
        BuilderFactoryB config = BuilderFactoryB.create();
        config.options.enabled = true;
        // OffsetTable holds no state, so a new instance per session behaves the same as a shared
        // one.
        config.gainCurve = new OffsetTable();
        ses.setChannel(config);

        ses.pathResolver = new ProbeCommandBuilder();

        // The session keeps a reference back to this setup, so the setup's settings and probes
        // stay reachable from the session.
        ses.state = this;

        return ses;
    }

    /**
     * Each call opens a new SocketConnection3; no connection is reused across calls.
     */
    @Override
    public Source createTransport() {
        return new SocketConnection3();
    }

    /**
     * Built-in PA preset of transducer B.
     */
    public final ScanPreset buildBuiltInProfile(String key) {
        // Compared with transducer B's default preset, this one uses a narrower angle, 128 samples
        // per line instead of 256, and a 70 depth limit in slot 2 instead of 60. It also has one
        // adaptive stage instead of two, and its Doppler filter adds smoothing with an average
        // weight of 3.
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.radius = 13.0f;
        base.angle = 0.98611104f;
        base.flipped = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequencies[i] equals clockRate / decimation[i]: 40e6 / 3 ≈ 1.3333333e7, 40e6 / 5 =
        // 8e6, 40e6 / 7 ≈ 5.7142855e6 and 40e6 / 9 ≈ 4.4444445e6. Changing a decimation value or
        // the clock rate needs the matching frequency change.
        base.frequencies[0] = 1.3333333e7f;
        base.frequencies[1] = 8.0e6f;
        base.frequencies[2] = 5.7142855e6f;
        base.frequencies[3] = 4.4444445e6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 30.0f;
        base.depthLimits[1] = 50.0f;
        base.depthLimits[2] = 70.0f;
        base.depthLimits[3] = 90.0f;
        base.clockRate = 40.0e6f;
        base.decimation[0] = 3;
        base.decimation[1] = 5;
        base.decimation[2] = 7;
        base.decimation[3] = 9;
        // A new table is built for each preset instead of being shared, so later changes to one
        // preset's tables leave the others alone.
        int[] b1 = new TableBuilder(5).build();
        // Exactly 256 coefficients are copied, so both b1 and base.tables must hold at least
        // that many or arraycopy throws.
        System.arraycopy(b1, 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adap = new PipelineConfig.AdaptiveParams();
        // The adaptive tables fill only column 0 of each row, and both tables repeat the focus
        // depths 12, 20, 30 and 40 used in the timing block below.
        adap.mode = 1;
        adap.stageCount = 1;
        adap.firstTable[0][0] = 12.0f;
        adap.firstTable[1][0] = 20.0f;
        adap.firstTable[2][0] = 30.0f;
        adap.firstTable[3][0] = 40.0f;
        adap.secondMode = 1;
        adap.secondTable[0][0] = 12.0f;
        adap.secondTable[1][0] = 20.0f;
        adap.secondTable[2][0] = 30.0f;
        adap.secondTable[3][0] = 40.0f;
        adap.lowLimit = 8.0f;
        adap.highLimit = 10.0f;
        adap.indexCount = 1;
        adap.indices[0] = 0;

        PipelineConfig.TimingParams prof = new PipelineConfig.TimingParams();
        prof.mode = 1;
        prof.focusCount = 4;
        prof.focusDepths[0] = 12.0f;
        prof.focusDepths[1] = 20.0f;
        prof.focusDepths[2] = 30.0f;
        prof.focusDepths[3] = 40.0f;
        prof.baseGain = 20;
        prof.blockSize = 16;
        // The window is derived from lineCount: 512 * 2 / 5 = 1024 / 5 = 204 after integer
        // truncation, so changing lineCount moves it too.
        prof.windowSize = base.lineCount * 2 / 5;
        prof.stepSize = 16;
        prof.maxSize = 64;
        prof.frequencyCount = 4;
        // The first and second frequency lists differ only in index 1: 1600 here and 2000 in the
        // second list.
        prof.frequencies[0] = 1250;
        prof.frequencies[1] = 1600;
        prof.frequencies[2] = 3200;
        prof.frequencies[3] = 4000;
        prof.scale = 6.6f;
        prof.ensembleSize = 16;
        prof.indexCount = 1;
        prof.indices[0] = 0;
        prof.secondFocusCount = 4;
        prof.secondFocusDepths[0] = 12.0f;
        prof.secondFocusDepths[1] = 20.0f;
        prof.secondFocusDepths[2] = 30.0f;
        prof.secondFocusDepths[3] = 40.0f;
        prof.secondFrequencyCount = 4;
        prof.secondFrequencies[0] = 1250;
        prof.secondFrequencies[1] = 2000;
        prof.secondFrequencies[2] = 3200;
        prof.secondFrequencies[3] = 4000;
        prof.secondEnsembleSize = 8;
        prof.secondScale = 6.6f;
        prof.secondIndexCount = 1;
        prof.secondIndices[0] = 0;
        // levelCount must match the number of filled levels entries, which here is 3.
        prof.levelCount = 3;
        prof.levels[0] = 255;
        prof.levels[1] = 128;
        prof.levels[2] = 64;
        prof.firstEnabled = false;
        prof.secondEnabled = false;

        PipelineConfig maker = new PipelineConfig();
        maker.baseParams = base;
        maker.hasBaseParams = true;
        maker.adaptiveParams = adap;
        maker.hasAdaptiveParams = true;
        // joinDoppler reads the timing fields as they stand at this point. Every value it forwards
        // must therefore be set above this call, and a field changed afterwards is not picked up.
        joinDoppler(prof);
        maker.timingParams = prof;
        maker.hasTimingParams = true;

        // The preset is built from the key first, and the frame pipeline is attached to the
        // returned object afterwards.
        ScanPreset prof2 = maker.build(key);

        ImageFrameProcessor pipe = new ImageFrameProcessor();
        // The mode table is sized from this preset's geometry: 512 lines by 128 samples, with 32
        // as the third argument.
        pipe.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        // One filter instance feeds both the stage factory and the response processor. All setters
        // therefore run before either is created.
        ColorFlowFilter doppler = new ColorFlowFilter();
        doppler.setMode(2);
        doppler.setAverageWeight(3);
        doppler.setSmoothing(1);
        doppler.setThreshold(false, -1);
        doppler.setBypassFilter(false);
        pipe.sessionInfo = ScanStageFactory.forOptions(doppler);
        pipe.layoutCache = ResponseProcessor.of(doppler);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ProbeCommandBuilder();
        // Counter(1) is used here and in both default presets; only transducer A's built-in preset
        // uses Counter(0).
        pipe.imageScaler = new Counter(1);

        prof2.pipeline = pipe;
        return prof2;
    }

    /**
     * Default preset of transducer B.
     */
    private ScanPreset buildPassiveProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.radius = 13.0f;
        // The angle is twice as wide as the built-in preset's, and each line has 256 samples, so
        // the mode table below is 512 by 256.
        base.angle = 1.972222f;
        base.flipped = false;
        base.lineSamples = 256;
        base.lineCount = 512;
        base.frequencies[0] = 1.3333333e7f;
        base.frequencies[1] = 8.0e6f;
        base.frequencies[2] = 5.7142855e6f;
        base.frequencies[3] = 4.4444445e6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 30.0f;
        base.depthLimits[1] = 50.0f;
        // Slot 2 is capped at 60 here, against 70 in the built-in preset. The four limits still
        // rise with the slot index.
        base.depthLimits[2] = 60.0f;
        base.depthLimits[3] = 90.0f;
        base.clockRate = 40.0e6f;
        base.decimation[0] = 3;
        base.decimation[1] = 5;
        base.decimation[2] = 7;
        base.decimation[3] = 9;
        int[] b1 = new TableBuilder(5).build();
        // The same 256-entry copy as in the other builders, with the same length requirement on
        // both arrays.
        System.arraycopy(b1, 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adap = new PipelineConfig.AdaptiveParams();
        adap.mode = 1;
        // This is the only preset that uses two adaptive stages; the other three use one.
        adap.stageCount = 2;
        adap.firstTable[0][0] = 12.0f;
        adap.firstTable[1][0] = 20.0f;
        adap.firstTable[2][0] = 30.0f;
        adap.firstTable[3][0] = 40.0f;
        adap.secondMode = 1;
        adap.secondTable[0][0] = 12.0f;
        adap.secondTable[1][0] = 20.0f;
        adap.secondTable[2][0] = 30.0f;
        adap.secondTable[3][0] = 40.0f;
        adap.lowLimit = 8.0f;
        adap.highLimit = 10.0f;
        adap.indexCount = 1;
        adap.indices[0] = 0;

        PipelineConfig.TimingParams prof = new PipelineConfig.TimingParams();
        prof.mode = 1;
        prof.focusCount = 4;
        prof.focusDepths[0] = 12.0f;
        prof.focusDepths[1] = 20.0f;
        prof.focusDepths[2] = 30.0f;
        prof.focusDepths[3] = 40.0f;
        prof.baseGain = 20;
        prof.blockSize = 16;
        prof.windowSize = base.lineCount * 2 / 5;
        prof.stepSize = 16;
        prof.maxSize = 64;
        prof.frequencyCount = 4;
        prof.frequencies[0] = 1250;
        prof.frequencies[1] = 1600;
        prof.frequencies[2] = 3200;
        prof.frequencies[3] = 4000;
        prof.scale = 6.6f;
        prof.ensembleSize = 16;
        prof.indexCount = 1;
        prof.indices[0] = 0;
        prof.secondFocusCount = 4;
        prof.secondFocusDepths[0] = 12.0f;
        prof.secondFocusDepths[1] = 20.0f;
        prof.secondFocusDepths[2] = 30.0f;
        prof.secondFocusDepths[3] = 40.0f;
        prof.secondFrequencyCount = 4;
        prof.secondFrequencies[0] = 1250;
        prof.secondFrequencies[1] = 2000;
        prof.secondFrequencies[2] = 3200;
        prof.secondFrequencies[3] = 4000;
        prof.secondEnsembleSize = 8;
        prof.secondScale = 6.6f;
        prof.secondIndexCount = 1;
        prof.secondIndices[0] = 0;
        prof.levelCount = 3;
        prof.levels[0] = 255;
        prof.levels[1] = 128;
        prof.levels[2] = 64;
        prof.firstEnabled = false;
        prof.secondEnabled = false;

        PipelineConfig maker = new PipelineConfig();
        maker.baseParams = base;
        maker.hasBaseParams = true;
        maker.adaptiveParams = adap;
        maker.hasAdaptiveParams = true;
        joinDoppler(prof);
        maker.timingParams = prof;
        maker.hasTimingParams = true;

        ScanPreset prof2 = maker.build(key);
        ImageFrameProcessor pipe = new ImageFrameProcessor();
        pipe.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter doppler = new ColorFlowFilter();
        doppler.setMode(2);
        // The average weight is 2 and smoothing is left unset, as in transducer A's default
        // preset.
        doppler.setAverageWeight(2);
        doppler.setThreshold(false, -1);
        doppler.setBypassFilter(false);
        pipe.sessionInfo = ScanStageFactory.forOptions(doppler);
        pipe.layoutCache = ResponseProcessor.of(doppler);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ProbeCommandBuilder();
        pipe.imageScaler = new Counter(1);

        prof2.pipeline = pipe;
        return prof2;
    }

    /** Built-in PA preset of transducer A. */
    private ScanPreset buildPassiveApcBoostProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        // The radius is 0 here, while transducer A's default preset uses 20. The lower-frequency
        // set and the deeper limits are shared with that preset.
        base.radius = 0.0f;
        base.angle = 1.3962634f;
        base.flipped = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // The frequencies again equal clockRate / decimation[i]: 40e6 / 6 ≈ 6.6666665e6, 40e6 / 9
        // ≈ 4.4444445e6, 40e6 / 12 ≈ 3.3333332e6 and 40e6 / 16 = 2.5e6.
        base.frequencies[0] = 6.6666665e6f;
        base.frequencies[1] = 4.4444445e6f;
        base.frequencies[2] = 3.3333332e6f;
        base.frequencies[3] = 2.5e6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 60.0f;
        base.depthLimits[1] = 90.0f;
        base.depthLimits[2] = 120.0f;
        base.depthLimits[3] = 160.0f;
        base.clockRate = 40.0e6f;
        base.decimation[0] = 6;
        base.decimation[1] = 9;
        base.decimation[2] = 12;
        base.decimation[3] = 16;
        int[] b1 = new TableBuilder(5).build();
        System.arraycopy(b1, 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adap = new PipelineConfig.AdaptiveParams();
        adap.mode = 1;
        adap.stageCount = 1;
        // Every adaptive entry and every focus depth in this preset is the same value, 50, instead
        // of a rising series.
        adap.firstTable[0][0] = 50.0f;
        adap.firstTable[1][0] = 50.0f;
        adap.firstTable[2][0] = 50.0f;
        adap.firstTable[3][0] = 50.0f;
        adap.secondMode = 1;
        adap.secondTable[0][0] = 50.0f;
        adap.secondTable[1][0] = 50.0f;
        adap.secondTable[2][0] = 50.0f;
        adap.secondTable[3][0] = 50.0f;
        adap.lowLimit = 5.7f;
        adap.highLimit = 6.6f;
        adap.indexCount = 1;
        adap.indices[0] = 0;

        PipelineConfig.TimingParams prof = new PipelineConfig.TimingParams();
        prof.mode = 1;
        prof.focusCount = 4;
        prof.focusDepths[0] = 50.0f;
        prof.focusDepths[1] = 50.0f;
        prof.focusDepths[2] = 50.0f;
        prof.focusDepths[3] = 50.0f;
        prof.baseGain = 20;
        prof.blockSize = 16;
        prof.windowSize = base.lineCount * 2 / 5;
        prof.stepSize = 16;
        prof.maxSize = 64;
        prof.frequencyCount = 4;
        // The first list runs 2500 to 5000, above the default A list. The second list starts at
        // 1600.
        prof.frequencies[0] = 2500;
        prof.frequencies[1] = 3200;
        prof.frequencies[2] = 4000;
        prof.frequencies[3] = 5000;
        prof.scale = 5.0f;
        prof.ensembleSize = 16;
        prof.indexCount = 1;
        prof.indices[0] = 0;
        prof.secondFocusCount = 4;
        prof.secondFocusDepths[0] = 50.0f;
        prof.secondFocusDepths[1] = 50.0f;
        prof.secondFocusDepths[2] = 50.0f;
        prof.secondFocusDepths[3] = 50.0f;
        prof.secondFrequencyCount = 4;
        prof.secondFrequencies[0] = 1600;
        prof.secondFrequencies[1] = 2500;
        prof.secondFrequencies[2] = 3200;
        prof.secondFrequencies[3] = 4000;
        prof.secondEnsembleSize = 8;
        prof.secondScale = 5.0f;
        prof.secondIndexCount = 1;
        prof.secondIndices[0] = 0;
        prof.levelCount = 3;
        prof.levels[0] = 255;
        prof.levels[1] = 128;
        prof.levels[2] = 64;
        prof.firstEnabled = false;
        prof.secondEnabled = false;

        PipelineConfig maker = new PipelineConfig();
        maker.baseParams = base;
        maker.hasBaseParams = true;
        maker.adaptiveParams = adap;
        maker.hasAdaptiveParams = true;
        joinDoppler(prof);
        maker.timingParams = prof;
        maker.hasTimingParams = true;

        ScanPreset prof2 = maker.build(key);
        ImageFrameProcessor pipe = new ImageFrameProcessor();
        pipe.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter doppler = new ColorFlowFilter();
        doppler.setMode(2);
        doppler.setAverageWeight(3);
        doppler.setSmoothing(1);
        doppler.setThreshold(false, -1);
        doppler.setBypassFilter(false);
        pipe.sessionInfo = ScanStageFactory.forOptions(doppler);
        pipe.layoutCache = ResponseProcessor.of(doppler);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ProbeCommandBuilder();
        // Counter(0) here is the only zero counter argument among the four presets.
        pipe.imageScaler = new Counter(0);

        prof2.pipeline = pipe;
        return prof2;
    }

    /** Default preset of transducer A. */
    private ScanPreset buildLowPowerProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        // The geometry and frequency setup match transducer A's built-in preset, except that the
        // radius is 20 and the angle is wider.
        base.radius = 20.0f;
        base.angle = 1.9198622f;
        base.flipped = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 6.6666665e6f;
        base.frequencies[1] = 4.4444445e6f;
        base.frequencies[2] = 3.3333332e6f;
        base.frequencies[3] = 2.5e6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 60.0f;
        base.depthLimits[1] = 90.0f;
        base.depthLimits[2] = 120.0f;
        base.depthLimits[3] = 160.0f;
        base.clockRate = 40.0e6f;
        base.decimation[0] = 6;
        base.decimation[1] = 9;
        base.decimation[2] = 12;
        base.decimation[3] = 16;
        int[] b1 = new TableBuilder(5).build();
        System.arraycopy(b1, 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adap = new PipelineConfig.AdaptiveParams();
        adap.mode = 1;
        adap.stageCount = 1;
        // The adaptive depths 20, 40, 60 and 80 match the timing focus depths set below.
        adap.firstTable[0][0] = 20.0f;
        adap.firstTable[1][0] = 40.0f;
        adap.firstTable[2][0] = 60.0f;
        adap.firstTable[3][0] = 80.0f;
        adap.secondMode = 1;
        adap.secondTable[0][0] = 20.0f;
        adap.secondTable[1][0] = 40.0f;
        adap.secondTable[2][0] = 60.0f;
        adap.secondTable[3][0] = 80.0f;
        adap.lowLimit = 5.0f;
        adap.highLimit = 6.6f;
        adap.indexCount = 1;
        adap.indices[0] = 0;

        PipelineConfig.TimingParams prof = new PipelineConfig.TimingParams();
        prof.mode = 1;
        prof.focusCount = 4;
        prof.focusDepths[0] = 20.0f;
        prof.focusDepths[1] = 40.0f;
        prof.focusDepths[2] = 60.0f;
        prof.focusDepths[3] = 80.0f;
        prof.baseGain = 20;
        prof.blockSize = 16;
        prof.windowSize = base.lineCount * 2 / 5;
        prof.stepSize = 16;
        prof.maxSize = 64;
        prof.frequencyCount = 4;
        prof.frequencies[0] = 1600;
        prof.frequencies[1] = 2000;
        prof.frequencies[2] = 3200;
        prof.frequencies[3] = 4000;
        // The scale is 5.0 for both transducer A presets, against 6.6 for transducer B.
        prof.scale = 5.0f;
        prof.ensembleSize = 16;
        prof.indexCount = 1;
        prof.indices[0] = 0;
        prof.secondFocusCount = 4;
        prof.secondFocusDepths[0] = 20.0f;
        prof.secondFocusDepths[1] = 40.0f;
        prof.secondFocusDepths[2] = 60.0f;
        prof.secondFocusDepths[3] = 80.0f;
        prof.secondFrequencyCount = 4;
        prof.secondFrequencies[0] = 1600;
        prof.secondFrequencies[1] = 2500;
        prof.secondFrequencies[2] = 3200;
        prof.secondFrequencies[3] = 4000;
        prof.secondEnsembleSize = 8;
        prof.secondScale = 5.0f;
        prof.secondIndexCount = 1;
        prof.secondIndices[0] = 0;
        prof.levelCount = 3;
        prof.levels[0] = 255;
        prof.levels[1] = 128;
        prof.levels[2] = 64;
        prof.firstEnabled = false;
        prof.secondEnabled = false;

        PipelineConfig maker = new PipelineConfig();
        maker.baseParams = base;
        maker.hasBaseParams = true;
        maker.adaptiveParams = adap;
        maker.hasAdaptiveParams = true;
        joinDoppler(prof);
        maker.timingParams = prof;
        maker.hasTimingParams = true;

        ScanPreset prof2 = maker.build(key);
        ImageFrameProcessor pipe = new ImageFrameProcessor();
        // The mode table is 512 lines by 128 samples, the same size as the built-in presets for
        // both transducers.
        pipe.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter doppler = new ColorFlowFilter();
        doppler.setMode(2);
        doppler.setAverageWeight(2);
        doppler.setThreshold(false, -1);
        doppler.setBypassFilter(false);
        pipe.sessionInfo = ScanStageFactory.forOptions(doppler);
        pipe.layoutCache = ResponseProcessor.of(doppler);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ProbeCommandBuilder();
        pipe.imageScaler = new Counter(1);

        prof2.pipeline = pipe;
        return prof2;
    }

    /**
     * Builds transducer A's Probe from its default preset and its built-in PA preset. The two
     * presets are keyed by appending each preset's name to the transducer key.
     */
    private Probe createDefaultBundle(String key) {
        String rxKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String txKey = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset rxPreset = buildLowPowerProfile(rxKey);
        ScanPreset txPreset = buildPassiveApcBoostProfile(txKey);

        SettingGroup rxChain = rxPreset.chain;
        SettingGroup txChain = txPreset.chain;

        // The gear list holds the default preset first and the PA preset second, the same order as
        // the ChannelFilter bindings below.
        List<ScanPreset> gears = new ArrayList<>();
        gears.add(rxPreset);
        gears.add(txPreset);
        ResultNode paProp = new Properties.BuildInPaProperty(true, false, gears, false);

        // Each preset's chain is bound under the ApplierMode name that matches the preset key it
        // was built with.
        ChannelFilter gearChan = new ChannelFilter();
        gearChan.bind(rxChain, ChannelFilter.ApplierMode.DEFAULT.toString());
        gearChan.bind(txChain, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        paProp.addChild(gearChan);

        // The PA property node, with the filter as its child, becomes the Probe's group. Both
        // presets are also handed to the Probe directly.
        SettingGroup rxGroup = SettingGroup.of(paProp);
        return new Probe(key, rxGroup, rxPreset, txPreset);
    }

    /**
     * Follows the same steps as createDefaultBundle, but uses transducer B's two preset builders.
     */
    private Probe createAlternateBundle(String key) {
        String rxKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String harmKey = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset rxPreset = buildPassiveProfile(rxKey);
        ScanPreset harmPreset = buildBuiltInProfile(harmKey);

        SettingGroup rxChain = rxPreset.chain;
        SettingGroup harmChain = harmPreset.chain;

        List<ScanPreset> gears = new ArrayList<>();
        gears.add(rxPreset);
        gears.add(harmPreset);
        ResultNode paProp = new Properties.BuildInPaProperty(true, false, gears, false);

        ChannelFilter gearChan = new ChannelFilter();
        gearChan.bind(rxChain, ChannelFilter.ApplierMode.DEFAULT.toString());
        gearChan.bind(harmChain, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        paProp.addChild(gearChan);

        SettingGroup rxGroup = SettingGroup.of(paProp);
        return new Probe(key, rxGroup, rxPreset, harmPreset);
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // The timing object itself is passed along with its fields, so values missing from the
        // argument list, such as ensembleSize, stay reachable through t.
        PipelineConfig.joinDoppler(t, t.focusCount, t.focusDepths, t.blockSize, t.windowSize, t.stepSize,
                t.maxSize, t.frequencyCount, t.frequencies, t.scale, t.indexCount, t.indices,
                t.secondFocusCount, t.secondFocusDepths, t.secondFrequencyCount, t.secondFrequencies,
                t.secondEnsembleSize, t.secondScale, t.secondIndexCount, t.secondIndices);
    }
}
