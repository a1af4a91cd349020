/*
 * Builds a probe device whose whole settings tree is assembled in the constructor. The constructor
 * turns its argument into display fields. createProfileSet then builds two scan presets, a default
 * one and a build-in one. Each preset is made from hand-set base, adaptive and timing parameters
 * plus an imaging pipeline. Both presets sit under one BuildInPa node, whose ChannelFilter binds
 * each preset's chain to its applier mode. The resulting Probe becomes the only entry in probes,
 * and buildPipeline wraps it with transport, live and module settings, while both presets send
 * mode packets through ZoomPacketBuilder.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Declares no fields of its own, so every field the constructor assigns is inherited from
 * ProbeBase or above.
 */
public class DwpDevice extends ProbeBase {

    /**
     * ch must contain a space followed by at least two characters. The character right after the
     * space becomes variant, and the text from three past the space is appended to "DWP". For "ab
     * Q-7", pos is 2, variant is 'Q' and displayName is "DWP7". With no space pos is -1, so variant
     * is ch's first character and the suffix starts at index 2. A ch that is too short throws
     * StringIndexOutOfBoundsException.
     */
    public DwpDevice(String ch) {
        int pos = ch.indexOf(" ");
        displayName = "DWP" + ch.substring(pos + 3);
        model = "DW-C1S";
        variant = ch.charAt(pos + 1);
        name = ch;
        // This runs before probes and settings are assigned, so the preset builders must not read
        // either of them.
        Probe channel = createProfileSet(ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(channel);
        // buildPipeline reads probes.get(0), so probes has to be filled first.
        settings = buildPipeline();
    }

    /**
     * Widens the parent's packet to a fixed 8 bytes and merges the session's zoom value into byte
     * 4.
     */
    public static class ZoomPacketBuilder extends ParamPacketBuilder {
        @Override
        public byte[] buildMode(ProbeSession session, boolean islive) {
            // super.buildMode must return at most 8 bytes, or the copy loop throws
            // ArrayIndexOutOfBoundsException; bytes past its length stay zero.
            byte[] buf0 = super.buildMode(session, islive);
            byte[] buf = new byte[8];
            for (int i = 0; i < buf0.length; i++) {
                buf[i] = buf0[i];
            }
            // The session's ZOOM property must be a ZoomProperty, or the cast throws
            // ClassCastException; a null result would fail at zoom.size() instead.
            Properties.ZoomProperty zoom = (Properties.ZoomProperty) session.getProperty(DeviceBase.SystemItem.ZOOM.toString());
            // Only the low 8 bits of size() are ORed in, and bits super already set stay: with
            // buf[4] = 0x10 and size 3 the byte becomes 0x13, and size 0x103 also adds only 0x03.
            buf[4] |= ((zoom.size() & 0xff));
            return buf;
        }
    }

    /**
     * Builds the DEFAULT preset by filling three parameter blocks, letting cfg.build turn them
     * into a ScanPreset, then attaching an imaging pipeline to it.
     */
    private ScanPreset buildDefaultProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.range = 60.0f;
        base.angle = 1.0471976f;
        base.invert = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4.4444445E6f;
        base.frequencies[1] = 2.5E6f;
        base.frequencies[2] = 1.6666666E6f;
        base.frequencies[3] = 1.3114754E6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 160.0f;
        base.depthLimits[2] = 240.0f;
        base.depthLimits[3] = 305.0f;
        base.maxFrequency = 40.0f * 1e6f;
        base.steps[0] = 9;
        base.steps[1] = 16;
        base.steps[2] = 24;
        base.steps[3] = 31;
        TableBuilder builder = new TableBuilder(5);
        // Copies exactly 256 entries, so builder.build() and base.tables must each hold at least
        // 256 or arraycopy throws; later entries of base.tables keep their prior contents.
        System.arraycopy(builder.build(), 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.filterType = 1;
        // Only column 0 of each thresholds and limits row is set; other columns keep what
        // AdaptiveParams starts them with.
        adaptive.thresholds[0][0] = 20.0f;
        adaptive.thresholds[1][0] = 50.0f;
        adaptive.thresholds[2][0] = 70.0f;
        adaptive.thresholds[3][0] = 100.0f;
        adaptive.enabled = 1;
        adaptive.limits[0][0] = 40.0f;
        adaptive.limits[1][0] = 60.0f;
        adaptive.limits[2][0] = 80.0f;
        adaptive.limits[3][0] = 100.0f;
        adaptive.count = 1;
        adaptive.gainLow = 3.2f;
        adaptive.gainHigh = 4.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.stages = 4;
        timing.levels[0] = 30.0f;
        timing.levels[1] = 60.0f;
        timing.levels[2] = 80.0f;
        timing.levels[3] = 100.0f;
        timing.delay = 20;
        timing.blockSize = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, remainder dropped; multiplying first
        // avoids 2 / 5 becoming 0.
        timing.window = base.lineCount * 2 / 5;
        timing.sampleCount = 16;
        timing.maxLines = 64;
        timing.channels = 4;
        timing.frequencies[0] = 1250;
        timing.frequencies[1] = 1600;
        timing.frequencies[2] = 2500;
        timing.frequencies[3] = 3200;
        timing.scale = 2.5f;
        timing.width = 16;
        timing.offsetCount = 1;
        timing.offsets[0] = 0;
        timing.groups = 4;
        timing.weights[0] = 30.0f;
        timing.weights[1] = 60.0f;
        timing.weights[2] = 80.0f;
        timing.weights[3] = 100.0f;
        timing.weightCount = 4;
        timing.sampleRates[0] = 1250;
        timing.sampleRates[1] = 1600;
        timing.sampleRates[2] = 2000;
        timing.sampleRates[3] = 2500;
        timing.sampleWidth = 8;
        timing.gain = 2.5f;
        timing.select = 1;
        timing.altOffsets[0] = 0;
        timing.limit = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.enabled = true;
        timing.active = true;

        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;
        cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive;
        cfg.hasAdaptiveParams = true;
        // joinDoppler must run on timing before cfg.build reads it.
        joinDoppler(timing);
        cfg.timingParams = timing;
        cfg.hasTimingParams = true;
        // Everything on cfg must be in place before this call; the pipeline below is attached to
        // the returned preset afterwards.
        ScanPreset profile = cfg.build(key);

        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        // Sized from base.lineCount and base.lineSamples (512, 128, 32), so changing those above
        // changes the table.
        pipeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter opts = new ColorFlowFilter();
        // Mode 2, average weight 2, threshold off at -1 and no bypass; the build-in preset differs
        // in weight, smoothing, threshold and bypass.
        opts.setMode(2);
        opts.setAverageWeight(2);
        opts.setThreshold(false, -1);
        opts.setBypassFilter(false);
        pipeline.sessionInfo = ScanStageFactory.forOptions(opts);
        pipeline.layoutCache = ResponseProcessor.of(opts);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ZoomPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Builds the BUILD_IN_PA preset the same way as buildDefaultProfile, but with range 0, a
     * larger angle, smaller depth limits and higher timing frequencies and sample rates.
     */
    public ScanPreset buildBuildInProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.range = 0.0f;
        base.angle = 1.3962634f;
        base.invert = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequency here is maxFrequency / steps[i]: 40e6 / 9 ≈ 4.4444445E6, 40e6 / 13 ≈
        // 3.076923E6, 40e6 / 16 = 2.5E6, 40e6 / 20 = 2E6.
        base.frequencies[0] = 4.4444445E6f;
        base.frequencies[1] = 3.076923E6f;
        base.frequencies[2] = 2.5E6f;
        base.frequencies[3] = 2E6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 130.0f;
        base.depthLimits[2] = 160.0f;
        base.depthLimits[3] = 200.0f;
        base.maxFrequency = 40.0f * 1e6f;
        base.steps[0] = 9;
        base.steps[1] = 13;
        base.steps[2] = 16;
        base.steps[3] = 20;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, base.tables, 0, 256);

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.filterType = 1;
        adaptive.thresholds[0][0] = 50.0f;
        adaptive.thresholds[1][0] = 50.0f;
        adaptive.thresholds[2][0] = 80.0f;
        adaptive.thresholds[3][0] = 80.0f;
        adaptive.enabled = 1;
        adaptive.limits[0][0] = 50.0f;
        adaptive.limits[1][0] = 50.0f;
        adaptive.limits[2][0] = 80.0f;
        adaptive.limits[3][0] = 80.0f;
        adaptive.count = 1;
        adaptive.gainLow = 3.6f;
        adaptive.gainHigh = 4.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.stages = 4;
        timing.levels[0] = 50.0f;
        timing.levels[1] = 50.0f;
        timing.levels[2] = 80.0f;
        timing.levels[3] = 80.0f;
        timing.delay = 20;
        timing.blockSize = 16;
        timing.window = base.lineCount * 2 / 5;
        timing.sampleCount = 16;
        timing.maxLines = 64;
        timing.channels = 4;
        timing.frequencies[0] = 2500;
        timing.frequencies[1] = 3200;
        timing.frequencies[2] = 4000;
        timing.frequencies[3] = 5000;
        timing.scale = 2.5f;
        timing.width = 16;
        timing.offsetCount = 1;
        timing.offsets[0] = 0;
        timing.groups = 4;
        timing.weights[0] = 50.0f;
        timing.weights[1] = 50.0f;
        timing.weights[2] = 80.0f;
        timing.weights[3] = 80.0f;
        timing.weightCount = 4;
        timing.sampleRates[0] = 2000;
        timing.sampleRates[1] = 2500;
        timing.sampleRates[2] = 3200;
        timing.sampleRates[3] = 4000;
        timing.sampleWidth = 8;
        timing.gain = 2.5f;
        timing.select = 1;
        timing.altOffsets[0] = 0;
        timing.limit = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.enabled = true;
        timing.active = true;

        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;
        cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive;
        cfg.hasAdaptiveParams = true;
        joinDoppler(timing);
        cfg.timingParams = timing;
        cfg.hasTimingParams = true;
        ScanPreset profile = cfg.build(key);

        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter opts = new ColorFlowFilter();
        // Fields are assigned directly here, and smoothing is set only in this preset.
        opts.mode = 2;
        opts.averageWeight = 3;
        opts.smoothing = 1;
        // Threshold on at 24 with the filter bypassed, where the default preset uses (false, -1)
        // and no bypass.
        opts.setThreshold(true, 24);
        opts.bypassFilter = true;

        pipeline.sessionInfo = ScanStageFactory.forOptions(opts);
        pipeline.layoutCache = ResponseProcessor.of(opts);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ZoomPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        profile.pipeline = pipeline;
        return profile;
    }

