/*
 * Describes one wireless probe module. The constructor derives display fields from the name,
 * builds a single Probe through createLink and build, and stores it in probes. Only then does it
 * call buildPipeline to form the module's setting group. build assembles a ScanPreset from fixed
 * parameter sets plus a frame processor whose mode table and filters use two sample depths, 128
 * and 256. createSession gives each session a fresh setting tree from buildPipeline and a
 * LevelMapper gain curve, and createTransport pairs a new input source with a profile table.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class WifiModule extends ProbeBase {
	
	/**
	 * Expects a space in name followed by at least two characters, since the display suffix starts
	 * three characters after the space. For "Probe A-5C", index is 5, variant is 'A' and
	 * displayName becomes "WHP5C". With no space, index is -1, so the suffix starts at position 2
	 * and variant is the first character. A name too short for these offsets throws
	 * StringIndexOutOfBoundsException.
	 */
	public WifiModule(String name) 
	{
		int index = name.indexOf(" "); // Find " "
		displayName = "WHP" + name.substring(index + 3);
		displayName = displayName.toUpperCase();
		model = "SH-2CS";
		variant = name.charAt(index + 1); // The character after " "
		// rawName must be set before buildPipeline(), which normalizes it.
		this.name = name;
		
		// The link key joins the USB probe type, this module's type name and the default transport
		// mode with dots.
		Probe ch = createLink(
			ProbeType.PROBE_USB + "." + getTypeName() + 
			"." + TransportConfig.TransportMode.TRANS_DEFAULT + ""
		);
		// probes must be filled before buildPipeline(), which reads probes.get(0).
		probes = new ArrayList<>();
		probes.add(ch);
		
		settings = buildPipeline();
	}

	
	/**
	 * Returns a group of three parts in this order: the module config carrying the address
	 * resolved from name, a flag setting, and an observable node over the first probe. That node
	 * holds a TransportConfig bound to the probe's settings in default mode. Because it reads
	 * probes.get(0), it throws if probes is null or empty.
	 */
	@Override
	public SettingGroup buildPipeline() 
	{
		ResultNode settings = new ObservableStates.ObservableNode(false, false, probes, 0);
		TransportConfig cfg = new TransportConfig();
		settings.addChild(cfg);
		cfg.bind(
			probes.get(0).settings, 
			TransportConfig.TransportMode.TRANS_DEFAULT + ""
		);
		ObservableStates.FlagSetting flags = new ObservableStates.FlagSetting(true, true, false);
		return SettingGroup.of(
			new ChannelConfig.ModuleConfig(
				true, 
				false, 
				DeviceBase.WifiModule.WIFI_MODUAL_BM23 + "", 
				resolveAddress(name)
			), 
			flags,
			settings
		);
	}

	
	@Override
	public DefaultSensor createSession(Source settings) 
	{
		// Each session gets its own setting tree from a new buildPipeline() call rather than
		// sharing the settings field.
		ProbeSession session = new ProbeSession(settings);
		session.setStore(SessionFactory.create(buildPipeline()));
		
		// The session's channel config uses LevelMapper, so the gain it reports depends only on
		// the level code.
		SessionConfig config = BuilderFactory.create();
		GainCurve map = new LevelMapper();
		config.gainCurve = map;
		session.setChannel(config);
		
		session.state = this;
		
		return session;
	}
	
	
	/**
	 * Each call returns a new InputSource with a newly created ShProfileTable.
	 */
	@Override
	public Source createTransport() 
	{
		InputSource tuneState = new InputSource();
		tuneState.setTable(new ShProfileTable());
		return tuneState;
	}
	
	
	/**
	 * Builds the preset under modelName plus the default preset suffix and wraps that single
	 * preset in a BuildInPaProperty node. It adds a ChannelFilter bound to the preset's chain as
	 * that node's child. The returned Probe is named by modelName alone, not by the extended code.
	 */
	public Probe createLink(String modelName) 
	{
		String code = 
			modelName + "." + 
			ScanPreset.Preset.DEFAULT + "";
		ScanPreset.Preset.BUILD_IN_PA.toString();
				
		ScanPreset profile = build(code);
		SettingGroup profileSettings = profile.chain;
		List<ScanPreset> settingsList = new ArrayList<>();
		settingsList.add(profile);
		
		ResultNode source = new Properties.BuildInPaProperty(
			true, 
			false, 
			settingsList, 
			false
		);
		ChannelFilter channelFilter = new ChannelFilter();
		channelFilter.bind(profileSettings, ChannelFilter.ApplierMode.DEFAULT + "");
		source.addChild(channelFilter);
		
		SettingGroup settings = SettingGroup.of(source);
		
		return new Probe(modelName, settings, profile);
	}
	
	
	// Builds the scan parameter sets, the preset and its frame pipeline
	public ScanPreset build(String name) 
	{
		// The four-entry arrays are filled index by index. The rate loop further down reads all
		// four frequencies, so every slot must be set before it runs.
		PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
		base.enabled = true;
		base.lineCount = 512;
		base.lineSamples = 128;
		base.frequency = 19.2f;
		base.baseRate = 100000.0f;
		base.maxRate = 80000000.0f;
		base.frequencies[0] = 40000000.0f;
		base.frequencies[1] = 20000000.0f;
		base.frequencies[2] = 13333333.0f;
		base.frequencies[3] = 10000000.0f;
		base.steps[0] = 2;
		base.steps[1] = 4;
		base.steps[2] = 6;
		base.steps[3] = 8;
		base.depthLimits[0] = 10.0f;
		base.depthLimits[1] = 20.0f;
		base.depthLimits[2] = 30.0f;
		base.depthLimits[3] = 40.0f;
		base.tableSizes[0] = 502;
		base.tableSizes[1] = 502;
		base.tableSizes[2] = 502;
		base.tableSizes[3] = 502;
		base.maxAngle = AngleUtils.toAngle(19.2f);
		base.tables = new TableBuilder(5).build();
		
		PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
		adaptive.mode = 0;
		adaptive.levelSet = 1;
		adaptive.levelSetAlt = 1;
		adaptive.gainTable[0][0] = 3.0f;
		adaptive.gainTable[1][0] = 6.0f;
		adaptive.gainTable[2][0] = 12.0f;
		adaptive.gainTable[3][0] = 20.0f;
		adaptive.gainTableAlt[0][0] = 3.0f;
		adaptive.gainTableAlt[1][0] = 6.0f;
		adaptive.gainTableAlt[2][0] = 12.0f;
		adaptive.gainTableAlt[3][0] = 20.0f;
		adaptive.attack = 16.0f;
		adaptive.decay = 20.0f;
		adaptive.window = 3;
		adaptive.offsets[0] = 0;
		adaptive.offsets[1] = 7;
		adaptive.offsets[2] = -7;
		
		PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
		timing.mode = 0;
		timing.gainCount = 4;
		timing.offsets[0] = 0;
		timing.offsets[1] = 7;
		timing.offsets[2] = 12;
		timing.offsets[3] = -7;
		timing.offsets[4] = -12;
		timing.frequencies[0] = 1250;
		timing.frequencies[1] = 2000;
		timing.frequencies[2] = 3200;
		timing.frequencies[3] = 4000;
		timing.frequencies[4] = 2500;
		timing.frequencies[5] = 4000;
		timing.frequencies[6] = 6400;
		timing.frequencies[7] = 8000;
		timing.masks[0] = 255;
		timing.masks[1] = 128;
		timing.masks[2] = 64;
		timing.limit = 8;
		timing.scale = 10.0f;
		timing.passes = 5;
		timing.offsetsAlt[0] = 0;
		timing.offsetsAlt[1] = 7;
		timing.offsetsAlt[2] = 12;
		timing.offsetsAlt[3] = -7;
		timing.offsetsAlt[4] = -12;
		timing.order = 3;
		timing.gains[0] = 3.0f;
		timing.gains[1] = 6.0f;
		timing.gains[2] = 12.0f;
		timing.gains[3] = 20.0f;
		timing.gainsAlt[0] = 3.0f;
		timing.gainsAlt[1] = 6.0f;
		timing.gainsAlt[2] = 12.0f;
		timing.gainsAlt[3] = 20.0f;
		timing.minDepth = 10;
		timing.blockSize = 16;
		// Derived from base.lineCount, so 512 gives 256.
		timing.halfWidth = base.lineCount / 2;
		timing.stride = 16;
		timing.stepCount = 8;
		timing.bufferSize = 64;
		timing.lanes = 4;
		timing.rates[0] = 1000;
		timing.rates[1] = 1600;
		timing.rates[2] = 2500;
		timing.rates[3] = 4000;
		timing.threshold = 10.0f;
		timing.radius = 16;
		timing.levelCount = 5;
		timing.repeat = 4;
		timing.enabledA = true;
		timing.enabledB = true;
		
		PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
		buffer.lineSamples = 256;
		buffer.chunk = 128;
		buffer.pad = 32;
		
		buffer.capacity = 128;
		buffer.padAlt = 32;
		
		// Each hasXParams flag is set alongside its params object. The preset returned by
		// builder.build(name) carries the setting chain read just below.
		PipelineConfig builder = new PipelineConfig();
		builder.baseParams = base;
		builder.adaptiveParams = adaptive;
		builder.timingParams = timing;
		builder.sampleParams = buffer;
		builder.hasBaseParams = true;
		builder.hasAdaptiveParams = true;
		builder.hasTimingParams = true;
		builder.hasSampleParams = true;
		ScanPreset profile = builder.build(name);
		
		// The compound step is optional. When the chain has a COMPOUND setting with a next node,
		// that node is cast to CompoundSetting and its second enable flag is set. Otherwise
		// nothing changes, and a next node of another type would throw ClassCastException.
		ResultNode compound = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND + "");
		if(compound != null && compound.getNext() != null)
		{
			((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
		}
		
		ImageFrameProcessor pipeline = new FrameProcessor2();
		ModeTable mapBuilder = new ModeTable();
		// B and BM frames use depth 256, matching buffer.lineSamples used by the edges filter. The other
		// modes use base.lineSamples (128), matching the center filter.
		mapBuilder.put(DeviceBase.ImageMode.MODE_B + "", base.lineCount, 256, 0);
		mapBuilder.put(DeviceBase.ImageMode.MODE_BM + "", base.lineCount, 256, 0);
		mapBuilder.put(DeviceBase.ImageMode.MODE_BC + "", base.lineCount, base.lineSamples, 32);
		mapBuilder.put(DeviceBase.ImageMode.MODE_BP + "", base.lineCount, base.lineSamples, 32);
		mapBuilder.put(DeviceBase.ImageMode.MODE_BD + "", base.lineCount, base.lineSamples, 32);
		
		pipeline.mapBuilder = mapBuilder;
		// One ColorFlowFilter instance feeds both the session info stage and the layout cache, so
		// both share its mode, weight and threshold settings.
		ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
		colorFlowFilter.mode = 2;
		colorFlowFilter.averageWeight = 2;
		colorFlowFilter.setThreshold(false, -1);
		colorFlowFilter.bypassFilter = false;
		pipeline.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
		pipeline.layoutCache = ResponseProcessor.of(colorFlowFilter);
		pipeline.rendererState = new SectorCodec();
		pipeline.outputSink = new FrameReader();
		
		pipeline.imageScaler = new Counter(1);
		
		Aggregator aggregator = new Aggregator();
		// One ratio per entry of base.frequencies, so rates must hold at least four values. For example,
		// 770000 / 40000000 = 0.01925 and 770000 / 10000000 = 0.077.
		float[] rateRatios = new float[4];
		for (int i = 0; i < 4; i++)
		{
			rateRatios[i] = (float) (770000.0 / base.frequencies[i]);
		}
		
		MultiChannelFilter center = new MultiChannelFilter(
			base.lineSamples, 
			base.lineCount, 
			base.baseRate, 
			base.maxAngle, 
			7.0f, 
			rateRatios, 
			0.4f
		);
		
		// Same as center, except the depth is buffer.lineSamples (256) instead of base.lineSamples (128).
		MultiChannelFilter edges = new MultiChannelFilter(
			buffer.lineSamples, 
			base.lineCount, 
			base.baseRate, 
			base.maxAngle, 
			7.0f, 
			rateRatios, 
			0.4f
		);
		
		// B and BM are registered to the 256-depth edges filter, with center set as the default.
		// This mirrors the mode table, where B and BM use depth 256 and the other modes use 128.
		aggregator.setDefault(center);
		aggregator.put(edges, DeviceBase.ImageMode.MODE_B + "");
		aggregator.put(edges, DeviceBase.ImageMode.MODE_BM + "");
		pipeline.compoundSteer = aggregator;
		profile.pipeline = pipeline;
		
		return profile;
	}
	
	
	/**
	 * Passes every call straight to the base filterBytes, giving the pipeline's output sink a
	 * concrete subclass with unchanged behavior.
	 */
	public static class FrameReader extends ByteFilterBase
	{
		@Override
		public byte[] filterBytes(ProbeSession session, int index)
		{
			return super.filterBytes(session, index);
		}
	}
	
	
	/**
	 * Ignores mode and maps level codes directly: 0x81 gives 7.0, 0x83 gives -7.0, and any other
	 * level, such as 0x82, gives 0.
	 */
	public static class LevelMapper implements GainCurve
	{
		@Override
		public float gainAt(int mode, int level) 
		{
			if(level == 0x81)
			{
				return 7.0f;
			}
			else
			if(level == 0x83)
			{
				return -7.0f;
			}
			return 0;
		}
	}
}
