/*
 * Describes the UL-1HS USB probe. The constructor builds one Probe around a scan preset, then a
 * setting group whose transducer node is bound to that probe's settings. buildScanSequence fills
 * the parameter blocks, lets PipelineConfig build the preset, enables its compound setting and
 * attaches a FrameProcessor2 pipeline whose ModeTable gives a line layout per image mode.
 * createTransport supplies an InputSource with a UlRateTable, and createSession pairs a fresh
 * setting chain with a session config whose gain curve is UsbSteerTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * UL-1HS USB probe: builds its scan preset, setting chain and image pipeline.
 */
public class Ul1hsUsbProbe extends ProbeBase {

    public Ul1hsUsbProbe(String name) {
        // The name is split at its first space: "X AB12" gives variant 'A' and display name
        // "ULC12". With no space, pos is -1 and the display name starts at index 2. A name shorter
        // than pos + 3 throws StringIndexOutOfBoundsException.
        int pos = name.indexOf(" ");
        this.displayName = ("ULC" + name.substring(pos + 3)).toUpperCase();
        this.model = "UL-1HS";
        this.variant = name.charAt(pos + 1);
        this.name = name;

        Probe probe = buildProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        this.probes = new ArrayList<>();
        this.probes.add(probe);
        // Runs last because buildPipeline reads probes.get(0) and passes name to resolveAddress.
        this.settings = buildPipeline();
    }