    /**
     * Being final, this is always the code the constructor reaches. It builds both presets and
     * binds each preset's chain to one ChannelFilter under its applier mode, DEFAULT or
     * BUILD_IN_PA, below a single BuildInPaProperty node. It then returns a Probe holding that
     * wrapped chain and both presets.
     */
    public final Probe createProfileSet(String key) {
        String defaultKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String build_in_key = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset default_profile = buildDefaultProfile(defaultKey);
        ScanPreset build_in_profile = buildBuildInProfile(build_in_key);

        SettingGroup chain0 = default_profile.chain;
        SettingGroup chain1 = build_in_profile.chain;
        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(default_profile);
        profiles.add(build_in_profile);
        ResultNode build_in_node = new Properties.BuildInPaProperty(true, false, profiles, false);
        ChannelFilter build_in_applier = new ChannelFilter();
        build_in_applier.bind(chain0, ChannelFilter.ApplierMode.DEFAULT.toString());
        build_in_applier.bind(chain1, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        build_in_node.addChild(build_in_applier);
        SettingGroup chain = SettingGroup.of(build_in_node);
        return new Probe(key, chain, default_profile, build_in_profile);
    }

    /**
     * Each call creates new nodes: a TransducerProperty over probes at index 0 with a
     * TransportConfig child bound to the first probe's settings, grouped with live and module
     * settings.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode chain = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig transport = new TransportConfig();
        chain.addChild(transport);
        transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty live_properties = new Properties.LiveProperty(true, true, false);
        // The module address comes from resolveAddress(name), so name must be set first, as the
        // constructor does.
        ChannelConfig.ModuleConfig dev = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
        return SettingGroup.of(dev, live_properties, chain);
    }

    /**
     * Wires a new ProbeSession for driver with a store built from settings, a channel config from
     * BuilderFactoryB and this device as state.
     */
    @Override
    public DefaultSensor createSession(Source driver) {
        ProbeSession controller = new ProbeSession(driver);
        // Each controller gets a settings group from a fresh buildPipeline call, not the settings
        // built in the constructor.
        SettingGroup settings = buildPipeline();
        controller.setStore(SessionFactory.create(settings));
        controller.setChannel(BuilderFactoryB.create());
        controller.setState(this);
        return controller;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        PipelineConfig.joinDoppler(t, t.stages, t.levels, t.blockSize, t.window, t.sampleCount, t.maxLines,
                t.channels, t.frequencies, t.scale, t.offsetCount, t.offsets, t.groups, t.weights,
                t.weightCount, t.sampleRates, t.sampleWidth, t.gain, t.select, t.altOffsets);
    }
}
