/*
 * Defines the UL-1E probe, registered under the PROBE_USB type. The constructor derives display
 * fields and builds one Probe around a single DEFAULT preset. It then builds the device setting
 * tree from ObservableStates nodes bound to probe 0's settings. createPreset fills only the base,
 * adaptive and timing parameters, with no buffer block and no joinDoppler call, and attaches a
 * FrameProcessor2 that has one table and one compound filter for all modes. Sessions use
 * BuilderFactory's channel config, and createTransport returns an InputSource whose table is a
 * Ul1ePrinter.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class UsbUl1eDevice extends ProbeBase {

    /**
     * For info "X 2_qr", pos is 1, variant is '2', the character at pos+2 is skipped and
     * displayName becomes "ULPQR". With no space, pos is -1 and variant is the first character. An
     * info too short to reach pos+3 throws StringIndexOutOfBoundsException.
     */
    public UsbUl1eDevice(String info){
        int pos = info.indexOf(" ");
        this.displayName = ("ULP" + info.substring(pos+3)).toUpperCase();
        this.model = "UL-1E";
        this.variant = info.charAt(pos+1);
        this.name = info;
        Probe preset = createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ArrayList<Probe> list = new ArrayList<Probe>();
        list.add(preset);
        probes = list;
        // This line must come after both probes and name are assigned, because buildPipeline reads
        // probes.get(0) and passes name to resolveAddress.
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The tree has the same shape as in the other probe classes but uses ObservableStates node
        // types. The TransportConfig child binds to probe 0's settings in TRANS_DEFAULT mode.
        ResultNode sensorProperty = new ObservableStates.ObservableNode(false, false, this.probes, 0);
        TransportConfig modeConfig = new TransportConfig();
        sensorProperty.addChild(modeConfig);
        modeConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ObservableStates.FlagSetting source = new ObservableStates.FlagSetting(true, true, false);
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)), source, sensorProperty);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession stage = new ProbeSession(source);
        // buildPipeline runs again here, so each session gets its own group rather than
        // this.settings. The channel from BuilderFactory gets no gain curve assigned in this
        // method.
        stage.setStore(SessionFactory.create(buildPipeline()));
        stage.setChannel(BuilderFactory.create());
        stage.state = this;
        return stage;
    }

    @Override
    public Source createTransport() {
        // Each call creates a new InputSource and gives it a new Ul1ePrinter as its table.
        InputSource stream = new InputSource();
        stream.setTable(new Ul1ePrinter());
        return stream;
    }

    public Probe createProbe(String name){
        // The preset name is the probe key plus ".DEFAULT", and the ChannelFilter below binds to
        // that preset's chain in DEFAULT mode.
        ScanPreset preset = createPreset(name + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup settings = preset.chain;

        List<ScanPreset> presets = new ArrayList<ScanPreset>();
        presets.add(preset);

        ResultNode EmitModeNode = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter paramEnabler = new ChannelFilter();
        paramEnabler.bind(settings, ChannelFilter.ApplierMode.DEFAULT.toString());
        EmitModeNode.addChild(paramEnabler);

        SettingGroup device = SettingGroup.of(EmitModeNode);

        return new Probe(name, device, preset);
    }

    public ScanPreset createPreset(String name) {
        // depth, offsetCount and offsets are never assigned here, and no BufferParams block is
        // built, so builderAlt's sampleParams and hasSampleParams are left untouched.
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.centerFrequency = 100e3f;
        baseParams.scanAngle = AngleUtils.toAngle(33.6f);
        baseParams.fixedSoundSpeed = true;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        // As set, each frequency equals clockFrequency / decimations[i]: 40e6/2 = 20e6, 40e6/4 =
        // 10e6, 40e6/6 ≈ 6.67e6 and 40e6/8 = 5e6.
        baseParams.frequencies[0] = 20e6f; baseParams.frequencies[1] = 10e6f;
        baseParams.frequencies[2] = 20.0f / 3.0f * 1e6f; baseParams.frequencies[3] = 5e6f;
        baseParams.tableSizes[0] = 502; baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502; baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 20.0f; baseParams.depthLimits[1] = 40f;
        baseParams.depthLimits[2] = 60.0f; baseParams.depthLimits[3] = 80f;
        baseParams.tables = new TableBuilder(5).build();
        baseParams.clockFrequency = 40e6f;
        baseParams.decimations[0] = 2; baseParams.decimations[1] = 4;
        baseParams.decimations[2] = 6; baseParams.decimations[3] = 8;
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 0;
        adaptiveParams.simpleCount = 2;
        adaptiveParams.simpleThresholds[0][0] = 6.0f; adaptiveParams.simpleThresholds[0][1] = 15.0f;
        adaptiveParams.simpleThresholds[1][0] = 9.0f; adaptiveParams.simpleThresholds[1][1] = 20.0f;
        adaptiveParams.simpleThresholds[2][0] = 9.0f; adaptiveParams.simpleThresholds[2][1] = 25.0f;
        adaptiveParams.simpleThresholds[3][0] = 9.0f; adaptiveParams.simpleThresholds[3][1] = 30.0f;
        adaptiveParams.fullCount = 2;
        adaptiveParams.fullThresholds[0][0] = 6.0f; adaptiveParams.fullThresholds[0][1] = 15.0f;
        adaptiveParams.fullThresholds[1][0] = 9.0f; adaptiveParams.fullThresholds[1][1] = 20.0f;
        adaptiveParams.fullThresholds[2][0] = 9.0f; adaptiveParams.fullThresholds[2][1] = 25.0f;
        adaptiveParams.fullThresholds[3][0] = 9.0f; adaptiveParams.fullThresholds[3][1] = 30.0f;
        adaptiveParams.echoThreshold = 7.5f;
        adaptiveParams.triggerThreshold = 10.0f;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.mode = 0x000000;
        timingParams.edgeCount = 4;
        timingParams.dutyCycles[0] = 9.0f; timingParams.dutyCycles[1] = 15.0f;
        timingParams.dutyCycles[2] = 20.0f; timingParams.dutyCycles[3] = 30.0f;
        timingParams.voltage = 10;
        timingParams.switchDelay = 16;
        timingParams.switchSamples = baseParams.lineCount / 2;
        timingParams.triggerInterval = 16;
        timingParams.clearTime = 64;
        timingParams.depthCount = 4;
        timingParams.edgeIntervals[0] = 1250; timingParams.edgeIntervals[1] = 2000;
        timingParams.edgeIntervals[2] = 3200; timingParams.edgeIntervals[3] = 4000;
        timingParams.frequency = 20.0f / 3.0f;
        timingParams.sampleOffset = 0x10;
        // delayCount and echoDelayCount are 1, so only delays[0] and echoDelays[0] are filled,
        // both with 0. echoIntervalCount 4 matches the four echoIntervals entries.
        timingParams.delayCount = 1;
        timingParams.delays[0] = 0x00;
        timingParams.echoEnabled = true;
        timingParams.allChannelsEnabled = true;
        timingParams.echoDepthCount = 4;
        timingParams.echoDutyCycles[0] = 9.0f; timingParams.echoDutyCycles[1] = 15.0f;
        timingParams.echoDutyCycles[2] = 20.0f; timingParams.echoDutyCycles[3] = 30.0f;
        timingParams.echoIntervalCount = 4;
        timingParams.echoIntervals[0] = 1600; timingParams.echoIntervals[1] = 2500;
        timingParams.echoIntervals[2] = 4000; timingParams.echoIntervals[3] = 6400;
        timingParams.echoOffset = 8;
        timingParams.echoFrequency = 20.0f / 3.0f;
        timingParams.echoDelayCount = 1;
        timingParams.echoDelays[0] = 0x00;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 0xFF; timingParams.levels[1] = 0x80; timingParams.levels[2] = 0x40;

        PipelineConfig builderAlt = new PipelineConfig();
        builderAlt.baseParams = baseParams;
        builderAlt.hasBaseParams = true;
        builderAlt.adaptiveParams = adaptiveParams;
        builderAlt.hasAdaptiveParams = true;
        builderAlt.timingParams = timingParams;
        builderAlt.hasTimingParams = true;

        // Only the base, adaptive and timing blocks are flagged before build, and joinDoppler is
        // not called for this timing block.
        ScanPreset preset = builderAlt.build(name);

        ImageFrameProcessor printer = new FrameProcessor2();
        // ModeTable.create makes a single table of 512 lines by 160 samples at offset 32, in place
        // of per-mode entries.
        printer.mapBuilder = ModeTable.create(baseParams.lineCount,
                baseParams.lineSamples, 32);
        ColorFlowFilter sessionInfo = new ColorFlowFilter();
        sessionInfo.mode = 2;
        sessionInfo.expandHeight = false;
        sessionInfo.expandWidth = true;
        printer.sessionInfo = ScanStageFactory.forOptions(sessionInfo);
        printer.layoutCache = ResponseProcessor.of(sessionInfo);
        printer.rendererState = new SectorCodec();
        printer.outputSink = new ByteFilterBase();
        printer.imageScaler = new Counter(0);
        // 各深度取 770000 / 发射频率
        float angles[] = new float[4];
        for(int i = 0; i < 4; ++i) {
            // The values are 7.7e5/20e6 = 0.0385, 7.7e5/10e6 = 0.077, 7.7e5/6.67e6 ≈ 0.1155 and
            // 7.7e5/5e6 = 0.154.
            angles[i] = (float)(7.7e5 / baseParams.frequencies[i]);
        }
        // A single MultiChannelFilter over 160 samples and 512 lines is used directly as
        // compoundSteer, with no Aggregator choosing a filter per mode.
        printer.compoundSteer = new MultiChannelFilter(baseParams.lineSamples,
                baseParams.lineCount, baseParams.centerFrequency, baseParams.scanAngle, 7.0f, angles, 1.0f);
        preset.pipeline = printer;

        return preset;
    }
}
