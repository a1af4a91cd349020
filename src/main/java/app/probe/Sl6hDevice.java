/*
 * Describes one device model. The constructor derives a display name and variant from the name
 * string, builds a single Probe with a default scan channel, and then builds the settings group
 * that binds the transport to that probe's settings. buildChannel fills the pipeline parameter
 * blocks, builds the preset under the given name, and attaches a frame processor holding mode
 * sizes, a colour-flow filter, a SectorCodec for splitting received buffers and per-mode
 * multi-channel filters. createSession and createTransport give the host session, with OffsetCurve
 * as its gain curve, and the packet input source.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * SL-6H 設定
 */
public class Sl6hDevice extends ProbeBase {
	/*
	コンストラクタ
	 */
	public Sl6hDevice(String name) {
		// The text after the first space is read by position: variant is the first character after
		// it and the display name takes everything from three characters after it; e.g. "abc
		// d-1234" gives variant 'd' and "WLP1234". With no space p is -1, so reading starts at
		// index 0 and index 2.
		int p = name.indexOf(" ");
		displayName = ("WLP"
				+ name.substring(p + 3)).toUpperCase();
		model = "SL-6H";
		variant = name.charAt(p + 1);
		this.name = name;
		Probe a = buildDevice(ProbeType.PROBE_USB.toString()
				+ "." + getTypeName()
				+ "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());

		// probes must be filled before buildPipeline runs, because it binds the transport to
		// probes.get(0).settings.
		probes = new ArrayList<>();
		probes.add(a);
		settings = buildPipeline();
	}

	/*
	設定を保持するハンドラーの生成
	*/
	@Override
	public SettingGroup buildPipeline() {
		// Each call builds a new group around the current probes list; the constructor keeps one
		// in settings and createSession builds another for its store.
		ResultNode module = new ObservableStates.ObservableNode(false, false,
				probes, 0);

		//トランスポートの設定
		TransportConfig transport = new TransportConfig();
		module.addChild(transport);
		transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

		ObservableStates.FlagSetting observable = new ObservableStates.FlagSetting(true, true, false);

		//モジュールタイプとデバイス名の設定
		return SettingGroup.of(
				new ChannelConfig.ModuleConfig(true, false,
						DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),
						resolveAddress(name)),
				observable, module);
	}

	/*
	ホストのセッションの生成
	*/
	@Override
	public DefaultSensor createSession(Source reader) {
		ProbeSession session = new ProbeSession(reader);
		// The store gets its own freshly built group, not the settings field.
		session.setStore(SessionFactory.create(buildPipeline()));
		//上位側の設定
		SessionConfig defImg = BuilderFactory.create();
		GainCurve curve = new Sl6hDevice.OffsetCurve();
		defImg.gainCurve = curve;
		session.setChannel(defImg);
		session.state = this;
		return session;
	}

	/*
	パケット入出力の生成
	*/
	@Override
	public Source createTransport() {
		InputSource io = new InputSource();
		io.setTable(new PrinterModel());
		return io;
	}

	 /*
    Probeの生成
	*/
	public Probe buildDevice(String name) {
		//デフォルトチャンネルの生成
		ScanPreset ch
				= buildChannel(name + "." +
					app.probe.ScanPreset.Preset.DEFAULT.toString());
		// The channel filter is bound to this preset's own chain, and the single preset is wrapped
		// in a property node; the returned Probe carries the name, that group and the preset.
		SettingGroup setting = ch.chain;

		List<ScanPreset> chs = new ArrayList<>();
		chs.add(ch);
		ResultNode futures = new Properties.BuildInPaProperty(false, false, chs, false);
		//チャンネルフィルター設定
		ChannelFilter c = new ChannelFilter();
		c.bind(setting, ChannelFilter.ApplierMode.DEFAULT.toString());
		futures.addChild(c);
		SettingGroup g = SettingGroup.of(futures);

		return new Probe(name, g, ch);
	}

