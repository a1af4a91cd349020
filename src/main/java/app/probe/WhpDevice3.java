/*
 * Builds a probe device with a single scan preset and a session that applies a fixed gain curve.
 * The constructor derives an upper-case display name from its argument. buildProfileSet makes the
 * one DEFAULT preset and wraps it under a BuildInPa node with a single ChannelFilter binding; the
 * resulting Probe becomes the only entry in probes before buildPipeline adds transport, live and
 * module settings. The preset adds a buffer block and turns compounding on in the built chain when
 * present. It also sends B and BM frames to a wider MultiChannelFilter than other modes.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Declares no fields; everything the constructor assigns comes from ProbeBase or above.
 */
public class WhpDevice3 extends ProbeBase {

    /**
     * Parses ch the same way as DwpDevice and needs at least two characters after the first space.
     * For "ab q-7c", variant is 'q' and displayName becomes "WHP7C".
     */
    public WhpDevice3(String ch) {
        int pos = ch.indexOf(" ");
        displayName = "WHP" + ch.substring(pos + 3);
        displayName = displayName.toUpperCase();
        model = "SH-3C";
        variant = ch.charAt(pos + 1);
        name = ch;
        // buildProfileSet runs before probes and settings exist. The buildPipeline call below
        // relies on probes being set just before it.
        Probe channel = buildProfileSet(ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(channel);
        settings = buildPipeline();
    }

    /**
     * Each call makes new nodes over the current probes list, and resolveAddress(name) needs name,
     * which the constructor sets before its first call.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode chain = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig transport = new TransportConfig();
        chain.addChild(transport);
        // Binds the first channel's settings in TRANS_DEFAULT mode, so probes must be non-empty.
        transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty live_properties = new Properties.LiveProperty(true, true, false);
        ChannelConfig.ModuleConfig dev = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
        return SettingGroup.of(dev, live_properties, chain);
    }

    /**
     * Unlike DwpDevice, the channel config gets a GainTable curve, and state is assigned to the
     * field directly rather than through setState.
     */
    @Override
    public DefaultSensor createSession(Source driver) {
        ProbeSession controller = new ProbeSession(driver);
        SettingGroup settings = buildPipeline();
        controller.setStore(SessionFactory.create(settings));
        SessionConfig cfg = BuilderFactoryB.create();
        // Set on cfg before setChannel hands the config to the session.
        cfg.gainCurve = new GainTable();
        controller.setChannel(cfg);
        controller.state = this;
        return controller;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Ignores type and maps exactly two values: 0x90 gives 7.0, 0xa0 gives -7.0, and any other
     * value, such as 0x91 or 0, gives 0.0.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int type, int value) {
            if (value == 0x90) {
                return 7.0f;
            } else if (value == 0xa0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * One-preset counterpart of DwpDevice.createProfileSet: BuildInPaProperty gets false as its
     * first flag and a one-item list, only DEFAULT is bound, and the Probe gets no second preset.
     */
    public Probe buildProfileSet(String key) {
        String defaultKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset default_profile = buildHighResProfile(defaultKey);
        SettingGroup chain0 = default_profile.chain;
        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(default_profile);
        ResultNode build_in_node = new Properties.BuildInPaProperty(false, false, profiles, false);
        ChannelFilter build_in_applier = new ChannelFilter();
        build_in_applier.bind(chain0, ChannelFilter.ApplierMode.DEFAULT.toString());
        build_in_node.addChild(build_in_applier);
        SettingGroup chain = SettingGroup.of(build_in_node);
        return new Probe(key, chain, default_profile);
    }

    /**
     * Builds the scan preset and its imaging pipeline for the given key.
     */
    public ScanPreset buildHighResProfile(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.range = 100000.0f;
        base.angle = AngleUtils.toAngle(19.2f);
        base.invert = true;
        base.rate = 19.2f;
        base.lineSamples = 192;
        base.lineCount = 512;
        // Each frequency is maxFrequency / steps[i]: 100e6 / 2 = 5E7, / 3 ≈ 3.3333334E7, / 5 =
        // 2E7, / 6 ≈ 1.6666667E7.
        base.frequencies[0] = 5E7f;
        base.frequencies[1] = 3.3333334E7f;
        base.frequencies[2] = 2E7f;
        base.frequencies[3] = 1.6666667E7f;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 7.88f;
        base.depthLimits[1] = 11.8f;
        base.depthLimits[2] = 19.7f;
        base.depthLimits[3] = 23.640f;
        base.maxFrequency = 100.0f * 1e6f;
        base.steps[0] = 2;
        base.steps[1] = 3;
        base.steps[2] = 5;
        base.steps[3] = 6;
        TableBuilder builder = new TableBuilder(5);
        // base.tables takes the built array itself instead of 256 copied entries.
        base.tables = builder.build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 0;
        adaptive.filterType = 1;
        adaptive.thresholds[0][0] = 4.0f;
        adaptive.thresholds[1][0] = 6.0f;
        adaptive.thresholds[2][0] = 9.0f;
        adaptive.thresholds[3][0] = 15.0f;
        adaptive.enabled = 1;
        adaptive.limits[0][0] = 4.0f;
        adaptive.limits[1][0] = 6.0f;
        adaptive.limits[2][0] = 9.0f;
        adaptive.limits[3][0] = 15.0f;
        adaptive.gainLow = 18.0f;
        adaptive.gainHigh = 22.0f;
        // count 3 matches the three shifts filled next: 0, 7 and -7.
        adaptive.count = 3;
        adaptive.shifts[0] = 0;
        adaptive.shifts[1] = 7;
        adaptive.shifts[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 0;
        timing.stages = 4;
        timing.levels[0] = 4.0f;
        timing.levels[1] = 6.0f;
        timing.levels[2] = 12.0f;
        timing.levels[3] = 18.0f;
        timing.delay = 10;
        timing.blockSize = 16;
        // Integer division: 512 / 2 = 256.
        timing.window = base.lineCount / 2;
        timing.sampleCount = 16;
        timing.maxLines = 64;
        timing.channels = 4;
        timing.frequencies[0] = 1000;
        timing.frequencies[1] = 1600;
        timing.frequencies[2] = 2500;
        timing.frequencies[3] = 4000;
        timing.scale = 16.6f;
        // count 4 pairs with gains[0..3], and pairs 4 below with gainTable[0..3]; both hold 16.6,
        // 14.2, 14.2, 14.2.
        timing.count = 4;
        timing.gains[0] = 16.6f;
        timing.gains[1] = 14.2f;
        timing.gains[2] = 14.2f;
        timing.gains[3] = 14.2f;
        timing.width = 16;
        // offsetCount 5 matches the five offsets filled, and select 5 below matches the five
        // altOffsets holding the same values.
        timing.offsetCount = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.groups = 4;
        timing.weights[0] = 4.0f;
        timing.weights[1] = 6.0f;
        timing.weights[2] = 12.0f;
        timing.weights[3] = 18.0f;
        // weightCount 8 equals the number of sampleRates entries filled below, indices 0 to 7.
        timing.weightCount = 8;
        timing.sampleRates[0] = 1600;
        timing.sampleRates[1] = 2500;
        timing.sampleRates[2] = 3200;
        timing.sampleRates[3] = 4000;

        timing.sampleRates[4] = 3200;
        timing.sampleRates[5] = 5000;
        timing.sampleRates[6] = 6400;
        timing.sampleRates[7] = 8000;
        timing.sampleWidth = 8;
        timing.gain = 16.6f;
        timing.pairs = 4;
        timing.gainTable[0] = 16.6f;
        timing.gainTable[1] = 14.2f;
        timing.gainTable[2] = 14.2f;
        timing.gainTable[3] = 14.2f;
        timing.select = 5;
        timing.altOffsets[0] = 0;
        timing.altOffsets[1] = 7;
        timing.altOffsets[2] = 12;
        timing.altOffsets[3] = -7;
        timing.altOffsets[4] = -12;
        timing.limit = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.enabled = true;
        timing.active = true;

        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        // 384 is twice base.lineSamples (192); halfWidth and fullWidth both equal 192.
        buffer.lineSamples = 384;
        buffer.halfWidth = 192;
        buffer.margin = 32;
        buffer.fullWidth = 192;
        buffer.padding = 32;

        PipelineConfig cfg = new PipelineConfig();
        cfg.baseParams = base;
        cfg.hasBaseParams = true;
        cfg.adaptiveParams = adaptive;
        cfg.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.stages, timing.levels, timing.blockSize, timing.window,
                timing.sampleCount, timing.maxLines, timing.channels, timing.frequencies, timing.scale,
                timing.offsetCount, timing.offsets, timing.groups, timing.weights, timing.weightCount,
                timing.sampleRates, timing.sampleWidth, timing.gain, timing.select, timing.altOffsets);
        cfg.timingParams = timing;
        cfg.hasTimingParams = true;
        // This preset also supplies a buffer block, flagged by hasSampleParams.
        cfg.sampleParams = buffer;
        cfg.hasSampleParams = true;
        ScanPreset profile = cfg.build(key);

        // set compound
        ResultNode result = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (result != null && result.getNext() != null) {
            ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) result.getNext();
            compound.setEnabled2(true);
        }
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        ModeTable builder1 = new ModeTable();
        // B and BM rows get buffer.lineSamples (384) with last argument 0; BC and BP get
        // halfWidth, and BD fullWidth (both 192), with 32.
        builder1.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, buffer.lineSamples, 0);
        builder1.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, buffer.lineSamples, 0);
        builder1.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, buffer.halfWidth, 32);
        builder1.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, buffer.halfWidth, 32);
        builder1.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, buffer.fullWidth, 32);
        pipeline.mapBuilder = builder1;

        ColorFlowFilter opts = new ColorFlowFilter();
        opts.mode = 2;
        opts.averageWeight = 2;
        opts.setThreshold(false, -1);
        opts.bypassFilter = false;

        pipeline.sessionInfo = ScanStageFactory.forOptions(opts);
        pipeline.layoutCache = ResponseProcessor.of(opts);
        pipeline.rendererState = new SectorCodec();
        // Plain ParamPacketBuilder, so nothing ORs a zoom value into byte 4 as ZoomPacketBuilder
        // does.
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);
        Aggregator steer = new Aggregator();
        float[] intervals = new float[4];
        for (int i = 0; i < 4; i++) {
            // Computed in double, then narrowed: 770000.0 / 5E7 = 0.0154 and 770000.0 / 2E7 =
            // 0.0385; the bound 4 matches the four frequencies above.
            intervals[i] = (float) (770000.0 / base.frequencies[i]);
        }
        // peak is sized by base.lineSamples (192) and compress by buffer.lineSamples (384). That is the width
        // the mode table gives B and BM, the only modes routed to compress. All other modes fall
        // back to peak, and a single compress instance serves both B and BM.
        MultiChannelFilter peak = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, 7.0f, intervals, 0.7f);
        // Both filters receive the same intervals array and the same range, angle, 7.0 and 0.7;
        // only the first argument differs.
        MultiChannelFilter compress = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.range, base.angle, 7.0f, intervals, 0.7f);
        steer.setDefault(peak);
        steer.put(compress, DeviceBase.ImageMode.MODE_B.toString());
        steer.put(compress, DeviceBase.ImageMode.MODE_BM.toString());
        // DwpDevice's presets leave compoundSteer unset; only this preset fills it.
        pipeline.compoundSteer = steer;
        profile.pipeline = pipeline;
        return profile;
    }
}
