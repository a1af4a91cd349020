package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class AspDevice extends ProbeBase {
    public AspDevice(String str) {
        // The raw displayName must contain a space followed by at least two characters. The character
        // right after the space becomes the variant, and the text from two past it is appended to
        // the prefix. For "X A-12" the space is at 1, so the variant is 'A' and the displayName is
        // "ASP12". With no space, indexOf gives -1, so the variant is the first character and the
        // displayName takes the text from index 2.
        int iIndexOf = str.indexOf(" ");
        this.displayName = "ASP" + str.substring(iIndexOf + 3);
        this.model = "AS200";
        this.variant = str.charAt(iIndexOf + 1);
        this.name = str;
        String strValueOf = String.valueOf(ProbeBase.ProbeType.PROBE_WIFI.toString());
        // openSession does not read this.probes, so it can run before the list exists.
        // buildPipeline reads probes.get(0), so it must come after the add.
        Probe probeOpenSession = openSession(strValueOf + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probeOpenSession);
        this.settings = buildPipeline();
    }

    private ScanPreset createChannelConfig(String str) {
        PipelineConfig pipelineConfig = new PipelineConfig();
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        baseParams.pulseRate = 60.0f;
        // 1.0471976 radians is 60 degrees.
        baseParams.angleRad = 1.0471976f;
        baseParams.invert = false;
        baseParams.lineSamples = 160;
        baseParams.lineCount = 512;
        float[] fArr = baseParams.frequencies;
        // Each clock rate is maxFrequency divided by the matching tap count: 4.0E7 / 9 =
        // 4.4444445E6, and likewise for 14, 16 and 18. Change these arrays together.
        fArr[0] = 4.4444445E6f;
        fArr[1] = 2.8571428E6f;
        fArr[2] = 2500000.0f;
        fArr[3] = 2.2222222E6f;
        int[] iArr2 = baseParams.tableSizes;
        iArr2[0] = 512;
        iArr2[1] = 512;
        iArr2[2] = 512;
        iArr2[3] = 512;
        float[] fArr2 = baseParams.depthLimits;
        fArr2[0] = 90.0f;
        fArr2[1] = 140.0f;
        fArr2[2] = 160.0f;
        fArr2[3] = 180.0f;
        baseParams.maxFrequency = 4.0E7f;
        int[] iArr3 = baseParams.tapCounts;
        iArr3[0] = 9;
        iArr3[1] = 14;
        iArr3[2] = 16;
        iArr3[3] = 18;
        // This copies into the existing table array instead of replacing it. Both the built table
        // and baseParams.table must hold at least 256 entries, or arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0, baseParams.tables, 0, 256);
        adaptiveParams.gainMode = 1;
        adaptiveParams.levelCount = 1;
        float[][] fArr3 = adaptiveParams.gainLevels;
        fArr3[0][0] = 20.0f;
        fArr3[1][0] = 40.0f;
        fArr3[2][0] = 60.0f;
        fArr3[3][0] = 80.0f;
        adaptiveParams.smoothing = 1;
        float[][] fArr4 = adaptiveParams.thresholdLevels;
        fArr4[0][0] = 20.0f;
        fArr4[1][0] = 40.0f;
        fArr4[2][0] = 60.0f;
        fArr4[3][0] = 80.0f;
        adaptiveParams.steps = 1;
        int[] iArr5 = adaptiveParams.offsets;
        iArr5[0] = 0;
        adaptiveParams.attack = 3.5f;
        adaptiveParams.release = 5.0f;
        pipelineConfig.baseParams = baseParams;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveParams;
        pipelineConfig.hasAdaptiveParams = true;
        ScanPreset scanPresetBuild = pipelineConfig.build(str);
        ImageFrameProcessor imageFrameProcessor = new ImageFrameProcessor();
        // The map is sized from sampleCount and lineCount (512 by 160), so it must be built after
        // those are set.
        imageFrameProcessor.mapBuilder = ModeTable.create(baseParams.lineCount, baseParams.lineSamples, 32);
        imageFrameProcessor.outputSink = new ProbeCommandBuilder();
        imageFrameProcessor.imageScaler = new Counter(0);
        scanPresetBuild.pipeline = imageFrameProcessor;
        return scanPresetBuild;
    }

    private Probe openSession(String str) {
        ScanPreset scanPresetCreateChannelConfig = createChannelConfig(str + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup settingGroup = scanPresetCreateChannelConfig.chain;
        List<ScanPreset> arrayList = new ArrayList<>();
        arrayList.add(scanPresetCreateChannelConfig);
        ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, arrayList, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(settingGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        buildInPaProperty.addChild(channelFilter);
        return new Probe(str, SettingGroup.of(buildInPaProperty, null), scanPresetCreateChannelConfig);
    }

    @Override // app.probe.ProbeBase
    public DefaultSensor createSession(Source source) {
        ProbeSession settings = new ProbeSession(source);
        // Each connection gets a newly built setting group from the current probes instead of
        // reusing this.settings.
        settings.setStore(SessionFactory.create(buildPipeline()));
        settings.pathResolver = new ProbeCommandBuilder();
        settings.setChannel(BuilderFactoryB.create());
        settings.state = this;
        return settings;
    }

    @Override // app.probe.ProbeBase
    public SettingGroup buildPipeline() {
        ResultNode transducerProperty = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        transducerProperty.addChild(transportConfig);
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.resolveAddress(this.name)), liveProperty, transducerProperty);
    }

    @Override // app.probe.ProbeBase
    public Source createTransport() {
        return new SocketConnection3();
    }
}
