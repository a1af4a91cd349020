/*
 * Describes one ultrasound probe model. It derives display fields from a description string and
 * builds the settings pipeline around a single USB probe session. The constructor opens that
 * session first, because buildPipeline reads the probe list and binds transport settings to the
 * first probe's settings. openSession wraps the imaging preset from buildImagingConfig in a
 * built-in PA node with a channel filter. buildImagingConfig fills base, adaptive and timing
 * parameters, builds the preset, enables compounding and attaches a frame processor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class UltrasoundProbe2 extends ProbeBase
{
    public UltrasoundProbe2(String description)
    {
        // The description needs a space followed by at least two characters. For example, "abc
        // d-5x" gives the display name "WAP5X" and the variant 'd'. Without a space, indexOf
        // returns -1, so the name is taken from index 2 and the variant from index 0.
        int spaceIndex = description.indexOf(" ");

        this.displayName = ("WAP" + description.substring(spaceIndex + 3)).toUpperCase();
        this.model = "SS-6H";
        this.variant = description.charAt(spaceIndex + 1);
        this.name = description;

        // The session key is built as type, model name and transport mode, joined with dots.
        Probe probe = openSession(ProbeType.PROBE_USB.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probe);

        // This must come after probes is filled, because buildPipeline reads probes.get(0).
        this.settings = buildPipeline();
    }

    @Override public SettingGroup buildPipeline()
    {
        // The transport node is bound to the first probe's own settings, so it is tied to that
        // single session.
        ResultNode node = new ObservableStates.ObservableNode(false, false, this.probes, 0);
        TransportConfig transport = new TransportConfig();
        node.addChild(transport);
        transport.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ObservableStates.FlagSetting flags = new ObservableStates.FlagSetting(true, true, false);

        // The module address is derived from the full description, not from the display name.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name)), flags, node);
    }

    /**
     * Each session gets a freshly built pipeline store, so sessions do not share setting nodes. It
     * also points back to this probe through state.
     */
    @Override public DefaultSensor createSession(Source source)
    {
        ProbeSession session = new ProbeSession(source);
        session.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig config = BuilderFactory.create();
        config.gainCurve = new OffsetCurve();
        session.setChannel(config);
        session.state = this;
        return session;
    }

    @Override public Source createTransport()
    {
        InputSource input = new InputSource();
        input.setTable(new SsDeviceTable());
        return input;
    }

    public Probe openSession(String key)
    {
        // The preset key extends the session key with the default preset name.
        String presetKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset preset = buildImagingConfig(presetKey);
        SettingGroup chain = preset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode node = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter filter = new ChannelFilter();
        filter.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        node.addChild(filter);
        SettingGroup group = SettingGroup.of(node);
        return new Probe(key, group, preset);
    }

    public ScanPreset buildImagingConfig(String key)
    {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.frameRate = 60.0F;
        // This is π/3 radians, or 60 degrees.
        base.sectorAngle = 1.0471976F;
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        float[] frequencies = base.frequencies;
        // Each frequency equals sampleRate divided by the lineCounts entry at the same index. For
        // example, 40e6 / 9 is about 4.444e6, and 40e6 / 30 is about 1.333e6. Changing either
        // table alone breaks this match.
        frequencies[0] = 4.4444445E06F;
        frequencies[1] = 2.5E06F;
        frequencies[2] = 1.6666666E06F;
        frequencies[3] = 1.3333334E06F;
        int[] depths = base.tableSizes;
        depths[0] = 512;
        depths[1] = 512;
        depths[2] = 512;
        depths[3] = 512;
        float[] depthLimits = base.depthLimits;
        depthLimits[0] = 90.0F;
        depthLimits[1] = 160.0F;
        depthLimits[2] = 240.0F;
        depthLimits[3] = 300.0F;
        base.sampleRate = 40000000.0F;
        int[] lineCounts = base.lineCounts;
        lineCounts[0] = 9;
        lineCounts[1] = 16;
        lineCounts[2] = 24;
        lineCounts[3] = 30;
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.focusCount = 1;
        float[][] focusDepths = adaptive.focusDepths;
        focusDepths[0][0] = 20.0F;
        focusDepths[1][0] = 60.0F;
        focusDepths[2][0] = 100.0F;
        focusDepths[3][0] = 140.0F;
        adaptive.secondaryFocusCount = 1;
        float[][] secondaryFocusDepths = adaptive.secondaryFocusDepths;
        secondaryFocusDepths[0][0] = 20.0F;
        secondaryFocusDepths[1][0] = 60.0F;
        secondaryFocusDepths[2][0] = 100.0F;
        secondaryFocusDepths[3][0] = 140.0F;
        adaptive.ratio = 3.2F;
        adaptive.limit = 5.0F;
        adaptive.count = 1;
        adaptive.indices[0] = 0;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.focusCount = 4;
        float[] timingFocusDepths = timing.focusDepths;
        timingFocusDepths[0] = 20.0F;
        timingFocusDepths[1] = 60.0F;
        timingFocusDepths[2] = 100.0F;
        timingFocusDepths[3] = 140.0F;
        timing.gain = 20;
        timing.ensembleSize = 16;
        // Integer arithmetic: 512 * 2 / 5 gives 204.
        timing.bandwidth = base.lineCount * 2 / 5;
        timing.lineDensity = 16;
        timing.sampleCount = 64;
        timing.prfCount = 4;
        int[] prfs = timing.prfs;
        prfs[0] = 800;
        prfs[1] = 1250;
        prfs[2] = 1600;
        prfs[3] = 2500;
        timing.pulseScale = 2.5F;
        timing.wallFilter = 16;
        timing.steerCount = 3;
        int[] steerAngles = timing.steerAngles;
        steerAngles[0] = 0;
        steerAngles[1] = 12;
        steerAngles[2] = -12;
        timing.pwFocusCount = 4;
        float[] pwFocusDepths = timing.pwFocusDepths;
        pwFocusDepths[0] = 20.0F;
        pwFocusDepths[1] = 60.0F;
        pwFocusDepths[2] = 100.0F;
        pwFocusDepths[3] = 140.0F;
        timing.pwPrfCount = 4;
        int[] pwPrfs = timing.pwPrfs;
        pwPrfs[0] = 1250;
        pwPrfs[1] = 1600;
        pwPrfs[2] = 2000;
        pwPrfs[3] = 2500;
        timing.pwGateSize = 8;
        timing.pwScale = 2.5F;
        timing.pwSteerCount = 3;
        int[] pwSteerAngles = timing.pwSteerAngles;
        pwSteerAngles[0] = 0;
        pwSteerAngles[1] = 12;
        pwSteerAngles[2] = -12;
        timing.pwFilterCount = 3;
        int[] pwFilters = timing.pwFilters;
        pwFilters[0] = 255;
        pwFilters[1] = 128;
        pwFilters[2] = 64;
        timing.colorEnabled = true;
        timing.pwEnabled = true;
        PipelineConfig config = new PipelineConfig();
        config.baseParams = base;
        config.hasBaseParams = true;
        config.adaptiveParams = adaptive;
        config.hasAdaptiveParams = true;
        config.timingParams = timing;
        config.hasTimingParams = true;
        ScanPreset preset = config.build(key);
        ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Compounding is switched on only when the preset has a compound node with a following
        // node. That next node must be a CompoundSetting, or the cast fails.
        if (compoundNode != null && compoundNode.getNext() != null)
        {
            ((ImagingSettings.CompoundSetting)compoundNode.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor frame = new FrameProcessor2();

        // The mode table uses the same line count and samples per line as the base parameters.
        frame.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter filter = new ColorFlowFilter();
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;
        frame.sessionInfo = ScanStageFactory.forOptions(filter);
        frame.layoutCache = ResponseProcessor.of(filter);
        frame.rendererState = new SectorCodec();

        // Frames are packed by the plain builder below, not by ScanPacketBuilder.
        frame.outputSink = new DefaultPacketBuilder();
        frame.imageScaler = new Counter(0);
        preset.pipeline = frame;
        return preset;
    }

    /**
     * Defers entirely to the base packet building, unchanged.
     */
    public static class DefaultPacketBuilder extends ByteFilterBase
    {
        @Override public byte[] filterBytes(ProbeSession session, int frameIndex)
        {
            return super.filterBytes(session, frameIndex);
        }
    }

    /**
     * Gives a fixed offset per channel and ignores position: channel 129 gets 7, channel 131 gets
     * -7, and every other channel gets 0.
     */
    public static class OffsetCurve implements GainCurve
    {
        @Override public float gainAt(int position, int channel)
        {
            return channel == 129 ? 7.0F : (channel == 131 ? -7.0F : 0.0F);
        }
    }
}
