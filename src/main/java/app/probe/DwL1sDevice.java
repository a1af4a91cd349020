/*
 * Defines the DW-L1S probe, registered under the PROBE_WIFI type. The constructor turns the info
 * string into display fields and builds one Probe around a single DEFAULT ScanPreset from
 * createPreset. It then builds the device's setting tree with buildPipeline, which binds to that
 * probe's settings. createPreset fills the base, adaptive, timing and buffer parameter blocks and
 * has PipelineConfig build the preset. It then attaches an ImageFrameProcessor with per-mode table
 * sizes, colour-flow filtering and a compound filter chosen per mode. Each session built by
 * createSession pairs a freshly built setting group with a channel config whose gain curve is
 * OffsetTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * None of the fields assigned below (displayName, model, variant, name, probes, settings) is
 * declared in this class, so all of them are inherited.
 */
public class DwL1sDevice extends ProbeBase{

    public DwL1sDevice(String info){
        // For info "P 1-abc": pos is 1, variant is '1', the character at pos+2 is skipped and
        // displayName becomes "DWPABC". With no space, pos is -1, so variant is the first character and
        // displayName starts at index 2. An info too short to reach pos+3 throws
        // StringIndexOutOfBoundsException.
        int pos = info.indexOf(" ");
        this.displayName = ("DWP" + info.substring(pos+3)).toUpperCase();
        this.model = "DW-L1S";
        this.variant = info.charAt(pos+1);
        // name must be set before buildPipeline runs further down, because buildPipeline passes it
        // to ProbeBase.resolveAddress.
        this.name = info;
        // The probe key joins PROBE_WIFI, the type name and TRANS_DEFAULT with dots, and
        // createPreset later appends ".DEFAULT" to it to form the preset name.
        Probe preset = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ArrayList<Probe> list = new ArrayList<Probe>();
        list.add(preset);
        probes = list;
        // Must stay after probes is assigned, because buildPipeline reads probes.get(0).
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transducer node is built over this.probes with index 0, and its TransportConfig
        // child binds to probe 0's settings in TRANS_DEFAULT mode, so the probes list must hold at
        // least one Probe when this runs.
        ResultNode sensorProperty = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig modeConfig = new TransportConfig();
        sensorProperty.addChild(modeConfig);
        modeConfig.bind(this.probes.get(0).settings,TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty source = new Properties.LiveProperty(true, true, false);
        // The returned group holds three nodes in this order: the module config addressed through
        // resolveAddress(name), the live source, and the transducer subtree.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)), source, sensorProperty);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession stage = new ProbeSession(source);
        // buildPipeline runs again here, so each session gets a freshly built group instead of
        // this.settings. Only the first probe's settings, bound inside it, are shared.
        stage.setStore(SessionFactory.create(buildPipeline()));
        // A new OffsetTable becomes this channel config's gain curve before the config is attached
        // to the session, and stage.state then points back at this device.
        SessionConfig pipeline = BuilderFactoryB.create();
        pipeline.gainCurve = new DwL1sDevice.OffsetTable();
        stage.setChannel(pipeline);
        stage.state = this;
        return stage;
    }

    /**
     * The channel argument is ignored: gainAt(3, 144) returns 7, gainAt(0, 160) returns -7 and
     * gainAt(0, 145) returns 0. The ±7 values are literals and are not read from
     * adaptiveParams.offsets.
     */
    public static class OffsetTable implements GainCurve
    {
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
        // Each call returns a new DefaultContext, and this class keeps no reference to it.
        return new DefaultContext();
    }

    public Probe createProbe(String name){
        // The preset's chain is bound by the ChannelFilter below and is also carried inside the
        // returned Probe together with the preset.
        ScanPreset preset = createPreset(name + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup settings = preset.chain;

        List<ScanPreset> presets = new ArrayList<ScanPreset>();
        presets.add(preset);

        // The emit-mode node lists the single preset, and its ChannelFilter child binds to that
        // preset's chain in DEFAULT mode; the Probe's own settings group holds only this node.
        ResultNode EmitModeNode = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter paramEnabler = new ChannelFilter();
        paramEnabler.bind(settings, ChannelFilter.ApplierMode.DEFAULT.toString());
        EmitModeNode.addChild(paramEnabler);

        SettingGroup device = SettingGroup.of(EmitModeNode);

        return new Probe(name, device, preset);
    }

    public ScanPreset createPreset(String name){
        // Every value in this method is a literal, except switchSamples, which is derived from
        // lineCount.
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        baseParams.centerFrequency = 100e3f;
        baseParams.scanAngle = AngleUtils.toAngle(38.4f);
        baseParams.fixedSoundSpeed = true;
        baseParams.depth = 38.4f;
        baseParams.lineSamples = 128;
        baseParams.lineCount = 512;
        // As set, each frequency equals clockFrequency / decimations[i]: 40e6/2 = 20e6, 40e6/4 =
        // 10e6, 40e6/6 ≈ 6.67e6 and 40e6/10 = 4e6.
        baseParams.frequencies[0] = 20e6f; baseParams.frequencies[1] = 10e6f;
        baseParams.frequencies[2] = 20.0f / 3.0f * 1e6f; baseParams.frequencies[3] = 4e6f;
        baseParams.tableSizes[0] = 502; baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502; baseParams.tableSizes[3] = 502;
        baseParams.depthLimits[0] = 20.0f; baseParams.depthLimits[1] = 40f;
        baseParams.depthLimits[2] = 60.0f; baseParams.depthLimits[3] = 100f;
        baseParams.tables = new TableBuilder(5).build();
        baseParams.clockFrequency = 40e6f;
        baseParams.decimations[0] = 2; baseParams.decimations[1] = 4;
        baseParams.decimations[2] = 6; baseParams.decimations[3] = 10;
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 0;
        // simpleCount and fullCount are both 2, matching the two columns [i][0] and [i][1] filled
        // in each of the four threshold rows.
        adaptiveParams.simpleCount = 2;
        adaptiveParams.simpleThresholds[0][0] = 6.0f; adaptiveParams.simpleThresholds[0][1] = 15.0f;
        adaptiveParams.simpleThresholds[1][0] = 9.0f; adaptiveParams.simpleThresholds[1][1] = 20.0f;
        adaptiveParams.simpleThresholds[2][0] = 12.0f; adaptiveParams.simpleThresholds[2][1] = 25.0f;
        adaptiveParams.simpleThresholds[3][0] = 15.0f; adaptiveParams.simpleThresholds[3][1] = 30.0f;
        adaptiveParams.fullCount = 2;
        adaptiveParams.fullThresholds[0][0] = 4.0f; adaptiveParams.fullThresholds[0][1] = 9.0f;
        adaptiveParams.fullThresholds[1][0] = 9.0f; adaptiveParams.fullThresholds[1][1] = 15.0f;
        adaptiveParams.fullThresholds[2][0] = 9.0f; adaptiveParams.fullThresholds[2][1] = 20.0f;
        adaptiveParams.fullThresholds[3][0] = 12.f; adaptiveParams.fullThresholds[3][1] = 25.0f;
        adaptiveParams.echoThreshold = 7.5f;
        adaptiveParams.triggerThreshold = 10.0f;
        adaptiveParams.offsetCount = 3;
        adaptiveParams.offsets[0] = 0; adaptiveParams.offsets[1] = 7; adaptiveParams.offsets[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.mode = 0x000000;
        // Each count field below equals the number of entries filled in the array set right after
        // it, for example delayCount 5 for delays[0..4] and levelCount 3 for levels[0..2].
        timingParams.edgeCount = 4;
        timingParams.dutyCycles[0] = 6.0f; timingParams.dutyCycles[1] = 12.0f;
        timingParams.dutyCycles[2] = 20.0f; timingParams.dutyCycles[3] = 25.0f;
        timingParams.voltage = 10;
        timingParams.switchDelay = 16;
        // 512 / 2 = 256, so this value follows lineCount whenever lineCount changes.
        timingParams.switchSamples = baseParams.lineCount / 2;
        timingParams.triggerInterval = 16;
        timingParams.clearTime = 64;
        timingParams.depthCount = 4;
        timingParams.edgeIntervals[0] = 1250; timingParams.edgeIntervals[1] = 2000;
        timingParams.edgeIntervals[2] = 3200; timingParams.edgeIntervals[3] = 4000;
        timingParams.frequency = 20.0f / 3.0f;
        timingParams.sampleOffset = 0x10;
        timingParams.delayCount = 5;
        timingParams.delays[0] = 0x00; timingParams.delays[1] = 0x07; timingParams.delays[2] = 0x0C;
        timingParams.delays[3] = -7; timingParams.delays[4] = -12;
        timingParams.echoEnabled = true;
        timingParams.allChannelsEnabled = true;
        timingParams.echoDepthCount = 4;
        timingParams.echoDutyCycles[0] = 6.0f; timingParams.echoDutyCycles[1] = 12.0f;
        timingParams.echoDutyCycles[2] = 20.0f; timingParams.echoDutyCycles[3] = 25.0f;
        timingParams.echoIntervalCount = 8;
        // Entries 4 to 7 of echoIntervals are double entries 0 to 3: 2500, 4000, 6400 and 8000.
        timingParams.echoIntervals[0] = 1250; timingParams.echoIntervals[1] = 2000;
        timingParams.echoIntervals[2] = 3200; timingParams.echoIntervals[3] = 4000;
        timingParams.echoIntervals[4] = 2500; timingParams.echoIntervals[5] = 4000;
        timingParams.echoIntervals[6] = 6400; timingParams.echoIntervals[7] = 8000;
        timingParams.echoOffset = 8;
        timingParams.echoFrequencyCount = 4;
        timingParams.echoFrequency = 8.0f;
        timingParams.echoFrequencies[0] = 5.0f; timingParams.echoFrequencies[1] = 5.0f;
        timingParams.echoFrequencies[2] = 5.0f; timingParams.echoFrequencies[3] = 40.0f / 9.0f;
        timingParams.echoDelayCount = 5;
        timingParams.echoDelays[0] = 0x00; timingParams.echoDelays[1] = 0x07; timingParams.echoDelays[2] = 0x0C;
        timingParams.echoDelays[3] = -7; timingParams.echoDelays[4] = -12;
        timingParams.levelCount = 3;
        timingParams.levels[0] = 0xFF; timingParams.levels[1] = 0x80; timingParams.levels[2] = 0x40;
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 256;
        bufferParams.imageWidth = 128;
        bufferParams.imageOffset = 32;
        bufferParams.partialWidth = 128;
        bufferParams.partialOffset = 32;
        PipelineConfig builderAlt = new PipelineConfig();
        builderAlt.baseParams = baseParams;
        builderAlt.hasBaseParams = true;
        builderAlt.adaptiveParams = adaptiveParams;
        builderAlt.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timingParams, timingParams.edgeCount, timingParams.dutyCycles,
                timingParams.switchDelay, timingParams.switchSamples, timingParams.triggerInterval,
                timingParams.clearTime, timingParams.depthCount, timingParams.edgeIntervals,
                timingParams.frequency, timingParams.delayCount, timingParams.delays,
                timingParams.echoDepthCount, timingParams.echoDutyCycles, timingParams.echoIntervalCount,
                timingParams.echoIntervals, timingParams.echoOffset, timingParams.echoFrequency,
                timingParams.echoDelayCount, timingParams.echoDelays);
        // timingParams is attached only after joinDoppler has run on it. sampleOffset, voltage,
        // levels and echoFrequencies are not among joinDoppler's arguments and reach builderAlt
        // only as fields of this object.
        builderAlt.timingParams = timingParams;
        builderAlt.hasTimingParams = true;
        builderAlt.sampleParams = bufferParams;
        builderAlt.hasSampleParams = true;
        // Before build is called, each of the four blocks is paired with its has* flag set to
        // true.
        ScanPreset preset = builderAlt.build(name);


        // When the chain has no COMPOUND node, or that node has no next node, compounding stays as
        // built. A next node of any type other than CompoundSetting throws ClassCastException at
        // the cast.
        ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if(compound != null && compound.getNext() != null){
            ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor balancer = new ImageFrameProcessor();
        ModeTable tableMaker = new ModeTable();
        // B and BM use a literal 256 columns, equal to bufferParams.lineSamples. Changing frameRows
        // does not update this table. Colour modes use elementCount (128) with offset 32.
        tableMaker.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, 256, 0);
        tableMaker.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, 256, 0);
        tableMaker.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        tableMaker.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        tableMaker.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        balancer.mapBuilder = tableMaker;

        // This one ColorFlowFilter instance configures both sessionInfo and layoutCache.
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
            // With the frequencies above, the results are 7.7e5/20e6 = 0.0385, 7.7e5/10e6 = 0.077,
            // 7.7e5/6.67e6 ≈ 0.1155 and 7.7e5/4e6 = 0.1925.
            angles[i] = (float)(7.7e5 / baseParams.frequencies[i]);
        }
        MultiChannelFilter filter0 = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount,
                baseParams.centerFrequency, baseParams.scanAngle, 7.0f, angles, 1.0f);
        MultiChannelFilter filter1 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount,
                baseParams.centerFrequency, baseParams.scanAngle, 7.0f, angles, 1.0f);
        // filter0 (128 samples per line) serves every mode that has no entry of its own. filter1
        // (256, taken from bufferParams) is registered for B and BM, the same two modes the
        // ModeTable gives 256 columns.
        compoundFilter.setDefault(filter0);
        compoundFilter.put(filter1, DeviceBase.ImageMode.MODE_B.toString());
        compoundFilter.put(filter1, DeviceBase.ImageMode.MODE_BM.toString());
        balancer.compoundSteer = compoundFilter;
        preset.pipeline = balancer;

        return preset;
    }
}