    /**
     * Build the setting chain of the probe.
     */
    @Override
    public SettingGroup buildPipeline() {

        // The transducer is an ObservableStates.ObservableNode and the live node below is a
        // FlagSetting, the types ProbeSession3's link checks for when it reads or sets the
        // TRANSDUCER and LIVE properties.
        ResultNode transducerNode = new ObservableStates.ObservableNode(false, false, this.probes, 0);

        TransportConfig transportConfig = new TransportConfig();
        transducerNode.addChild(transportConfig);

        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        ObservableStates.FlagSetting liveNode = new ObservableStates.FlagSetting(true, true, false);

        // Module config, live node, then transducer node, with the same Wi-Fi module key and
        // resolveAddress(name) as the SL-5P probe.
        return SettingGroup.of(new ChannelConfig.ModuleConfig((true), (false), DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                liveNode,
                transducerNode);
    }

    /**
     * Create imaging scanner instance with configured components.
     */
    @Override
    public DefaultSensor createSession(Source controller) {
        // Each call takes a new chain from buildPipeline, so sessions share no setting nodes with
        // each other or with this.settings, while the probes list is shared.
        ProbeSession session = new ProbeSession(controller);
        SessionFactory model = SessionFactory.create(this.buildPipeline());
        session.setStore(model);

        // This config comes from BuilderFactory and gets only the gain curve; no metric source is
        // assigned here.
        SessionConfig setting = BuilderFactory.create();
        setting.gainCurve = new UsbSteerTable();
        session.setChannel(setting);

        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // The USB transport is an InputSource given a UlRateTable before it is returned, where the
        // Wi-Fi probe returns a DefaultContext.
        InputSource controller = new InputSource();
        controller.setTable(new UlRateTable());
        return controller;
    }

    /**
     * Build probe with scan sequence and settings.
     */
    public Probe buildProbe(String channelPath) {
        // The preset path is channelPath plus "." plus the default preset name, and the preset is
        // wrapped in a BuildInPaProperty whose ChannelFilter child is bound to the preset's chain.
        ScanPreset preset = buildScanSequence(channelPath + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup chain = preset.chain;

        List<ScanPreset> presetList = new ArrayList<>();
        presetList.add(preset);
        ResultNode buildInPaNode = new Properties.BuildInPaProperty(false, false, presetList, (false));
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(chain, (ChannelFilter.ApplierMode.DEFAULT.toString()));
        buildInPaNode.addChild(channelFilter);

        SettingGroup probeSettings = SettingGroup.of(buildInPaNode);

        return new Probe(channelPath, probeSettings, preset);
    }

    /**
     * Builds the UL-1HS USB probe scan preset together with its image pipeline.
     * @param nextPath path of the preset node
     */
    public ScanPreset buildScanSequence(String nextPath) {
        // 1. Create basic settings
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.pulseRate = 100000f;
        base.steerAngle = AngleUtils.toAngle(38.4f);
        base.enabled = true;
        base.frequency = 38.4f;
        base.lineSamples = 128;
        base.lineCount = 512;

        base.frequencies[0] = 20000000f;
        base.frequencies[1] = 10000000f;
        base.frequencies[2] = 6666666.5f;
        base.frequencies[3] = 4000000f;

        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;

        base.depthLimits[0] = 20.0f;
        base.depthLimits[1] = 40.0f;
        base.depthLimits[2] = 60.0f;
        base.depthLimits[3] = 100.0f;

        base.maxRate = 40000000f;

        base.scanTimes[0] = 2;
        base.scanTimes[1] = 4;
        base.scanTimes[2] = 6;
        // The last scan time is 10 here against 8 on the SL-5P probe; the other base values match
        // it.
        base.scanTimes[3] = 10;

        base.tables = new TableBuilder(5).build();

        // 2. Create adaptive parameter settings
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        // Only column 0 of each curve row is filled and upperCount is 1; offsetCount 3 covers the
        // offsets 0, 7 and -7.
        adaptiveParams.minIndex = 0;

        adaptiveParams.upperCurve[0][0] = 6.0f;
        adaptiveParams.upperCurve[1][0] = 12.0f;
        adaptiveParams.upperCurve[2][0] = 20.0f;
        adaptiveParams.upperCurve[3][0] = 25.0f;

        adaptiveParams.upperCount = 1;

        adaptiveParams.lowerCurve[0][0] = 6.0f;
        adaptiveParams.lowerCurve[1][0] = 12.0f;
        adaptiveParams.lowerCurve[2][0] = 20.0f;
        adaptiveParams.lowerCurve[3][0] = 25.0f;

        adaptiveParams.gainLimit = 7.5f;
        adaptiveParams.gainStep = 10.0f;

        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;

        // 3. Create timing and processing parameter settings
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();

        timingParams.startIndex = 0;
        timingParams.endIndex = 4;

        timingParams.weights[0] = 6.0f;
        timingParams.weights[1] = 12.0f;
        timingParams.weights[2] = 20.0f;
        timingParams.weights[3] = 25.0f;

        timingParams.weightCount = 10;

        timingParams.sampleDepth = 16;
        // Integer half of base.lineCount: 512 / 2 = 256.
        timingParams.halfWidth = base.lineCount / 2;

        timingParams.bufferSize = 16;

        timingParams.lineLength = 64;

        timingParams.lineCount = 4;

        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;

        timingParams.rate = 6.6666665f;

        // pulseCount is 4 here, with four entries in rates; the SL-5P timing block uses pulseCount
        // 16 and sets no rates.
        timingParams.pulseCount = 4;

        timingParams.rates[0] = 6.6666665f;
        timingParams.rates[1] = 6.6666665f;
        timingParams.rates[2] = 6.6666665f;
        timingParams.rates[3] = 5.0f;

        timingParams.blockSize = 16;
        timingParams.blockCount = 5;

        timingParams.steerOffsets[0] = 0;
        timingParams.steerOffsets[1] = 7;
        timingParams.steerOffsets[2] = 12;
        timingParams.steerOffsets[3] = -7;
        timingParams.steerOffsets[4] = -12;

        timingParams.subGainCount = 4;

        timingParams.subGains[0] = 6.0f;
        timingParams.subGains[1] = 12.0f;
        timingParams.subGains[2] = 20.0f;
        timingParams.subGains[3] = 25.0f;

        timingParams.harmonicCount = 8;
        timingParams.harmonics[0] = 1250;
        timingParams.harmonics[1] = 2000;
        timingParams.harmonics[2] = 3200;
        timingParams.harmonics[3] = 4000;
        timingParams.harmonics[4] = 2500;
        timingParams.harmonics[5] = 4000;
        timingParams.harmonics[6] = 6400;
        timingParams.harmonics[7] = 8000;

        timingParams.harmonicBins = 8;

        timingParams.ratio = 8f;
        timingParams.ratioCount = 4;
        timingParams.ratios[0] = 6.6666665f;
        timingParams.ratios[1] = 6.6666665f;
        timingParams.ratios[2] = 6.6666665f;
        timingParams.ratios[3] = 5.0f;

        // steerCount 5 matches the five steerOffsets2 entries written next.
        timingParams.steerCount = 5;
        timingParams.steerOffsets2[0] = 0;
        timingParams.steerOffsets2[1] = 7;
        timingParams.steerOffsets2[2] = 12;
        timingParams.steerOffsets2[3] = -7;
        timingParams.steerOffsets2[4] = -12;

        // Color scheme
        timingParams.colorCount = 3;
        timingParams.colorLevels[0] = 255;
        timingParams.colorLevels[1] = 128;
        timingParams.colorLevels[2] = 64;

        timingParams.enableCompound = true;
        timingParams.enableBiopsy = true;

        // 4. Create buffer settings
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 256;
        bufferParams.rawHeight = 128;
        bufferParams.pixelStep = 32;
        bufferParams.bufferHeight = 128;
        bufferParams.bufferStep = 32;

        // 5. Create ChannelBuilder
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base;
        builder.hasBaseParams = (true);
        builder.adaptiveParams = adaptiveParams;
        builder.hasAdaptiveParams = (true);
        builder.timingParams = timingParams;
        builder.hasTimingParams = (true);
        builder.sampleParams = bufferParams;
        builder.hasSampleParams = (true);

        // 6. Build scan sequence
        ScanPreset preset = builder.build(nextPath);

        // The node after the COMPOUND entry, if any, is cast to CompoundSetting and switched on,
        // so any other type there throws ClassCastException.
        ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());

        if (compoundNode != null && compoundNode.getNext() != null) {
            ImagingSettings.CompoundSetting compoundSetting = (ImagingSettings.CompoundSetting) compoundNode.getNext();
            compoundSetting.setEnabled2(true);
        }

        // 7. Create and set pipeline
        ImageFrameProcessor frame = new FrameProcessor2();

        // Data layout per image mode
        ModeTable dataParser = new ModeTable();

        // B and BM take base.lineCount (512) with 256 and 0 as the other two values, where BC, BP
        // and BD below get 128 and 32.
        dataParser.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        dataParser.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);

        // BC, BP and BD pass sampleCount (512), base.lineSamples (128) and 32.
        dataParser.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        dataParser.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        dataParser.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);

