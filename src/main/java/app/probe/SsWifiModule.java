/*
 * Builds the configuration for a wireless probe module whose single probe carries two scan
 * presets: a default preset from buildProfile and a built-in preset from buildWifiProfile.
 * createProbeGroup binds each preset's settings chain under the ChannelFilter applier mode with
 * the matching name. buildPipeline then binds the transport node to that probe's settings under
 * the TRANS_A key. Each profile method fills base, adaptive and timing blocks and passes the
 * timing block through joinDoppler before PipelineConfig.build. It then attaches an
 * ImageFrameProcessor whose mode table comes from ModeTable.create. createSession builds a fresh
 * settings tree and a channel from BuilderFactoryB, and createTransport returns a DefaultContext.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Device module for the SS-6CT wireless probe.
 */
public class SsWifiModule extends ProbeBase {
    /**
     * Creates the SS wireless module configuration from an encoded module name.
     */
    public SsWifiModule(String name) {
        // If name has no space, start is -1, so displayName is taken from index 2 and variant is the first
        // character. A name too short for start + 3 throws StringIndexOutOfBoundsException.
        int start = name.indexOf(" ");

        // Unlike the SH module, displayName keeps the case of name.
        this.displayName = ("WAP" + name.substring(start+ 3));
        this.model = "SS-6CT";
        this.variant = name.charAt(start + 1);
        this.name = name;

        // The probe key uses the wireless probe type and the TRANS_A transport mode, the same mode
        // buildPipeline binds under.
        Probe probe = createProbeGroup(ProbeType.PROBE_WIFI.toString()+ "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString());
        probes = new ArrayList<>();
        probes.add(probe);
        // probes and name must be set before this call, because buildPipeline reads
        // probes.get(0) and normalizes name.
        settings = buildPipeline();
    }


    /**
     * Default preset: a non-linear layout with span given directly in radians and no width set,
     * unlike the SH module.
     */
    private ScanPreset buildProfile(String name) {
        PipelineConfig.BaseParams signal = new PipelineConfig.BaseParams();
        signal.radius = 60.0f;
        signal.span = 1.0471976f;
        signal.linear = false;
        signal.lineSamples = 128;
        signal.lineCount = 512;
        // Each divisor is the matching depth limit divided by 100 (90, 160, 240 and 300). This
        // gives about 4,444,444, 2,500,000, about 1,666,667 and about 1,333,333.
        signal.frequencies[0] = 4000000f / 0.9f;
        signal.frequencies[1] = 4000000f / 1.6f;
        signal.frequencies[2] = 4000000f / 2.4f;
        signal.frequencies[3] = 4000000f / 3.0f;

        signal.tableSizes[0] = 512;
        signal.tableSizes[1] = 512;
        signal.tableSizes[2] = 512;
        signal.tableSizes[3] = 512;

        signal.depthLimits[0] = 90f;
        signal.depthLimits[1] = 160f;
        signal.depthLimits[2] = 240f;
        signal.depthLimits[3] = 300f;


        signal.clockRate = 40e6f;
        // Each depth level is the depth limit divided by 10: 90 gives 9 and 300 gives 30.
        signal.depthLevels[0] = 9;
        signal.depthLevels[1] = 16;
        signal.depthLevels[2] = 24;
        signal.depthLevels[3] = 30;
        TableBuilder builder = new TableBuilder(5);
        // Only the first 256 builder entries are copied into the existing signal.tables. Both
        // arrays must hold at least 256 entries, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(builder.build(), 0, signal.tables, 0, 256);

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.primaryColumns = 1;
        // Adaptive rows 20, 60, 100 and 140 match the four focus depths and timing depths below; a
        // single angle of 0 is used.
        adaptive.primaryValues[0][0] = 20f;
        adaptive.primaryValues[1][0] = 60.0f;
        adaptive.primaryValues[2][0] = 100.0f;
        adaptive.primaryValues[3][0] = 140.0f;

        adaptive.secondaryColumns = 1;
        adaptive.secondaryValues[0][0] = 20f;
        adaptive.secondaryValues[1][0] = 60.0f;
        adaptive.secondaryValues[2][0] = 100.0f;
        adaptive.secondaryValues[3][0] = 140.0f;

        adaptive.angleCount = 1;
        adaptive.angles[0] = 0;
        adaptive.lowLimit = 3.2f;
        adaptive.highLimit = 5.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.focusCount = 4;
        timing.focusDepths[0] = 20f;
        timing.focusDepths[1] = 60.0f;
        timing.focusDepths[2] = 100.0f;
        timing.focusDepths[3] = 140.0f;
        timing.spacing = 20;
        timing.blockSize = 16;
        // The multiplication runs before the integer division: (512 * 2) / 5 = 1024 / 5 = 204,
        // dropping the remainder.
        timing.sampleLimit = (signal.lineCount * 2) / 5;
        timing.gateSize = 16;
        timing.packetSize = 64;

        timing.pulseRateCount = 4;
        timing.pulseRates[0] = 800;
        timing.pulseRates[1] = 1250;
        timing.pulseRates[2] = 1600;
        timing.pulseRates[3] = 2500;

        timing.pulseScale = 2.5f;
        timing.ensembleSize = 16;
        // Three angles, 0 and ±12, with the same three values repeated as steps under levelCount
        // 3.
        timing.angleCount = 3;
        timing.angles[0] = 0;
        timing.angles[1] = 12;
        timing.angles[2] = -12;

        timing.depthCount = 4;
        timing.depths[0] = 20f;
        timing.depths[1] = 60.0f;
        timing.depths[2] = 100.0f;
        timing.depths[3] = 140.0f;
        timing.flowRateCount = 4;
        timing.flowRates[0] = 1250;
        timing.flowRates[1] = 1600;
        timing.flowRates[2] = 2000;
        timing.flowRates[3] = 2500;

        timing.windowSize = 8;
        timing.flowScale = 2.5f;
        timing.levelCount = 3;
        timing.steps[0] = 0;
        timing.steps[1] = 12;
        timing.steps[2] = -12;
        timing.shiftAmount = 3;
        timing.masks[0] = 0x0ff;
        timing.masks[1] = 0x080;
        timing.masks[2] = 0x040;
        timing.phaseEnabled = true;
        timing.gainEnabled = true;

        // No sample block is supplied in this preset, unlike the SH profile.
        PipelineConfig processorBuilder = new PipelineConfig();
        processorBuilder.baseParams = signal;
        processorBuilder.hasBaseParams = true;
        processorBuilder.adaptiveParams = adaptive;
        processorBuilder.hasAdaptiveParams = true;
        // Runs after every timing field is set and before build, so build sees the joined Doppler
        // values.
        joinDoppler(timing);
        processorBuilder.timingParams = timing;
        processorBuilder.hasTimingParams = true;
        ScanPreset profile = processorBuilder.build(name);

        ImageFrameProcessor processor = new ImageFrameProcessor();
        // One mode table comes from ModeTable.create with 512 lines, 128 samples and 32, rather
        // than per-mode entries.
        processor.mapBuilder = ModeTable.create(signal.lineCount, signal.lineSamples, 32);
        ColorFlowFilter color =  new ColorFlowFilter();
        // The color filter is configured through setters here, while buildWifiProfile assigns its
        // fields directly.
        color.setMode(2);
        color.setAverageWeight(2);

        color.setThreshold(false, -1);

        color.setBypassFilter(false);
        ScanStageFactory pp = ScanStageFactory.forOptions(color);
        processor.sessionInfo = pp;
        ResponseProcessor bpt = ResponseProcessor.of(color);
        processor.layoutCache = bpt;
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();
        processor.imageScaler = new Counter(0);
        profile.pipeline = processor;
        return profile;
    }

    /**
     * Builds one probe holding two presets. Their order, default then built-in, is the same in the
     * list and in the Probe constructor.
     */
    private Probe createProbeGroup(String name) {
        String profile = name + "." + ScanPreset.Preset.DEFAULT.toString();
        String profileB = name + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset p1 = buildProfile(profile);
        // The two preset keys share the probe key and differ only in their last part.
        ScanPreset p2 = buildWifiProfile(profileB);

        SettingGroup test0 = p1.chain;
        SettingGroup test1 = p2.chain;
        List<ScanPreset> list = new ArrayList<>();
        list.add(p1);
        list.add(p2);
        ResultNode root = new Properties.BuildInPaProperty(true, false, list, false);
        ChannelFilter group = new ChannelFilter();
        group.bind(test0, ChannelFilter.ApplierMode.DEFAULT.toString());
        // Each preset chain is bound under the applier mode with the same name as its preset key
        // suffix.
        group.bind(test1, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        root.addChild(group);

        SettingGroup chain = SettingGroup.of(root);
        return new Probe(name,chain,p1,p2);
    }

    @Override
    public SettingGroup buildPipeline() {
        // Only probes.get(0) is bound to the transport node, so the constructor must have filled
        // probes first.
        ResultNode root = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig trans = new TransportConfig();
        root.addChild(trans);
        trans.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_A.toString());

        Properties.LiveProperty flag = new Properties.LiveProperty(true, true, false);
        ChannelConfig.ModuleConfig base = new ChannelConfig.ModuleConfig(true,false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
        // This local variable shadows the settings field; the field is set only when the
        // constructor stores the return value.
        SettingGroup settings = SettingGroup.of(base, flag, root);
        return settings;
    }

    @Override
    public DefaultSensor createSession(Source transport) {
        ProbeSession scheduler = new ProbeSession(transport);
        // A new settings tree is built per connection, as in the SH module.
        scheduler.setStore(SessionFactory.create(buildPipeline()));
        // The channel comes from BuilderFactoryB and is passed on as created.
        SessionConfig channel = BuilderFactoryB.create();
        scheduler.setChannel(channel);
        scheduler.state = this;
        return scheduler;
    }

    @Override
    public Source createTransport() {
        // A new DefaultContext is returned on each call.
        return new DefaultContext();
    }

    /**
     * Built-in preset, reachable through the BUILD_IN_PA applier binding in createProbeGroup.
     */
    public ScanPreset buildWifiProfile(String name) {
        PipelineConfig.BaseParams signal = new PipelineConfig.BaseParams();
        signal.radius = 0.0f;
        signal.span = 1.3962634f;
        signal.linear = false;
        signal.lineSamples = 128;
        signal.lineCount = 512;
        signal.frequencies[0] = 4000000f / 0.9f;
        // The literal 3,076,923 is 4,000,000 / 1.3 truncated, which follows the limit/100 pattern
        // for the 130 depth limit. The other entries give about 4,444,444, 2,500,000 and
        // 2,000,000.
        signal.frequencies[1] = 3076923.0f;
        signal.frequencies[2] = 4000000f / 1.6f;
        signal.frequencies[3] = 4000000f / 2.0f;
        signal.tableSizes[0] = 512;
        signal.tableSizes[1] = 512;
        signal.tableSizes[2] = 512;
        signal.tableSizes[3] = 512;
        signal.depthLimits[0] = 90f;
        signal.depthLimits[1] = 130.0f;
        signal.depthLimits[2] = 160.0f;
        signal.depthLimits[3] = 200.0f;
        signal.clockRate = 40e6f;
        // Depth levels are the depth limits divided by 10: 9, 13, 16 and 20.
        signal.depthLevels[0] = 9;
        signal.depthLevels[1] = 13;
        signal.depthLevels[2] = 16;
        signal.depthLevels[3] = 20;
        TableBuilder builder = new TableBuilder(5);
        // The full builder output is assigned here, instead of the 256-entry copy done in
        // buildProfile.
        signal.tables = builder.build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.primaryColumns = 1;
        // Adaptive rows pair up as 50, 50, 80 and 80, and the angles run 0, -7, 7.
        adaptive.primaryValues[0][0] = 50f;
        adaptive.primaryValues[1][0] = 50.0f;
        adaptive.primaryValues[2][0] = 80.0f;
        adaptive.primaryValues[3][0] = 80.0f;
        adaptive.secondaryColumns = 1;
        adaptive.secondaryValues[0][0] = 50f;
        adaptive.secondaryValues[1][0] = 50.0f;
        adaptive.secondaryValues[2][0] = 80.0f;
        adaptive.secondaryValues[3][0] = 80.0f;
        adaptive.angleCount = 3;
        adaptive.angles[0] = 0;
        adaptive.angles[1] = -7;
        adaptive.angles[2] = 7;
        adaptive.lowLimit = 3.2f;
        adaptive.highLimit = 4.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.focusCount = 4;
        timing.focusDepths[0] = 50f;
        timing.focusDepths[1] = 50.0f;
        timing.focusDepths[2] = 80.0f;
        timing.focusDepths[3] = 80.0f;
        timing.spacing = 20;
        timing.blockSize = 16;
        // Same derivation as the default preset: (512 * 2) / 5 = 204.
        timing.sampleLimit = (signal.lineCount * 2) / 5;
        timing.gateSize = 16;
        timing.packetSize = 64;

        timing.pulseRateCount = 4;
        timing.pulseRates[0] = 1600;
        timing.pulseRates[1] = 2000;
        timing.pulseRates[2] = 3200;
        timing.pulseRates[3] = 4000;

        timing.pulseScale = 2.5f;
        timing.ensembleSize = 16;
        // A single angle and a single step level, both 0.
        timing.angleCount = 1;
        timing.angles[0] = 0;
        timing.depthCount = 4;
        timing.depths[0] = 50f;
        timing.depths[1] = 50.0f;
        timing.depths[2] = 80.0f;
        timing.depths[3] = 80.0f;
        timing.flowRateCount = 4;
        timing.flowRates[0] = 1600;
        timing.flowRates[1] = 2000;
        timing.flowRates[2] = 3200;
        timing.flowRates[3] = 4000;

        timing.windowSize = 8;
        timing.flowScale = 2.5f;
        timing.levelCount = 1;
        timing.steps[0] = 0;
        timing.shiftAmount = 3;
        timing.masks[0] = 0x0ff;
        timing.masks[1] = 0x080;
        timing.masks[2] = 0x040;
        // Phase and gain are both off in this preset; buildProfile sets both on.
        timing.phaseEnabled = false;
        timing.gainEnabled = false;

        PipelineConfig processorBuilder = new PipelineConfig();
        processorBuilder.baseParams = signal;
        processorBuilder.hasBaseParams = true;
        processorBuilder.adaptiveParams = adaptive;
        processorBuilder.hasAdaptiveParams = true;
        joinDoppler(timing);
        processorBuilder.timingParams = timing;
        processorBuilder.hasTimingParams = true;
        ScanPreset profile = processorBuilder.build(name);

        ImageFrameProcessor processor = new ImageFrameProcessor();
        processor.mapBuilder = ModeTable.create(signal.lineCount, signal.lineSamples, 32);
        ColorFlowFilter color =  new ColorFlowFilter();
        color.mode = 2;
        // This preset uses averaging weight 3 and smoothing 1, an enabled threshold of 24, and the
        // bypass turned on, where the default preset uses weight 2, a disabled threshold and no
        // bypass.
        color.averageWeight = 3;
        color.smoothing = 1;
        color.setThreshold(true, 24);
        color.bypassFilter = true;
        ScanStageFactory pp = ScanStageFactory.forOptions(color);
        processor.sessionInfo = pp;
        ResponseProcessor bpt = ResponseProcessor.of(color);
        processor.layoutCache = bpt;
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();
        processor.imageScaler = new Counter(0);
        profile.pipeline = processor;
        return profile;
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Every Doppler field is read at the moment of the call, so both profiles call this only
        // after filling the timing block. Fields changed later are not passed along.
        PipelineConfig.joinDoppler(t, t.focusCount, t.focusDepths, t.blockSize, t.sampleLimit, t.gateSize,
                t.packetSize, t.pulseRateCount, t.pulseRates, t.pulseScale, t.angleCount, t.angles,
                t.depthCount, t.depths, t.flowRateCount, t.flowRates, t.windowSize, t.flowScale, t.levelCount,
                t.steps);
    }
}
