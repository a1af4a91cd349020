/*
 * Describes one USB probe model and builds its settings: the constructor derives a display name
 * and variant from a descriptor string, then makes one probe holding two scan presets and wraps
 * its settings in a transport node. Each preset method fills base, adaptive and timing parameters,
 * builds a preset from them and attaches a frame pipeline. createProbe binds both preset chains to
 * a channel filter so either can be applied, and createTransport and createSession give the USB
 * stream source and the session reading from it.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class UsbProbeDevice extends ProbeBase {

    /**
     * Parses around the first space: the variant is the character right after it and the display
     * name is "USC" plus everything from three characters after it, upper-cased. For "P X-5c" the
     * space is at 1, the variant is 'X' and the name is "USC5C". With no space, i is -1, so the
     * variant is the first character and the name takes from index 2.
     */
    public UsbProbeDevice(String descriptor){
        int i = descriptor.indexOf(" ");
        this.displayName = ("USC" +descriptor.substring(i + 3)).toUpperCase();
        this.model = "US-1H";
        this.variant = descriptor.charAt(i + 1);
        this.name = descriptor;
        // The id joins the probe type, getTypeName and the default transport mode with dots, and
        // createProbe prefixes both preset keys with it.
        Probe probe = createProbe(ProbeType.PROBE_USB.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(probe);
        // Must follow filling probes, since buildPipeline binds to the first probe's settings.
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline(){
        SettingGroup root;
        // Node over the probe list with a transport config bound to probe 0's settings under the
        // default transport mode; the root puts it after a flag setting.
        ObservableStates.ObservableNode property1 = new ObservableStates.ObservableNode(false, false, probes, 0);

        TransportConfig TRANS_DEFAULT = new TransportConfig();
        property1.addChild(TRANS_DEFAULT);
        TRANS_DEFAULT.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        root = SettingGroup.of(
                new ObservableStates.FlagSetting(
                        true,
                        true ,false
                ),
                property1
        );
        return root;
    }

    public ScanPreset buildDefaultPreset(final String templateId){
        // param for base property
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        // 60° sector, depth limits 90 to 305, and four frequencies each paired with a 512-entry
        // table size and a filter length from 9 to 31.
        base.angleDeg = 60.0f;
        base.angleRad = (float)Math.toRadians(60.0f);   // 1.0471976
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4000000 / 0.9f;       // 4444444.5
        base.frequencies[1] = 2500000;              // 2500000
        base.frequencies[2] = (float)(5000000/3.0);    // 1666666.6
        base.frequencies[3] = (float)(8000000 / 6.1); // 1311475.4
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90;
        base.depthLimits[1] = 160;
        base.depthLimits[2] = 240;
        base.depthLimits[3] = 305;
        base.sampleRate = base.frequencies[0] * 9.0f;   // 40000000
        base.filterLengths[0] = 9;
        base.filterLengths[1] = 16;
        base.filterLengths[2] = 24;
        base.filterLengths[3] = 31;
        TableBuilder builder = new TableBuilder(5);
        int[] table = builder.build();
        // Copies exactly 256 entries. Both the built table and base.tables must hold at least 256
        // floats, or this throws.
        System.arraycopy(table, 0, base.tables, 0, 256);

        // param for adaptive property
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        // Only column 0 of each of the four rows is set: thresholds 20/50/70/100 and limits
        // 40/60/80/100.
        adaptive.thresholdTable[0][0] = 20f;
        adaptive.thresholdTable[1][0] = 50f;
        adaptive.thresholdTable[2][0] = 70f;
        adaptive.thresholdTable[3][0] = 100f;
        adaptive.limitTable[0][0] = 40;
        adaptive.limitTable[1][0] = 60;
        adaptive.limitTable[2][0] = 80;
        adaptive.limitTable[3][0] = 100;
        adaptive.adaptMode = 1;
        adaptive.minCount = 1;
        adaptive.maxCount = 1;
        adaptive.adaptLevel = 1;
        adaptive.lowGain = 3.2f;
        adaptive.highGain = 4.0f;

        // param for timing property
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.startIndex = 1;
        timing.count = 4;
        timing.thresholds[0] = 30f;
        timing.thresholds[1] = 60f;
        timing.thresholds[2] = 80f;
        timing.thresholds[3] = 100f;
        timing.windowSize = 20;
        timing.historyLength = 16;
        // Integer division: (512 × 2) / 5 = 1024 / 5 = 204.
        timing.frameSize = (base.lineCount * 2) / 5;
        timing.blockSize = 16;
        timing.stride = 64;
        timing.repeats = 4;
        timing.frequencies[0] = 1250;
        timing.frequencies[1] = 1600;
        timing.frequencies[2] = 2500;
        timing.frequencies[3] = 3200;
        timing.scale = 2.5f;
        timing.depth = 16;
        timing.order = 1;
        timing.flags[0] = 0;
        timing.passes = 4;
        timing.levels[0] = 30f;
        timing.levels[1] = 60f;
        timing.levels[2] = 80f;
        timing.levels[3] = 100f;
        timing.levelCount = 4;
        timing.edges[0] = 1250;
        timing.edges[1] = 1600;
        timing.edges[2] = 2000;
        timing.edges[3] = 2500;
        timing.maxIterations = 8;
        timing.decay = 2.5f;
        timing.cycles = 1;
        timing.offsets[0] = 0;
        timing.channelCount = 3;
        timing.masks[0] = 0xFF;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.enableFilter = true;
        timing.enableSmooth = true;

        // build default preset
        PipelineConfig channelBuilder = new PipelineConfig();
        channelBuilder.baseParams = base;
        channelBuilder.hasBaseParams = true;
        channelBuilder.adaptiveParams = adaptive;
        channelBuilder.hasAdaptiveParams = true;
        channelBuilder.timingParams = timing;
        channelBuilder.hasTimingParams = true;
        ScanPreset preset = channelBuilder.build(templateId);
        ImageFrameProcessor pipeline = new FrameProcessor2();

        // create pipeline
        pipeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 0x20);
        // One filter object feeds both the session stage and the response stage; here its
        // threshold is off (false, -1) and the scaler is Counter(1).
        ColorFlowFilter colorInfo = new ColorFlowFilter();
        colorInfo.mode = 2;
        colorInfo.averageWeight = 2;
        colorInfo.setThreshold(false, -1);
        colorInfo.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorInfo);
        pipeline.layoutCache = ResponseProcessor.of(colorInfo);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ByteFilterBase();
        pipeline.imageScaler = new Counter(1);
        preset.pipeline = pipeline;

        return preset;
    }

    /**
     * Same steps as buildDefaultPreset with an 80° sector, depth limits 90 to 200, filter lengths
     * 9 to 20, paired 50/50/80/80 thresholds, lowGain 3.6 and higher timing frequencies from 2500
     * to 5000.
     */
    public ScanPreset buildBuildInPreset(final String templateId){
        // param for base property
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.angleDeg = 80.0f;
        base.angleRad = (float)Math.toRadians(80.0f);   // 1.3962634
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4000000 / 0.9f;       // 4444444.5
        base.frequencies[1] = (float)(5000000 / 1.625);              // 3076923
        base.frequencies[2] = (float)(5000000/2.0);    // 2500000
        base.frequencies[3] = (float)(8000000 / 4.0); // 2000000
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 130.0f;
        base.depthLimits[2] = 160.0f;
        base.depthLimits[3] = 200.0f;
        base.sampleRate = base.frequencies[0] * 9; // 40000000
        base.filterLengths[0] = 9;
        base.filterLengths[1] = 13;
        base.filterLengths[2] = 16;
        base.filterLengths[3] = 20;
        TableBuilder builder = new TableBuilder(5);
        int[] table = builder.build();
        System.arraycopy(table, 0, base.tables, 0, 256);

        // param for adaptive property
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.thresholdTable[0][0] = 50.0f;
        adaptive.thresholdTable[1][0] = 50.0f;
        adaptive.thresholdTable[2][0] = 80.0f;
        adaptive.thresholdTable[3][0] = 80.0f;
        adaptive.limitTable[0][0] = 50.0f;
        adaptive.limitTable[1][0] = 50.0f;
        adaptive.limitTable[2][0] = 80.0f;
        adaptive.limitTable[3][0] = 80.0f;
        adaptive.adaptMode = 1;
        adaptive.minCount = 1;
        adaptive.maxCount = 1;
        adaptive.adaptLevel = 1;
        adaptive.lowGain = 3.6f;
        adaptive.highGain = 4.0f;

        // param for timing property

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.startIndex = 1;
        timing.count = 4;
        timing.thresholds[0] = 50.0f;
        timing.thresholds[1] = 50.0f;
        timing.thresholds[2] = 80.0f;
        timing.thresholds[3] = 80.0f;
        timing.windowSize = 20;
        timing.historyLength = 16;
        timing.frameSize = (base.lineCount * 2) / 5;
        timing.blockSize = 16;
        timing.stride = 64;
        timing.repeats = 4;
        timing.frequencies[0] = 2500;
        timing.frequencies[1] = 3200;
        timing.frequencies[2] = 4000;
        timing.frequencies[3] = 5000;
        timing.scale = 2.5f;
        timing.depth = 16;
        timing.order = 1;
        timing.flags[0] = 0;
        timing.passes = 4;
        timing.levels[0] = 50.0f;
        timing.levels[1] = 50.0f;
        timing.levels[2] = 80.0f;
        timing.levels[3] = 80.0f;
        timing.levelCount = 4;
        timing.edges[0] = 2000;
        timing.edges[1] = 2500;
        timing.edges[2] = 3200;
        timing.edges[3] = 4000;
        timing.maxIterations = 8;
        timing.decay = 2.5f;
        timing.cycles = 1;
        timing.offsets[0] = 0;
        timing.channelCount = 3;
        timing.masks[0] = 255;
        timing.masks[1] = 128;
        timing.masks[2] = 64;
        timing.enableFilter = true;
        timing.enableSmooth = true;

        // build build-in PA preset
        PipelineConfig channelBuilder = new PipelineConfig();
        channelBuilder.baseParams = base;
        channelBuilder.hasBaseParams = true;
        channelBuilder.adaptiveParams = adaptive;
        channelBuilder.hasAdaptiveParams = true;
        channelBuilder.timingParams = timing;
        channelBuilder.hasTimingParams = true;
        ScanPreset preset = channelBuilder.build(templateId);
        ImageFrameProcessor pipeline = new FrameProcessor2();

        // create pipeline
        pipeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 0x20);
        ColorFlowFilter colorInfo = new ColorFlowFilter();
        colorInfo.mode = 2;
        colorInfo.averageWeight = 3;
        colorInfo.smoothing = 1;
        // Unlike the default preset, the threshold is on at 24, smoothing is 1 and the scaler is
        // Counter(0).
        colorInfo.setThreshold(true, 24);
        colorInfo.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorInfo);
        pipeline.layoutCache = ResponseProcessor.of(colorInfo);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ByteFilterBase();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;

        return preset;
    }

    /**
     * Builds both presets, default first, under keys made by appending each Preset constant to
     * templateId, and binds each preset's chain to the channel filter under the matching
     * ApplierMode. The probe carries the id, this setting root and both presets.
     */
    public Probe createProbe(final String templateId){
        final String defaultKey = templateId + "." + ScanPreset.Preset.DEFAULT.toString();
        final String buildInKey = templateId + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset defaultPreset = buildDefaultPreset(defaultKey);
        ScanPreset buildInPreset = buildBuildInPreset(buildInKey);
        SettingGroup settings1 = defaultPreset.chain;
        SettingGroup settings2 = buildInPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(defaultPreset);
        presets.add(buildInPreset);

        Properties.BuildInPaProperty property1 = new Properties.BuildInPaProperty(true,false, presets, false);
        ChannelFilter defaultFilerSettings = new ChannelFilter();
        defaultFilerSettings.bind(settings1, ChannelFilter.ApplierMode.DEFAULT.toString());
        defaultFilerSettings.bind(settings2, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        property1.addChild(defaultFilerSettings);

        SettingGroup root = SettingGroup.of(property1);

        return new Probe(templateId, root, defaultPreset, buildInPreset);
    }

    @Override
    public Source createTransport() {
        // Each call makes a new UsbDataConnection, which takes a device handle from the scheduler
        // as it is constructed.
        InputSource source1 = new InputSource();
        UsbDataConnection adapter1 = new UsbDataConnection();
        source1.setInput(adapter1);
        return source1;
    }

    @Override
    public DefaultSensor createSession(Source src) {
        ProbeSession session1 = new ProbeSession(src);
        // The store comes from a fresh buildPipeline call, so its setting nodes are new objects,
        // though they bind to the same first probe's settings as this device's own tree; state
        // points back to this device.
        session1.setStore(SessionFactory.create(buildPipeline()));
        session1.setChannel(BuilderFactory.create());
        session1.state = this;
        return session1;
    }

}
