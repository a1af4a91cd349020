/*
 * Configures an SH-1C probe device from its name string: the constructor sets the display fields,
 * builds one link around a fully parameterised scan preset, and then builds the device's setting
 * graph around that link. createLink calls createSession(String), which fills base, adaptive,
 * timing and buffer parameters, builds a ScanPreset through PipelineConfig, and attaches an
 * image-frame processor with a mode table, colour-flow options and per-mode filters. buildPipeline
 * reads the first entry of probes, so that list must be filled before it runs.
 * createSession(Source) gives each session its own freshly built graph and a channel config that
 * carries DefaultGain.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sh1cDevice extends ProbeBase {

    /**
     * Returns a fixed offset for a gain code and ignores the channel, so 0x90 gives 7.0, 0xA0
     * gives -7.0, and any other code gives 0.0.
     */
    public static class DefaultGain implements GainCurve {
        @Override
        public float gainAt(int channel_unused, int code) {
            if (code == 0x90) return 7.0f;
            if (code == 0xA0) return -7.0f;
            return 0.0f;
        }
    }
    /**
     * The name is split at its first space. The char right after the space becomes variant, and the
     * uppercased text from two chars past it follows "WHP" in displayName. For "ab c-d12", variant is 'c'
     * and displayName is "WHPD12". With no space, idx is -1, so variant is the first char and displayName takes the
     * text from index 2. An name shorter than idx + 3 throws StringIndexOutOfBoundsException.
     */
    public Sh1cDevice(String name) {
        int idx = name.indexOf(" ");
        this.displayName = "WHP" + name.substring((idx + 3)).toUpperCase();
        this.model = "SH-1C";
        this.variant = name.charAt(idx + 1);
        this.name = name;
        // Three enum strings joined by dots name the link; createLink appends a fourth part for
        // the preset, and the Probe keeps the three-part name while the preset gets the longer
        // one.
        String ep = ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        // createLink runs before probes exists, which works because it only reaches
        // createSession(String), and that method never reads probes.
        Probe ch = this.createLink(ep);
        // buildPipeline reads probes.get(0), so the list must hold the link before settings is built.
        this.probes = new ArrayList<>();
        this.probes.add(ch);
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transport config is keyed by the first channel only, so probes must be non-empty.
        ResultNode f = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig tc = new TransportConfig();
        f.addChild(tc);
        // Binds the transport config to the settings of the first link in TRANS_DEFAULT mode, so
        // any links added later are not bound here.
        tc.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty fr = new Properties.LiveProperty(true, true, false);
        // The module address is resolved from the full name, not from displayName.
        ChannelConfig.ModuleConfig module = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name));
        return SettingGroup.of(module, fr, f);
    }

    @Override
    public DefaultSensor createSession(Source ctx) {
        // Each call yields a separate session that shares no setting objects with the device's own
        // settings field.
        ProbeSession session = new ProbeSession(ctx);
        // Each runner's store wraps a freshly built graph rather than sharing settings.
        session.setStore(SessionFactory.create(this.buildPipeline()));
        SessionConfig ch = BuilderFactoryB.create();
        // DefaultGain is installed only on this device's channel config; Ss6cDevice leaves the
        // created config as it is.
        ch.gainCurve = new DefaultGain();
        session.setChannel(ch);
        // The session keeps a back-reference to this device.
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // A new context is made on every call and none is cached.
        return new DefaultContext();
    }

    /**
     * Wraps the preset in a single-entry list under a BuildInPaProperty, with a ChannelFilter
     * bound in DEFAULT mode to the preset's own chain, and returns a Probe that holds the name
     * without its preset suffix.
     */
    public Probe createLink(String mode_str) {
        String scan_str = mode_str + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset bsp = this.createSession(scan_str);
        SettingGroup pro = bsp.chain;

        List<ScanPreset> sess = new ArrayList<>();
        sess.add(bsp);

        ResultNode f = new Properties.BuildInPaProperty(false, false, sess, false);
        ChannelFilter filter = new ChannelFilter();
        filter.bind(pro, ChannelFilter.ApplierMode.DEFAULT.toString());
        f.addChild(filter);

        SettingGroup chain = SettingGroup.of(f);
        return new Probe(mode_str, chain, bsp);
    }

    /**
     * Overloads createSession(Source); a String argument resolves here. The parameter shadows the
     * displayName field and receives the scan name from createLink, not the "WHP" name.
     */
    public ScanPreset createSession(String displayName) {
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();

        base.rate = 100000.0f;
        base.angle = AngleUtils.toAngle(12.8f);
        base.enabled = true;

        base.scale = 12.8f;
        base.lineSamples = 128;
        base.lineCount = 512;

        // These products give 4.0E7, 2.0E7 and 1.6E7; together with the literal in slot 1, the
        // four values also set gain_array further down.
        base.frequencies[0] = 4000 * 10000.0f;
        base.frequencies[1] = 2.6666666E07f;
        base.frequencies[2] = 2000 * 10000.0f;
        base.frequencies[3] = 1600 * 10000.0f;

        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;

        base.depthLimits[0] = 10.0f;
        base.depthLimits[1] = 15.0f;
        base.depthLimits[2] = 20.0f;
        base.depthLimits[3] = 25.0f;

        // 8000 * 10000.0f gives 8.0E7.
        base.maxFreq = 8000 * 10000.0f;
        base.divs[0] = 2;
        base.divs[1] = 3;
        base.divs[2] = 4;
        base.divs[3] = 5;

        // The built table replaces the base.tables reference outright, while Ss6cDevice copies
        // into the existing array.
        base.tables = new TableBuilder(5).build();

        adaptive.mode = 0;
        adaptive.step = 1;

        adaptive.gainPoints[0][0] = 4.0f;
        adaptive.gainPoints[1][0] = 6.0f;
        adaptive.gainPoints[2][0] = 9.0f;
        adaptive.gainPoints[3][0] = 12.0f;

        adaptive.pointsStep = 1;
        adaptive.gainPointsAlt[0][0] = 4.0f;
        adaptive.gainPointsAlt[1][0] = 6.0f;
        adaptive.gainPointsAlt[2][0] = 9.0f;
        adaptive.gainPointsAlt[3][0] = 12.0f;

        adaptive.minDb  = 16.0f;
        adaptive.maxDb  = 20.0f;
        adaptive.order = 3;

        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = 7;
        adaptive.offsets[2] = -7;

        timing.mode = 0;
        timing.rate = 4;
        timing.gains[0] = 4.0f;
        timing.gains[1] = 6.0f;
        timing.gains[2] = 9.0f;
        timing.gains[3] = 12.0f;

        timing.ratio = 10;
        timing.span = 16;
        // Derived from lineCount, so 512 / 2 gives 256 and the value follows any change to
        // lineCount.
        timing.width = base.lineCount / 2;
        timing.taps = 16;
        timing.limit = 64;
        timing.lanes = 4;
        timing.freqs[0] = 1000;
        timing.freqs[1] = 1600;
        timing.freqs[2] = 2500;
        timing.freqs[3] = 4000;
        timing.gainDb = 16.0f;
        timing.window = 16;
        timing.order = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;

        timing.slots = 4;
        timing.levels[0] = 4.0f;
        timing.levels[1] = 6.0f;
        timing.levels[2] = 9.0f;
        timing.levels[3] = 12.0f;

        timing.stepCount = 8;
        timing.bands[0] = 1250;
        timing.bands[1] = 2000;
        timing.bands[2] = 3200;
        timing.bands[3] = 4000;
        timing.bands[4] = 2500;
        timing.bands[5] = 4000;
        timing.bands[6] = 6400;
        timing.bands[7] = 8000;
        timing.bandCount = 8;
        timing.threshold = 16.0f;
        timing.order2 = 5;

        timing.shifts[0] = 0;
        timing.shifts[1] = 7;
        timing.shifts[2] = 12;
        timing.shifts[3] = -7;
        timing.shifts[4] = -12;
        timing.shiftCount = 3;
        timing.weights[0] = 0xFF;
        timing.weights[1] = 0x80;
        timing.weights[2] = 0x40;
        timing.useA = true;
        timing.useB = true;

        buffer.lineSamples = 256;
        buffer.chunk = 128;
        buffer.margin = 32;
        buffer.stride = 128;
        buffer.margin2 = 32;

        // ---- Build and return pipeline ----
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptive;
        builder.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.rate, timing.gains, timing.span, timing.width, timing.taps,
                timing.limit, timing.lanes, timing.freqs, timing.gainDb, timing.order, timing.offsets,
                timing.slots, timing.levels, timing.stepCount, timing.bands, timing.bandCount,
                timing.threshold, timing.order2, timing.shifts);
        builder.timingParams = timing;
        builder.hasTimingParams = true;
        builder.sampleParams = buffer;
        builder.hasSampleParams = true;

        // build consumes only the parameter groups whose has-flags were set above.
        ScanPreset bsp = builder.build(displayName);

        // The compound step is optional: if the COMPOUND entry is missing or has no next node,
        // nothing is enabled.
        ResultNode mode = bsp.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (mode != null) {
            if (mode.getNext() != null) {
                // The node after COMPOUND must be a CompoundSetting, or this cast throws
                // ClassCastException.
                ImagingSettings.CompoundSetting co = (ImagingSettings.CompoundSetting) mode.getNext();
                co.setEnabled2(true);
            }
        }
        ImageFrameProcessor p = new ImageFrameProcessor();

        ModeTable map = new ModeTable();
        // B and BM use a fixed 256 with 0, which equals buffer.lineSamples. BC, BP and BD follow
        // base.lineSamples (128) with 32.
        map.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        map.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        map.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        map.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        map.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        p.mapBuilder = map;

        ColorFlowFilter opt = new ColorFlowFilter();
        // Fields are set directly here, while Ss6cDevice sets the same options through setters.
        opt.mode = 0x02;
        opt.averageWeight = 0x02;
        opt.setThreshold(false, -1);
        opt.bypassFilter = false;

        // Both the stage and the response processor come from the same options object, so they
        // share one filter setup.
        p.sessionInfo = ScanStageFactory.forOptions(opt);
        p.layoutCache = ResponseProcessor.of(opt);
        p.rendererState = new SectorCodec();
        p.outputSink = new ParamPacketBuilder();
        p.imageScaler = new Counter(1);

        Aggregator plan = new Aggregator();
        float[] gain_array = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each value is 770000 / frequencies[i], so 4.0E7 gives 0.01925, 2.6666666E7 gives
            // about 0.028875, 2.0E7 gives 0.0385 and 1.6E7 gives 0.048125. Slots that were never
            // set would be 0 and divide to Infinity.
            gain_array[i] = (float) (770000.0d / (double) base.frequencies[i]);
        }
        float kGainExp = 1.0f;

        // Sized by base.lineSamples (128), with the same rate, angle and gain array as modeFilter.
        MultiChannelFilter base2 = new MultiChannelFilter(base.lineSamples, base.lineCount, base.rate, base.angle, 7.0f, gain_array, kGainExp);
        // This one instance is registered for both B and BM. It is sized by buffer.lineSamples (256),
        // while the base filter uses base.lineSamples (128).
        MultiChannelFilter modeFilter = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.rate, base.angle, 7.0f, gain_array, kGainExp);

        // base2 is set as the default; only B and BM are registered explicitly, so BC, BP and BD
        // from the mode table get no entry of their own.
        plan.setDefault(base2);
        plan.put(modeFilter, DeviceBase.ImageMode.MODE_B.toString());
        plan.put(modeFilter, DeviceBase.ImageMode.MODE_BM.toString());
        p.compoundSteer = plan;
        // The processor is attached to the preset last, after every field on it has been set.
        bsp.pipeline = p;

        return bsp;
    }
}
