/*
 * Describes a Wi-Fi probe as a tree of settings built from hand-filled configuration blocks. The
 * constructor parses the address and builds two Probe entries: a dual-preset one keyed by TRANS_A
 * and a single-preset one keyed by TRANS_B. Each preset is built by filling PipelineConfig blocks,
 * building them under a dotted key and attaching an ImageFrameProcessor. buildPipeline then binds
 * both probes under one TransportConfig, with a module node and a live node beside it.
 * buildPipeline depends on probes and address already being set. createSession builds a new
 * settings tree for every session and adds the OffsetTable gain curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class WifiProbeNetwork extends ProbeBase {

    public WifiProbeNetwork(String address) {

        // The address must contain a space followed by at least two more characters. For example,
        // "AB C1234" has its space at 2, so offset is 5, variant is 'C' and the suffix is "234". If
        // there is no space, indexOf gives -1 and offset becomes 2. A string shorter than offset
        // throws StringIndexOutOfBoundsException.
        int offset = 3 + address.indexOf(" ");
        this.displayName = "E82" + address.substring(offset);
        this.model = "E8200";
        this.variant = address.charAt(offset - 2);
        this.address = address;

        ProbeType probeType = ProbeType.PROBE_WIFI;

        // Both keys have the form probeType.typeName.mode, joined with dots, and differ only in
        // the transport mode name. buildPipeline binds probe 0 under TRANS_A and probe 1 under
        // TRANS_B, which matches these keys only while the adds below keep this order.
        String dualKey = probeType.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();

        String singleKey = probeType.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();

        Probe dualProbe = buildDualChannel(dualKey);

        Probe singleProbe = buildSingleChannel(singleKey);

        this.probes = new ArrayList<>();

        this.probes.add(dualProbe);
        this.probes.add(singleProbe);

        // This must run after probes and address are set, because buildPipeline reads both.
        this.settings = buildPipeline();
    }

    /**
     * Builds the DEFAULT preset of the dual probe. The four base-parameter arrays are filled in
     * parallel, so index i of frequencies, tableSizes, depthLimits and steps belong together. The
     * AdaptiveParams and TimingParams values are likewise set for four entries.
     */
    private ScanPreset buildDefaultProfile(String key) {

        PipelineConfig.BaseParams pA = new PipelineConfig.BaseParams();
        pA.rangeLimit = 60;
        pA.angleStep = 1.0471976f;
        pA.flipEnabled = false;
        pA.lineSamples = 128;
        pA.lineCount = 512;
        pA.frequencies[0] = 4.4444445E06f;
        pA.frequencies[1] = 2.5E06f;
        pA.frequencies[2] = 1.8181819E06f;
        pA.frequencies[3] = 1.2903226E06f;
        pA.tableSizes[0] = 512;
        pA.tableSizes[1] = 512;
        pA.tableSizes[2] = 512;
        pA.tableSizes[3] = 512;
        pA.depthLimits[0] = 90;
        pA.depthLimits[1] = 160;
        pA.depthLimits[2] = 220;
        pA.depthLimits[3] = 305;
        // The literal 4_0000000f is 40,000,000; the underscore has no effect on the value.
        pA.gain = 4_0000000f;
        pA.steps[0] = 9;
        pA.steps[1] = 16;
        pA.steps[2] = 22;
        pA.steps[3] = 31;
        TableBuilder builder = new TableBuilder(5);
        // Copies the first 256 entries of the built table into pA.tables. If either array holds
        // fewer than 256 elements, System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(builder.build(), 0, pA.tables, 0, 256);

        // 配置: AdaptiveParams
        PipelineConfig.AdaptiveParams pC = new PipelineConfig.AdaptiveParams();
        pC.baseMode = 1;
        // stepCount 1 matches the single threshold column filled per row below, and limit 1
        // matches the single offset entry.
        pC.stepCount = 1;
        pC.thresholds[0][0] = 40f;
        pC.thresholds[1][0] = 60f;
        pC.thresholds[2][0] = 80f;
        pC.thresholds[3][0] = 100f;
        pC.refMode = 1;
        pC.refThresholds[0][0] = 40f;
        pC.refThresholds[1][0] = 60f;
        pC.refThresholds[2][0] = 80f;
        pC.refThresholds[3][0] = 100f;
        pC.limit = 1;
        pC.offsets[0] = 0;
        pC.minGain = 3.2f;
        pC.maxGain = 5.0f;

        // 配置: TimingParams
        PipelineConfig.TimingParams pD = new PipelineConfig.TimingParams();
        pD.order = 1;
        pD.passes = 4;
        pD.levels[0] = 40f;
        pD.levels[1] = 60f;
        pD.levels[2] = 80f;
        pD.levels[3] = 100f;
        pD.windowA = 20;
        pD.windowB = 16;
        // Integer division truncates: (512 * 2) / 5 = 1024 / 5 = 204.
        pD.historyLen = (pA.lineCount * 2) / 5;
        pD.kernelSize = 16;
        pD.blockSize = 64;
        pD.tapCount = 4;
        pD.centerFreqs[0] = 1250;
        pD.centerFreqs[1] = 1600;
        pD.centerFreqs[2] = 2000;
        pD.centerFreqs[3] = 2500;
        pD.scale = 2.5f;
        pD.pairs = 16;
        pD.mode = 1;
        pD.offsets[0] = 0;
        pD.stages = 4;
        pD.limits[0] = 40f;
        pD.limits[1] = 60f;
        pD.limits[2] = 80f;
        pD.limits[3] = 100f;
        pD.stageCount = 4;
        pD.freqsAlt[0] = 1250;
        pD.freqsAlt[1] = 1600;
        pD.freqsAlt[2] = 2000;
        pD.freqsAlt[3] = 2500;
        pD.bankSize = 8;
        pD.ratio = 2.5f;
        pD.modeAlt = 1;
        pD.offsetsAlt[0] = 0;
        pD.count = 3;
        pD.weights[0] = 255;
        pD.weights[1] = 128;
        pD.weights[2] = 64;
        pD.flagA = false;
        pD.flagB = false;

        // 组装配置
        PipelineConfig config = new PipelineConfig();
        config.baseParams = pA;
        config.hasBaseParams = true;
        config.adaptiveParams = pC;
        config.hasAdaptiveParams = true;
        // joinDoppler fills pD's Doppler slots and must run before build(key) below, because build
        // reads those slots.
        joinDoppler(pD);
        config.timingParams = pD;
        config.hasTimingParams = true;

        // 构建
        ScanPreset ta = config.build(key);

        // 后处理
        ImageFrameProcessor postProc = new ImageFrameProcessor();
        // The map is sized from the same lineCount (512) and lineSamples (128) used in pA, with a
        // third argument of 32.
        postProc.mapBuilder = ModeTable.create(pA.lineCount, pA.lineSamples, 32);

        ColorFlowFilter flowParam = new ColorFlowFilter();
        flowParam.setMode(2);
        flowParam.setAverageWeight(2);
        flowParam.setThreshold(false, -1);
        flowParam.setBypassFilter(false);

        // flowParam is fully configured before it is handed to both factories, so settings changed
        // after these two calls are not part of that hand-over.
        postProc.sessionInfo = ScanStageFactory.forOptions(flowParam);
        postProc.layoutCache = ResponseProcessor.of(flowParam);
        postProc.rendererState = new SectorCodec();
        postProc.outputSink = new ProbeCommandBuilder();
        // This profile uses Counter(1), while the other two profiles use Counter(0).
        postProc.imageScaler = new Counter(1);

        ta.pipeline = postProc;

        return ta;
    }

    /**
     * Builds the BUILD_IN_PA preset of the dual probe. Its structure is the same as the default
     * profile, but rangeLimit is 0, the frequency, depth and step values differ, and the
     * thresholds repeat in pairs (50, 50, 80, 80).
     */
    private ScanPreset buildBuildInProfile(String key) {
        // 配置: BaseParams
        PipelineConfig.BaseParams pA = new PipelineConfig.BaseParams();
        pA.rangeLimit = 0;
        pA.angleStep = 1.3962634f;
        pA.flipEnabled = false;
        pA.lineSamples = 128;
        pA.lineCount = 512;
        pA.frequencies[0] = 4.4444445E06f;
        pA.frequencies[1] = 3.3333332E06f;
        pA.frequencies[2] = 2.8571428E06f;
        pA.frequencies[3] = 2.5E06f;
        pA.tableSizes[0] = 512;
        pA.tableSizes[1] = 512;
        pA.tableSizes[2] = 512;
        pA.tableSizes[3] = 512;
        pA.depthLimits[0] = 90;
        pA.depthLimits[1] = 120;
        pA.depthLimits[2] = 140;
        pA.depthLimits[3] = 160;
        pA.gain = 4_0000000f;
        pA.steps[0] = 9;
        pA.steps[1] = 12;
        pA.steps[2] = 14;
        pA.steps[3] = 16;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, pA.tables, 0, 256);

        // 配置: AdaptiveParams
        PipelineConfig.AdaptiveParams pC = new PipelineConfig.AdaptiveParams();
        pC.baseMode = 1;
        pC.stepCount = 1;
        pC.thresholds[0][0] = 50f;
        pC.thresholds[1][0] = 50f;
        pC.thresholds[2][0] = 80f;
        pC.thresholds[3][0] = 80f;
        pC.refMode = 1;
        pC.refThresholds[0][0] = 50f;
        pC.refThresholds[1][0] = 50f;
        pC.refThresholds[2][0] = 80f;
        pC.refThresholds[3][0] = 80f;
        pC.limit = 1;
        pC.offsets[0] = 0;
        pC.minGain = 3.2f;
        pC.maxGain = 5.0f;

        // 配置: TimingParams
        PipelineConfig.TimingParams pD = new PipelineConfig.TimingParams();
        pD.order = 1;
        pD.passes = 4;
        pD.levels[0] = 50f;
        pD.levels[1] = 50f;
        pD.levels[2] = 80f;
        pD.levels[3] = 80f;
        pD.windowA = 20;
        pD.windowB = 16;
        // Same truncation as the default profile: 1024 / 5 gives 204.
        pD.historyLen = (pA.lineCount * 2) / 5;
        pD.kernelSize = 16;
        pD.blockSize = 64;
        pD.tapCount = 4;
        pD.centerFreqs[0] = 2500;
        pD.centerFreqs[1] = 3200;
        pD.centerFreqs[2] = 4000;
        pD.centerFreqs[3] = 5000;
        pD.scale = 2.5f;
        pD.pairs = 16;
        pD.mode = 1;
        pD.offsets[0] = 0;
        pD.stages = 4;
        pD.limits[0] = 50f;
        pD.limits[1] = 50f;
        pD.limits[2] = 80f;
        pD.limits[3] = 80f;
        pD.stageCount = 4;
        pD.freqsAlt[0] = 2000;
        pD.freqsAlt[1] = 2500;
        pD.freqsAlt[2] = 3200;
        pD.freqsAlt[3] = 4000;
        pD.bankSize = 8;
        pD.ratio = 2.5f;
        pD.modeAlt = 1;
        pD.offsetsAlt[0] = 0;
        pD.count = 3;
        pD.weights[0] = 255;
        pD.weights[1] = 128;
        pD.weights[2] = 64;
        pD.flagA = false;
        pD.flagB = false;

        // 组装配置
        PipelineConfig pipeCfg = new PipelineConfig();
        pipeCfg.baseParams = pA;
        pipeCfg.hasBaseParams = true;
        pipeCfg.adaptiveParams = pC;
        pipeCfg.hasAdaptiveParams = true;
        joinDoppler(pD);
        pipeCfg.timingParams = pD;
        pipeCfg.hasTimingParams = true;

        // 构建
        ScanPreset ta = pipeCfg.build(key);

        ImageFrameProcessor postProc = new ImageFrameProcessor();
        postProc.mapBuilder = ModeTable.create(pA.lineCount, pA.lineSamples, 32);

        ColorFlowFilter flowParam = new ColorFlowFilter();
        flowParam.setMode(2);
        flowParam.setAverageWeight(3);
        flowParam.setSmoothing(1);
        // Unlike the default profile, this filter enables the threshold with 24, turns bypass on,
        // sets smoothing to 1 and uses an average weight of 3.
        flowParam.setThreshold(true, 24);
        flowParam.setBypassFilter(true);

        postProc.sessionInfo = ScanStageFactory.forOptions(flowParam);
        postProc.layoutCache = ResponseProcessor.of(flowParam);
        postProc.rendererState = new SectorCodec();
        postProc.outputSink = new ProbeCommandBuilder();
        postProc.imageScaler = new Counter(0);

        ta.pipeline = postProc;

        return ta;
    }

    /**
     * Builds the only preset of the single-channel probe. It converts spacing to angleStep through
     * AngleUtils, enables flip and fills two threshold columns per row. After building, it turns
     * on a compound setting and attaches a compound-steering aggregator.
     */
    private ScanPreset buildSecondaryProfile(String key) {
        PipelineConfig.BaseParams pA = new PipelineConfig.BaseParams();
        pA.rangeLimit = 100_000;
        pA.spacing = 38.4f;
        // pA.spacing must be assigned before this line, because angleStep is derived from it.
        pA.angleStep = AngleUtils.toAngle(pA.spacing);
        pA.flipEnabled = true;
        pA.lineSamples = 128;
        pA.lineCount = 512;
        pA.frequencies[0] = 20_000_000f;
        pA.frequencies[1] = 10_000_000f;
        pA.frequencies[2] = 6.6666665E06f;
        pA.frequencies[3] = 5E06f;
        pA.tableSizes[0] = 502;
        pA.tableSizes[1] = 502;
        pA.tableSizes[2] = 502;
        pA.tableSizes[3] = 502;
        pA.depthLimits[0] = 20;
        pA.depthLimits[1] = 40;
        pA.depthLimits[2] = 60;
        pA.depthLimits[3] = 80;
        pA.gain = 4_0000000f;
        pA.steps[0] = 2;
        pA.steps[1] = 4;
        pA.steps[2] = 6;
        pA.steps[3] = 8;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, pA.tables, 0, 256);


        PipelineConfig.AdaptiveParams pC = new PipelineConfig.AdaptiveParams();
        pC.baseMode = 0;
        // stepCount 2 matches the two columns filled in each thresholds row. limit 3 matches the
        // three offsets 0, 7 and -7 set below.
        pC.stepCount = 2;
        pC.thresholds[0][0] = 6f;
        pC.thresholds[0][1] = 15f;
        pC.thresholds[1][0] = 9f;
        pC.thresholds[1][1] = 20f;
        pC.thresholds[2][0] = 12f;
        pC.thresholds[2][1] = 25f;
        pC.thresholds[3][0] = 15f;
        pC.thresholds[3][1] = 30f;
        pC.refMode = 2;
        pC.refThresholds[0][0] = 4f;
        pC.refThresholds[0][1] = 9f;
        pC.refThresholds[1][0] = 9f;
        pC.refThresholds[1][1] = 15f;
        pC.refThresholds[2][0] = 9f;
        pC.refThresholds[2][1] = 20f;
        pC.refThresholds[3][0] = 12f;
        pC.refThresholds[3][1] = 25f;
        pC.minGain = 7.5f;
        pC.maxGain = 10.0f;
        pC.limit = 3;
        pC.offsets[0] = 0;
        pC.offsets[1] = 7;
        pC.offsets[2] = -7;

        PipelineConfig.TimingParams pD = new PipelineConfig.TimingParams();
        pD.order = 0;
        pD.passes = 4;
        pD.levels[0] = 6f;
        pD.levels[1] = 12f;
        pD.levels[2] = 20f;
        pD.levels[3] = 25f;
        pD.windowA = 10;
        pD.windowB = 16;
        // (512 * 3) / 7 = 1536 / 7, which truncates to 219.
        pD.historyLen = (pA.lineCount * 3) / 7;
        pD.kernelSize = 16;
        pD.blockSize = 64;
        pD.tapCount = 4;
        pD.centerFreqs[0] = 1250;
        pD.centerFreqs[1] = 2000;
        pD.centerFreqs[2] = 3200;
        pD.centerFreqs[3] = 4000;
        pD.scale = 5.0f;
        pD.pairs = 16;
        // mode 5 matches the five offsets filled below. In the same way, stageCount 8 matches the
        // eight freqsAlt entries, and modeAlt 5 matches the five offsetsAlt entries.
        pD.mode = 5;
        pD.offsets[0] = 0;
        pD.offsets[1] = 7;
        pD.offsets[2] = 12;
        pD.offsets[3] = -7;
        pD.offsets[4] = -12;
        pD.stages = 4;
        pD.limits[0] = 6f;
        pD.limits[1] = 12f;
        pD.limits[2] = 20f;
        pD.limits[3] = 25f;
        pD.stageCount = 8;
        pD.freqsAlt[0] = 1250;
        pD.freqsAlt[1] = 2000;
        pD.freqsAlt[2] = 3200;
        pD.freqsAlt[3] = 4000;
        pD.freqsAlt[4] = 2500;
        pD.freqsAlt[5] = 4000;
        pD.freqsAlt[6] = 6400;
        pD.freqsAlt[7] = 8000;
        pD.bankSize = 8;
        pD.ratio = 5.0f;
        pD.modeAlt = 5;
        pD.offsetsAlt[0] = 0;
        pD.offsetsAlt[1] = 7;
        pD.offsetsAlt[2] = 12;
        pD.offsetsAlt[3] = -7;
        pD.offsetsAlt[4] = -12;
        pD.count = 3;
        pD.weights[0] = 255;
        pD.weights[1] = 128;
        pD.weights[2] = 64;
        pD.flagA = true;
        pD.flagB = true;

        PipelineConfig pipeCfg = new PipelineConfig();
        pipeCfg.baseParams = pA;
        pipeCfg.hasBaseParams = true;
        pipeCfg.adaptiveParams = pC;
        pipeCfg.hasAdaptiveParams = true;
        joinDoppler(pD);
        pipeCfg.timingParams = pD;
        pipeCfg.hasTimingParams = true;

        ScanPreset ta = pipeCfg.build(key);

        // Looks up the compound node by the COMPOUND feature name in the built chain. When the
        // node or its next node is absent, the step is skipped. The cast throws ClassCastException
        // if the next node is not a CompoundSetting.
        ResultNode cp = ta.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (cp != null && cp.getNext() != null)
            ((ImagingSettings.CompoundSetting) cp.getNext()).setEnabled2(true);

        ImageFrameProcessor postProc = new ImageFrameProcessor();
        postProc.mapBuilder = ModeTable.create(pA.lineCount, pA.lineSamples, 32);

        ColorFlowFilter flowParam = new ColorFlowFilter();
        flowParam.setMode(2);

        postProc.sessionInfo = ScanStageFactory.forOptions(flowParam);
        postProc.layoutCache = ResponseProcessor.of(flowParam);
        postProc.rendererState = new SectorCodec();
        postProc.outputSink = new ProbeCommandBuilder();
        postProc.imageScaler = new Counter(0);

        Aggregator compMerge = new Aggregator();
        float[] cS = new float[4];
        for (int i = 0; i < 4; i++)
            cS[i] = (float) (770_000.0 / pA.frequencies[i]);
        // Passes the filter the same lineSamples, lineCount, rangeLimit and angleStep as the
        // preset, so changing those fields in pA changes both.
        compMerge.setDefault(new MultiChannelFilter(pA.lineSamples, pA.lineCount, pA.rangeLimit, pA.angleStep, 7.0f, cS, 1.5f));
        // Within this file, only this profile sets compoundSteer.
        postProc.compoundSteer = compMerge;

        ta.pipeline = postProc;

        return ta;
    }

    /**
     * Builds the TRANS_A probe from two presets. Their keys extend probeKey with the DEFAULT and
     * BUILD_IN_PA preset names. Both presets go into one BuildInPaProperty node, and a
     * ChannelFilter binds each preset's chain under the matching applier mode name.
     */
    private Probe buildDualChannel(String probeKey) {

        String keyA = probeKey + "." + ScanPreset.Preset.DEFAULT.toString();

        String keyB = probeKey + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset presetA = buildDefaultProfile(keyA);
        ScanPreset presetB = buildBuildInProfile(keyB);

        SettingGroup groupA = presetA.chain;

        SettingGroup groupB = presetB.chain;

        List<ScanPreset> transducers = new ArrayList<>();
        transducers.add(presetA);
        transducers.add(presetB);

        // The transducers list holds presetA at index 0 and presetB at index 1, the same order
        // used in the Probe constructor call below.
        ResultNode splitProp = new Properties.BuildInPaProperty(true, false, transducers, false);

        ChannelFilter applier = new ChannelFilter();
        applier.bind(groupA, ChannelFilter.ApplierMode.DEFAULT.toString());
        applier.bind(groupB, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());

        splitProp.addChild(applier);

        SettingGroup settings = SettingGroup.of(splitProp);

        // The wrapped settings tree and both presets are handed to the Probe together.
        return new Probe(probeKey, settings, presetA, presetB);
    }

    /**
     * Builds the TRANS_B probe from a single DEFAULT preset. It uses the same node layout as
     * buildDualChannel, but the first BuildInPaProperty flag is false and only one mode is bound.
     */
    private Probe buildSingleChannel(String probeKey) {
        String selectedKey = probeKey + "." + ScanPreset.Preset.DEFAULT.toString();

        ScanPreset preset = buildSecondaryProfile(selectedKey);

        SettingGroup selected = preset.chain;

        List<ScanPreset> transducers = new ArrayList<>();
        transducers.add(preset);

        ResultNode splitFlag = new Properties.BuildInPaProperty(false, false, transducers, false);

        ChannelFilter selector = new ChannelFilter();
        selector.bind(selected, ChannelFilter.ApplierMode.DEFAULT.toString());

        splitFlag.addChild(selector);

        SettingGroup settings = SettingGroup.of(splitFlag);

        return new Probe(probeKey, settings, preset);
    }

    /**
     * Each call builds a new tree: a TransducerProperty over this.probes with a TransportConfig
     * child that binds each probe's settings under its mode name. The module config and the live
     * property sit beside it. Both this.probes and address must be set before the call.
     */
    @Override
    public SettingGroup buildPipeline() {

        ResultNode probCfg = new Properties.TransducerProperty(true, true, this.probes, 0);

        TransportConfig transport = new TransportConfig();

        probCfg.addChild(transport);

        // get(1) requires both probes. With fewer, it throws IndexOutOfBoundsException.
        SettingGroup settingsA = this.probes.get(0).settings;
        SettingGroup settingsB = this.probes.get(1).settings;

        transport.bind(settingsA, TransportConfig.TransportMode.TRANS_A.toString());
        transport.bind(settingsB, TransportConfig.TransportMode.TRANS_B.toString());

        Properties.LiveProperty liveProp = new Properties.LiveProperty(true, true, false);

        // The module node is named by the WIFI_MODUAL_3235 constant and given the address as
        // returned by ProbeBase.resolveAddress.
        ChannelConfig.ModuleConfig moduleCfg = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.resolveAddress(address));

        // The returned group holds the nodes in the order module, live, transducer.
        return SettingGroup.of(moduleCfg, liveProp, probCfg);
    }

    /**
     * Assembles a ProbeSession for the given host. The session gets a store built from a fresh
     * settings tree, a channel whose gain curve is an OffsetTable, a ProbeCommandBuilder as path
     * resolver, and this object as its state.
     */
    @Override
    public DefaultSensor createSession(Source host) {

        ProbeSession session = new ProbeSession(host);

        // Each session gets a new SettingGroup from buildPipeline rather than the one stored in
        // this.settings.
        SettingGroup settings = buildPipeline();

        session.setStore(SessionFactory.create(settings));

        BuilderFactoryB probes = BuilderFactoryB.create();
        // The channel's options are enabled before the channel is attached to the session.
        probes.options.enabled = true;
        probes.gainCurve = new OffsetTable();
        session.setChannel(probes);

        session.pathResolver = new ProbeCommandBuilder();

        session.state = this;

        return session;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new SocketConnection3, so transports are not shared between callers.
        return new SocketConnection3();
    }

    /**
     * Maps an offset to a fixed gain value and ignores the subset argument.
     */
    public static class OffsetTable implements GainCurve {

        @Override
        public float gainAt(int subset, int offset) {

            // 0x81 is 129 and 0x83 is 131. Only these two offsets give a non-zero result (7 and
            // -7). Every other offset returns 0.
            if (offset == 0x81)
                return 7;

            if (offset == 0x83)
                return -7;

            return 0;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Passes the timing block itself plus its Doppler fields. windowA, order, count, weights,
        // flagA and flagB are not passed separately and are reachable only through t.
        PipelineConfig.joinDoppler(t, t.passes, t.levels, t.windowB, t.historyLen, t.kernelSize, t.blockSize,
                t.tapCount, t.centerFreqs, t.scale, t.mode, t.offsets, t.stages, t.limits, t.stageCount,
                t.freqsAlt, t.bankSize, t.ratio, t.modeAlt, t.offsetsAlt);
    }
}
