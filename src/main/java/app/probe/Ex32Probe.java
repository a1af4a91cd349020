/*
 * Builds the configuration for an EX-32 probe from its serial string. The constructor derives a
 * display name and variant, then creates one channel whose scan preset carries fixed imaging
 * parameters and an ImageFrameProcessor. It then assembles the probe-level setting tree around
 * that channel. The channel list has to be filled before buildPipeline runs, because the tree
 * binds to the first channel's settings. createSession and createTransport hand out a new session
 * and a new connection on each call, and the session gets a freshly built setting tree plus a
 * reference back to this probe.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * EX-32 探头
 * @see Channel
 * @see SettingGroup
 */
public class Ex32Probe extends ProbeBase {

    /**
     * @param probeStr 探头序列字符串
     */
    public Ex32Probe(String probeStr) {
		// The text after the first space carries the parts used below. For "AB C-17" the index is
		// 2, the variant is 'C' and the display name is "EXP17". With no space the index is -1, so
		// the substring starts at position 2 and the variant is the first character. A string too
		// short for these offsets throws StringIndexOutOfBoundsException.
		int index = probeStr.indexOf(" ");
		this.displayName = "EXP" + probeStr.substring(index + 3);
		this.model = "EX-32";
		this.variant = probeStr.charAt(index + 1);
		this.name = probeStr;
		// The channel name joins the transport type, this probe's type name and the default
		// transport mode with dots; the preset name built from it appends ".default".
		Probe channel0 = this.buildProbeChannel(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." +
			TransportConfig.TransportMode.TRANS_DEFAULT.toString());
		this.probes = new ArrayList<Probe>();
		this.probes.add(channel0);

		// buildPipeline reads this.probes.get(0), so the channel list is filled first.
		this.settings = this.buildPipeline();
    }

    /**
     * Wraps one default preset in a live-pipeline node whose ChannelFilter child applies the
     * preset's own setting chain, and returns a Probe that holds both the resulting chain and the
     * preset.
     */
    private Probe buildProbeChannel(String channelStr) {
		ScanPreset preset0 = this.buildScanParams(channelStr + "." + ScanPreset.Preset.DEFAULT.toString());
		SettingGroup chain = preset0.chain;
		
		List<ScanPreset> presets = new ArrayList<ScanPreset>();
		presets.add(preset0);
		
		ResultNode livePipelineNode = new Properties.BuildInPaProperty(false, false, presets, false);
		
		ChannelFilter channelNode = new ChannelFilter();
		channelNode.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
		livePipelineNode.addChild(channelNode);
		
		SettingGroup pipelineChain = SettingGroup.of(livePipelineNode, null);
		Probe channel = new Probe(channelStr, pipelineChain, preset0);
		return channel;
    }

	/**
	 * Fills the base and adaptive parameter blocks, has PipelineConfig turn them into a named
	 * preset, and attaches the frame processor that handles this preset's frames.
	 */
	private ScanPreset buildScanParams(String presetStr) { 
		PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();
		params.fovDegrees = 60.0f;
		// π/3 is the same 60-degree field of view as fovDegrees, expressed in radians, so the two
		// must change together.
		params.fovRadians = (float) Math.PI / 3.0f;
		params.useDynamic = false; 
		
		params.lineSamples = 160;
		params.lineCount = 512;

		// 各档时钟频率 = adcFrequency / 对应分频系数
		params.frequencies[0] = 4.4444445e6f;
		params.frequencies[1] = 2.8571428e6f; 
		params.frequencies[2] = 2.5e6f;
		params.frequencies[3] = 2.2222222e6f;

		// Index i of frequencies, tableSizes, depthLimits and frameRates describes the same tier,
		// four tiers in all; the frequency falls as the depth limit rises.
		params.tableSizes[0] = 512; 
		params.tableSizes[1] = 512; 
		params.tableSizes[2] = 512;
		params.tableSizes[3] = 512;	

		params.depthLimits[0] = 90.0f;
		params.depthLimits[1] = 140.0f;
		params.depthLimits[2] = 160.0f;
		params.depthLimits[3] = 180.0f; 
		
		params.maxFrequency = 40.0f * 1000000;	

		params.frameRates[0] = 9;   
		params.frameRates[1] = 14;   
		params.frameRates[2] = 16;
		params.frameRates[3] = 18;

		TableBuilder table = new TableBuilder(5);
		// Only the first 256 entries of the built table are copied. build() must return at least
		// that many and params.tables must hold 256, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(table.build(), 0, params.tables, 0, 256); 

		PipelineConfig.AdaptiveParams laParams = new PipelineConfig.AdaptiveParams();

		// 自适应平滑 
		laParams.mode = 1;
		laParams.count = 1;
		// Only the first column of each of the four tier rows is set here.
		laParams.thresholds[0][0] = 20.0f;
		laParams.thresholds[1][0] = 40.0f;
		laParams.thresholds[2][0] = 60.0f;
		laParams.thresholds[3][0] = 80.0f;

		// 自适应均衡
		laParams.step = 1;
		laParams.limits[0][0] = 20.0f;
		laParams.limits[1][0] = 40.0f;
		laParams.limits[2][0] = 60.0f;
		laParams.limits[3][0] = 80.0f;

		laParams.rounds = 1;
		laParams.offsets[0] = 0;

		// 自适应灵敏度
		laParams.gain = 3.5f;
		laParams.decay = 5.0f;

		
	PipelineConfig generator = new PipelineConfig();
		generator.baseParams = params;
		generator.hasBaseParams = true;
		generator.adaptiveParams = laParams;
		generator.hasAdaptiveParams = true;

		ScanPreset preset = generator.build(presetStr);
		ImageFrameProcessor proc = new ImageFrameProcessor();

		// The mode table is sized from the 512 lines and 160 samples per line set above, so
		// changing lineCount or lineSamples also changes this table.
		proc.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);

		proc.outputSink = new ProbeCommandBuilder();

		proc.imageScaler = new Counter(0);

		preset.pipeline = proc;

		return preset;  
	}

    @Override
    public SettingGroup buildPipeline() {
		ResultNode tChannelNode = new Properties.TransducerProperty(false, false, this.probes, 0);
		TransportConfig channelFilter = new TransportConfig();
		tChannelNode.addChild(channelFilter);
		channelFilter.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

		Properties.LiveProperty bDataBase = new Properties.LiveProperty(true, true, false); 

		ChannelConfig.ModuleConfig dModule = new ChannelConfig.ModuleConfig(true, false, 
			DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.resolveAddress(this.name));

		return SettingGroup.of(dModule, bDataBase, tChannelNode);
    }

    @Override
    public DefaultSensor createSession(Source transducer) {
		ProbeSession imageRenderer = new ProbeSession(transducer);
		// Each session gets its own tree from a fresh buildPipeline call instead of sharing
		// this.settings.
		imageRenderer.setStore(SessionFactory.create(this.buildPipeline()));

		imageRenderer.pathResolver = new ProbeCommandBuilder();

		imageRenderer.setChannel(BuilderFactoryB.create());
		imageRenderer.state = this;

		return imageRenderer;
    }

    @Override
    public Source createTransport() {
	// A new connection object is returned on every call.
	return new SocketConnection3();
    }
}
