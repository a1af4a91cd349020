/*
 * Describes a second single-probe device model built in the same order: display fields from the
 * name, then the probe via createProbe and buildProbeConfig, then the device settings chain that
 * reads probes.get(0) and name. Its buildProbeConfig adds a sample parameter block to the base,
 * adaptive and timing blocks, and gives the image pipeline an explicit per-mode table plus
 * per-mode geometry. Sessions get a fresh settings chain and WhpSignalTable as their gain curve,
 * and the transport is a plain DefaultContext.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Device with a single probe. The constructor builds that probe before the settings chain because
 * buildPipeline reads it.
 */
public class WhpModelDevice extends ProbeBase {

    public WhpModelDevice(String devName) {
        super();
        // Same derivation as the other model: for "ab cdefg" the space is at 2, so whpIndex is 5,
        // displayName becomes "WHPEFG" and variant is charAt(3), 'c'. With no space, whpIndex is
        // 2, and names that are too short throw StringIndexOutOfBoundsException.
        int whpIndex = devName.indexOf(" ") + 4 - 1;
        this.displayName = new StringBuilder().append("WHP").append(devName.substring(whpIndex)).toString().toUpperCase();
        this.model = "SH-2R";
        this.variant = devName.charAt(whpIndex - 2);
        this.name = devName;

        // Uses the WIFI probe type as the first key part, together with this device's type name
        // and the default transport mode.
        String key = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        Probe probe = createProbe(key);
        this.probes = new ArrayList<>();
        // The list must hold the probe before buildPipeline runs, because buildPipeline reads
        // probes.get(0).
        this.probes.add(probe);
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // Feature node over the probes list at index 0; its transport child is bound to that
        // probe's settings.
        ResultNode featureSetting = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig networkSetting = new TransportConfig();
        featureSetting.addChild(networkSetting);
        networkSetting.bind(
                this.probes.get(0).settings,
                TransportConfig.TransportMode.TRANS_DEFAULT.toString()
        );

        Properties.LiveProperty channelSetting = new Properties.LiveProperty(true, true, false);
        ChannelConfig.ModuleConfig moduleSetting = new ChannelConfig.ModuleConfig(
                true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),
                ProbeBase.resolveAddress(this.name)
        );
        // Group order is module, channel, feature.
        return SettingGroup.of(moduleSetting, channelSetting, featureSetting);
    }

    @Override
    public DefaultSensor createSession(Source stream) {
        ProbeSession connection = new ProbeSession(stream);
        // A fresh chain is built for each connection rather than reusing this.settings.
        connection.setStore(SessionFactory.create(buildPipeline()));
        // Session config comes from BuilderFactoryB, and only its gain curve is replaced here.
        SessionConfig config = BuilderFactoryB.create();
        config.gainCurve = new WhpSignalTable();
        connection.setChannel(config);
        connection.state = this;
        return connection;
    }

    @Override
    public Source createTransport() {
        // No device table is attached, unlike the InputSource path of the other model.
        return new DefaultContext();
    }

    public Probe createProbe(String probeName) {
        String realname = probeName + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset config = buildProbeConfig(realname);

        SettingGroup setting = config.chain;
        List<ScanPreset> configs = new ArrayList<>();
        configs.add(config);
        // Root holds the single preset; its first flag is false here.
        ResultNode rootSetting = new Properties.BuildInPaProperty(false, false, configs, false);
        ChannelFilter chart = new ChannelFilter();
        chart.bind(setting, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(chart);
        // The probe's settings become a group holding just the root node, with the preset chain
        // reachable only through the ChannelFilter.
        setting = SettingGroup.of(rootSetting);
        return new Probe(probeName, setting, config);
    }

    public ScanPreset buildProbeConfig(String comp) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.fovDegrees = 30.0f;
        base.fovRadians = 0.6401868F;
        base.useDynamic = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequency equals maxFrequency 80000000 divided by the frame rate at the same index:
        // / 2 gives 4E7, / 4 gives 2E7, / 6 gives 1.3333333E7 and / 8 gives 1E7.
        base.frequencies[0] = 4E07F;
        base.frequencies[1] = 2E07F;
        base.frequencies[2] = 1.3333333E07F;
        base.frequencies[3] = 1E07F;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 10;
        base.depthLimits[1] = 20;
        base.depthLimits[2] = 30;
        base.depthLimits[3] = 40;
        base.maxFrequency = 80000000;
        base.frameRates[0] = 2;
        base.frameRates[1] = 4;
        base.frameRates[2] = 6;
        base.frameRates[3] = 8;
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 0;
        adaptiveParams.count = 1;
        // Thresholds, limits, delays and timing below share the four steps 3, 6, 12 and 20.
        adaptiveParams.thresholds[0][0] = 3.0f;
        adaptiveParams.thresholds[1][0] = 6.0f;
        adaptiveParams.thresholds[2][0] = 12.0f;
        adaptiveParams.thresholds[3][0] = 20.0f;
        adaptiveParams.step = 1;
        adaptiveParams.limits[0][0] = 3.0f;
        adaptiveParams.limits[1][0] = 6.0f;
        adaptiveParams.limits[2][0] = 12.0f;
        adaptiveParams.limits[3][0] = 20.0f;
        adaptiveParams.gain = 16.0f;
        adaptiveParams.decay = 20.0f;
        // rounds is 9 and offsets[0] through offsets[8] are filled, one per round.
        adaptiveParams.rounds = 9;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = 12;
        adaptiveParams.offsets[3] = -7;
        adaptiveParams.offsets[4] = -12;
        adaptiveParams.offsets[5] = 18;
        adaptiveParams.offsets[6] = -18;
        adaptiveParams.offsets[7] = 24;
        adaptiveParams.offsets[8] = -24;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.period = 0;
        timingParams.phaseCount = 4;
        timingParams.delays[0] = 3.0f;
        timingParams.delays[1] = 6.0f;
        timingParams.delays[2] = 12.0f;
        timingParams.delays[3] = 20.0f;
        timingParams.pulseWidth = 10;
        timingParams.burst = 16;
        // 512 / 2 gives 256.
        timingParams.sampleWindow = base.lineCount / 2;
        timingParams.depth = 16;
        timingParams.stride = 64;
        timingParams.passes = 4;
        timingParams.pulseFreqs[0] = 1000;
        timingParams.pulseFreqs[1] = 1600;
        timingParams.pulseFreqs[2] = 2500;
        timingParams.pulseFreqs[3] = 4000;
        timingParams.scale = 10.0f;
        timingParams.taps = 16;
        timingParams.shift = 5;
        // phaseOffsets and offsets both hold the five values 0, 7, 12, -7 and -12, matching levelCount
        // = 5.
        timingParams.phaseOffsets[0] = 0;
        timingParams.phaseOffsets[1] = 7;
        timingParams.phaseOffsets[2] = 12;
        timingParams.phaseOffsets[3] = -7;
        timingParams.phaseOffsets[4] = -12;
        timingParams.repeats = 4;
        timingParams.timing[0] = 3.0f;
        timingParams.timing[1] = 6.0f;
        timingParams.timing[2] = 12.0f;
        timingParams.timing[3] = 20.0f;
        // groups is 8, matching bands[0] through bands[7] below.
        timingParams.groups = 8;
        timingParams.bands[0] = 1250;
        timingParams.bands[1] = 2000;
        timingParams.bands[2] = 3200;
        timingParams.bands[3] = 4000;
        timingParams.bands[4] = 2500;
        timingParams.bands[5] = 4000;
        timingParams.bands[6] = 6400;
        timingParams.bands[7] = 8000;
        timingParams.bins = 8;
        timingParams.ratio = 10.0f;
        timingParams.levelCount = 5;
        timingParams.offsets[0] = 0;
        timingParams.offsets[1] = 7;
        timingParams.offsets[2] = 12;
        timingParams.offsets[3] = -7;
        timingParams.offsets[4] = -12;
        timingParams.maxIndex = 3;
        timingParams.weights[0] = 255;
        timingParams.weights[1] = 128;
        timingParams.weights[2] = 64;
        timingParams.fast = true;
        timingParams.smooth = true;
        PipelineConfig.SampleParams sampleParams = new PipelineConfig.SampleParams();
        // 256 is twice base.lineSamples; the B and BM mode entries and the wide geometry below use
        // this larger count.
        sampleParams.lineSamples = 256;
        sampleParams.blockWidth = 128;
        sampleParams.blockHeight = 32;
        sampleParams.gateWidth = 128;
        sampleParams.gateHeight = 32;

        PipelineConfig pipelineConfig = new PipelineConfig();
        pipelineConfig.baseParams = base;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveParams;
        pipelineConfig.hasAdaptiveParams = true;
        pipelineConfig.timingParams = timingParams;
        pipelineConfig.hasTimingParams = true;
        pipelineConfig.sampleParams = sampleParams;
        pipelineConfig.hasSampleParams = true;
        // Builds the preset from all four parameter blocks, each marked present.
        ScanPreset config = pipelineConfig.build(comp);
        // 若存在复合节点，启用其控制器
        ResultNode compoundNode = config.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Needs both the node and its successor; a successor of any type other than
        // CompoundSetting makes the cast throw ClassCastException.
        if (compoundNode != null && compoundNode.getNext() != null) {
            ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor chainConfig = new ImageFrameProcessor();
        ModeTable modeTable = new ModeTable();
        // B and BM get 256 samples with 0 as the last value, while BC, BP and BD get lineSamples
        // 128 with 32.
        modeTable.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        chainConfig.mapBuilder = modeTable;
        ColorFlowFilter options = new ColorFlowFilter();
        options.mode = 2;
        options.averageWeight = 2;
        options.setThreshold(false, -1);
        // Assigned after setThreshold, so this value stands whatever setThreshold sets.
        options.bypassFilter = false;
        chainConfig.sessionInfo = ScanStageFactory.forOptions(options);
        chainConfig.layoutCache = ResponseProcessor.of(options);
        chainConfig.rendererState = new SectorCodec();
        chainConfig.outputSink = new ParamPacketBuilder();
        // This model's pipeline gets Counter(1), where the other model's gets Counter(0).
        chainConfig.imageScaler = new Counter(1);
        Aggregator geometry = new Aggregator();
        float[] scales = new float[4];
        for (int i = 0; i < 4; i++) {
            // For example 770000 / 4E7 gives 0.01925 and 770000 / 1E7 gives 0.077, so the scale
            // grows as frequency falls.
            scales[i] = (float) (770000.0 / base.frequencies[i]);
        }
        // The two geometries differ only in sample count: 128 from base for lineGeometry, 256 from
        // sampleParams for wideGeometry.
        MultiChannelFilter lineGeometry = new MultiChannelFilter(base.lineSamples, base.lineCount, base.fovDegrees, base.fovRadians, 7.0F, scales, 0.4F);
        MultiChannelFilter wideGeometry = new MultiChannelFilter(sampleParams.lineSamples, base.lineCount, base.fovDegrees, base.fovRadians, 7.0F, scales, 0.4F);
        // Modes without their own entry fall back to the 128-sample default, which agrees with the
        // mode table giving BC, BP and BD 128 samples.
        geometry.setDefault(lineGeometry);
        // B and BM use the 256-sample geometry, in line with their 256 entries in the mode table.
        geometry.put(wideGeometry, DeviceBase.ImageMode.MODE_B.toString());
        geometry.put(wideGeometry, DeviceBase.ImageMode.MODE_BM.toString());
        chainConfig.compoundSteer = geometry;
        config.pipeline = chainConfig;
        return config;
    }

    public static class WhpSignalTable implements GainCurve {
        @Override
        public float gainAt(int gain, int direction) {

            switch (direction) {
                case 144:
                    // Direction 144 gives 7, 160 gives -7, and all others give 0.
                    return 7;
                case 160:
                    return -7;
                default:
                    return 0;
            }
        }
    }
}
