/*
 * Defines the SH-4C probe, registered under the PROBE_WIFI type. The constructor derives display
 * fields from the info string and builds one Probe around a single DEFAULT ScanPreset from
 * createPreset. It then builds the device setting tree, which binds to probe 0's settings.
 * createPreset fills the base, adaptive, timing and buffer parameters and has PipelineConfig build
 * the preset. It then enables compounding when the chain offers it and attaches a frame processor
 * whose per-mode table widths come from bufferParams. Each session gets a freshly built setting
 * group and a channel config that uses OffsetTable as its gain curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * None of the fields assigned in the constructor is declared in this class, so all of them are
 * inherited.
 */
public class Sh4cDevice extends ProbeBase {

    public Sh4cDevice(String info){
        int pos = info.indexOf(" ");
        // For info "P 1-abc": variant is '1', the character at pos+2 is skipped and displayName becomes
        // "WHPABC". With no space, pos is -1, so variant is the first character. An info too
        // short to reach pos+3 throws StringIndexOutOfBoundsException.
        this.displayName = ("WHP" + info.substring(pos+3)).toUpperCase();
        this.model = "SH-4C";
        this.variant = info.charAt(pos+1);
        // name must be assigned before buildPipeline, which passes it to ProbeBase.resolveAddress.
        this.name = info;
        // The probe key is PROBE_WIFI, the type name and TRANS_DEFAULT joined by dots, and
        // createPreset appends ".DEFAULT" to it for the preset name.
        Probe preset = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ArrayList<Probe> list = new ArrayList<Probe>();
        list.add(preset);
        probes = list;
        // Must stay after probes is assigned, because buildPipeline reads probes.get(0).
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // Index 0 and probes.get(0) below both require the probes list to hold at least one Probe
        // before this method is called.
        ResultNode sensorProperty = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig modeConfig = new TransportConfig();
        sensorProperty.addChild(modeConfig);
        modeConfig.bind(this.probes.get(0).settings,TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty source = new Properties.LiveProperty(true, true, false);
        // The group's three nodes, in order, are the module config addressed through
        // resolveAddress(name), the live source, and the transducer subtree with its
        // TransportConfig child.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),ProbeBase.resolveAddress(name)), source, sensorProperty);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession stage = new ProbeSession(source);
        // buildPipeline runs again here, so each session gets a freshly built group instead of
        // this.settings.
        stage.setStore(SessionFactory.create(buildPipeline()));
        // The channel config receives a new OffsetTable as its gain curve before it goes onto the
        // session, and stage.state then refers back to this device.
        SessionConfig pipeline = BuilderFactoryB.create();
        pipeline.gainCurve = new Sh4cDevice.OffsetTable();
        stage.setChannel(pipeline);
        stage.state = this;
        return stage;
    }

    /**
     * Only the sample index matters: gainAt(5, 144) is 7, gainAt(5, 160) is -7 and any other
     * sample gives 0, whatever the channel.
     */
    public static class OffsetTable implements GainCurve {
        @Override
        public float gainAt(int channel, int sample){
            // 仅采样索引 144 与 160 处有 ±7 的偏移
            switch(sample){
                case 144:
                    return 7.0f;
                case 160:
                    return -7.0f;
                default:
                    return 0;
            }
        }
    }

    @Override
    public Source createTransport(){
        // A new DefaultContext is returned on every call.
        return new DefaultContext();
    }

    public Probe createProbe(String name){
        // The preset name is the probe key plus ".DEFAULT", and preset.chain is reused as the
        // ChannelFilter's binding target.
        ScanPreset preset = createPreset(name + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup settings = preset.chain;

        List<ScanPreset> presets = new ArrayList<ScanPreset>();
        presets.add(preset);

        // The emit-mode node lists only this preset, and the resulting Probe's settings group
        // contains only this node.
        ResultNode EmitModeNode = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter paramEnabler = new ChannelFilter();
        paramEnabler.bind(settings, ChannelFilter.ApplierMode.DEFAULT.toString());
        EmitModeNode.addChild(paramEnabler);
        SettingGroup device = SettingGroup.of(EmitModeNode);
        return new Probe(name, device, preset);
    }

    public ScanPreset createPreset(String name){
        // centerFrequency is not assigned here, so filter0 and filter1 receive the BaseParams
        // default for it; scanAngle and depth both use 13.44.
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.scanAngle = AngleUtils.toAngle(13.44f);
        baseParams.fixedSoundSpeed = true;
        baseParams.depth = 13.44f;
        baseParams.lineSamples = 192;
        baseParams.lineCount = 512;
        // These frequencies match clockFrequency / decimations[i]: 100e6/2 = 50e6, 100e6/3 ≈
        // 3.33e7, 100e6/4 = 25e6 and 100e6/5 = 20e6.
        baseParams.frequencies[0] = 50e6f; baseParams.frequencies[1] = 3.3333334e7f;
        baseParams.frequencies[2] = 25.0e6f; baseParams.frequencies[3] = 20.0e6f;
        baseParams.tableSizes[0] = 502; baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502; baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 7.88f; baseParams.depthLimits[1] = 11.83f;
        baseParams.depthLimits[2] = 15.77f; baseParams.depthLimits[3] = 19.70f;
        baseParams.tables = new TableBuilder(5).build();
        baseParams.clockFrequency = 100.0e6f;
        baseParams.decimations[0] = 2; baseParams.decimations[1] = 3;
        baseParams.decimations[2] = 4; baseParams.decimations[3] = 5;
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 0;
        // simpleCount and fullCount are 1, and only column [i][0] of each of the four threshold
        // rows is filled.
        adaptiveParams.simpleCount = 1;
        adaptiveParams.simpleThresholds[0][0] = 4.0f; adaptiveParams.simpleThresholds[1][0] = 6.0f;
        adaptiveParams.simpleThresholds[2][0] = 9.0f; adaptiveParams.simpleThresholds[3][0] = 12.0f;
        adaptiveParams.fullCount = 1;
        adaptiveParams.fullThresholds[0][0] = 4.0f;  adaptiveParams.fullThresholds[1][0] = 6.0f;
        adaptiveParams.fullThresholds[2][0] = 9.0f;  adaptiveParams.fullThresholds[3][0] = 12.0f;
        adaptiveParams.echoThreshold = 25.0f;
        adaptiveParams.triggerThreshold = 30.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0; adaptiveParams.offsets[1] = 7; adaptiveParams.offsets[2] = -7;
        // pMTableInfo is this method's timing block. Each count field equals the number of entries
        // filled in the array right after it, for example apertureCount 4 for
        // apertureFrequencies[0..3] and echoDelayCount 5 for echoDelays[0..4].
        PipelineConfig.TimingParams pMTableInfo = new PipelineConfig.TimingParams();
        pMTableInfo.mode = 0;
        pMTableInfo.edgeCount = 4;
        pMTableInfo.dutyCycles[0] = 4.0f; pMTableInfo.dutyCycles[1] = 6.0f;
        pMTableInfo.dutyCycles[2] = 9.0f; pMTableInfo.dutyCycles[3] = 12.0f;
        pMTableInfo.voltage = 10;
        pMTableInfo.switchDelay = 16;
        // 512 / 2 = 256 samples, which tracks lineCount.
        pMTableInfo.switchSamples = baseParams.lineCount / 2;
        pMTableInfo.triggerInterval = 16;
        pMTableInfo.clearTime = 64;
        pMTableInfo.depthCount = 4;
        pMTableInfo.edgeIntervals[0] = 1250; pMTableInfo.edgeIntervals[1] = 1600;
        pMTableInfo.edgeIntervals[2] = 2500; pMTableInfo.edgeIntervals[3] = 4000;
        pMTableInfo.frequency = 16.6f;
        pMTableInfo.apertureCount = 4;
        pMTableInfo.apertureFrequencies[0] = 16.6f; pMTableInfo.apertureFrequencies[1] = 14.2f;
        pMTableInfo.apertureFrequencies[2] = 14.2f; pMTableInfo.apertureFrequencies[3] = 14.2f;
        pMTableInfo.sampleOffset = 16;
        pMTableInfo.delayCount = 5;
        pMTableInfo.delays[0] = 0x00; pMTableInfo.delays[1] = 0x07; pMTableInfo.delays[2] = 0x0C;
        pMTableInfo.delays[3] = -7; pMTableInfo.delays[4] = -12;
        pMTableInfo.echoEnabled = true;
        pMTableInfo.allChannelsEnabled = true;
        pMTableInfo.echoDepthCount = 4;
        pMTableInfo.echoDutyCycles[0] = 4.0f; pMTableInfo.echoDutyCycles[1] = 6.0f;
        pMTableInfo.echoDutyCycles[2] = 9.0f; pMTableInfo.echoDutyCycles[3] = 12.0f;
        pMTableInfo.echoIntervalCount = 8;
        // Entries 4 to 7 double entries 0 to 3: 1600→3200, 2500→5000, 3200→6400 and 4000→8000.
        pMTableInfo.echoIntervals[0] = 1600; pMTableInfo.echoIntervals[1] = 2500;
        pMTableInfo.echoIntervals[2] = 3200; pMTableInfo.echoIntervals[3] = 4000;
        pMTableInfo.echoIntervals[4] = 3200; pMTableInfo.echoIntervals[5] = 5000;
        pMTableInfo.echoIntervals[6] = 6400; pMTableInfo.echoIntervals[7] = 8000;
        pMTableInfo.echoOffset = 8;
        pMTableInfo.echoFrequencyCount = 4;
        pMTableInfo.echoFrequency = 16.6f;
        pMTableInfo.echoFrequencies[0] = 16.6f; pMTableInfo.echoFrequencies[1] = 14.2f;
        pMTableInfo.echoFrequencies[2] = 14.2f; pMTableInfo.echoFrequencies[3] = 14.2f;
        pMTableInfo.echoDelayCount = 5;
        pMTableInfo.echoDelays[0] = 0x00; pMTableInfo.echoDelays[1] = 0x07; pMTableInfo.echoDelays[2] = 0x0C;
        pMTableInfo.echoDelays[3] = -7; pMTableInfo.echoDelays[4] = -12;
        pMTableInfo.levelCount = 3;
        pMTableInfo.levels[0] = 0xFF; pMTableInfo.levels[1] = 0x80; pMTableInfo.levels[2] = 0x40;
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 384;
        bufferParams.imageWidth = 192;
        bufferParams.imageOffset = 32;
        bufferParams.partialWidth = 192;
        bufferParams.partialOffset = 32;
        PipelineConfig builderAlt = new PipelineConfig();
        builderAlt.baseParams = baseParams;
        builderAlt.hasBaseParams = true;
        builderAlt.adaptiveParams = adaptiveParams;
        builderAlt.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(pMTableInfo, pMTableInfo.edgeCount, pMTableInfo.dutyCycles,
                pMTableInfo.switchDelay, pMTableInfo.switchSamples, pMTableInfo.triggerInterval,
                pMTableInfo.clearTime, pMTableInfo.depthCount, pMTableInfo.edgeIntervals,
                pMTableInfo.frequency, pMTableInfo.delayCount, pMTableInfo.delays, pMTableInfo.echoDepthCount,
                pMTableInfo.echoDutyCycles, pMTableInfo.echoIntervalCount, pMTableInfo.echoIntervals,
                pMTableInfo.echoOffset, pMTableInfo.echoFrequency, pMTableInfo.echoDelayCount,
                pMTableInfo.echoDelays);
        // The aperture values, sampleOffset and levels are not passed to joinDoppler separately
        // and stay only as fields of pMTableInfo, which is attached here after that call.
        builderAlt.timingParams = pMTableInfo;
        builderAlt.hasTimingParams = true;
        builderAlt.sampleParams = bufferParams;
        builderAlt.hasSampleParams = true;

        // Build runs only after all four parameter blocks have been assigned with their has* flags
        // set to true.
        ScanPreset preset = builderAlt.build(name);

        // When no COMPOUND node exists, or it has no next node, nothing is enabled. A next node
        // that is not a CompoundSetting throws ClassCastException.
        ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if(compound != null && compound.getNext() != null){
            ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor balancer = new ImageFrameProcessor();
        ModeTable tableMaker = new ModeTable();
        // Each mode takes its width from a bufferParams field: B and BM use lineSamples (384) at
        // offset 0, BC and BP use imageWidth (192) and BD uses partialWidth (192), all three at
        // offset 32. Every mode uses 512 lines.
        tableMaker.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        tableMaker.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, bufferParams.lineSamples, 0);
        tableMaker.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, bufferParams.imageWidth, 32);
        tableMaker.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, bufferParams.imageWidth, 32);
        tableMaker.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, bufferParams.partialWidth, 32);
        balancer.mapBuilder = tableMaker;

