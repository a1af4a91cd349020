/*
 * Builds the configuration for a USB probe module that has one probe and one scan preset. The
 * constructor parses the module name, creates the probe through createProbe and buildProfile, and
 * only then calls buildPipeline, because that method reads probes.get(0) and name. buildProfile
 * fills four PipelineConfig parameter blocks and builds a ScanPreset from them. It then attaches a
 * FrameProcessor2 carrying a per-mode table, color-flow stages and per-mode filters. createSession
 * and createTransport supply the objects for one connection: a ProbeSession with a freshly built
 * settings tree and a GainTable, and an InputSource.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Device module for the SH-1C USB probe.
 */
public class ShUsbModule extends ProbeBase {
    /**
     * Gain offsets keyed only on the line position; the mode argument is never read, so every mode
     * shares the same three results.
     */
    public static class GainTable implements GainCurve {
        /**
         * Returns the gain adjustment for this mode/line position.
         */
        @Override
        public float gainAt(int mode, int line) {
            // Only the two exact line values 129 and 131 give a nonzero offset (+7 and -7); any
            // other line, including negatives, falls through to 0.
            if (line == 129) return 7.0f;
            if (line == 131) return -7.0f;
            return 0;
        }
    }

    /**
     * Creates the SH module configuration from an encoded module name.
     */
    public ShUsbModule(String name) {
        // start is the first space; variant is the character after it and displayName is "WHP"
        // plus everything from start + 3, upper-cased. For "ab cdxy", start is 2, variant is 'c'
        // and displayName is "WHPXY". With no space, start is -1, so the text comes from index 2
        // and variant is the first character.
        int start = name.indexOf(" ");
        this.displayName = ("WHP" + name.substring(start + 3)).toUpperCase();
        this.model = "SH-1C";
        this.variant = name.charAt(start + 1);
        this.name = name;
        // The probe key is probe type, type name and transport mode joined by dots; createProbe
        // appends the preset name as a fourth part.
        Probe test = createProbe(ProbeType.PROBE_USB.toString()+ "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(test);
        // Built last because buildPipeline binds to probes.get(0) and resolves an address from
        // name, so both must already be set.
        settings = buildPipeline();
    }

    /**
     * Builds the default SH USB configuration tree.
     */
    @Override public SettingGroup buildPipeline() {
        // The root holds the whole probes list, but only the first probe's settings are bound to
        // the transport node, under the default transport key.
        ResultNode root = new ObservableStates.ObservableNode(false, false, probes, 0);
        TransportConfig trans = new TransportConfig();
        root.addChild(trans);
        trans.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        ObservableStates.FlagSetting flag = new ObservableStates.FlagSetting(true, true, false);
        // resolveAddress reads name, so this method assumes the constructor has already assigned
        // it.
        ChannelConfig.ModuleConfig base = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));
        SettingGroup config = SettingGroup.of(base, flag, root);
        return config;
    }

    /**
     * Creates the default SH USB probe definition and its scan preset.
     */
    public Probe createProbe(String name) {
        // The preset key is the probe key plus the default preset name, so it stays unique per
        // probe.
        String profile = name + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset p1 = buildProfile(profile);

        SettingGroup test0 = p1.chain;
        List<ScanPreset> list = new ArrayList<>();
        list.add(p1);

        // The property node receives a one-element preset list, and the filter binds that preset's
        // chain under the default applier mode only.
        ResultNode root = new Properties.BuildInPaProperty(true, false, list, false);
        ChannelFilter group = new ChannelFilter();
        group.bind(test0, ChannelFilter.ApplierMode.DEFAULT.toString());

        root.addChild(group);

        SettingGroup chain = SettingGroup.of(root);
        return new Probe(name,chain, p1);
    }

    /**
     * Builds the default imaging profile for the single SH USB channel.
     */
    public ScanPreset buildProfile(String name) {
        PipelineConfig.BaseParams signal = new PipelineConfig.BaseParams();
        // The linear layout gets its span from AngleUtils.toAngle over the same 12.8 value used as
        // width.
        signal.radius = 100000;
        signal.span = AngleUtils.toAngle(12.8f);
        signal.linear = true;
        signal.width = 12.8f;
        signal.lineSamples = 128;
        signal.lineCount = 512;
        // Each divisor equals the matching depthLimits entry divided by 100, giving 40,000,000,
        // about 26,666,667, 20,000,000 and 16,000,000. The same index i lines up frequencies,
        // tableSizes, depthLimits and depthLevels.
        signal.frequencies[0] = 4000000f / 0.1f;
        signal.frequencies[1] = 4000000f / 0.15f;
        signal.frequencies[2] = 4000000f / 0.2f;
        signal.frequencies[3] = 4000000f / 0.25f;

        signal.tableSizes[0] = signal.tableSizes[1] = signal.tableSizes[2] = signal.tableSizes[3] = 502;

        signal.depthLimits[0] = 10f;
        signal.depthLimits[1] = 15f;
        signal.depthLimits[2] = 20f;
        signal.depthLimits[3] = 25f;

        signal.clockRate = 80e6f;
        // Each depth level is the matching depth limit divided by 5: 10, 15, 20 and 25 give 2, 3,
        // 4 and 5.
        signal.depthLevels[0] = 2;
        signal.depthLevels[1] = 3;
        signal.depthLevels[2] = 4;
        signal.depthLevels[3] = 5;


        TableBuilder builder = new TableBuilder(5);
        // The builder output is assigned whole here; the wireless default profile instead copies
        // its first 256 entries into an existing array.
        signal.tables = builder.build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 0;
        adaptive.primaryColumns = 1;
        // Four rows with one column each; primary and secondary hold the same 4, 6, 9 and 12 as
        // the timing focus depths below.
        adaptive.primaryValues[0][0] = 4.0f;
        adaptive.primaryValues[1][0] = 6.0f;
        adaptive.primaryValues[2][0] = 9.0f;
        adaptive.primaryValues[3][0] = 12.0f;
        adaptive.secondaryColumns = 1;
        adaptive.secondaryValues[0][0] = 4.0f;
        adaptive.secondaryValues[1][0] = 6.0f;
        adaptive.secondaryValues[2][0] = 9.0f;
        adaptive.secondaryValues[3][0] = 12.0f;
        adaptive.lowLimit = 16.0f;
        adaptive.highLimit = 20.0f;
        // Three adaptive angles, 0, 7 and -7, against five timing angles further down.
        adaptive.angleCount = 3;
        adaptive.angles[0] = 0;
        adaptive.angles[1] = 7;
        adaptive.angles[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 0;
        timing.focusCount = 4;
        timing.focusDepths[0] = 4.0f;
        timing.focusDepths[1] = 6.0f;
        timing.focusDepths[2] = 9.0f;
        timing.focusDepths[3] = 12.0f;
        timing.spacing = 10;
        timing.blockSize = 16;
        // Derived from the line count: 512 / 2 = 256.
        timing.sampleLimit = signal.lineCount / 2;
        timing.gateSize = 16;
        timing.packetSize = 64;
        timing.pulseRateCount = 4;
        timing.pulseRates[0] = 1000;
        timing.pulseRates[1] = 1600;
        timing.pulseRates[2] = 2500;
        timing.pulseRates[3] = 4000;
        timing.pulseScale = 16.0f;
        timing.ensembleSize = 16;
        // Angles and steps carry the same five values, 0, ±7 and ±12, and angleCount and
        // levelCount both equal 5.
        timing.angleCount = 5;
        timing.angles[0] = 0;
        timing.angles[1] = 7;
        timing.angles[2] = 12;
        timing.angles[3] = -7;
        timing.angles[4] = -12;
        timing.depthCount = 4;
        timing.depths[0] = 4.0f;
        timing.depths[1] = 6.0f;
        timing.depths[2] = 9.0f;
        timing.depths[3] = 12.0f;
        timing.flowRateCount = 8;
        timing.flowRates[0] = 1250;
        timing.flowRates[1] = 2000;
        timing.flowRates[2] = 3200;
        timing.flowRates[3] = 4000;
        // The last four flow rates are the first four doubled: 1250, 2000, 3200 and 4000 become
        // 2500, 4000, 6400 and 8000.
        timing.flowRates[4] = 2500;
        timing.flowRates[5] = 4000;
        timing.flowRates[6] = 6400;
        timing.flowRates[7] = 8000;
        timing.windowSize = 8;
        timing.flowScale = 16.0f;
        timing.levelCount = 5;
        timing.steps[0] = 0;
        timing.steps[1] = 7;
        timing.steps[2] = 12;
        timing.steps[3] = -7;
        timing.steps[4] = -12;
        timing.shiftAmount = 3;
        timing.masks[0] = 0x0ff;
        timing.masks[1] = 0x080;
        timing.masks[2] = 0x040;
        timing.phaseEnabled = true;
        timing.gainEnabled = true;

        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 256;
        buffer.outputSize = 128;
        buffer.chunk = 32;
        buffer.historySize = 128;
        buffer.historyChunk = 32;

        // All four blocks, including the sample block, are supplied here; the wireless profiles
        // set no sample block.
        PipelineConfig processorBuilder = new PipelineConfig();
        processorBuilder.baseParams = signal;
        processorBuilder.hasBaseParams = true;
        processorBuilder.adaptiveParams = adaptive;
        processorBuilder.hasAdaptiveParams = true;
        processorBuilder.timingParams = timing;
        processorBuilder.hasTimingParams = true;
        processorBuilder.sampleParams = buffer;
        processorBuilder.hasSampleParams = true;

        ScanPreset profile = processorBuilder.build(name);
        SettingGroup set = profile.chain;
        // switch on the compound setting when the preset provides one
        ResultNode compound = set.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Both the compound node and its next node must exist. The cast then requires the next
        // node to be a CompoundSetting, or it throws ClassCastException.
        if (compound != null && compound.getNext() != null) {
            ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
        }

        // A FrameProcessor2 is used here, held through the ImageFrameProcessor type that the
        // wireless profiles instantiate directly.
        ImageFrameProcessor processor = new FrameProcessor2();

        ModeTable bp = new ModeTable();
        // B and BM use a fixed 256, the same as buffer.lineSamples, which sizes the filter
        // registered for these two modes below. The other three modes use lineCount (128).
        bp.put(DeviceBase.ImageMode.MODE_B.toString(), signal.lineCount, 256, 0);
        bp.put(DeviceBase.ImageMode.MODE_BM.toString(), signal.lineCount, 256, 0);
        // BC, BP and BD get 128 samples and a last argument of 32, where B and BM get 256 and 0.
        bp.put(DeviceBase.ImageMode.MODE_BC.toString(), signal.lineCount, signal.lineSamples, 32);
        bp.put(DeviceBase.ImageMode.MODE_BP.toString(), signal.lineCount, signal.lineSamples, 32);
        bp.put(DeviceBase.ImageMode.MODE_BD.toString(), signal.lineCount, signal.lineSamples, 32);
        processor.mapBuilder = bp;

        ColorFlowFilter color =  new ColorFlowFilter();
        color.mode = 2;
        color.averageWeight = 2;
        color.setThreshold(false, -1);
        color.bypassFilter = false;
        // The stage factory and the response processor are both built from the same color filter
        // settings.
        ScanStageFactory pp = ScanStageFactory.forOptions(color);
        processor.sessionInfo = pp;
        ResponseProcessor bpt = ResponseProcessor.of(color);
        processor.layoutCache = bpt;
        processor.rendererState = new SectorCodec();
        processor.outputSink = new Codec();
        processor.imageScaler = new Counter(1);

        Aggregator group = new Aggregator();
        float dspPhaseCoeff2[] = new float[4];
        for(int i=0; i < 4; i++) {
            // Phase coefficient per frequency: 770,000 / 40,000,000 = 0.01925 at index 0, and
            // 770,000 / 16,000,000 = 0.048125 at index 3. The loop bound 4 matches the four
            // frequencies set above.
            dspPhaseCoeff2[i] = (float) (770e3 / signal.frequencies[i]);
        }

        // The two filters differ only in samples per line: single uses 128 and dualChip uses the
        // 256 of buffer.lineSamples. single is the default; only B and BM are registered with
        // dualChip.
        MultiChannelFilter single = new MultiChannelFilter(signal.lineSamples, signal.lineCount, signal.radius, signal.span, 7.0f, dspPhaseCoeff2, 1.0f);
        MultiChannelFilter dualChip = new MultiChannelFilter(buffer.lineSamples, signal.lineCount, signal.radius, signal.span, 7.0f, dspPhaseCoeff2, 1.0f);
        group.setDefault(single);
        group.put(dualChip, DeviceBase.ImageMode.MODE_B.toString());
        group.put(dualChip, DeviceBase.ImageMode.MODE_BM.toString());
        processor.compoundSteer = group;
        // The processor is attached after build, so the returned preset carries both its settings
        // chain and its pipeline.
        profile.pipeline = processor;
        return profile;
    }

    /**
     * Creates the default USB channel configuration for SH modules.
     */
    @Override
    public DefaultSensor createSession(Source transport) {
        ProbeSession scheduler = new ProbeSession(transport);
        // The session store comes from a new buildPipeline call, not from the settings field built
        // in the constructor.
        scheduler.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig channel = BuilderFactory.create();
        channel.gainCurve = new GainTable();
        scheduler.setChannel(channel);
        // The session keeps a reference back to this module as its state.
        scheduler.state = this;
        return scheduler;
    }

    /**
     * Creates the default USB protocol transport for SH modules.
     */
    @Override
    public Source createTransport() {
        InputSource raw = new InputSource();
        // The transport is an InputSource given a new ProbeSettings table.
        raw.setTable(new ProbeSettings());
        return raw;
    }


    /**
     * Overrides filterBytes only to delegate to ByteFilterBase unchanged; buildProfile installs it
     * as the processor's output sink.
     */
    public static class Codec extends ByteFilterBase {
        @Override
        public byte[] filterBytes(ProbeSession scheduler, int data) {
            return super.filterBytes(scheduler, data);
        }
    }
}
