/*
 * Describes a USB probe device that carries two probes, and builds the settings, presets and
 * session objects for it. The constructor derives its display fields from the raw id. It then
 * builds one probe per transport mode: the first has a normal and a low-light preset, the second a
 * single compound preset. Last, it builds the device settings tree over those probes. Each
 * build*Profile method fills three parameter groups, has PipelineConfig turn them into a
 * ScanPreset, and attaches a frame processor. createSession and createTransport return new session
 * and connection objects each time they are called.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Keeps its two probes in this.probes in a fixed order: index 0 is bound to transport mode TRANS_A
 * and index 1 to TRANS_B, and buildPipeline depends on that order.
 */
public class ProbeDevice4 extends ProbeBase {

    /** Steering gain for channel 1, picked by the low four bits of the second argument. */
    public static class GainCurve implements app.probe.GainCurve {

        /**
         * Only channel 1 gets a nonzero gain. Within it, the low four bits of sampleIndex give
         * 7.0f when they equal 1, -7.0f when they equal 3, and 0.0f otherwise. For example, 0x23
         * masks to 3 and gives -7.0f, and 0x11 masks to 1 and gives 7.0f.
         */
        @Override
        public float gainAt(int channelId, int sampleIndex) {
            if (channelId != 1) {
                return 0.0f;
            }
            int mode = sampleIndex & 0xF;
            if (mode != 1) {
                return (mode == 3) ? -7.0f : 0.0f;
            }
            return 7.0f;
        }
    }

