/*
 * Describes one wireless probe model that carries two scan presets: a DEFAULT one built by
 * buildProfileLow and a BUILD_IN_PA one built by buildProfileHigh. The constructor parses the
 * spec, creates the probe with both presets and then builds the device setting tree, which reads
 * the probe list and so must come after it. Each profile method fills base, adaptive and timing
 * parameters, builds the preset and attaches a frame processor. That processor's output sink,
 * ZoomEncoder, widens mode packets to carry the zoom size, and GainTable supplies the session gain
 * curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class WifiDevice2 extends ProbeBase {
    public WifiDevice2(String spec) {
        super();
        // Same parsing as SlUsbDevice: for "A B-9x" the variant is 'B' and the display name is
        // "USC9X"; a spec shorter than sep + 3 throws StringIndexOutOfBoundsException.
        int sep = spec.indexOf(' ');
        this.displayName = ("USC" + spec.substring(sep + 3)).toUpperCase();
        this.model = "US-1H";
        this.variant = spec.charAt(sep + 1);
        this.name = spec;
        // The mode enum is concatenated directly, so its toString supplies this key part, as the
        // preset enums do in createProbe.
        Probe p = this.createProbe(ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT);
        this.probes = new ArrayList<>();
        this.probes.add(p);
        // Must run after probes is filled, since buildPipeline reads probes.get(0).
        this.settings = this.buildPipeline();
    }

    /**
     * Same tree shape as SlUsbDevice.buildPipeline: a new transducer root over the probe list each
     * call, with the transport bound to the first probe's settings, so an empty list throws.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode root = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig transport = new TransportConfig();
        root.addChild(transport);
        transport.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty fp = new Properties.LiveProperty(true, true, false);
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name)), fp, root);
    }

    /**
     * Like SlUsbDevice.createSession, but the channel config comes from BuilderFactoryB and the
     * gain curve is GainTable.
     */
    @Override
    public DefaultSensor createSession(Source ctx) {
        ProbeSession session = new ProbeSession(ctx);
        session.setStore(SessionFactory.create(this.buildPipeline()));
        SessionConfig cfg = BuilderFactoryB.create();
        cfg.gainCurve = new GainTable();
        session.setChannel(cfg);
        session.state = this;
        return session;
    }

    /**
     * Returns a new DefaultContext per call, with no profile table set on it.
     */
    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Both presets are built up front. The preset list keeps DEFAULT first, and the channel filter
     * binds each preset's chain under the applier mode of the same name.
     */
    public Probe createProbe(String baseKey) {
        ScanPreset defProfile = this.buildProfileLow(baseKey + "." + ScanPreset.Preset.DEFAULT);
        ScanPreset buildInProfile = this.buildProfileHigh(baseKey + "." + ScanPreset.Preset.BUILD_IN_PA);
        SettingGroup defaultChain = defProfile.chain;
        SettingGroup buildInChain = buildInProfile.chain;
        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(defProfile);
        profiles.add(buildInProfile);
        ResultNode root = new Properties.BuildInPaProperty(true, false, profiles, false);
        ChannelFilter applier = new ChannelFilter();
        applier.bind(defaultChain, ChannelFilter.ApplierMode.DEFAULT.toString());
        applier.bind(buildInChain, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        root.addChild(applier);
        SettingGroup chain = SettingGroup.of(root);
        // The Probe receives both presets, DEFAULT before BUILD_IN_PA.
        return new Probe(baseKey, chain, defProfile, buildInProfile);
    }

    /**
     * Builds the DEFAULT preset. It sets no BufferParams, and the frame processor uses one layout
     * for all modes rather than a per-mode table.
     */
    public ScanPreset buildProfileLow(String fullKey) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 60.0F;
        base.angle = 1.0471976F;
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4444444.5F;
        base.frequencies[1] = 2500000.0F;
        base.frequencies[2] = 1666666.6F;
        base.frequencies[3] = 1311475.4F;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0F;
        base.depthLimits[1] = 160.0F;
        base.depthLimits[2] = 240.0F;
        base.depthLimits[3] = 305.0F;
        base.maxClock = 4.0E7F;
        base.taps[0] = 9;
        base.taps[1] = 16;
        base.taps[2] = 24;
        base.taps[3] = 31;
        // Only the first 256 entries of the built table are copied into the existing base.tables
        // array. Both arrays need at least 256 entries or arraycopy throws
        // IndexOutOfBoundsException, and any further entries of base.tables keep their prior
        // values.
        int[] lut = new TableBuilder(5).build();
        System.arraycopy(lut, 0, base.tables, 0, 256);
        PipelineConfig.AdaptiveParams adp = new PipelineConfig.AdaptiveParams();
        adp.mode = 1;
        // count and countB are 1, so only column 0 of each threshold row is filled.
        adp.count = 1;
        adp.thresholds[0][0] = 20.0F;
        adp.thresholds[1][0] = 50.0F;
        adp.thresholds[2][0] = 70.0F;
        adp.thresholds[3][0] = 100.0F;
        adp.countB = 1;
        adp.thresholdsB[0][0] = 40.0F;
        adp.thresholdsB[1][0] = 60.0F;
        adp.thresholdsB[2][0] = 80.0F;
        adp.thresholdsB[3][0] = 100.0F;
        adp.depth = 1;
        adp.gainA = 3.2F;
        adp.gainB = 4.0F;
        PipelineConfig.TimingParams tim = new PipelineConfig.TimingParams();
        tim.mode = 1;
        tim.count = 4;
        tim.limits[0] = 30.0F;
        tim.limits[1] = 60.0F;
        tim.limits[2] = 80.0F;
        tim.limits[3] = 100.0F;
        tim.frames = 20;
        tim.lines = 16;
        // Integer arithmetic: 512 * 2 = 1024, then 1024 / 5 = 204, dropping the remainder.
        tim.width = base.lineCount * 2 / 5;
        tim.stride = 16;
        tim.size = 64;
        tim.ratio = 4;
        tim.freqs[0] = 1250;
        tim.freqs[1] = 1600;
        tim.freqs[2] = 2500;
        tim.freqs[3] = 3200;
        tim.rate = 2.5F;
        tim.groups = 16;
        // taps and stepCount are 1, so only shifts[0] and offsets2[0] are set.
        tim.taps = 1;
        tim.shifts[0] = 0;
        tim.repeat = 4;
        tim.levels[0] = 30.0F;
        tim.levels[1] = 60.0F;
        tim.levels[2] = 80.0F;
        tim.levels[3] = 100.0F;
        // rateCount 4 matches the four rateTable entries filled here.
        tim.rateCount = 4;
        tim.rateTable[0] = 1250;
        tim.rateTable[1] = 1600;
        tim.rateTable[2] = 2000;
        tim.rateTable[3] = 2500;
        tim.rateCountB = 8;
        tim.rateB = 2.5F;
        tim.stepCount = 1;
        tim.offsets2[0] = 0;
        tim.sets = 3;
        tim.masks[0] = 255;
        tim.masks[1] = 128;
        tim.masks[2] = 64;
        tim.flagA = true;
        tim.flagB = true;
        PipelineConfig pipeline = new PipelineConfig();
        pipeline.baseParams = base;
        pipeline.hasBaseParams = true;
        pipeline.adaptiveParams = adp;
        pipeline.hasAdaptiveParams = true;
        pipeline.timingParams = tim;
        pipeline.hasTimingParams = true;
        ScanPreset profile = pipeline.build(fullKey);
        ImageFrameProcessor renderer = new ImageFrameProcessor();
        // A single layout built from line count, sample count and a margin of 32, unlike the
        // per-mode ModeTable in SlUsbDevice.
        renderer.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter cf = new ColorFlowFilter();
        cf.mode = 2;
        cf.averageWeight = 2;
        cf.setThreshold(false, -1);
        cf.bypassFilter = false;
        renderer.sessionInfo = ScanStageFactory.forOptions(cf);
        renderer.layoutCache = ResponseProcessor.of(cf);
        renderer.rendererState = new SectorCodec();
        // Mode packets pass through ZoomEncoder, which adds the zoom size to them.
        renderer.outputSink = new ZoomEncoder();
        renderer.imageScaler = new Counter(1);
        profile.pipeline = renderer;
        return profile;
    }

    /**
     * Builds the BUILD_IN_PA preset with the same parameter layout as buildProfileLow. It differs
     * in a rate of 0, a larger angle, a higher frequency set with shallower depth limits, and
     * threshold values repeated in pairs. Its colour flow filter also differs: averaging weight 3,
     * smoothing 1, threshold 24 enabled, and bypass on.
     */
    public ScanPreset buildProfileHigh(String fullKey) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 0.0F;
        base.angle = 1.3962634F;
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4444444.5F;
        base.frequencies[1] = 3076923.0F;
        base.frequencies[2] = 2500000.0F;
        base.frequencies[3] = 2000000.0F;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0F;
        base.depthLimits[1] = 130.0F;
        base.depthLimits[2] = 160.0F;
        base.depthLimits[3] = 200.0F;
        base.maxClock = 4.0E7F;
        base.taps[0] = 9;
        base.taps[1] = 13;
        base.taps[2] = 16;
        base.taps[3] = 20;
        int[] lut2 = new TableBuilder(5).build();
        System.arraycopy(lut2, 0, base.tables, 0, 256);
        PipelineConfig.AdaptiveParams adp = new PipelineConfig.AdaptiveParams();
        adp.mode = 1;
        adp.count = 1;
        adp.thresholds[0][0] = 50.0F;
        adp.thresholds[1][0] = 50.0F;
        adp.thresholds[2][0] = 80.0F;
        adp.thresholds[3][0] = 80.0F;
        adp.countB = 1;
        adp.thresholdsB[0][0] = 50.0F;
        adp.thresholdsB[1][0] = 50.0F;
        adp.thresholdsB[2][0] = 80.0F;
        adp.thresholdsB[3][0] = 80.0F;
        adp.depth = 1;
        adp.gainA = 3.6F;
        adp.gainB = 4.0F;
        PipelineConfig.TimingParams tim = new PipelineConfig.TimingParams();
        tim.mode = 1;
        tim.count = 4;
        tim.limits[0] = 50.0F;
        tim.limits[1] = 50.0F;
        tim.limits[2] = 80.0F;
        tim.limits[3] = 80.0F;
        tim.frames = 20;
        tim.lines = 16;
        tim.width = base.lineCount * 2 / 5;
        tim.stride = 16;
        tim.size = 64;
        tim.ratio = 4;
        tim.freqs[0] = 2500;
        tim.freqs[1] = 3200;
        tim.freqs[2] = 4000;
        tim.freqs[3] = 5000;
        tim.rate = 2.5F;
        tim.groups = 16;
        tim.taps = 1;
        tim.shifts[0] = 0;
        tim.repeat = 4;
        tim.levels[0] = 50.0F;
        tim.levels[1] = 50.0F;
        tim.levels[2] = 80.0F;
        tim.levels[3] = 80.0F;
        tim.rateCount = 4;
        tim.rateTable[0] = 2000;
        tim.rateTable[1] = 2500;
        tim.rateTable[2] = 3200;
        tim.rateTable[3] = 4000;
        tim.rateCountB = 8;
        tim.rateB = 2.5F;
        tim.stepCount = 1;
        tim.offsets2[0] = 0;
        tim.sets = 3;
        tim.masks[0] = 255;
        tim.masks[1] = 128;
        tim.masks[2] = 64;
        tim.flagA = true;
        tim.flagB = true;
        PipelineConfig pipeline = new PipelineConfig();
        pipeline.baseParams = base;
        pipeline.hasBaseParams = true;
        pipeline.adaptiveParams = adp;
        pipeline.hasAdaptiveParams = true;
        pipeline.timingParams = tim;
        pipeline.hasTimingParams = true;
        ScanPreset profile = pipeline.build(fullKey);
        ImageFrameProcessor renderer = new ImageFrameProcessor();
        renderer.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        ColorFlowFilter cf = new ColorFlowFilter();
        cf.mode = 2;
        cf.averageWeight = 3;
        cf.smoothing = 1;
        cf.setThreshold(true, 24);
        cf.bypassFilter = true;
        renderer.sessionInfo = ScanStageFactory.forOptions(cf);
        renderer.layoutCache = ResponseProcessor.of(cf);
        renderer.rendererState = new SectorCodec();
        renderer.outputSink = new ZoomEncoder();
        // Counter is built with 0 here, where the DEFAULT preset passes 1.
        renderer.imageScaler = new Counter(0);
        profile.pipeline = renderer;
        return profile;
    }

    /**
     * Requires the session to hold a ZoomProperty under the ZOOM key; any other type there throws
     * ClassCastException.
     */
    public static class ZoomEncoder extends ParamPacketBuilder {
        // Extends the base packet to 8 bytes and ORs the zoom value into byte 4
        @Override
        public byte[] buildMode(ProbeSession s, boolean flag) {
            byte[] result = super.buildMode(s, flag);
            // A base packet longer than 8 bytes makes the copy loop throw
            // ArrayIndexOutOfBoundsException; a shorter one is padded with zero bytes.
            byte[] result3 = new byte[8];

            for (int i = 0; i < result.length; i++)
                result3[i] = result[i];

            Properties.ZoomProperty comp = (Properties.ZoomProperty) s.getProperty(DeviceBase.SystemItem.ZOOM.toString());
            int percent = comp.size();

            // Only the low 8 bits of the size are kept and ORed onto whatever the base packet had
            // at byte 4, so a size of 300 gives 300 & 0xFF = 44. If the base packet is shorter
            // than 5 bytes, byte 4 holds just that value.
            result3[4] |= (byte) (percent & 0xFF);
            return result3;
        }
    }

    /**
     * Ignores level; mode id 0x81 gets +7, 0x83 gets -7 and every other id gets 0.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int level, int modeId) {
            if (modeId == 0x81)
                return 7.0F;
            if (modeId == 0x83)
                return -7.0F;
            return 0.0F;
        }
    }
}