        frame.mapBuilder = dataParser;

        ColorFlowFilter filter = new ColorFlowFilter();
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;

        ScanStageFactory stageFactory = ScanStageFactory.forOptions(filter);

        frame.sessionInfo = stageFactory;

        ResponseProcessor processor = ResponseProcessor.of(filter);

        frame.layoutCache = processor;

        SectorCodec filter2 = new SectorCodec();

        frame.rendererState = filter2;

        // Output goes through a ByteFilterBase, where the Wi-Fi probe uses ParamPacketBuilder.
        ByteFilterBase packetBuilder = new ByteFilterBase();

        frame.outputSink = packetBuilder;
        frame.imageScaler = (new Counter(1));

        Aggregator compoundSteer = new Aggregator();

        float[] channelGain = new float[4];

        for (int i = 0; i < 4; i++) {
            // Example: 770000 / 10000000 = 0.077 for index 1; the loop reads all four base
            // frequencies, so it must follow their assignment.
            channelGain[i] = (float)(770000.0 / base.frequencies[i]);
        }
        MultiChannelFilter filterB = new MultiChannelFilter(base.lineSamples,
                                                                                base.lineCount,
                                                                                base.pulseRate,
                                                                                base.steerAngle,
                                                                                7f,
                                                                                channelGain,
                                                                                1.0f);

        // Differs from filterB only in width: bufferParams.lineSamples (256) instead of
        // base.lineSamples (128).
        MultiChannelFilter filterBM = new MultiChannelFilter(bufferParams.lineSamples,
                                                                                    base.lineCount,
                                                                                    base.pulseRate,
                                                                                    base.steerAngle,
                                                                                    7f,
                                                                                    channelGain,
                                                                                    1.0f);

        // filterB is the default and filterBM is registered for the B and BM modes; both filters
        // were given the same channelGain array object.
        compoundSteer.setDefault(filterB);
        compoundSteer.put(filterBM, DeviceBase.ImageMode.MODE_B.toString());
        compoundSteer.put(filterBM, DeviceBase.ImageMode.MODE_BM.toString());

        frame.compoundSteer = compoundSteer;

        preset.pipeline = frame;

        return preset;
    }

    /**
     * Two steering codes are recognised: 0x90 gives 7.0f and 0xA0 gives -7.0f, and any other code,
     * 0x80 included, gives 0.0f.
     */
    public static class UsbSteerTable implements GainCurve {
        @Override
        public float gainAt(int transducerCount, int steerDegree) {
            // Maps a steering code to its angle in degrees
            if (steerDegree == 0x90) {
                return 7.0f;
            } else if (steerDegree == 0xA0) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }
}
