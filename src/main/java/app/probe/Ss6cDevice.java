/*
 * Configures an SS-6C probe device in the same way as Sh1cDevice: name-derived display fields, one
 * link built around a scan preset, and a setting graph built around the first link. Its preset
 * fills only base, adaptive and timing parameters, uses a single ModeTable.create call, and leaves
 * out the compound enabling and per-mode filter plan. The transport mode is TRANS_A both where the
 * link is named and where the transport config is bound. createSession(Source) builds a fresh
 * graph per session but installs no gain curve on the channel config.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Ss6cDevice extends ProbeBase {

    /**
     * This uses the same name split as Sh1cDevice, but the suffix after "WAP" keeps its case. For
     * "ab c-d12", variant is 'c' and displayName is "WAPd12". With no space, variant is the first char and displayName
     * takes the text from index 2.
     */
    public Ss6cDevice(String name) {
        int idx = name.indexOf(" ");
        this.displayName = "WAP" + name.substring((idx + 3));
        this.model = "SS-6C";
        this.variant = name.charAt(idx + 1);
        this.name = name;
	   	// The link name uses TRANS_A, matching the mode that buildPipeline later binds.
	   	String ep = ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
	   	// createLink and createSession(String) are private here, and neither reads probes, so
	   	// calling them before the list exists is fine.
	   	Probe ch = this.createLink(ep);
	   	// The list is filled before buildPipeline, which reads probes.get(0).
	   	this.probes = new ArrayList<>();
	   	this.probes.add(ch);
	   	this.settings = this.buildPipeline();
    }
    
    /**
     * No buffer parameters are built, so hasSampleParams stays unset and build gets no sample
     * group.
     */
    private ScanPreset createSession(String psid) {
    	
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        // ---- Fill base ----
        base.rate = 60.0f;
        base.angle = 1.0471976f;
        base.enabled = false;
        base.lineSamples = 0x80;
        base.lineCount = 0x200;

        base.frequencies[0] = 4.4444445E06f;
        // 40000.0f * 62.5f gives 2.5E6.
        base.frequencies[1] = 40000.0f * 62.5f;
        base.frequencies[2] = 1.6666666E06f;
        base.frequencies[3] = 1.3333334E06f;

        base.tableSizes[0] = 0x200;
        base.tableSizes[1] = 0x200;
        base.tableSizes[2] = 0x200;
        base.tableSizes[3] = 0x200;

        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 160.0f;
        base.depthLimits[2] = 240.0f;
        base.depthLimits[3] = 300.0f;

        // 40000.0f * 1000.0f gives 4.0E7.
        base.maxFreq = 40000.0f * 1000.0f;
        base.divs[0] = 9;
        base.divs[1] = 16;
        base.divs[2] = 24;
        base.divs[3] = 30;

        // Copies the first 256 entries into the existing array, so base.tables must already be
        // allocated with at least 256 slots and the built table must hold at least 256, otherwise
        // arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0, base.tables, 0, 256);

        adaptive.mode = 1;
        adaptive.step = 1;
        // gainPoints[0] = 20, [1] = 60, [2] = 100, [3] = 140
        adaptive.gainPoints[0][0] = 20.0f;
        adaptive.gainPoints[1][0] = 60.0f;
        adaptive.gainPoints[2][0] = 100.0f;
        adaptive.gainPoints[3][0] = 140.0f;
        adaptive.pointsStep = 1;
        adaptive.gainPointsAlt[0][0] = 20.0f;
        adaptive.gainPointsAlt[1][0] = 60.0f;
        adaptive.gainPointsAlt[2][0] = 100.0f;
        adaptive.gainPointsAlt[3][0] = 140.0f;
        adaptive.order = 1;
        adaptive.offsets[0] = 0;
        adaptive.minDb = 3.2f;
        adaptive.maxDb = 5.0f;

        timing.mode = 1;
        timing.rate = 4;
        timing.gains[0] = 20.0f;
        timing.gains[1] = 60.0f;
        timing.gains[2] = 100.0f;
        timing.gains[3] = 140.0f;
        timing.ratio = 20;
        timing.span = 0x10;
        // Integer arithmetic gives 512 * 2 / 5 = 1024 / 5 = 204, with the remainder dropped.
        timing.width = base.lineCount * 2 / 5;
        timing.taps = 0x10;
        timing.limit = 64;
        timing.lanes = 4;
        timing.freqs[0] = 800;
        timing.freqs[1] = 1250;
        timing.freqs[2] = 1600;
        timing.freqs[3] = 2500;
        timing.gainDb = 2.5f;
        timing.window = 0x10;
        timing.order = 3;
        timing.offsets[0] = 0;
        timing.offsets[1] = 12;
        timing.offsets[2] = -12;
        timing.slots = 4;
        timing.levels[0] = 20.0f;
        timing.levels[1] = 60.0f;
        timing.levels[2] = 100.0f;
        timing.levels[3] = 140.0f;
        timing.stepCount = 4;
        timing.bands[0] = 1250;
        timing.bands[1] = 1600;
        timing.bands[2] = 2000;
        timing.bands[3] = 2500;
        timing.bandCount = 8;
        timing.threshold = 2.5f;
        timing.order2 = 3;
        timing.shifts[0] = 0;
        timing.shifts[1] = 12;
        timing.shifts[2] = -12;
        timing.shiftCount = 3;
        timing.weights[0] = 0xFF;
        timing.weights[1] = 0x80;
        timing.weights[2] = 0x40;
        timing.useA = true;
        timing.useB = true;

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

	    // Unlike Sh1cDevice, the COMPOUND setting is not looked up or enabled after the build.
	    ScanPreset bsp = builder.build(psid);
	    ImageFrameProcessor p = new ImageFrameProcessor();
	    // One call gives a table built from 512 lines, 128 samples and 32, instead of the per-mode
	    // entries that Sh1cDevice registers.
	    ModeTable map = ModeTable.create(base.lineCount, base.lineSamples, 32);
	    p.mapBuilder = map;
	
	    ColorFlowFilter opt = new ColorFlowFilter();
	    opt.setMode(0x02);
	    opt.setAverageWeight(0x02);
	    opt.setThreshold(false, -1);
		opt.setBypassFilter(false);
	    p.sessionInfo = ScanStageFactory.forOptions(opt);
	    p.layoutCache = ResponseProcessor.of(opt);
	    p.rendererState = new SectorCodec();
	    p.outputSink = new ParamPacketBuilder();
	    // The counter starts from 0 here, while Sh1cDevice passes 1.
	    p.imageScaler = new Counter(0);
	
	    // No compoundSteer plan is set, so this processor gets no per-mode filters.
	    bsp.pipeline = p;
	    return bsp;
    }

    private Probe createLink(String mode_str) {
    	
    	String scan_str = mode_str + "." +  ScanPreset.Preset.DEFAULT.toString();
	    ScanPreset bsp = this.createSession(scan_str);
	    SettingGroup pro = bsp.chain;

	    List<ScanPreset> sess = new ArrayList<>();
	    sess.add(bsp);

	    // The single preset is wrapped in a one-element list, and the filter is bound to that
	    // preset's chain in DEFAULT mode.
	    ResultNode f = new Properties.BuildInPaProperty(false, false, sess, false);
	    ChannelFilter filter = new ChannelFilter();
	    filter.bind(pro, ChannelFilter.ApplierMode.DEFAULT.toString());
	    f.addChild(filter);

	    SettingGroup chain = SettingGroup.of(f);
	    return new Probe(mode_str, chain, bsp);
	}

	@Override
    public SettingGroup buildPipeline() {
		// Differs from Sh1cDevice only in the second flag, which is true here.
		ResultNode f = new Properties.TransducerProperty(false, true, this.probes, 0);
    	TransportConfig tc = new TransportConfig();
    	f.addChild(tc);
        // Reads probes.get(0), so this needs the list that the constructor fills.
        tc.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_A.toString());
    	Properties.LiveProperty fr = new Properties.LiveProperty(true, true, false);
	    ChannelConfig.ModuleConfig module = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name));
	    return SettingGroup.of(module, fr, f);
    }

    @Override
    public DefaultSensor createSession(Source ctx) {
    	ProbeSession session = new ProbeSession(ctx);
    	// Each runner's store wraps a freshly built graph rather than settings.
    	session.setStore(SessionFactory.create(this.buildPipeline()));
    	// The factory's config is used as is, with no gain curve assigned.
    	session.setChannel(BuilderFactoryB.create());
    	session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }
}
