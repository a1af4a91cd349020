/*
 * Builds the configuration for one USB probe type and hands out per-connection sessions. The
 * constructor parses the device name, then openSession calls createChannelConfig to assemble a
 * single scan preset with its frame-processing pipeline and wraps it in a Probe. That Probe
 * becomes the only entry in probes, which buildPipeline reads through probes.get(0), so
 * openSession has to run and the add has to happen before the first buildPipeline call. Later,
 * createSession builds a new setting group for each connection and attaches a ChannelBoostTable
 * gain curve, and createTransport supplies an InputSource with its profile table.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class WhpDevice2 extends ProbeBase {
    public WhpDevice2(String str) {
        int iIndexOf = str.indexOf(" ");
        // Unlike the variant, the display name is upper-cased: for "x b-ab" the space is at 1, the
        // variant is 'b' and the display name is "WHPAB".
        this.displayName = ("WHP" + str.substring(iIndexOf + 3)).toUpperCase();
        this.model = "SH-2S";
        this.variant = str.charAt(iIndexOf + 1);
        this.name = str;
        String strValueOf = String.valueOf(ProbeBase.ProbeType.PROBE_USB.toString());
        Probe probeOpenSession = openSession(strValueOf + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probeOpenSession);
        this.settings = buildPipeline();
    }

    @Override // app.probe.ProbeBase
    public DefaultSensor createSession(Source source) {
        ProbeSession session = new ProbeSession(source);
        // Each session gets its own setting group from buildPipeline, so changes made in one
        // session's store do not go through this.settings.
        session.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig session2 = BuilderFactory.create();
        // The gain curve is set on the channel config before setChannel, so the session gets it
        // already attached.
        session2.gainCurve = new ChannelBoostTable();
        session.setChannel(session2);
        session.state = this;
        return session;
    }

    public ScanPreset createChannelConfig(String str) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        baseParams.pulseRate = 100000.0f;
        baseParams.angleRad = AngleUtils.toAngle(19.2f);
        baseParams.invert = true;
        baseParams.scale = 19.2f;
        baseParams.lineSamples = 128;
        baseParams.lineCount = 512;
        float[] fArr = baseParams.frequencies;
        // The four frequencies are 4.0E7 divided by 1, 2, 3 and 4, and maxFrequency is twice the
        // first one.
        fArr[0] = 4.0E7f;
        fArr[1] = 2.0E7f;
        fArr[2] = 1.3333333E7f;
        fArr[3] = 1.0E7f;
        int[] iArr2 = baseParams.tableSizes;
        iArr2[0] = 502;
        iArr2[1] = 502;
        iArr2[2] = 502;
        iArr2[3] = 502;
        float[] fArr2 = baseParams.depthLimits;
        fArr2[0] = 10.0f;
        fArr2[1] = 20.0f;
        fArr2[2] = 30.0f;
        fArr2[3] = 40.0f;
        baseParams.maxFrequency = 8.0E7f;
        int[] iArr3 = baseParams.tapCounts;
        iArr3[0] = 2;
        iArr3[1] = 4;
        iArr3[2] = 6;
        iArr3[3] = 8;
        // The array returned by TableBuilder replaces the tables reference outright instead of
        // being copied into the existing array.
        baseParams.tables = new TableBuilder(5).build();
        adaptiveParams.gainMode = 0;
        adaptiveParams.levelCount = 1;
        float[][] fArr3 = adaptiveParams.gainLevels;
        fArr3[0][0] = 3.0f;
        fArr3[1][0] = 6.0f;
        fArr3[2][0] = 12.0f;
        fArr3[3][0] = 20.0f;
        adaptiveParams.smoothing = 1;
        float[][] fArr4 = adaptiveParams.thresholdLevels;
        fArr4[0][0] = 3.0f;
        fArr4[1][0] = 6.0f;
        fArr4[2][0] = 12.0f;
        fArr4[3][0] = 20.0f;
        adaptiveParams.attack = 16.0f;
        adaptiveParams.release = 20.0f;
        // steps matches the three offsets written just below: 0, 7 and -7.
        adaptiveParams.steps = 3;
        int[] iArr5 = adaptiveParams.offsets;
        iArr5[0] = 0;
        iArr5[1] = 7;
        iArr5[2] = -7;
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.mode = 0;
        timingParams.count = 4;
        float[] fArr5 = timingParams.delays;
        fArr5[0] = 3.0f;
        fArr5[1] = 6.0f;
        fArr5[2] = 12.0f;
        fArr5[3] = 20.0f;
        timingParams.windowA = 10;
        timingParams.windowB = 16;
        // With lineCount 512 this gives 256.
        timingParams.halfSamples = baseParams.lineCount / 2;
        timingParams.windowC = 16;
        timingParams.windowD = 64;
        timingParams.stride = 4;
        int[] iArr6 = timingParams.frequencies;
        iArr6[0] = 1000;
        iArr6[1] = 1600;
        iArr6[2] = 2500;
        iArr6[3] = 4000;
        timingParams.gain = 10.0f;
        timingParams.windowE = 16;
        // order is 5, and exactly five offsets (0, 7, 12, -7, -12) are filled in next.
        timingParams.order = 5;
        int[] iArr7 = timingParams.offsets;
        iArr7[0] = 0;
        iArr7[1] = 7;
        iArr7[2] = 12;
        iArr7[3] = -7;
        iArr7[4] = -12;
        timingParams.repeat = 4;
        float[] fArr6 = timingParams.weights;
        fArr6[0] = 3.0f;
        fArr6[1] = 6.0f;
        fArr6[2] = 12.0f;
        fArr6[3] = 20.0f;
        timingParams.limit = 8;
        int[] iArr8 = timingParams.bands;
        iArr8[0] = 1250;
        iArr8[1] = 2000;
        iArr8[2] = 3200;
        iArr8[3] = 4000;
        iArr8[4] = 2500;
        iArr8[5] = 4000;
        iArr8[6] = 6400;
        iArr8[7] = 8000;
        // bandCount agrees with the eight band values above, and sweepCount below agrees with its
        // five sweep offsets.
        timingParams.bandCount = 8;
        timingParams.scale = 10.0f;
        timingParams.sweepCount = 5;
        int[] iArr9 = timingParams.sweepOffsets;
        iArr9[0] = 0;
        iArr9[1] = 7;
        iArr9[2] = 12;
        iArr9[3] = -7;
        iArr9[4] = -12;
        timingParams.sweepOrder = 3;
        int[] iArr10 = timingParams.masks;
        iArr10[0] = 255;
        iArr10[1] = 128;
        iArr10[2] = 64;
        timingParams.enabledA = true;
        timingParams.enabledB = true;
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 256;
        bufferParams.width = 128;
        bufferParams.stepSize = 32;
        bufferParams.lineWidth = 128;
        bufferParams.lineStep = 32;
        PipelineConfig channelBuilderAlt = new PipelineConfig();
        channelBuilderAlt.baseParams = baseParams;
        channelBuilderAlt.hasBaseParams = true;
        channelBuilderAlt.adaptiveParams = adaptiveParams;
        channelBuilderAlt.hasAdaptiveParams = true;
        channelBuilderAlt.timingParams = timingParams;
        channelBuilderAlt.hasTimingParams = true;
        channelBuilderAlt.sampleParams = bufferParams;
        channelBuilderAlt.hasSampleParams = true;
        // All four parameter groups are marked present, so build receives base, adaptive, timing
        // and sample settings.
        ScanPreset scanPresetBuild = channelBuilderAlt.build(str);
        // When the preset has no compound setting, or that setting has no next node, the enable
        // step is skipped and no exception is raised.
        ResultNode compoundSetting = scanPresetBuild.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (compoundSetting != null && compoundSetting.getNext() != null) {
            ((ImagingSettings.CompoundSetting) compoundSetting.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor frameProcessor2 = new FrameProcessor2();
        ModeTable modeTable = new ModeTable();
        // B and BM use 256 lines, the same figure as bufferParams.lineSamples used for their steer
        // filter below. The other modes use lineCount (128) with 32.
        modeTable.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        frameProcessor2.mapBuilder = modeTable;
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.mode = 2;
        colorFlowFilter.averageWeight = 2;
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.bypassFilter = false;
        // The same ColorFlowFilter instance is shared by the session info and the layout cache, so
        // a change to its fields reaches both.
        frameProcessor2.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        frameProcessor2.layoutCache = ResponseProcessor.of(colorFlowFilter);
        frameProcessor2.rendererState = new SectorCodec();
        frameProcessor2.outputSink = new FrameDecoder();
        frameProcessor2.imageScaler = new Counter(1);
        Aggregator s2CompoundSteer = new Aggregator();
        float[] fArr7 = new float[4];
        float f2 = 0.4f;
        double d = 7.0d;
        float f3 = baseParams.pulseRate;
        float f4 = baseParams.angleRad;
        // Each value is 770000 divided by the matching frequency: 0.01925, 0.0385, about 0.05775
        // and 0.077 for the four entries.
        for (int i = 0; i < 4; i++) {
            fArr7[i] = (float) (770000.0d / baseParams.frequencies[i]);
        }
        // The default steer covers lineCount (128) lines. B and BM get a second instance built
        // with bufferParams.lineSamples (256), and both modes share that one instance.
        MultiChannelFilter s2_2d = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, f3, f4, (float) d, fArr7, f2);
        // The two filters differ only in their first argument: baseParams.lineSamples (128) for
        // the default one and bufferParams.lineSamples (256) for this one.
        MultiChannelFilter s2_2d2 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount, f3, f4, (float) d, fArr7, f2);
        // Modes that have no entry of their own, such as BC, BP and BD, fall back to the default
        // filter.
        s2CompoundSteer.setDefault(s2_2d);
        s2CompoundSteer.put(s2_2d2, DeviceBase.ImageMode.MODE_B.toString());
        s2CompoundSteer.put(s2_2d2, DeviceBase.ImageMode.MODE_BM.toString());
        frameProcessor2.compoundSteer = s2CompoundSteer;
        scanPresetBuild.pipeline = frameProcessor2;
        return scanPresetBuild;
    }

    @Override // app.probe.ProbeBase
    public Source createTransport() {
        // The transport is a new InputSource with a new profile table on every call, so
        // connections do not share one.
        InputSource n4Source = new InputSource();
        n4Source.setTable(new ShProfileTable());
        return n4Source;
    }

    @Override // app.probe.ProbeBase
    public SettingGroup buildPipeline() {
        // Precondition: probes must already hold at least one Probe, because its first entry's
        // settings are bound to the transport config.
        ResultNode observableNode = new ObservableStates.ObservableNode(false, false, this.probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        observableNode.addChild(transportConfig);
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ObservableStates.FlagSetting flagSetting = new ObservableStates.FlagSetting(true, true, false);
        // The module config carries the address that resolveAddress derives from the full raw
        // name, not from displayName.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name)), flagSetting, observableNode);
    }

    /**
     * Wraps the default preset in a single-element list for the BuildInPa property and binds a
     * ChannelFilter to that preset's chain in DEFAULT mode. It does not read probes, so the
     * constructor can call it before the list exists.
     */
    public Probe openSession(String str) {
        String strValueOf = String.valueOf(ScanPreset.Preset.BUILD_IN_PA.toString());
        ScanPreset scanPresetCreateChannelConfig = createChannelConfig(str + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup str2 = scanPresetCreateChannelConfig.chain;
        List<ScanPreset> arrayList = new ArrayList<>();
        arrayList.add(scanPresetCreateChannelConfig);
        ResultNode buildInPaProperty = new Properties.BuildInPaProperty(true, false, arrayList, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(str2, ChannelFilter.ApplierMode.DEFAULT.toString());
        buildInPaProperty.addChild(channelFilter);
        return new Probe(str, SettingGroup.of(buildInPaProperty), scanPresetCreateChannelConfig);
    }

    /**
     * Adds no behaviour of its own: every call is passed straight to ByteFilterBase.
     */
    public static class FrameDecoder extends ByteFilterBase {
        @Override // app.probe.ByteFilterBase
        public byte[] filterBytes(ProbeSession session, int i) {
            return super.filterBytes(session, i);
        }
    }

    public static class ChannelBoostTable implements GainCurve {
        @Override // app.probe.GainCurve
        public float gainAt(int i, int i2) {
            // The first argument is ignored. Only the second selects the gain, so gainAt(0, 129)
            // is 7, gainAt(5, 131) is -7 and gainAt(0, 130) is 0.
            if (i2 == 129) {
                return 7.0f;
            }
            return i2 == 131 ? -7.0f : 0.0f;
        }
    }
}