    /**
     * Example: for rawId "X ABCD", gap is 1, so displayName becomes "UXHCD" (text from index 4)
     * and variant is 'A'. If rawId has no space, gap is -1 and the reads start at index 2 and
     * index 0. Text too short for these offsets makes substring or charAt throw.
     */
    public ProbeDevice4(String rawId) {
        // The code and variant are read from the text after the first space.
        int gap = rawId.indexOf(" ");
        displayName = ("UXH" + rawId.substring(gap + 3)).toUpperCase();
        model = "UX-8H";
        variant = rawId.charAt(gap + 1);
        this.name = rawId;
        ProbeBase.ProbeType probeType = ProbeBase.ProbeType.PROBE_USB;
        // Each probe key joins the probe type, the device type name and the transport mode's
        // toString text with dots.
        String keyA = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String keyB = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        Probe pa = createDualProbe(keyA);
        Probe pb = createSingleProbe(keyB);
        // The add order fixes the indices that buildPipeline reads, so it must stay dual probe
        // first, single probe second.
        this.probes = new ArrayList<>();
        this.probes.add(pa);
        this.probes.add(pb);
        // This must come last: buildPipeline reads this.probes by index and passes this.name to
        // resolveAddress, so both must already be set.
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transducer node gets the live probe list and a minimum select limit of 0, and
        // becomes the parent of the transport config below.
        ResultNode transducerSetting = new ObservableStates.ObservableNode(false, true, this.probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        transducerSetting.addChild(transportConfig);
        SettingGroup setA = this.probes.get(0).settings;
        SettingGroup setB = this.probes.get(1).settings;
        // Probe 0's settings group is bound under the TRANS_A string and probe 1's under TRANS_B,
        // matching the keys the constructor used to build them.
        transportConfig.bind(setA, TransportConfig.TransportMode.TRANS_A.toString());
        transportConfig.bind(setB, TransportConfig.TransportMode.TRANS_B.toString());
        ObservableStates.FlagSetting invertSetting = new ObservableStates.FlagSetting(true, true, false);
        ResultNode connSetting = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name));
        // Every call builds new nodes, but each tree binds the same probe settings groups taken
        // from this.probes.
        return SettingGroup.of(connSetting, invertSetting, transducerSetting);
    }

    @Override
    public DefaultSensor createSession(Source context) {
        ProbeSession session = new ProbeSession(context);
        // Calls buildPipeline again, so the session's store gets its own settings tree, separate
        // from this.settings, though it still binds the same probe settings groups.
        session.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig imagingChannel = BuilderFactory.create();
        GainCurve gainSetting = new GainCurve();
        imagingChannel.gainCurve = gainSetting;
        session.setChannel(imagingChannel);
        // Sets the device itself as the session state, so the session can reach this device's
        // fields.
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new session with a new PrinterModel attached as its connection.
        ProbeSession3 session = new ProbeSession3();
        PrinterModel link = new PrinterModel();
        session.attachConnection(link);
        return session;
    }

    /**
     * Builds the default preset for the first probe, with ss as the preset code passed to
     * PipelineConfig.build. The three parameter groups must be filled before build is called, and
     * the frame processor is attached to the returned preset afterwards.
     */
    public ScanPreset buildNormalProfile(String ss) {
        PipelineConfig.BaseParams param1 = new PipelineConfig.BaseParams();
        param1.focus = 60.0f;
        param1.angle = 0.78365284f;
        param1.invert = false;
        param1.lineSamples = 96;
        param1.lineCount = 512;
        param1.frequencies[0] = 4.4444445E06f;
        param1.frequencies[1] = 2.5E06f;
        param1.frequencies[2] = 1.6666666E06f;
        param1.frequencies[3] = 1.2903226E06f;
        param1.tableSizes[0] = 512;
        param1.tableSizes[1] = 512;
        param1.tableSizes[2] = 512;
        param1.tableSizes[3] = 512;
        param1.depthLimits[0] = 90.0f;
        param1.depthLimits[1] = 160.0f;
        param1.depthLimits[2] = 240.0f;
        param1.depthLimits[3] = 305.0f;
        param1.maxFrequency = 4.0E7f;
        param1.shifts[0] = 9;
        param1.shifts[1] = 16;
        param1.shifts[2] = 24;
        param1.shifts[3] = 31;
        param1.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams param2 = new PipelineConfig.AdaptiveParams();
        param2.mode = 1;
        param2.kind = 1;
        param2.levels[0][0] = 40.0f;
        param2.levels[1][0] = 60.0f;
        param2.levels[2][0] = 80.0f;
        param2.levels[3][0] = 100.0f;
        param2.count = 1;
        param2.limits[0][0] = 40.0f;
        param2.limits[1][0] = 60.0f;
        param2.limits[2][0] = 80.0f;
        param2.limits[3][0] = 100.0f;
        param2.depth = 1;
        param2.offsets[0] = 0;
        param2.attack = 3.2f;
        param2.release = 4.0f;
        PipelineConfig.TimingParams param3 = new PipelineConfig.TimingParams();
        param3.mode = 1;
        param3.phaseCount = 4;
        param3.delays[0] = 20.0f;
        param3.delays[1] = 60.0f;
        param3.delays[2] = 80.0f;
        param3.delays[3] = 100.0f;
        param3.interval = 20;
        param3.width = 16;
        // Integer division: (512 * 2) / 5 = 1024 / 5 = 204, with the remainder dropped.
        param3.window = (param1.lineCount * 2) / 5;
        param3.block = 16;
        param3.length = 48;
        param3.count = 4;
        param3.rates[0] = 1250;
        param3.rates[1] = 1600;
        param3.rates[2] = 2500;
        param3.rates[3] = 3200;
        param3.scale = 2.5f;
        param3.depth = 16;
        param3.repeat = 1;
        param3.offsets[0] = 0;
        param3.stepCount = 4;
        param3.weights[0] = 20.0f;
        param3.weights[1] = 40.0f;
        param3.weights[2] = 80.0f;
        param3.weights[3] = 100.0f;
        param3.stages = 4;
        param3.bands[0] = 1250;
        param3.bands[1] = 1600;
        param3.bands[2] = 2000;
        param3.bands[3] = 2500;
        param3.channels = 8;
        param3.gain = 2.5f;
        param3.bias = 1;
        param3.offsets[0] = 0;
        param3.order = 3;
        param3.strengths[0] = 255;
        param3.strengths[1] = 128;
        param3.strengths[2] = 64;
        param3.enabled = true;
        param3.forced = false;
        // All three has* flags are set to true so that build uses each parameter group assigned
        // here.
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = param1;
        builder.hasBaseParams = true;
        builder.adaptiveParams = param2;
        builder.hasAdaptiveParams = true;
        builder.timingParams = param3;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(ss);
        ImageFrameProcessor processor = new FrameProcessor2();
        // The map is sized from the same lineCount (512) and lineSamples (96) as the base
        // parameters, so changing either field also changes the map.
        processor.mapBuilder = ModeTable.create(param1.lineCount, param1.lineSamples, 32);
        ColorFlowFilter param = new ColorFlowFilter();
        param.mode = 2;
        param.averageWeight = 2;
        // In this preset the threshold is off (false, -1) and the filter is not bypassed; the
        // low-light preset uses the opposite settings.
        param.setThreshold(false, -1);
        param.bypassFilter = false;
        processor.sessionInfo = ScanStageFactory.forOptions(param);
        processor.layoutCache = ResponseProcessor.of(param);
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ByteFilterBase();
        processor.imageScaler = new Counter(1);
        preset.pipeline = processor;
        return preset;
    }

    /**
     * Builds the second preset of the first probe. It follows the same steps as
     * buildNormalProfile, with a wider angle, 128 samples per line, shallower depth limits, higher
     * rates, and a filter that sets smoothing, turns the threshold on and bypasses the filter.
     */
    public ScanPreset buildLowLightProfile(String ss) {
        PipelineConfig.BaseParams bean = new PipelineConfig.BaseParams();
        bean.focus = 0.0f;
        bean.angle = 1.3962634f;
        bean.invert = false;
        bean.lineSamples = 128;
        bean.lineCount = 512;
        bean.frequencies[0] = 4.4444445E06f;
        bean.frequencies[1] = 3.3333332E06f;
        bean.frequencies[2] = 2.5E06f;
        bean.frequencies[3] = 2.0E06f;
        bean.tableSizes[0] = 512;
        bean.tableSizes[1] = 512;
        bean.tableSizes[2] = 512;
        bean.tableSizes[3] = 512;
        bean.depthLimits[0] = 90.0f;
        bean.depthLimits[1] = 120.0f;
        bean.depthLimits[2] = 160.0f;
        bean.depthLimits[3] = 200.0f;
        bean.maxFrequency = 4.0E7f;
        bean.shifts[0] = 9;
        bean.shifts[1] = 12;
        bean.shifts[2] = 16;
        bean.shifts[3] = 20;
        bean.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.mode = 1;
        adaptiveParam.kind = 1;
        adaptiveParam.levels[0][0] = 50.0f;
        adaptiveParam.levels[1][0] = 50.0f;
        adaptiveParam.levels[2][0] = 80.0f;
        adaptiveParam.levels[3][0] = 80.0f;
        adaptiveParam.count = 1;
        adaptiveParam.limits[0][0] = 50.0f;
        adaptiveParam.limits[1][0] = 50.0f;
        adaptiveParam.limits[2][0] = 80.0f;
        adaptiveParam.limits[3][0] = 80.0f;
        adaptiveParam.depth = 1;
        adaptiveParam.offsets[0] = 0;
        adaptiveParam.attack = 3.6f;
        adaptiveParam.release = 4.0f;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.phaseCount = 4;
        timing.delays[0] = 50.0f;
        timing.delays[1] = 50.0f;
        timing.delays[2] = 80.0f;
        timing.delays[3] = 80.0f;
        timing.interval = 20;
        timing.width = 16;
        // The same integer division as the normal preset: (512 * 2) / 5 = 204.
        int v = (bean.lineCount * 2) / 5;
        timing.window = v;
        timing.block = 16;
        timing.length = 48;
        timing.count = 4;
        timing.rates[0] = 2000;
        timing.rates[1] = 2500;
        timing.rates[2] = 4000;
        timing.rates[3] = 5000;
        timing.scale = 2.5f;
        timing.depth = 16;
        timing.repeat = 1;
        timing.offsets[0] = 0;
        timing.stepCount = 4;
        timing.weights[0] = 50.0f;
        timing.weights[1] = 50.0f;
        timing.weights[2] = 80.0f;
        timing.weights[3] = 80.0f;
        timing.stages = 4;
        timing.bands[0] = 2000;
        timing.bands[1] = 2500;
        timing.bands[2] = 3200;
        timing.bands[3] = 4000;
        timing.channels = 8;
        timing.gain = 2.5f;
        timing.bias = 1;
        timing.offsets[0] = 0;
        timing.order = 3;
        timing.strengths[0] = 255;
        timing.strengths[1] = 128;
        timing.strengths[2] = 64;
        timing.enabled = true;
        timing.forced = false;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = bean;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timing;
        builder.hasTimingParams = true;
        ScanPreset preset2 = builder.build(ss);
        ImageFrameProcessor processor = new FrameProcessor2();
        // With lineSamples at 128, this map is 512 lines by 128 samples.
        processor.mapBuilder = ModeTable.create(bean.lineCount, bean.lineSamples, 32);
        ColorFlowFilter param2 = new ColorFlowFilter();
        param2.mode = 2;
        param2.averageWeight = 3;
        param2.smoothing = 1;
        param2.setThreshold(true, 48);
        param2.bypassFilter = true;
        processor.sessionInfo = ScanStageFactory.forOptions(param2);
        processor.layoutCache = ResponseProcessor.of(param2);
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ByteFilterBase();
        processor.imageScaler = new Counter(0);
        preset2.pipeline = processor;
        return preset2;
    }

    /**
     * Builds the only preset of the second probe. Unlike the other two, it sets invert and range,
     * adds offset lists (three adaptive offsets, five timing offsets), uses eight stages with
     * eight bands, sets forced, and attaches a compound steering filter to the frame processor.
     */
    public ScanPreset buildCompoundProfile(String ss) {
        PipelineConfig.BaseParams bean = new PipelineConfig.BaseParams();
        bean.focus = 100000.0f;
        bean.angle = AngleUtils.toAngle(31.68f);
        bean.invert = true;
        bean.range = 31.68f;
        bean.lineSamples = 192;
        bean.lineCount = 512;
        bean.frequencies[0] = 2.0E7f;
        bean.frequencies[1] = 1.0E7f;
        bean.frequencies[2] = 6.6666665E06f;
        bean.frequencies[3] = 4.0E06f;
        bean.tableSizes[0] = 502;
        bean.tableSizes[1] = 502;
        bean.tableSizes[2] = 502;
        bean.tableSizes[3] = 502;
        bean.depthLimits[0] = 20.0f;
        bean.depthLimits[1] = 40.0f;
        bean.depthLimits[2] = 60.0f;
        bean.depthLimits[3] = 100.0f;
        bean.maxFrequency = 4.0E7f;
        bean.shifts[0] = 2;
        bean.shifts[1] = 4;
        bean.shifts[2] = 6;
        bean.shifts[3] = 10;
        bean.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.mode = 0;
        adaptiveParam.kind = 1;
        adaptiveParam.levels[0][0] = 6.0f;
        adaptiveParam.levels[1][0] = 10.0f;
        adaptiveParam.levels[2][0] = 20.0f;
        adaptiveParam.levels[3][0] = 30.0f;
        adaptiveParam.count = 2;
        adaptiveParam.limits[0][0] = 6.0f;
        adaptiveParam.limits[1][0] = 10.0f;
        adaptiveParam.limits[2][0] = 20.0f;
        adaptiveParam.limits[3][0] = 30.0f;
        adaptiveParam.attack = 7.5f;
        adaptiveParam.release = 10.0f;
        adaptiveParam.depth = 3;
        adaptiveParam.offsets[0] = 0;
        adaptiveParam.offsets[1] = 7;
        adaptiveParam.offsets[2] = -7;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 0;
        timing.phaseCount = 4;
        timing.delays[0] = 10.0f;
        timing.delays[1] = 15.0f;
        timing.delays[2] = 25.0f;
        timing.delays[3] = 35.0f;
        timing.interval = 10;
        timing.width = 16;
        // Unlike the other presets, the window here is half the line count: 512 / 2 = 256.
        int v2 = bean.lineCount / 2;
        timing.window = v2;
        timing.block = 16;
        timing.length = 64;
        timing.count = 4;
        timing.rates[0] = 1250;
        timing.rates[1] = 2000;
        timing.rates[2] = 3200;
        timing.rates[3] = 4000;
        timing.scale = 5.0f;
        timing.depth = 16;
        timing.repeat = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.stepCount = 4;
        timing.weights[0] = 10.0f;
        timing.weights[1] = 15.0f;
        timing.weights[2] = 25.0f;
        timing.weights[3] = 35.0f;
        timing.stages = 8;
        timing.bands[0] = 1250;
        timing.bands[1] = 2000;
        timing.bands[2] = 3200;
        timing.bands[3] = 4000;
        timing.bands[4] = 2500;
        timing.bands[5] = 4000;
        timing.bands[6] = 6400;
        timing.bands[7] = 8000;
        timing.channels = 8;
        timing.gain = 5.0f;
        timing.bias = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.order = 3;
        timing.strengths[0] = 255;
        timing.strengths[1] = 128;
        timing.strengths[2] = 64;
        timing.enabled = true;
        timing.forced = true;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = bean;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timing;
        builder.hasTimingParams = true;
        ScanPreset preset3 = builder.build(ss);
        // Looks up the compound setting in the built preset's chain by the feature's toString
        // text. The next node is enabled only when both it and the setting exist. The cast expects
        // that next node to be an ImagingSettings.CompoundSetting.
        ResultNode compound = preset3.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getNext() != null) {
            ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor processor = new FrameProcessor2();
        processor.mapBuilder = ModeTable.create(bean.lineCount, bean.lineSamples, 32);
        ColorFlowFilter param3 = new ColorFlowFilter();
        // Only averageWeight is set, so the other filter fields keep the values they had at
        // construction.
        param3.averageWeight = 2;
        processor.sessionInfo = ScanStageFactory.forOptions(param3);
        processor.layoutCache = ResponseProcessor.of(param3);
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ByteFilterBase();
        processor.imageScaler = new Counter(0);
        Aggregator multiStageFilter = new Aggregator();
        // One steering scale per transmit frequency.
        float[] steerScales = new float[4];
        // Each scale is 770000 divided by the matching frequency. Example: 770000 / 2.0E7 = 0.0385
        // and 770000 / 4.0E6 = 0.1925, so the scale grows as the frequency drops.
        for (int i = 0; i < 4; i++) {
            steerScales[i] = (float) (770000.0d / bean.frequencies[i]);
        }
        // The steering filter reuses this preset's geometry (192 samples, 512 lines, focus and
        // angle) together with the per-frequency scales computed above.
        multiStageFilter.setDefault(new MultiChannelFilter(bean.lineSamples, bean.lineCount, bean.focus, bean.angle, 7.0f, steerScales, 1.0f));
        processor.compoundSteer = multiStageFilter;
        preset3.pipeline = processor;
        return preset3;
    }

    /**
     * Preset codes extend profileCode with a dot and the preset's toString text, so the two
     * presets get different codes under the same probe key.
     */
    public Probe createDualProbe(String profileCode) {
        String normalPresetCode = profileCode + "." + ScanPreset.Preset.DEFAULT.toString();
        String lowLightPresetCode = profileCode + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset normalPreset = buildNormalProfile(normalPresetCode);
        ScanPreset lowLightPreset = buildLowLightProfile(lowLightPresetCode);
        SettingGroup normalChain = normalPreset.chain;
        SettingGroup lowLightChain = lowLightPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(normalPreset);
        presets.add(lowLightPreset);
        // The preset list is ordered normal first, then low-light, and the same order is passed to
        // the Probe constructor below.
        ResultNode preset = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter map = new ChannelFilter();
        // Each preset chain is bound under the ApplierMode string that matches its preset kind:
        // DEFAULT for normal and BUILD_IN_PA for low-light.
        map.bind(normalChain, ChannelFilter.ApplierMode.DEFAULT.toString());
        map.bind(lowLightChain, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        preset.addChild(map);
        SettingGroup chain = SettingGroup.of(preset);
        return new Probe(profileCode, chain, normalPreset, lowLightPreset);
    }

    public Probe createSingleProbe(String profileCode) {
        // String concatenation calls toString on the enum, so this code has the same form as the
        // DEFAULT code in createDualProbe.
        String compoundPresetCode = profileCode + "." + ScanPreset.Preset.DEFAULT;
        ScanPreset preset0 = buildCompoundProfile(compoundPresetCode);
        SettingGroup chain = preset0.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset0);
        // The first flag is false here, where createDualProbe passes true; the list holds only the
        // compound preset.
        ResultNode preset = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter map = new ChannelFilter();
        map.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        preset.addChild(map);
        SettingGroup group = SettingGroup.of(preset);
        return new Probe(profileCode, group, preset0);
    }
}
