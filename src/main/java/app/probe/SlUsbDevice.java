/*
 * Describes one USB probe model. The constructor parses the spec string into display fields,
 * builds a single DEFAULT scan preset through createProbe and buildProfile, and then assembles the
 * device-level setting tree in buildPipeline; that tree reads the probe list, so it must be built
 * after the list is filled. buildProfile fills the base, adaptive, timing and buffer parameter
 * blocks and builds a preset from them. It then attaches an image frame processor whose per-mode
 * layouts and filters are sized from the chosen line counts. createSession and createTransport
 * return newly built objects on each call.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class SlUsbDevice extends ProbeBase {
    public SlUsbDevice(String spec) {
        super();
        // The spec is split at its first space: the character after it becomes the variant, and
        // everything from two characters past it forms the display suffix. For "A B-9x", sep is 1,
        // the variant is 'B' and the display name is "WLP9X". With no space, sep is -1, so the
        // variant is the first character and the suffix starts at index 2. A spec shorter than sep
        // + 3 throws StringIndexOutOfBoundsException.
        int sep = spec.indexOf(' ');
        this.displayName = ("WLP" + spec.substring(sep + 3)).toUpperCase();
        this.model = "SL-6C";
        this.variant = spec.charAt(sep + 1);
        this.name = spec;
        // The probe key joins probe type, type name and transport mode with dots; createProbe
        // appends the preset name to it for each preset.
        Probe p = this.createProbe(ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(p);
        // Must run after probes is filled, since buildPipeline binds the transport to
        // probes.get(0).
        this.settings = this.buildPipeline();
    }

    /**
     * Builds a new setting tree on every call. The transducer root holds the probe list, and the
     * transport node is bound to the first probe's settings under the default mode. The group
     * combines a module config addressed from the device name, a live property and that root. An
     * empty probe list makes probes.get(0) throw.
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
     * Gives each session its own setting store from a fresh buildPipeline call, plus a channel
     * config whose gain curve is OffsetTable; the session keeps a back reference to this device in
     * state.
     */
    @Override
    public DefaultSensor createSession(Source ctx) {
        ProbeSession session = new ProbeSession(ctx);
        session.setStore(SessionFactory.create(this.buildPipeline()));

        SessionConfig cfg = BuilderFactory.create();
        cfg.gainCurve = new OffsetTable();
        session.setChannel(cfg);
        session.state = this;
        return session;
    }

    /**
     * Each call returns a new input source carrying a new ProbeProfiles table.
     */
    @Override
    public Source createTransport() {
        InputSource scheme = new InputSource();
        scheme.setTable(new ProbeProfiles());
        return scheme;
    }

    /**
     * Builds a probe with only the DEFAULT preset. The preset list under the root has one entry,
     * and the channel filter binds that preset's chain under the DEFAULT applier mode, so the
     * probe's chain is a root wrapping the per-preset chain.
     */
    public Probe createProbe(String baseKey) {
        ScanPreset defProfile = this.buildProfile(baseKey + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup defaultChain = defProfile.chain;
        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(defProfile);
        ResultNode root = new Properties.BuildInPaProperty(false, false, profiles, false);
        ChannelFilter applier = new ChannelFilter();
        applier.bind(defaultChain, ChannelFilter.ApplierMode.DEFAULT.toString());
        root.addChild(applier);
        SettingGroup chain = SettingGroup.of(root);
        return new Probe(baseKey, chain, defProfile);
    }

    /**
     * The parameter blocks are filled and marked present before pipeline.build creates the preset.
     * The renderer is attached afterwards and is sized from the line counts chosen here.
     */
    public ScanPreset buildProfile(String fullKey) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 100000.0F;
        base.angle = AngleUtils.toAngle(38.4F);
        base.enabled = true;
        base.frequency = 38.4F;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 2.0E7F;
        base.frequencies[1] = 1.0E7F;
        base.frequencies[2] = 6666666.5F;
        base.frequencies[3] = 4000000.0F;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 20.0F;
        base.depthLimits[1] = 40.0F;
        base.depthLimits[2] = 60.0F;
        base.depthLimits[3] = 100.0F;
        base.maxClock = 4.0E7F;
        base.taps[0] = 2;
        base.taps[1] = 4;
        base.taps[2] = 6;
        base.taps[3] = 8;
        // The table array is replaced by the built one, so its length is whatever TableBuilder
        // returns.
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adp = new PipelineConfig.AdaptiveParams();
        adp.mode = 0;
        // count is 2 and each of the four threshold rows fills two columns; countB does the same
        // for thresholdsB.
        adp.count = 2;
        adp.thresholds[0][0] = 6.0F;
        adp.thresholds[0][1] = 15.0F;
        adp.thresholds[1][0] = 9.0F;
        adp.thresholds[1][1] = 20.0F;
        adp.thresholds[2][0] = 12.0F;
        adp.thresholds[2][1] = 25.0F;
        adp.thresholds[3][0] = 15.0F;
        adp.thresholds[3][1] = 30.0F;
        adp.countB = 2;
        adp.thresholdsB[0][0] = 4.0F;
        adp.thresholdsB[0][1] = 9.0F;
        adp.thresholdsB[1][0] = 9.0F;
        adp.thresholdsB[1][1] = 15.0F;
        adp.thresholdsB[2][0] = 9.0F;
        adp.thresholdsB[2][1] = 20.0F;
        adp.thresholdsB[3][0] = 12.0F;
        adp.thresholdsB[3][1] = 25.0F;
        adp.gainA = 7.5F;
        adp.gainB = 10.0F;
        // depth is 3, matching the three offsets set below.
        adp.depth = 3;
        adp.offsets[0] = 0;
        adp.offsets[1] = 7;
        adp.offsets[2] = -7;
        PipelineConfig.TimingParams tim = new PipelineConfig.TimingParams();
        tim.mode = 0;
        tim.count = 4;
        tim.limits[0] = 6.0F;
        tim.limits[1] = 12.0F;
        tim.limits[2] = 20.0F;
        tim.limits[3] = 25.0F;
        tim.frames = 10;
        tim.lines = 16;
        // Half the line count: 512 / 2 = 256.
        tim.width = base.lineCount / 2;
        tim.stride = 16;
        tim.size = 64;
        tim.ratio = 4;
        tim.freqs[0] = 1250;
        tim.freqs[1] = 2000;
        tim.freqs[2] = 3200;
        tim.freqs[3] = 4000;
        tim.rate = 6.6666665F;
        tim.groups = 16;
        // taps is 5 and five shifts follow; likewise stepCount 5 has five offsets2 entries, and
        // rateCount 8 matches the eight rateTable entries.
        tim.taps = 5;
        tim.shifts[0] = 0;
        tim.shifts[1] = 7;
        tim.shifts[2] = 12;
        tim.shifts[3] = -7;
        tim.shifts[4] = -12;
        tim.repeat = 4;
        tim.levels[0] = 6.0F;
        tim.levels[1] = 12.0F;
        tim.levels[2] = 20.0F;
        tim.levels[3] = 25.0F;
        tim.rateCount = 8;
        tim.rateTable[0] = 1250;
        tim.rateTable[1] = 2000;
        tim.rateTable[2] = 3200;
        tim.rateTable[3] = 4000;
        tim.rateTable[4] = 2500;
        tim.rateTable[5] = 4000;
        tim.rateTable[6] = 6400;
        tim.rateTable[7] = 8000;
        tim.rateCountB = 8;
        tim.rateB = 6.6666665F;
        tim.rateRepeat = 4;
        tim.steps[0] = 5.0F;
        tim.steps[1] = 5.0F;
        tim.steps[2] = 5.0F;
        tim.steps[3] = 4.4444447F;
        tim.stepCount = 5;
        tim.offsets2[0] = 0;
        tim.offsets2[1] = 7;
        tim.offsets2[2] = 12;
        tim.offsets2[3] = -7;
        tim.offsets2[4] = -12;
        tim.sets = 3;
        tim.masks[0] = 255;
        tim.masks[1] = 128;
        tim.masks[2] = 64;
        tim.flagA = true;
        tim.flagB = true;
        PipelineConfig.BufferParams buf = new PipelineConfig.BufferParams();
        buf.lineSamples = 256;
        buf.stride = 128;
        buf.pad = 32;
        buf.height = 128;
        buf.margin = 32;
        PipelineConfig pipeline = new PipelineConfig();
        pipeline.baseParams = base;
        pipeline.hasBaseParams = true;
        pipeline.adaptiveParams = adp;
        pipeline.hasAdaptiveParams = true;
        pipeline.timingParams = tim;
        pipeline.hasTimingParams = true;
        pipeline.sampleParams = buf;
        pipeline.hasSampleParams = true;
        ScanPreset profile = pipeline.build(fullKey);
        // Only when the built chain has a COMPOUND entry with a following node is that node
        // enabled. The cast requires that next node to be a CompoundSetting, or it throws
        // ClassCastException.
        ResultNode cnode = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (cnode != null && cnode.getNext() != null) {
            ((ImagingSettings.CompoundSetting) cnode.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor renderer = new FrameProcessor2();
        ModeTable layouts = new ModeTable();
        // The B and BM layouts use 256 lines with no margin, the same line count as buf.lineSamples,
        // which csrb is built with for those two modes. The other modes use base.lineSamples (128) with
        // a margin of 32.
        layouts.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        layouts.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        layouts.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        layouts.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        layouts.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        renderer.mapBuilder = layouts;
        ColorFlowFilter cf = new ColorFlowFilter();
        cf.mode = 2;
        cf.averageWeight = 2;
        cf.setThreshold(false, -1);
        cf.bypassFilter = false;
        renderer.sessionInfo = ScanStageFactory.forOptions(cf);
        renderer.layoutCache = ResponseProcessor.of(cf);
        renderer.rendererState = new SectorCodec();
        renderer.outputSink = new ByteFilterBase();
        renderer.imageScaler = new Counter(1);
        Aggregator cm = new Aggregator();
        // One reconstruction factor per clock rate
        float[] recon = new float[4];
        // With the four base.frequencies this gives about 0.0385, 0.077, 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++)
            recon[i] = (float) (770000.0 / base.frequencies[i]);
        MultiChannelFilter csr = new MultiChannelFilter(base.lineSamples, base.lineCount, base.rate, base.angle, 7.0F, recon, 1.0F);
        // Used only for MODE_B and MODE_BM. Every other mode falls back to csr, which has
        // base.lineSamples lines.
        MultiChannelFilter csrb = new MultiChannelFilter(buf.lineSamples, base.lineCount, base.rate, base.angle, 7.0F, recon, 1.0F);
        // The aggregator uses csr unless a mode has its own entry; B and BM share the single csrb
        // instance.
        cm.setDefault(csr);
        cm.put(csrb, DeviceBase.ImageMode.MODE_B.toString());
        cm.put(csrb, DeviceBase.ImageMode.MODE_BM.toString());
        renderer.compoundSteer = cm;
        profile.pipeline = renderer;
        return profile;
    }

    /**
     * Ignores level and maps the two mode ids to offsets of plus and minus 7; every other id gets
     * 0.
     */
    public static class OffsetTable implements GainCurve {
        @Override
        public float gainAt(int level, int modeId) {
            if (modeId == 0x90)
                return 7.0F;
            if (modeId == 0xA0)
                return -7.0F;
            return 0.0F;
        }
    }
}
