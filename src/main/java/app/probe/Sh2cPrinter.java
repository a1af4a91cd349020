/*
 * Builds the SH-2C probe description. The constructor takes the display name and variant from the
 * device name, builds one USB transport probe through createTransport(String), and then builds the
 * top-level settings with buildPipeline. createTransport(String) wraps a ScanPreset from
 * buildConfig. buildConfig fills base, adaptive, timing and buffer parameter blocks, builds the
 * preset, and attaches a frame processor with a mode table, a colour-flow filter and per-mode
 * steering filters. createSession gives each session a freshly built settings tree and a channel
 * config that uses LevelCurve. probes must be filled before buildPipeline runs, because it reads
 * probes.get(0).
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sh2cPrinter extends ProbeBase {

	public Sh2cPrinter(String name) {
		// The first space is the split point: variant is the character after it, and the display
		// suffix starts two characters later. So "ab c-9x" gives p = 2, variant 'c' and display
		// name "WHP9X". With no space, p is -1, so charAt(0) and substring(2) are used. A name
		// shorter than p + 3 characters throws StringIndexOutOfBoundsException.
		int p = name.indexOf(" ");
		this.displayName = ("WHP" + name.substring(p + 3)).toUpperCase();
		this.model = "SH-2C";
		this.variant = name.charAt(p + 1);
		this.name = name;

		//Probe
        String s = ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
		// The transport key joins the USB probe type, the type name and TRANS_DEFAULT with dots;
		// createTransport adds the default preset name to it to form the preset key.
		Probe p0 = createTransport(s);

		this.probes = new ArrayList<>();
        probes.add(p0);

		//Probe Group
		this.settings = buildPipeline();
	}

	// +7 for level 0x81, -7 for level 0x83, 0 otherwise
	public static class LevelCurve implements GainCurve {
		/**
		 * The mode argument is ignored; only the level picks the gain.
		 */
		@Override
		public float gainAt(int mode, int level) {
			if(level == 0x81) return +7f;
			if(level == 0x83) return -7f;
			return 0;
		}
	}

	public static class RasterEncoder extends ByteFilterBase {
		/**
		 * Delegates unchanged to ByteFilterBase.filterBytes.
		 */
		@Override
		public byte[] filterBytes(ProbeSession s, int index) {
			return super.filterBytes(s, index);
		}
	}

	/**
	 * Each call creates new nodes and binds the TransportConfig to probes.get(0).settings under
	 * TRANS_DEFAULT; an empty probes list throws IndexOutOfBoundsException.
	 */
	@Override
	public SettingGroup buildPipeline() {
		//Module
		ResultNode a1 = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));

		//Root Property
		ResultNode p1 = new Properties.TransducerProperty(false, false, probes, 0);
		TransportConfig tc = new TransportConfig();
		p1.addChild(tc);

		tc.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

		//ROOT SETTINGS
		ResultNode r1 = new Properties.LiveProperty(true, true, false);

		return SettingGroup.of(a1, r1, p1);
	}

	@Override
	public DefaultSensor createSession(Source m) {
		ProbeSession s = new ProbeSession(m);
		s.setStore(SessionFactory.create(this.buildPipeline()));

		SessionConfig p = BuilderFactory.create();

		p.gainCurve = new LevelCurve();
		s.setChannel(p);

		s.state = this;

		return s;
	}

	@Override
	public Source createTransport() {
		InputSource s = new InputSource();

		s.setTable(new ShProfileTable());
		return s;
	}

	/**
	 * The preset key is s + "." + DEFAULT. The built preset is the only entry in the
	 * BuildInPaProperty list, and a ChannelFilter bound to the preset's chain in DEFAULT mode sits
	 * under that property.
	 */
	public Probe createTransport(String s) {
		String key = s + "." + ScanPreset.Preset.DEFAULT.toString();
		ScanPreset.Preset.BUILD_IN_PA.toString();

		ScanPreset base = buildConfig(key);

		SettingGroup d = base.chain;
		List<ScanPreset> conf = new ArrayList<>();
		conf.add(base);
		ResultNode p1 = new Properties.BuildInPaProperty(true, false, conf, false);
		ChannelFilter tc = new ChannelFilter();
		tc.bind(d, ChannelFilter.ApplierMode.DEFAULT.toString());
		p1.addChild(tc);

		SettingGroup root = SettingGroup.of(p1);

		return new Probe(s, root, base);
	}

	/**
	 * Fills four parameter blocks and sets the has* flag for each. It then builds the preset under
	 * the given key and installs the frame processor on res.pipeline.
	 */
	public ScanPreset buildConfig(String mode) {
		PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();
		req.radius = 100000.0f;
		req.angle = AngleUtils.toAngle(19.2f);
		req.lineSamples = 128;
		req.lineCount = 512;
		req.linear = true;

		req.width = 19.2f;

		// Each frequency equals clockRate divided by the matching clockDivider below; for example,
		// 80000000 / 6 truncates to 13333333. The two sets are written separately, so changing one
		// breaks the match.
		req.frequencies[0] = 40000000;
		req.frequencies[1] = 20000000;
		req.frequencies[2] = 13333333;
		req.frequencies[3] = 10000000;

		req.tableSizes[0] = 502;
		req.tableSizes[1] = 502;
		req.tableSizes[2] = 502;
		req.tableSizes[3] = 502;


		req.depthLimits[0] = 10.0f;
		req.depthLimits[1] = 20.0f;
		req.depthLimits[2] = 30.0f;
		req.depthLimits[3] = 40.0f;

		req.clockRate = 80000000;


		req.clockDividers[0] = 2;
		req.clockDividers[1] = 4;
		req.clockDividers[2] = 6;
		req.clockDividers[3] = 8;

		TableBuilder vb = new TableBuilder(5);
		req.tables = vb.build();

		PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 0;
        ag.gainColumns = 1;
        // gainColumns is 1, so only column 0 of each of the four rows is filled; thresholds follow
        // the same layout.
        ag.gains[0][0] = 3.0f;
        ag.gains[1][0] = 6.0f;
        ag.gains[2][0] = 12.0f;
        ag.gains[3][0] = 20.0f;

        ag.thresholdColumns = 1;
        ag.thresholds[0][0] = 3.0f;
        ag.thresholds[1][0] = 6.0f;
        ag.thresholds[2][0] = 12.0f;
        ag.thresholds[3][0] = 20.0f;

        ag.lowLevel = 16.0f;
        ag.highLevel = 20.0f;
        ag.steerCount = 3;
        ag.steerAngles[0] = 0;
        ag.steerAngles[1] = 7;
        ag.steerAngles[2] = -7;


		PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

		bc.mode = 0;
		bc.colorGainCount = 4;

		bc.colorGains[0] = 3.0f;
		bc.colorGains[1] = 6.0f;
		bc.colorGains[2] = 12.0f;
		bc.colorGains[3] = 20.0f;

		bc.packetSize = 10;
		bc.gateWidth = 16;
		// Half of lineCount: 512 / 2 = 256.
		bc.gateDepth = req.lineCount / 2;
		bc.minGateWidth = 16;
		bc.minGateDepth = 64;
		bc.colorPrfCount = 4;

        bc.colorPrfValues[0] = 1000;
        bc.colorPrfValues[1] = 1600;
        bc.colorPrfValues[2] = 2500;
        bc.colorPrfValues[3] = 4000;

        bc.colorVelocityScale = 10f;
        bc.filterLength = 16;
		// colorSteerCount 5 matches the five angles written below. The Doppler gain, PRF and steer
		// counts (4, 8, 5) and levelCount 3 also match the number of entries filled.
		bc.colorSteerCount = 5;

		bc.colorSteerAngles[0] = 0;
		bc.colorSteerAngles[1] = 7;
		bc.colorSteerAngles[2] = 12;
		bc.colorSteerAngles[3] = -7;
		bc.colorSteerAngles[4] = -12;

		bc.colorSteerEnabled = true;
		bc.dopplerSteerEnabled = true;

		bc.dopplerGainCount = 4;

		bc.dopplerGains[0] = 3.0f;
		bc.dopplerGains[1] = 6.0f;
		bc.dopplerGains[2] = 12.0f;
		bc.dopplerGains[3] = 20.0f;

        bc.dopplerPrfCount = 8;
		bc.dopplerPrfValues[0] = 1250;
        bc.dopplerPrfValues[1] = 2000;
        bc.dopplerPrfValues[2] = 3200;
        bc.dopplerPrfValues[3] = 4000;

        bc.dopplerPrfValues[4] = 2500;
        bc.dopplerPrfValues[5] = 4000;
        bc.dopplerPrfValues[6] = 6400;
        bc.dopplerPrfValues[7] = 8000;

		bc.dopplerGateSize = 8;

        bc.dopplerVelocityScale = 10f;

		bc.dopplerSteerCount = 5;

		bc.dopplerSteerAngles[0] = 0;
		bc.dopplerSteerAngles[1] = 7;
		bc.dopplerSteerAngles[2] = 12;
		bc.dopplerSteerAngles[3] = -7;
		bc.dopplerSteerAngles[4] = -12;

		bc.levelCount = 3;
		bc.levels[0] = 0xff;
		bc.levels[1] = 0x80;
		bc.levels[2] = 0x40;

		PipelineConfig.BufferParams dc = new PipelineConfig.BufferParams();
		dc.lineSamples = 256;
		dc.colorLines = 128;
		dc.colorSamples = 32;
		dc.powerLines = 128;
		dc.powerSamples = 32;


		PipelineConfig pb = new PipelineConfig();

		pb.baseParams = req;
		pb.hasBaseParams = true;
		pb.adaptiveParams = ag;
		pb.hasAdaptiveParams = true;
		pb.timingParams = bc;
		pb.hasTimingParams = true;
		pb.sampleParams = dc;
		pb.hasSampleParams = true;

		ScanPreset res = pb.build(mode);

		ImageFrameProcessor c = new FrameProcessor2();

		// Compound is enabled only when the chain has a COMPOUND entry with a following node. That
		// node is cast to CompoundSetting, so any other type there throws ClassCastException.
		ResultNode bt = res.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
		if(bt != null && bt.getNext() != null)  {
            ((ImagingSettings.CompoundSetting) bt.getNext()).setEnabled2(true);
		}

		ModeTable m = new ModeTable();
		// B and BM use 256 lines, matching dc.lineSamples used for the bx filter below; the colour
		// and Doppler modes use lineCount.
		m.put(DeviceBase.ImageMode.MODE_B.toString(),req.lineCount,256,0);
        m.put(DeviceBase.ImageMode.MODE_BM.toString(),req.lineCount,256,0);

        m.put(DeviceBase.ImageMode.MODE_BC.toString(),req.lineCount,req.lineSamples,32);
        m.put(DeviceBase.ImageMode.MODE_BP.toString(),req.lineCount,req.lineSamples,32);

        m.put(DeviceBase.ImageMode.MODE_BD.toString(),req.lineCount,req.lineSamples,32);

		c.mapBuilder = m;

		ColorFlowFilter cf = new ColorFlowFilter();
		cf.mode = 2;
		cf.averageWeight = 2;
		cf.setThreshold(false, -1);
		cf.bypassFilter = false;

		c.sessionInfo = ScanStageFactory.forOptions(cf);

		c.layoutCache = ResponseProcessor.of(cf);

		c.rendererState = new SectorCodec();

        c.outputSink = new RasterEncoder();
        c.imageScaler = new Counter(1);

		float[] fs = new float[4];
		for (int n = 0; n < 4; n++) {
			// The double constant is divided by each float frequency and the result narrowed to
			// float: 0.01925, 0.0385, about 0.05775 and 0.077.
			fs[n] = (float) (770000.0 / req.frequencies[n]);
		}

		// The two filters differ only in the first argument: req.lineSamples (128) for b and
		// dc.lineSamples (256) for bx.
		MultiChannelFilter b = new MultiChannelFilter(req.lineSamples, req.lineCount, req.radius, req.angle, 7f, fs, 0.4f);
		MultiChannelFilter bx = new MultiChannelFilter(dc.lineSamples, req.lineCount, req.radius, req.angle, 7f, fs, 0.4f);

		Aggregator csb = new Aggregator();

		// b, built with lineCount lines, is set as the default; bx, built with dc.lineSamples
		// lines, is registered for B and BM only.
		csb.setDefault(b);

		//Reg.
		csb.put(bx, DeviceBase.ImageMode.MODE_B.toString());
		csb.put(bx, DeviceBase.ImageMode.MODE_BM.toString());

		c.compoundSteer = csb;

		res.pipeline = c;

		return res;
	}
}
