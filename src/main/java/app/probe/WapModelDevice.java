/*
 * Describes one device model with a single probe. The constructor derives display fields from the
 * device name, then builds the probe through createProbe and buildProbeConfig, and only then
 * builds the device settings chain around it. buildProbeConfig fills fixed base, adaptive and
 * timing parameter blocks, turns them into a ScanPreset and attaches an image processing pipeline.
 * createSession and createTransport build the per-connection objects, and each session gets its
 * own fresh settings chain plus a gain curve from WapSignalTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Device with a single probe. The constructor builds that probe before the settings chain because
 * buildPipeline reads it.
 */
public class WapModelDevice extends ProbeBase {

    public WapModelDevice(String devName) {
        super();
        // The offset is three past the first space, for example "ab cdefg": the space is at 2, so
        // wapIndex is 5. With no space, indexOf gives -1 and wapIndex becomes 2, and a name too
        // short for these indexes throws StringIndexOutOfBoundsException.
        int wapIndex = devName.indexOf(" ") + 4 - 1;
        // For "ab cdefg" this takes "efg" and yields "WAPEFG".
        this.displayName = new StringBuilder().append("WAP").append(devName.substring(wapIndex)).toString().toUpperCase();
        this.model = "SS-6H";
        // Reads two characters before wapIndex, i.e. the first character after the space; for "ab
        // cdefg" that is 'c'.
        this.variant = devName.charAt(wapIndex - 2);
        // name has to be set here, before buildPipeline runs, because buildPipeline passes it to
        // resolveAddress.
        this.name = devName;

        // Key is made of three dot-separated parts: probe type, this device's type name and the
        // default transport mode.
        String key = ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        Probe probe = createProbe(key);
        this.probes = new ArrayList<>();
        // The list must hold the probe before buildPipeline runs, because buildPipeline reads
        // probes.get(0).
        this.probes.add(probe);
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The feature node receives the probes list and index 0, and the transport config under it
        // is bound to the settings of that first probe.
        ResultNode featureSetting = new ObservableStates.ObservableNode(false, false, this.probes, 0);
        TransportConfig networkSetting = new TransportConfig();
        featureSetting.addChild(networkSetting);
        networkSetting.bind(
                this.probes.get(0).settings,
                TransportConfig.TransportMode.TRANS_DEFAULT.toString()
        );

        ObservableStates.FlagSetting channelSetting = new ObservableStates.FlagSetting(true, true, false);
        ChannelConfig.ModuleConfig moduleSetting = new ChannelConfig.ModuleConfig(
                true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),
                ProbeBase.resolveAddress(this.name)
        );
        // The returned group is ordered module, channel, feature.
        return SettingGroup.of(moduleSetting, channelSetting, featureSetting);
    }

    @Override
    public DefaultSensor createSession(Source stream) {
        ProbeSession connection = new ProbeSession(stream);
        // A fresh chain is built for each connection rather than reusing this.settings.
        connection.setStore(SessionFactory.create(buildPipeline()));
        // Takes the builder's session config and then overrides only its gain curve with this
        // model's table.
        SessionConfig config = BuilderFactory.create();
        config.gainCurve = new WapSignalTable();
        connection.setChannel(config);
        // Links the session back to this device object.
        connection.state = this;
        return connection;
    }

    @Override
    public Source createTransport() {
        InputSource stream = new InputSource();
        // Each call builds a new InputSource with its own device table.
        stream.setTable(new SsDeviceTable());
        return stream;
    }

    public Probe createProbe(String probeName) {
        // The preset-qualified name is used only to build the config; the Probe itself keeps the
        // shorter probeName.
        String realname = probeName + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset config = buildProbeConfig(realname);

        SettingGroup setting = config.chain;
        List<ScanPreset> configs = new ArrayList<>();
        configs.add(config);
        // The root node holds a one-element list of presets, and the preset's own chain is
        // reachable only through the ChannelFilter child added below.
        ResultNode rootSetting = new Properties.BuildInPaProperty(true, false, configs, false);
        ChannelFilter chart = new ChannelFilter();
        chart.bind(setting, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(chart);
        // The probe's settings are replaced by a group holding just this root.
        setting = SettingGroup.of(rootSetting);
        return new Probe(probeName, setting, config);
    }

    public ScanPreset buildProbeConfig(String comp) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.fovDegrees = 60.0f;
        // Matches 60 degrees in radians: 60 times pi over 180 is about 1.0471976.
        base.fovRadians = 1.0471976F;
        base.useDynamic = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequency equals maxFrequency divided by the frame rate at the same index: 40000000
        // / 9 gives 4.4444445E6, / 16 gives 2.5E6, / 24 gives 1.6666666E6 and / 30 gives
        // 1.3333334E6.
        base.frequencies[0] = 4.4444445E06F;
        base.frequencies[1] = 2.5E06F;
        base.frequencies[2] = 1.6666666E06F;
        base.frequencies[3] = 1.3333334E06F;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90;
        base.depthLimits[1] = 160;
        base.depthLimits[2] = 240;
        base.depthLimits[3] = 300;
        base.maxFrequency = 40000000;
        base.frameRates[0] = 9;
        base.frameRates[1] = 16;
        base.frameRates[2] = 24;
        base.frameRates[3] = 30;
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 1;
        adaptiveParams.count = 1;
        // Thresholds, limits, delays and timing below all share the four steps 20, 60, 100 and
        // 140, one per entry of the four-slot arrays.
        adaptiveParams.thresholds[0][0] = 20.0f;
        adaptiveParams.thresholds[1][0] = 60.0f;
        adaptiveParams.thresholds[2][0] = 100.0f;
        adaptiveParams.thresholds[3][0] = 140.0f;
        adaptiveParams.step = 1;
        adaptiveParams.limits[0][0] = 20.0f;
        adaptiveParams.limits[1][0] = 60.0f;
        adaptiveParams.limits[2][0] = 100.0f;
        adaptiveParams.limits[3][0] = 140.0f;
        adaptiveParams.gain = (float) 3.2;
        adaptiveParams.decay = 5.0f;
        // rounds is 1 and exactly one offset is filled, offsets[0] = 0.
        adaptiveParams.rounds = 1;
        adaptiveParams.offsets[0] = 0;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.period = 1;
        timingParams.phaseCount = 4;
        timingParams.delays[0] = 20.0f;
        timingParams.delays[1] = 60.0f;
        timingParams.delays[2] = 100.0f;
        timingParams.delays[3] = 140.0f;
        timingParams.pulseWidth = 20;
        timingParams.burst = 16;
        // Integer arithmetic: 512 * 2 is 1024, and 1024 / 5 truncates to 204.
        timingParams.sampleWindow = base.lineCount * 2 / 5;
        timingParams.depth = 16;
        timingParams.stride = 64;
        timingParams.passes = 4;
        timingParams.pulseFreqs[0] = 800;
        timingParams.pulseFreqs[1] = 1250;
        timingParams.pulseFreqs[2] = 1600;
        timingParams.pulseFreqs[3] = 2500;
        timingParams.scale = 2.5f;
        timingParams.taps = 16;
        timingParams.shift = 3;
        // phaseOffsets and offsets both hold the three values 0, 12 and -12, matching levelCount = 3.
        timingParams.phaseOffsets[0] = 0;
        timingParams.phaseOffsets[1] = 12;
        timingParams.phaseOffsets[2] = -12;
        timingParams.repeats = 4;
        timingParams.timing[0] = 20.0f;
        timingParams.timing[1] = 60.0f;
        timingParams.timing[2] = 100.0f;
        timingParams.timing[3] = 140.0f;
        // groups is 4, matching the four bands filled below.
        timingParams.groups = 4;
        timingParams.bands[0] = 1250;
        timingParams.bands[1] = 1600;
        timingParams.bands[2] = 2000;
        timingParams.bands[3] = 2500;
        timingParams.bins = 8;
        timingParams.ratio = 2.5f;
        timingParams.levelCount = 3;
        timingParams.offsets[0] = 0;
        timingParams.offsets[1] = 12;
        timingParams.offsets[2] = -12;
        timingParams.maxIndex = 3;
        timingParams.weights[0] = 255;
        timingParams.weights[1] = 128;
        timingParams.weights[2] = 64;
        timingParams.fast = true;
        timingParams.smooth = true;

        PipelineConfig pipelineConfig = new PipelineConfig();
        pipelineConfig.baseParams = base;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveParams;
        pipelineConfig.hasAdaptiveParams = true;
        pipelineConfig.timingParams = timingParams;
        pipelineConfig.hasTimingParams = true;
        // The preset name passed in as comp is handed to build.
        ScanPreset config = pipelineConfig.build(comp);
        // 若存在复合节点，启用其控制器
        ResultNode compoundNode = config.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Both the node and its successor must exist; the successor is cast to CompoundSetting, so
        // any other type there throws ClassCastException.
        if (compoundNode != null && compoundNode.getNext() != null) {
            ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor chainConfig = new ImageFrameProcessor();
        // Builds the mode table from lineCount 512, lineSamples 128 and 32.
        chainConfig.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter options = new ColorFlowFilter();
        options.mode = 2;
        options.averageWeight = 2;
        options.setThreshold(false, -1);
        // Assigned after setThreshold, so this value stands whatever setThreshold sets.
        options.bypassFilter = false;
        // Both stages are created from the same options object.
        chainConfig.sessionInfo = ScanStageFactory.forOptions(options);
        // Both stages are built from the same options object.
        chainConfig.layoutCache = ResponseProcessor.of(options);
        chainConfig.rendererState = new SectorCodec();
        chainConfig.outputSink = new WapByteFilter();
        chainConfig.imageScaler = new Counter(0);
        config.pipeline = chainConfig;
        return config;
    }

    public static class WapSignalTable implements GainCurve {
        @Override
        public float gainAt(int gain, int direction) {

            switch (direction) {
                case 129:
                    // Direction 129 gives 7, direction 131 gives -7, and every other direction
                    // gives 0.
                    return 7;
                case 131:
                    return -7;
                default:
                    return 0;
            }
        }
    }

    public static class WapByteFilter extends ByteFilterBase {

        @Override
        public byte[] filterBytes(ProbeSession sensor, int len) {
            // Passes straight through to the base class, so filtering is unchanged.
            return super.filterBytes(sensor, len);
        }
    }
}