	/*
	チャンネルのオブジェクトを生成する
	チャンネル設定を設定して生成する
	 */
	public ScanPreset buildChannel(String name) {
		// The four slots of frequencies, tableSizes, depthLimits and steps are set index by index,
		// and the cmRates loop further down reads all four frequencies.
		PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
		base.maxValue = 100000;
		float angle = AngleUtils.toAngle(38.4f);
		base.angle = angle;
		base.enabled = true;
		base.frequency = 38.4f;
		base.lineSamples = 128;
		base.lineCount = 512;
		base.frequencies[0] = 20000000f; base.frequencies[1] = 10000000f; base.frequencies[2] = 6666666.5f; base.frequencies[3] = 4000000f;
		base.tableSizes[0] = 502; base.tableSizes[1] = 502; base.tableSizes[2] = 502; base.tableSizes[3] = 502;
		base.depthLimits[0] = 20f; base.depthLimits[1] = 40f; base.depthLimits[2] = 60f; base.depthLimits[3] = 100f;
		base.maxRange = 40000000f;
		base.steps[0] = 2; base.steps[1] = 4; base.steps[2] = 6; base.steps[3] = 10;
		TableBuilder b = new TableBuilder(5);
		// The built table array replaces base.tables directly.
		base.tables = b.build();

		PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
		adaptive.mode = 0;
		adaptive.minLevel = 2;
		adaptive.gainRanges[0][0] = 6.0f; adaptive.gainRanges[0][1] = 15.0f;
		adaptive.gainRanges[1][0] = 9.0f; adaptive.gainRanges[1][1] = 20.0f;
		adaptive.gainRanges[2][0] = 12.0f; adaptive.gainRanges[2][1] = 25.0f;
		adaptive.gainRanges[3][0] = 15.0f; adaptive.gainRanges[3][1] = 30.0f;
		adaptive.rangeCount = 2;
		adaptive.altGainRanges[0][0] = 6.0f; adaptive.altGainRanges[0][1] = 9.0f;
		adaptive.altGainRanges[1][0] = 9.0f; adaptive.altGainRanges[1][1] = 15.0f;
		adaptive.altGainRanges[2][0] = 9.0f; adaptive.altGainRanges[2][1] = 20.0f;
		adaptive.altGainRanges[3][0] = 12.0f; adaptive.altGainRanges[3][1] = 25.0f;
		adaptive.gainSmoothing = 7.5f;
		adaptive.releaseRate = 10.0f;
		adaptive.attackRate = 3;
		adaptive.phaseOffsets[0] = 0; adaptive.phaseOffsets[1] = 7; adaptive.phaseOffsets[2] = -7;

		PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
		timing.startIndex = 0;
		timing.endIndex = 4;
		timing.thresholds[0] = 6.0f; timing.thresholds[1] = 12.0f; timing.thresholds[2] = 20.0f; timing.thresholds[3] = 25.0f;
		timing.minBlock = 10;
		timing.blockSize = 16;
		// Taken from lineCount, so 512 / 2 = 256.
		timing.halfSamples = base.lineCount / 2;
		timing.windowSize = 16;
		timing.maxWindow = 64;
		timing.stride = 4;
		timing.frequencies[0] = 1250; timing.frequencies[1] = 2000; timing.frequencies[2] = 3200; timing.frequencies[3] = 4000;
		timing.bandwidth = 6.6666667f;
		timing.overlap = 16;
		timing.filterOrder = 5;
		timing.phaseSteps[0] = 0; timing.phaseSteps[1] = 7; timing.phaseSteps[2] = 12; timing.phaseSteps[3] = -7; timing.phaseSteps[4] = -12;
		timing.decimation = 4;
		timing.gains[0] = 6.0f; timing.gains[1] = 12.0f; timing.gains[2] = 20.0f; timing.gains[3] = 25.0f;
		timing.depth = 8;
		timing.centerFrequencies[0] = 1250; timing.centerFrequencies[1] = 2000; timing.centerFrequencies[2] = 3200; timing.centerFrequencies[3] = 4000;
		timing.centerFrequencies[4] = 2500; timing.centerFrequencies[5] = 4000; timing.centerFrequencies[6] = 6400; timing.centerFrequencies[7] = 8000;
		timing.tapCount = 8;
		timing.smoothing = 8.0f;
		timing.decayRate = 4;
		timing.weights[0] = 5.0f; timing.weights[1] = 5.0f; timing.weights[2] = 5.0f; timing.weights[3] = 4.4444447f;
		timing.harmonicCount = 5;
		timing.harmonics[0] = 0; timing.harmonics[1] = 7; timing.harmonics[2] = 12; timing.harmonics[3] = -7; timing.harmonics[4] = -12;
		timing.harmonicDepth = 3;
		timing.limits[0] = 255; timing.limits[1] = 128; timing.limits[2] = 64;
		timing.enabled = true;
		timing.active = true;

		PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
		buffer.lineSamples = 256;
		buffer.chunkSize = 128;
		buffer.overlap = 32;
		buffer.outputSize = 128;
		buffer.guard = 32;

		// Each parameter block is attached with its matching has flag set to true before build
		// creates the preset.
		PipelineConfig builder = new PipelineConfig();
		builder.baseParams = base;
		builder.hasBaseParams = true;
		builder.adaptiveParams = adaptive;
		builder.hasAdaptiveParams = true;
		builder.timingParams = timing;
		builder.hasTimingParams = true;
		builder.sampleParams = buffer;
		builder.hasSampleParams = true;
		ScanPreset ch = builder.build(name);

		// The node after a COMPOUND entry is enabled only when both exist; it is cast to
		// CompoundSetting, so that next node must be of that type.
		ResultNode d = ch.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
		if (d != null && d.getNext() != null) {
			((ImagingSettings.CompoundSetting) d.getNext()).setEnabled2(true);
		}

		FrameProcessor2 imgBuilder = new FrameProcessor2();
		ModeTable tuple = new ModeTable();
		// B and BM use 512 lines by 256 samples with 0 as the third value; BC, BP and BD use 512
		// by lineSamples 128 with 512 / 16 = 32.
		tuple.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
		tuple.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
		tuple.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, base.lineCount / 16);
		tuple.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, base.lineCount / 16);
		tuple.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, base.lineCount / 16);
		imgBuilder.mapBuilder = tuple;

		ColorFlowFilter cf = new ColorFlowFilter();
		cf.mode = 2;
		cf.averageWeight = 2;
		cf.setThreshold(false, -1);
		cf.bypassFilter = false;

		// The same cf instance is passed to both factories.
		imgBuilder.sessionInfo = ScanStageFactory.forOptions(cf);
		imgBuilder.layoutCache = ResponseProcessor.of(cf);
		// Each built channel gets its own SectorCodec as renderer state.
		SectorCodec ddec = new SectorCodec();
		imgBuilder.rendererState = ddec;
		ByteFilterBase cc = new ByteFilterBase();
		imgBuilder.outputSink = cc;
		imgBuilder.imageScaler = new Counter(1);

		Aggregator cms = new Aggregator();

		float[] cmRates = new float[4];
		// Each rate is 770000 divided by one frequency: 0.0385, 0.077, about 0.1155 and 0.1925 for
		// the four entries.
		for (int i = 0; i < 4; ++i) {
			cmRates[i] = (float) (770000.0 / base.frequencies[i]);
		}
		// bCollector takes 128 samples per line from base and lCollector 256 from the buffer
		// block; all other arguments are the same.
		MultiChannelFilter bCollector = new MultiChannelFilter(base.lineSamples, base.lineCount,
				base.maxValue, base.angle, 7.0f, cmRates, 1.0f);
		MultiChannelFilter lCollector = new MultiChannelFilter(buffer.lineSamples, base.lineCount,
				base.maxValue, base.angle, 7.0f, cmRates, 1.0f);
		// bCollector serves every mode without its own entry, while B and BM are mapped to
		// lCollector.
		cms.setDefault(bCollector);
		cms.put(lCollector, DeviceBase.ImageMode.MODE_B.toString());
		cms.put(lCollector, DeviceBase.ImageMode.MODE_BM.toString());
		imgBuilder.compoundSteer = cms;

		ch.pipeline = imgBuilder;
		return ch;
	}

	/**
	 * Returns a fixed gain from the rate alone, ignoring stage: 0x90 gives 7.0, 0xA0 gives -7.0
	 * and any other rate gives 0.
	 */
	static public class OffsetCurve implements GainCurve {
		@Override
		public float gainAt(int stage, int rate) {
			if (rate == 0x90) {
				return 7.0f;
			} else if (rate == 0xA0) {
				return -7.0f;
			}
			return 0;
		}
	}
}