        // One ColorFlowFilter instance feeds both sessionInfo and layoutCache.
        ColorFlowFilter filter = new ColorFlowFilter();
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;
        balancer.sessionInfo = ScanStageFactory.forOptions(filter);
        balancer.layoutCache = ResponseProcessor.of(filter);
        balancer.rendererState = new SectorCodec();
        balancer.outputSink = new ParamPacketBuilder();
        balancer.imageScaler = new Counter(1);
        Aggregator compoundFilter = new Aggregator();
        // 各深度取 770000 / 发射频率
        float angles[] = new float[4];
        for(int i = 0; i < 4; ++i) {
            // With these frequencies the values are 7.7e5/50e6 = 0.0154, 7.7e5/3.33e7 ≈ 0.0231,
            // 7.7e5/25e6 = 0.0308 and 7.7e5/20e6 = 0.0385.
            angles[i] = (float)(7.7e5 / baseParams.frequencies[i]);
        }
        // filter0 (192 samples per line) is the default for every mode. filter1 (384, from
        // bufferParams) is registered for B and BM, matching their ModeTable width. Both filters
        // pass 0.7 as their last argument.
        MultiChannelFilter filter0 = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount,
                baseParams.centerFrequency, baseParams.scanAngle, 7.0f, angles, 0.7f);
        MultiChannelFilter filter1 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount,
                baseParams.centerFrequency, baseParams.scanAngle, 7.0f, angles, 0.7f);
        compoundFilter.setDefault(filter0);
        compoundFilter.put(filter1, DeviceBase.ImageMode.MODE_B.toString());
        compoundFilter.put(filter1, DeviceBase.ImageMode.MODE_BM.toString());
        balancer.compoundSteer = compoundFilter;
        preset.pipeline = balancer;

        return preset;
    }
}
