/*
 * Describes a USB imaging probe as a tree of setting nodes plus a scan preset with a frame
 * pipeline. The constructor derives display fields from the id. It then has createProbe call
 * buildConfig, which fills the base, adaptive, timing and buffer parameters, builds a ScanPreset
 * and attaches a frame processor; the resulting Probe becomes the only entry of probes.
 * buildPipeline then wraps that list with transport, freeze and module nodes, so probes must be
 * filled before it runs. createSession and createTransport hand out per-connection objects built
 * on the same pipeline.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class UsbProbe extends ProbeBase {
    public UsbProbe(String id) {
        // The id needs a space followed by at least two more characters: for "X Y-42" the space is
        // at 1, so displayName becomes "WHP42" and variant 'Y'. With no space, indexOf gives -1,
        // so the name starts at index 2 and variant is index 0. A shorter id throws
        // StringIndexOutOfBoundsException.
        int midLeft = id.indexOf(" ");
        this.displayName = "WHP".concat(id.substring(midLeft + 3)).toUpperCase();
        this.model = "SL-7C";
        this.variant = id.charAt(midLeft + 1);
        this.name = id;
        // The probe key joins the USB probe type, getTypeName() and the default transport mode
        // with dots; createProbe appends a further preset suffix to it.
        Probe mainProbe = createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(mainProbe);
        // This must run after probes is filled, because buildPipeline binds the transport config
        // to probes.get(0).settings and would throw on an empty list.
        this.settings = this.buildPipeline();
    }

    /**
     * Builds new nodes on every call: a module config carrying the address resolved from name, a
     * freeze flag, and a stream node over the probes list with a transport config as its child.
     * The nodes are new each time, but the probes list is the same object.
     */
    @Override
    public SettingGroup buildPipeline() {
        // Node holding the probe list
        ObservableStates.ObservableNode streamNode = new ObservableStates.ObservableNode(
                false,
                false,
                this.probes,
                0
        );

        // Transport config chained after the probe node
        TransportConfig transportConfig = new TransportConfig();
        streamNode.addChild(transportConfig);
        // Only the first probe's settings are bound to the transport config.
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        ObservableStates.FlagSetting freeze = new ObservableStates.FlagSetting(
                true,
                true,
                false
        );

        return SettingGroup.of(new ChannelConfig.ModuleConfig(true,
                        false,
                        DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),
                        ProbeBase.resolveAddress(this.name)),
                freeze,
                streamNode
        );
    }

    @Override
    public DefaultSensor createSession(Source source) {
        // Each session's store is built from a new buildPipeline call, so it starts from newly
        // created nodes rather than from this.settings.
        ProbeSession session = new ProbeSession(source);
        session.setStore(SessionFactory.create(this.buildPipeline()));
        SessionConfig config = BuilderFactory.create();
        config.gainCurve = new UsbGainCurve();
        session.setChannel(config);
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // The transport is an InputSource whose table is a new PrinterModel; nothing else is set
        // on it.
        InputSource source = new InputSource();
        PrinterModel reader = new PrinterModel();
        source.setTable(reader);
        return source;
    }

    /**
     * buildConfig receives the key plus "." and the default preset name. The preset becomes the
     * single entry of a preset node, and a ChannelFilter bound to the preset's chain is added
     * under that node. The returned Probe carries the key, that one-node setting group and the
     * preset.
     */
    public Probe createProbe(String probeKey) {
        ScanPreset preset = this.buildConfig(probeKey + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup chain = preset.chain;

        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode presetNode = new Properties.BuildInPaProperty(false, false, presets, false);

        ChannelFilter filter = new ChannelFilter();
        filter.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        presetNode.addChild(filter);

        SettingGroup configCache = SettingGroup.of(presetNode);
        return new Probe(probeKey, configCache, preset);
    }

    /**
     * Fills four parameter groups and builds the preset from them. It then enables compound
     * imaging if the preset exposes it and attaches a frame processor with per-mode tables and
     * steer filters. All values are fixed, so every call yields an equivalent new preset.
     */
    public ScanPreset buildConfig(String presetName) {
        // Base params
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sampleRate = 100000.0F;
        base.txAngle = AngleUtils.toAngle(25.6F);
        base.extendedTable = true;
        base.txAngleDeg = 25.6F;
        base.lineSamples = 128;
        base.lineCount = 512;
        // The four frequency slots are index-parallel with tableSizes, depthLimits and
        // clockDividers. Each frequency equals sampleClock divided by its divider, e.g. 40e6 / 3 =
        // 13.333333e6 and 40e6 / 6 = 6.6666665e6, so change them together.
        base.frequencies[0] = 20e6F; base.frequencies[1] = 13.333333e6F; base.frequencies[2] = 10e6F; base.frequencies[3] = 6.6666665e6F;
        base.tableSizes[0] = 502;          base.tableSizes[1] = 502;          base.tableSizes[2] = 502;          base.tableSizes[3] = 502;
        base.depthLimits[0] = 20.0F; base.depthLimits[1] = 30.0F; base.depthLimits[2] = 40.0F; base.depthLimits[3] = 60.0F;
        base.sampleClock = 40e6F;
        base.clockDividers[0] = 2; base.clockDividers[1] = 3; base.clockDividers[2] = 4; base.clockDividers[3] = 6;
        base.tables = new TableBuilder(5).build();

        // Adaptive params
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.modeIndex = 0;
        // Two depth columns are filled in each of four rows, matching firstDepthCount 2;
        // secondDepths uses the same layout except the last row ends at 25 instead of 30.
        adaptive.firstDepthCount = 2;
        adaptive.firstDepths[0][0] = 6.0F;  adaptive.firstDepths[0][1] = 12.0F;
        adaptive.firstDepths[1][0] = 9.0F;  adaptive.firstDepths[1][1] = 15.0F;
        adaptive.firstDepths[2][0] = 12.0F; adaptive.firstDepths[2][1] = 20.0F;
        adaptive.firstDepths[3][0] = 15.0F; adaptive.firstDepths[3][1] = 30.0F;
        adaptive.secondDepthCount = 2;
        adaptive.secondDepths[0][0] = 6.0F;  adaptive.secondDepths[0][1] = 12.0F;
        adaptive.secondDepths[1][0] = 9.0F;  adaptive.secondDepths[1][1] = 15.0F;
        adaptive.secondDepths[2][0] = 12.0F; adaptive.secondDepths[2][1] = 20.0F;
        adaptive.secondDepths[3][0] = 15.0F; adaptive.secondDepths[3][1] = 25.0F;
        adaptive.firstThreshold = 10.0F;
        adaptive.secondThreshold = 13.2F;
        // steerCount 3 matches the three angles set on this line: 0, 7 and -7.
        adaptive.steerCount = 3;
        adaptive.steerAngles[0] = 0; adaptive.steerAngles[1] = 7; adaptive.steerAngles[2] = -7;

        // Timing params
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.modeIndex = 0;
        timing.depthCount = 4;
        timing.depths[0] = 6.0F; timing.depths[1] = 12.0F; timing.depths[2] = 20.0F; timing.depths[3] = 30.0F;
        timing.frameCount = 10;
        timing.colorFrameCount = 16;
        // Derived from base.lineCount: 512 / 2 = 256.
        timing.halfLineSize = base.lineCount / 2;
        timing.packetSize = 16;
        timing.colorLineCount = 64;
        // prfCount 8 covers both rows of four PRF values.
        timing.prfCount = 8;
        timing.prfs[0] = 1250; timing.prfs[1] = 1600; timing.prfs[2] = 3200; timing.prfs[3] = 4000;
        timing.prfs[4] = 2500; timing.prfs[5] = 3200; timing.prfs[6] = 4000; timing.prfs[7] = 6400;
        timing.velocityLimit = 8.0F;
        timing.filterSize = 16;
        timing.steerCount = 5;
        timing.steerAngles[0] = 0; timing.steerAngles[1] = 7; timing.steerAngles[2] = 12; timing.steerAngles[3] = -7; timing.steerAngles[4] = -12;
        timing.colorDepthCount = 4;
        timing.colorDepths[0] = 6.0F; timing.colorDepths[1] = 12.0F; timing.colorDepths[2] = 20.0F; timing.colorDepths[3] = 30.0F;
        timing.colorPrfCount = 8;
        timing.colorPrfs[0] = 1250; timing.colorPrfs[1] = 2000; timing.colorPrfs[2] = 3200; timing.colorPrfs[3] = 4000;
        timing.colorPrfs[4] = 2500; timing.colorPrfs[5] = 4000; timing.colorPrfs[6] = 6400; timing.colorPrfs[7] = 8000;
        timing.powerPacketSize = 8;
        timing.powerVelocityLimit = 8.0F;
        timing.powerLimitCount = 4;
        timing.powerLimits[0] = 8.0F; timing.powerLimits[1] = 8.0F; timing.powerLimits[2] = 8.0F; timing.powerLimits[3] = 6.6666665F;
        timing.powerSteerCount = 5;
        timing.powerSteerAngles[0] = 0; timing.powerSteerAngles[1] = 7; timing.powerSteerAngles[2] = 12; timing.powerSteerAngles[3] = -7; timing.powerSteerAngles[4] = -12;
        timing.levelCount = 3;
        timing.levels[0] = 0xFF; timing.levels[1] = 0x80; timing.levels[2] = 0x40;
        timing.colorSteerEnabled = true;
        timing.powerSteerEnabled = true;

        // Buffer params
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 0x100;
        buffer.colorLineCount = 0x80;
        buffer.colorSampleCount = 0x20;
        buffer.dopplerLineCount = 0x80;
        buffer.dopplerSampleCount = 0x20;

        // Build preset
        PipelineConfig instance = new PipelineConfig();
        instance.baseParams = base; instance.hasBaseParams = true;
        instance.adaptiveParams = adaptive; instance.hasAdaptiveParams = true;
        instance.timingParams = timing; instance.hasTimingParams = true;
        instance.sampleParams = buffer; instance.hasSampleParams = true;
        // presetName arrives from createProbe as the probe key plus the default preset suffix.
        ScanPreset preset = instance.build(presetName);

        // Enable the compound setting, if the preset has one
        ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // This is skipped when the chain has no COMPOUND entry or that entry has no next node.
        // Otherwise the next node is cast to CompoundSetting, so any other type there throws
        // ClassCastException.
        if (compound != null && compound.getNext() != null) {
            ImagingSettings.CompoundSetting compoundSetting = (ImagingSettings.CompoundSetting) compound.getNext();
            compoundSetting.setEnabled2(true);
        }

        // Frame processor
        ImageFrameProcessor processor = new FrameProcessor2();

        ModeTable table = new ModeTable();
        // B and BM use 256 lines and 0 as the last value. BC, BP and BD use base.lineSamples (128)
        // and 32.
        table.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        table.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        table.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        table.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        table.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        processor.mapBuilder = table;

        ColorFlowFilter options = new ColorFlowFilter();
        options.mode = 2;
        options.averageWeight = 2;
        options.setThreshold(false, -1);
        options.bypassFilter = false;
        processor.sessionInfo = ScanStageFactory.forOptions(options);
        processor.layoutCache = ResponseProcessor.of(options);
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ByteFilterBase();
        processor.imageScaler = new Counter(1);

        Aggregator aggregator = new Aggregator();
        // lambdaFactor is 770000; dividing it by each frequency gives 0.0385, 0.05775, 0.077 and
        // 0.1155 for 20, 13.33, 10 and 6.67 MHz. The array has one slot per frequency, so both
        // must stay at four.
        float lambdaFactor = 0.77f * 1000000.0f;
        float[] frameRates = new float[4];
        for (int i = 0; i < frameRates.length; i++) {
            frameRates[i] = lambdaFactor / base.frequencies[i];
        }
        MultiChannelFilter baseFilter = new MultiChannelFilter(base.lineSamples, base.lineCount, base.sampleRate, base.txAngle, 7.0F, frameRates, 1.0f);
        // Differs from baseFilter only in line count: buffer.lineSamples is 0x100 = 256 instead of
        // 128.
        MultiChannelFilter modeFilter = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.sampleRate, base.txAngle, 7.0F, frameRates, 1.0f);
        // Modes without their own entry use baseFilter; B and BM share the single modeFilter
        // instance, matching their 256-line entries in the mode table.
        aggregator.setDefault(baseFilter);
        aggregator.put(modeFilter, DeviceBase.ImageMode.MODE_B.toString());
        aggregator.put(modeFilter, DeviceBase.ImageMode.MODE_BM.toString());
        processor.compoundSteer = aggregator;
        preset.pipeline = processor;
        return preset;
    }

    /**
     * gainAt depends only on markerType; channelCount does not affect the result.
     */
    public static class UsbGainCurve implements GainCurve {
        @Override
        public float gainAt(int channelCount, int markerType) {
            // 0x90 => +7, 0xA0 => -7, else 0
            if (markerType == 0x90) return 7f;
            if (markerType == 0xA0) return -7f;
            return 0f;
        }
    }

}
