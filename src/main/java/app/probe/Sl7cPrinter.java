/*
 * Describes one probe model: it parses the device name, builds a single USB port with a default
 * scan preset, and supplies the settings tree, session and transport that PrinterManager asks a
 * ProbeBase for. buildProfile fills the base, adaptive, timing and buffer parameter groups and
 * builds a preset from them. It then attaches a frame processor with per-mode sizes, color flow
 * stages and per-mode skew correction. The constructor must create the port before buildPipeline,
 * because the pipeline reads the first entry of probes. createSession and createTransport build
 * new objects on every call.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sl7cPrinter extends ProbeBase {
    // -------------------------------------------------------
    //
    // Gain curve implementation for the SL-7C printer
    //
    // -------------------------------------------------------
    public static class ToneCurve implements GainCurve {
        /**
         * The tool argument is ignored: mode 0x90 gives +7, 0xA0 gives -7 and any other mode gives
         * 0.
         */
        @Override
        public float gainAt(int tool, int mode) {
            if (mode == 0x90) {
                return 7.0f;
            }
            if (mode == 0xA0) {
                return -7.0f;
            }
            return 0.0f;
        }

    }

    public Sl7cPrinter(String name) {
        // Extract device name and model
        int index = name.indexOf(" ");
        String model = name.substring(index + 3);
        this.displayName = ("WHP" + model).toUpperCase();
        this.model = "SL-7C";
        this.variant = name.charAt(index + 1);
        this.name = name;
        // Create ports based on probe type
        Probe port = this.createPort(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        // Add port into list
        this.probes = new ArrayList<>();
        this.probes.add(port);
        // Create associated settings
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // Reads probes.get(0), so the port list must already hold its port. The transport settings
        // are bound to that port's settings under the default transport mode name.
        ObservableStates.ObservableNode current = new ObservableStates.ObservableNode(false, false, probes, 0);
        TransportConfig settings = new TransportConfig();
        current.addChild(settings);
        settings.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ObservableStates.FlagSetting associate = new ObservableStates.FlagSetting(true, true, false);
        // The Wi-Fi module entry carries the address that ProbeBase resolves from the full name.
        ChannelConfig.ModuleConfig features = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));
        return SettingGroup.of(features, associate, current);
    }

    @Override
    public DefaultSensor createSession(Source link) {
        ProbeSession session = new ProbeSession(link);
        // A new pipeline is built for each session instead of reusing this.settings, so each
        // session gets its own settings tree.
        SessionFactory module = SessionFactory.create(this.buildPipeline()); // Create associated pipeline
        session.setStore(module);
        // Create root params at first
        SessionConfig params = BuilderFactory.create();
        // Model-specific gain curve
        params.gainCurve = new ToneCurve();
        session.setChannel(params); // Configure data channel
        // Setup device itself to a session
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // Returns a new, unopened source each time; PrinterManager sets its callback and opens it.
        InputSource session = new InputSource();
        session.setTable(new PrinterModel());
        return session;
    }

    public Probe createPort(String port) {
        // Create scan profile
        ScanPreset profile = this.buildProfile(port + "." + ScanPreset.Preset.DEFAULT.toString());
        // Get associated pipeline settings
        SettingGroup pipeline = profile.chain;
        // Create associate property
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(profile);
        ResultNode current = new Properties.BuildInPaProperty(false, false, presets, false);
        // Create modular channel based on default channel filter
        ChannelFilter node = new ChannelFilter();
        // The channel filter is bound to the preset's own chain, and the returned Probe holds both
        // that preset and the settings group wrapping the filter.
        node.bind(pipeline, ChannelFilter.ApplierMode.DEFAULT.toString());
        current.addChild(node); // Configure channel preset settings to pipeline
        // Rebuild our pipeline router
        SettingGroup settings = SettingGroup.of(current);
        // Create a probe with correct name
        return new Probe(port, settings, profile);
    }

    public ScanPreset buildProfile(String profile) {
        // Builder configuration
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sampleRate = 1e5f;
        base.rotationStep = AngleUtils.toAngle(25.6f);
        base.fixedRotation = true;
        base.rotationRange = 25.6f;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequency equals clockFrequency divided by the matching divider: 40e6/2 = 20e6,
        // 40e6/3 ≈ 1.333e7, 40e6/4 = 10e6 and 40e6/6 ≈ 6.667e6.
        base.frequencies[0] = 20e6f; base.frequencies[1] = 1.3333333e7f; base.frequencies[2] = 10e6f; base.frequencies[3] = 20f/3f * 1e6f;
        base.tableSizes[0] = 502; base.tableSizes[1] = 502; base.tableSizes[2] = 502; base.tableSizes[3] = 502;
        base.depthLimits[0] = 20f; base.depthLimits[1] = 30f; base.depthLimits[2] = 40f; base.depthLimits[3] = 60f;
        base.clockFrequency = 40e6f;
        base.dividers[0] = 2; base.dividers[1] = 3; base.dividers[2] = 4; base.dividers[3] = 6;
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        // There are four primary and four secondary ranges of two values each, in line with both
        // range widths of 2. The secondary set differs only in its last upper value, 25 instead of
        // 30.
        adaptive.selected = 0; adaptive.rangeWidth = 2;
        adaptive.ranges[0][0] = 6; adaptive.ranges[0][1] = 12;
        adaptive.ranges[1][0] = 9; adaptive.ranges[1][1] = 15;
        adaptive.ranges[2][0] = 12; adaptive.ranges[2][1] = 20;
        adaptive.ranges[3][0] = 15; adaptive.ranges[3][1] = 30;
        adaptive.secondaryRangeWidth = 2;
        adaptive.secondaryRanges[0][0] = 6.0f; adaptive.secondaryRanges[0][1] = 12;
        adaptive.secondaryRanges[1][0] = 9.0f; adaptive.secondaryRanges[1][1] = 15;
        adaptive.secondaryRanges[2][0] = 12.0f; adaptive.secondaryRanges[2][1] = 20;
        adaptive.secondaryRanges[3][0] = 15.0f; adaptive.secondaryRanges[3][1] = 25;
        adaptive.lowerLimit = 10; adaptive.upperLimit = 13.2f; adaptive.offsetCount = 3;
        // The three offsets, 0, +7 and -7, are the same magnitudes that ToneCurve returns.
        adaptive.offsets[0] = 0; adaptive.offsets[1] = 7; adaptive.offsets[2] = -7;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.selectedBand = 0; timing.bandCount = 4;
        timing.bands[0] = 6; timing.bands[1] = 12; timing.bands[2] = 20; timing.bands[3] = 30;
        // Taken from base, so it follows lineCount: 512 / 2 = 256.
        timing.lowerLimit = 10; timing.upperLimit = 16; timing.halfSampleCount = base.lineCount / 2;
        timing.minRate = 16; timing.maxRate = 64;
        timing.rateCount = 8;
        // Both rate tables fill exactly the eight slots their counts declare. The harmonic table
        // differs from the plain one at indices 1, 5, 6 and 7, for example 2000 instead of 1600 at
        // index 1.
        timing.rates[0] = 1250; timing.rates[1] = 1600; timing.rates[2] = 3200; timing.rates[3] = 4000;
        timing.rates[4] = 2500; timing.rates[5] = 3200; timing.rates[6] = 4000; timing.rates[7] = 6400;
        timing.referenceFrequency = 8.0f;
        // Both shift tables hold five entries, 0, ±7 and ±12, but the harmonic shift range is 8
        // where this one is 16.
        timing.shiftRange = 16; timing.shiftCount = 5;
        timing.shifts[0] = 0; timing.shifts[1] = 7; timing.shifts[2] = 12; timing.shifts[3] = -7; timing.shifts[4] = -12;
        timing.harmonicBandCount = 4;
        timing.harmonicBands[0] = 6; timing.harmonicBands[1] = 12; timing.harmonicBands[2] = 20; timing.harmonicBands[3] = 30;
        timing.harmonicRateCount = 8; timing.harmonicRates[0] = 1250; timing.harmonicRates[1] = 2000; timing.harmonicRates[2] = 3200; timing.harmonicRates[3] = 4000;
        timing.harmonicRates[4] = 2500; timing.harmonicRates[5] = 4000; timing.harmonicRates[6] = 6400; timing.harmonicRates[7] = 8000; timing.harmonicShiftRange = 8;
        timing.harmonicReferenceFrequency = 8.0f; timing.scaleCount = 4;
        // Three scales equal the reference frequency of 8, and the fourth is 20/3 ≈ 6.667.
        timing.scales[0] = 8.0f; timing.scales[1] = 8.0f; timing.scales[2] = 8.0f; timing.scales[3] = 20.0f/3.0f;
        timing.harmonicShiftCount = 5;
        timing.harmonicShifts[0] = 0; timing.harmonicShifts[1] = 7; timing.harmonicShifts[2] = 12; timing.harmonicShifts[3] = -7; timing.harmonicShifts[4] = -12;
        timing.levelCount = 3;
        timing.levels[0] = 0xFF; timing.levels[1] = 0x80; timing.levels[2] = 0x40;
        timing.enabled = true; timing.harmonicEnabled = true;
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        // buffer.lineSamples of 256 is twice base.lineSamples and sizes the second skew filter
        // below.
        buffer.lineSamples = 256; buffer.width = 128; buffer.blockSize = 32;
        buffer.colorWidth = 128; buffer.colorBlockSize = 32;
        PipelineConfig builder = new PipelineConfig();
        // Each group is paired with its has flag set to true, so build is given all four groups as
        // present.
        builder.baseParams = base; builder.hasBaseParams = true;
        builder.adaptiveParams = adaptive; builder.hasAdaptiveParams = true;
        builder.timingParams = timing; builder.hasTimingParams = true;
        builder.sampleParams = buffer; builder.hasSampleParams = true;
        ScanPreset preset = builder.build(profile);
        // Hardcoded: Enable compound bmode
        ResultNode node = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // A preset with no compound entry, or whose entry has no next node, is left as built; the
        // next node is cast to CompoundSetting, so it must be that type.
        if (node != null && node.getNext() != null) {
            ImagingSettings.CompoundSetting settings = (ImagingSettings.CompoundSetting) node.getNext();
            settings.setEnabled2(true);
        }
        // Create frame processor
        ImageFrameProcessor pipeline = new FrameProcessor2();
        // Create map builder
        ModeTable builder2 = new ModeTable();
        // B and BM get a fixed depth of 256, the other modes base.lineSamples, which is 128.
        builder2.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        builder2.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        builder2.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        builder2.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        builder2.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        // All five modes share base.lineCount, 512, as their first size.
        pipeline.mapBuilder = builder2;
        ColorFlowFilter compensate = new ColorFlowFilter();
        compensate.mode = 2; compensate.averageWeight = 2;
        compensate.setThreshold(false, -1);
        compensate.bypassFilter = false;
        // Initialize postprocess layers
        pipeline.sessionInfo = ScanStageFactory.forOptions(compensate);
        // Both post-process layers are built from the one ColorFlowFilter configured above.
        pipeline.layoutCache = ResponseProcessor.of(compensate);
        // Initialize common tool
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ByteFilterBase();
        pipeline.imageScaler = new Counter(1);
        // Initialize compound
        Aggregator steer = new Aggregator();
        float[] deltaPerChannel = new float[4];
        for (int i = 0; i < deltaPerChannel.length; ++i) {
            // 770000 divided by the frequency of each channel
            float delta = (float)(770000.0/base.frequencies[i]);
            deltaPerChannel[i] = delta;
        }
        // Create skew correction to bmode
        MultiChannelFilter correction = new MultiChannelFilter(base.lineSamples, base.lineCount, base.sampleRate, base.rotationStep, 7.0f, deltaPerChannel, 0.5f);
        // Create skew correction to non bmode
        MultiChannelFilter correction2 = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.sampleRate, base.rotationStep, 7.0f, deltaPerChannel, 0.5f);
        // correction, sized by base.lineSamples of 128, is the default for every mode.
        // correction2, sized by buffer.lineSamples of 256, replaces it for B and BM, which matches
        // the 256 depth those two modes get in the mode table.
        steer.setDefault(correction);
        steer.put(correction2, DeviceBase.ImageMode.MODE_B.toString());
        steer.put(correction2, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = steer;
        // The preset returned by builder.build has no frame processor until this assignment, so
        // callers must use the returned preset.
        preset.pipeline = pipeline;
        return preset;
    }
}
