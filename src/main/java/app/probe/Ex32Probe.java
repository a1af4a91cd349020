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
		// The revision is the character right after the first space, and the code is "EXP" plus
		// everything from three characters past it. "P1 A-0042" gives revision 'A' and code
		// "EXP0042". With no space the index is -1, so these read from positions 0 and 2.
		int index = probeStr.indexOf(" ");
		this.code = "EXP" + probeStr.substring(index + 3);
		this.model = "EX-32";
		this.revision = probeStr.charAt(index + 1);
		this.probeString = probeStr;
		Probe channel0 = this.buildProbeChannel(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." +
			TransportConfig.TransportMode.TRANS_DEFAULT.toString());
		this.channels = new ArrayList<Probe>();
		this.channels.add(channel0);

		// createPipeline reads this.channels.get(0), so the channel list is filled first.
		this.settings = this.createPipeline();
    }

    private Probe buildProbeChannel(String channelStr) {
		ScanPreset preset0 = this.buildScanParams(channelStr + "." + ScanPreset.Preset.DEFAULT.toString());
		SettingGroup chain = preset0.chain;
		
		List<ScanPreset> presets = new ArrayList<ScanPreset>();
		presets.add(preset0);
		
		// Only the DEFAULT preset is built; its key is the channel key plus ".default".
		ResultNode livePipelineNode = new Properties.BuildInPaProperty(false, false, presets, false);
		
		ChannelFilter channelNode = new ChannelFilter();
		channelNode.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
		livePipelineNode.addChild(channelNode);
		
		SettingGroup pipelineChain = SettingGroup.of(livePipelineNode, null);
		Probe channel = new Probe(channelStr, pipelineChain, preset0);
		return channel;
    }

	private ScanPreset buildScanParams(String presetStr) { 
		ProfileGenerator1.BaseParams params = new ProfileGenerator1.BaseParams();
		params.angle = 60.0f;
		// π/3 is the same 60 degrees as angle; keep the two in step.
		params.angleRadians = (float) Math.PI / 3.0f;
		params.reversed = false; 
		
		params.lineCount = 160;
		params.sampleCount = 512;

		// 各档时钟频率 = adcFrequency / 对应分频系数
		params.clockFrequencies[0] = 4.4444445e6f;
		params.clockFrequencies[1] = 2.8571428e6f; 
		params.clockFrequencies[2] = 2.5e6f;
		params.clockFrequencies[3] = 2.2222222e6f;

		params.sampleCounts[0] = 512; 
		params.sampleCounts[1] = 512; 
		params.sampleCounts[2] = 512;
		params.sampleCounts[3] = 512;	

		params.depths[0] = 90.0f;
		params.depths[1] = 140.0f;
		params.depths[2] = 160.0f;
		params.depths[3] = 180.0f; 
		
		params.adcFrequency = 40.0f * 1000000;	

		// Each divider matches a clock frequency above: 40 MHz / 9 ≈ 4.444 MHz, / 14 ≈ 2.857 MHz,
		// / 16 = 2.5 MHz, / 18 ≈ 2.222 MHz.
		params.clockDividers[0] = 9;   
		params.clockDividers[1] = 14;   
		params.clockDividers[2] = 16;
		params.clockDividers[3] = 18;

		ScaleTableGenerator table = new ScaleTableGenerator(5);
		// Exactly 256 entries are copied, so both arrays must hold at least that many.
		System.arraycopy(table.getTable(), 0, params.gainTable, 0, 256); 

		ProfileGenerator1.AdaptiveParams laParams = new ProfileGenerator1.AdaptiveParams();

		// 自适应平滑 
		laParams.smoothPolarity = 1;
		laParams.gainPointNumber = 1;
		laParams.smoothFrequencies[0][0] = 20.0f;
		laParams.smoothFrequencies[1][0] = 40.0f;
		laParams.smoothFrequencies[2][0] = 60.0f;
		laParams.smoothFrequencies[3][0] = 80.0f;

		// 自适应均衡
		laParams.equalizePolarity = 1;
		laParams.equalizeFrequencies[0][0] = 20.0f;
		laParams.equalizeFrequencies[1][0] = 40.0f;
		laParams.equalizeFrequencies[2][0] = 60.0f;
		laParams.equalizeFrequencies[3][0] = 80.0f;

		laParams.lineAverage = 1;
		laParams.scaleIndices[0] = 0;

		// 自适应灵敏度
		laParams.sensitivity = 3.5f;
		laParams.sensitivityMul = 5.0f;

		
	ProfileGenerator1 generator = new ProfileGenerator1();
		generator.baseParams = params;
		generator.syncDelay = true;
		generator.adaptiveParams = laParams;
		generator.realImage = true;

		ScanPreset preset = generator.generate(presetStr);
		ImageFrameProcessor proc = new ImageFrameProcessor();

		// The parser is sized from the same 512 samples and 160 lines used for the preset.
		proc.mapBuilder = ModeTable.create(params.sampleCount, params.lineCount, 32);

		proc.outputSink = new ProbeCommandBuilder();

		proc.imageScaler = new Counter(0);

		preset.pipeline = proc;

		return preset;  
	}

    @Override
    public SettingGroup createPipeline() {
		ResultNode tChannelNode = new Properties.TransducerProperty(false, false, this.channels, 0);
		TransportConfig channelFilter = new TransportConfig();
		tChannelNode.addChild(channelFilter);
		channelFilter.bind(this.channels.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

		Properties.LiveProperty bDataBase = new Properties.LiveProperty(true, true, false); 

		ChannelConfig.ModuleConfig dModule = new ChannelConfig.ModuleConfig(true, false, 
			DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.toModuleId(this.probeString));

		return SettingGroup.of(dModule, bDataBase, tChannelNode);
    }

    @Override
    public DefaultSensor createRenderer(Source transducer) {
		ProbeSession imageRenderer = new ProbeSession(transducer);
		// This builds a new SettingGroup on each call, apart from this.settings.
		imageRenderer.setStore(SessionFactory.create(this.createPipeline()));

		imageRenderer.commandBuilder = new ProbeCommandBuilder();

		imageRenderer.setChannel(new ConfigOptions());
		imageRenderer.attachProbe(this);

		return imageRenderer;
    }

    @Override
    public Source createTransport() {
	return new SocketConnection3();
    }
}
