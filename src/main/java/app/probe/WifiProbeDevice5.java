/*
 * Describes a wireless probe device and builds its whole settings graph at construction. The
 * constructor derives a display name and a variant from the given string, then builds two probes:
 * index 0 holds presets A and B behind one selector node, and index 1 holds preset C alone. Each
 * buildProfile method fills base, adaptive and timing parameters into a PipelineConfig, builds a
 * ScanPreset from it, and then attaches an ImageFrameProcessor. buildPipeline binds the two probes
 * to transport modes A and B under a root group, and createSession builds that group again for
 * every session.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;
import ultrasound.DeviceConnection;

public class WifiProbeDevice5 extends ProbeBase {
    public WifiProbeDevice5(String str) {
        // Example: for "P 1-42", indexOf is 1, so variant is '1' and displayName is "WXP42"; the
        // character after the variant is skipped. With no space, indexOf is -1, so variant comes
        // from char 0 and the name from index 2 on; a string that is too short throws
        // StringIndexOutOfBoundsException.
        int indexOf = str.indexOf(" ");
        this.displayName = "WXP" + str.substring(indexOf + 3);
        this.model = "SX-1CTS";
        this.variant = str.charAt(indexOf + 1);
        this.name = str;
        String probeType = ProbeBase.ProbeType.PROBE_WIFI.toString();
        // Both names share the probe type and type name as a prefix and end in TRANS_A and
        // TRANS_B, matching the modes that buildPipeline later binds probe 0 and probe 1 to.
        String transAName = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String transBName = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        Probe buildDualProfile = buildDualProfile(transAName);
        Probe buildSingleProfile = buildSingleProfile(transBName);
        // buildPipeline reads probes by position, so the dual-preset probe must be at index 0 and
        // the single-preset probe at index 1.
        ArrayList arrayList = new ArrayList();
        this.probes = arrayList;
        arrayList.add(buildDualProfile);
        this.probes.add(buildSingleProfile);
        // This must come last, because buildRootGraph reads this.probes and this.serial.
        this.settings = buildPipeline();
    }

    /**
     * Builds the default preset of probe 0. Unlike B, it keeps a nonzero width, uses larger depth
     * limits with larger decimation factors, and gives its colour filter average weight 2, with
     * thresholding off (-1) and bypass off.
     */
    private ScanPreset buildProfileA(String name) {
        PipelineConfig.BaseParams baseConfig = new PipelineConfig.BaseParams();
        baseConfig.width = 60.0f;
        baseConfig.step = 1.0471976f;
        baseConfig.flip = false;
        baseConfig.lineSamples = 128;
        baseConfig.lineCount = 512;
        baseConfig.frequencies[0] = 4444444.5f;
        baseConfig.frequencies[1] = 2500000.0f;
        baseConfig.frequencies[2] = 1818181.9f;
        baseConfig.frequencies[3] = 1290322.6f;
        baseConfig.tableSizes[0] = 512;
        baseConfig.tableSizes[1] = 512;
        baseConfig.tableSizes[2] = 512;
        baseConfig.tableSizes[3] = 512;
        baseConfig.depthLimits[0] = 90.0f;
        baseConfig.depthLimits[1] = 160.0f;
        baseConfig.depthLimits[2] = 220.0f;
        baseConfig.depthLimits[3] = 305.0f;
        baseConfig.clockFrequency = 4.0E7f;
        baseConfig.decimationFactors[0] = 9;
        baseConfig.decimationFactors[1] = 16;
        baseConfig.decimationFactors[2] = 22;
        baseConfig.decimationFactors[3] = 31;
        // Copies the first 256 entries of the built table. Both the built table and
        // baseConfig.tables must hold at least 256 entries, or arraycopy throws
        // IndexOutOfBoundsException; the same holds in all three profiles.
        System.arraycopy(new TableBuilder(5).build(), 0, baseConfig.tables, 0, 256);
        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        adaptiveConfig.lowMode = 1;
        adaptiveConfig.highMode = 1;
        // Only column 0 of each of the four rows is filled here; profile C fills columns 0 and 1.
        float[][] lowParams = adaptiveConfig.lowParams;
        lowParams[0][0] = 40.0f;
        lowParams[1][0] = 60.0f;
        lowParams[2][0] = 80.0f;
        lowParams[3][0] = 100.0f;
        adaptiveConfig.midMode = 1;
        float[][] midParams = adaptiveConfig.midParams;
        midParams[0][0] = 40.0f;
        midParams[1][0] = 60.0f;
        midParams[2][0] = 80.0f;
        midParams[3][0] = 100.0f;
        adaptiveConfig.levelCount = 3;
        adaptiveConfig.levelOffsets[0] = 0;
        adaptiveConfig.levelOffsets[1] = -7;
        adaptiveConfig.levelOffsets[2] = 7;
        adaptiveConfig.blendTight = 3.2f;
        adaptiveConfig.blendWide = 5.0f;
        PipelineConfig.TimingParams reconConfig = new PipelineConfig.TimingParams();
        reconConfig.method = 1;
        reconConfig.depth = 4;
        float[] thresholds = reconConfig.thresholds;
        thresholds[0] = 40.0f;
        thresholds[1] = 60.0f;
        thresholds[2] = 80.0f;
        thresholds[3] = 100.0f;
        reconConfig.smoothPasses = 20;
        reconConfig.fillMode = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, with the remainder dropped.
        reconConfig.fillParam = baseConfig.lineCount * 2 / 5;
        reconConfig.maxFill = 16;
        reconConfig.minFill = 64;
        reconConfig.blendMax = 4;
        int[] coeffs = reconConfig.coeffs;
        coeffs[0] = 1250;
        coeffs[1] = 1600;
        coeffs[2] = 2000;
        coeffs[3] = 2500;
        reconConfig.baseLift = 2.5f;
        reconConfig.edgeWindow = 16;
        reconConfig.edgeMode = 1;
        reconConfig.latStarts[0] = 0;
        reconConfig.cycleCount = 4;
        float[] hiThresholds = reconConfig.hiThresholds;
        hiThresholds[0] = 40.0f;
        hiThresholds[1] = 60.0f;
        hiThresholds[2] = 80.0f;
        hiThresholds[3] = 100.0f;
        reconConfig.peakStages = 4;
        int[] peakCoeffs = reconConfig.peakCoeffs;
        peakCoeffs[0] = 1250;
        peakCoeffs[1] = 1600;
        peakCoeffs[2] = 2000;
        peakCoeffs[3] = 2500;
        reconConfig.histBins = 8;
        reconConfig.histLift = 2.5f;
        reconConfig.contrastMode = 1;
        reconConfig.denStarts[0] = 0;
        reconConfig.latencyStages = 3;
        int[] latencyMasks = reconConfig.latencyMasks;
        // Three masks are set to go with latencyStages 3; all three profiles use the same values.
        latencyMasks[0] = 255;
        latencyMasks[1] = 128;
        latencyMasks[2] = 64;
        reconConfig.dcReject = false;
        reconConfig.adaCorner = false;
        PipelineConfig inferenceChain = new PipelineConfig();
        inferenceChain.baseParams = baseConfig;
        inferenceChain.hasBaseParams = true;
        inferenceChain.adaptiveParams = adaptiveConfig;
        inferenceChain.hasAdaptiveParams = true;
        inferenceChain.timingParams = reconConfig;
        inferenceChain.hasTimingParams = true;
        // build runs only after all three parameter groups are in place with their has-flags set;
        // the chain it produces is what buildDualProfile binds to the channel filter.
        ScanPreset build = inferenceChain.build(name);
        ImageFrameProcessor imageFrameProcessor = new ImageFrameProcessor();
        // The map is sized from lineCount and lineSamples, so it follows any change to those two
        // fields above.
        imageFrameProcessor.mapBuilder = ModeTable.create(baseConfig.lineCount, baseConfig.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setMode(2);
        colorFlowFilter.setAverageWeight(2);
        colorFlowFilter.setThreshold(false, -1);
        colorFlowFilter.setBypassFilter(false);
        // The same filter object is handed to both factories, after all of its setters have run.
        imageFrameProcessor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        imageFrameProcessor.layoutCache = ResponseProcessor.of(colorFlowFilter);
        imageFrameProcessor.rendererState = new SectorCodec();
        imageFrameProcessor.outputSink = new ProbeCommandBuilder();
        imageFrameProcessor.imageScaler = new Counter(0);
        build.pipeline = imageFrameProcessor;
        return build;
    }

    /**
     * Builds the BUILD_IN_PA preset of probe 0 with the same structure as A. It differs in width
     * 0, another step and frequency set, smaller depth limits and decimation factors, and equal
     * pairs in the adaptive and threshold tables. Its coeffs are double A's, and its colour filter
     * uses average weight 3, smoothing 1, threshold 24 enabled and bypass on.
     */
    private ScanPreset buildProfileB(String name) {
        PipelineConfig.BaseParams baseConfig = new PipelineConfig.BaseParams();
        baseConfig.width = 0.0f;
        baseConfig.step = 1.3962634f;
        baseConfig.flip = false;
        baseConfig.lineSamples = 128;
        baseConfig.lineCount = 512;
        baseConfig.frequencies[0] = 4444444.5f;
        baseConfig.frequencies[1] = 3333333.2f;
        baseConfig.frequencies[2] = 2857142.8f;
        baseConfig.frequencies[3] = 2500000.0f;
        baseConfig.tableSizes[0] = 512;
        baseConfig.tableSizes[1] = 512;
        baseConfig.tableSizes[2] = 512;
        baseConfig.tableSizes[3] = 512;
        baseConfig.depthLimits[0] = 90.0f;
        baseConfig.depthLimits[1] = 120.0f;
        baseConfig.depthLimits[2] = 140.0f;
        baseConfig.depthLimits[3] = 160.0f;
        baseConfig.clockFrequency = 4.0E7f;
        baseConfig.decimationFactors[0] = 9;
        baseConfig.decimationFactors[1] = 12;
        baseConfig.decimationFactors[2] = 14;
        baseConfig.decimationFactors[3] = 16;
        System.arraycopy(new TableBuilder(5).build(), 0, baseConfig.tables, 0, 256);
        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        adaptiveConfig.lowMode = 1;
        adaptiveConfig.highMode = 1;
        float[][] lowParams = adaptiveConfig.lowParams;
        lowParams[0][0] = 50.0f;
        lowParams[1][0] = 50.0f;
        lowParams[2][0] = 80.0f;
        lowParams[3][0] = 80.0f;
        adaptiveConfig.midMode = 1;
        float[][] midParams = adaptiveConfig.midParams;
        midParams[0][0] = 50.0f;
        midParams[1][0] = 50.0f;
        midParams[2][0] = 80.0f;
        midParams[3][0] = 80.0f;
        adaptiveConfig.levelCount = 3;
        adaptiveConfig.levelOffsets[0] = 0;
        adaptiveConfig.levelOffsets[1] = -7;
        adaptiveConfig.levelOffsets[2] = 7;
        adaptiveConfig.blendTight = 3.2f;
        adaptiveConfig.blendWide = 5.0f;
        PipelineConfig.TimingParams reconConfig = new PipelineConfig.TimingParams();
        reconConfig.method = 1;
        reconConfig.depth = 4;
        float[] thresholds = reconConfig.thresholds;
        thresholds[0] = 50.0f;
        thresholds[1] = 50.0f;
        thresholds[2] = 80.0f;
        thresholds[3] = 80.0f;
        reconConfig.smoothPasses = 20;
        reconConfig.fillMode = 16;
        reconConfig.fillParam = baseConfig.lineCount * 2 / 5;
        reconConfig.maxFill = 16;
        reconConfig.minFill = 64;
        reconConfig.blendMax = 4;
        int[] coeffs = reconConfig.coeffs;
        coeffs[0] = 2500;
        coeffs[1] = 3200;
        coeffs[2] = 4000;
        coeffs[3] = 5000;
        reconConfig.baseLift = 2.5f;
        reconConfig.edgeWindow = 16;
        reconConfig.edgeMode = 1;
        reconConfig.latStarts[0] = 0;
        reconConfig.cycleCount = 4;
        float[] hiThresholds = reconConfig.hiThresholds;
        hiThresholds[0] = 50.0f;
        hiThresholds[1] = 50.0f;
        hiThresholds[2] = 80.0f;
        hiThresholds[3] = 80.0f;
        reconConfig.peakStages = 4;
        int[] peakCoeffs = reconConfig.peakCoeffs;
        peakCoeffs[0] = 2000;
        peakCoeffs[1] = 2500;
        peakCoeffs[2] = 3200;
        peakCoeffs[3] = 4000;
        reconConfig.histBins = 8;
        reconConfig.histLift = 2.5f;
        reconConfig.contrastMode = 1;
        reconConfig.denStarts[0] = 0;
        reconConfig.latencyStages = 3;
        int[] latencyMasks = reconConfig.latencyMasks;
        latencyMasks[0] = 255;
        latencyMasks[1] = 128;
        latencyMasks[2] = 64;
        reconConfig.dcReject = false;
        reconConfig.adaCorner = false;
        PipelineConfig inferenceChain = new PipelineConfig();
        inferenceChain.baseParams = baseConfig;
        inferenceChain.hasBaseParams = true;
        inferenceChain.adaptiveParams = adaptiveConfig;
        inferenceChain.hasAdaptiveParams = true;
        inferenceChain.timingParams = reconConfig;
        inferenceChain.hasTimingParams = true;
        ScanPreset build = inferenceChain.build(name);
        ImageFrameProcessor imageFrameProcessor = new ImageFrameProcessor();
        imageFrameProcessor.mapBuilder = ModeTable.create(baseConfig.lineCount, baseConfig.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setMode(2);
        colorFlowFilter.setAverageWeight(3);
        colorFlowFilter.setSmoothing(1);
        colorFlowFilter.setThreshold(true, 24);
        colorFlowFilter.setBypassFilter(true);
        imageFrameProcessor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        imageFrameProcessor.layoutCache = ResponseProcessor.of(colorFlowFilter);
        imageFrameProcessor.rendererState = new SectorCodec();
        imageFrameProcessor.outputSink = new ProbeCommandBuilder();
        imageFrameProcessor.imageScaler = new Counter(0);
        build.pipeline = imageFrameProcessor;
        return build;
    }

    /**
     * Builds the only preset of probe 1, which differs most from A and B. It sets flip and vecFov,
     * uses 502-entry tables, smaller depth limits, two values per adaptive row, method 0, five
     * start offsets and eight peak stages. After build, it also enables the compound setting and
     * adds a compound-steer aggregator.
     */
    private ScanPreset buildProfileC(String name) {
        PipelineConfig.BaseParams baseConfig = new PipelineConfig.BaseParams();
        baseConfig.width = 100000.0f;
        // step is computed by AngleUtils from the same 38.4 that vecFov holds; MultiChannelFilter
        // below also reads step.
        baseConfig.step = AngleUtils.toAngle(38.4f);
        baseConfig.flip = true;
        baseConfig.vecFov = 38.4f;
        baseConfig.lineSamples = 128;
        baseConfig.lineCount = 512;
        baseConfig.frequencies[0] = 2.0E7f;
        baseConfig.frequencies[1] = 1.0E7f;
        baseConfig.frequencies[2] = 6666666.5f;
        baseConfig.frequencies[3] = 5000000.0f;
        baseConfig.tableSizes[0] = 502;
        baseConfig.tableSizes[1] = 502;
        baseConfig.tableSizes[2] = 502;
        baseConfig.tableSizes[3] = 502;
        baseConfig.depthLimits[0] = 20.0f;
        baseConfig.depthLimits[1] = 40.0f;
        baseConfig.depthLimits[2] = 60.0f;
        baseConfig.depthLimits[3] = 80.0f;
        baseConfig.clockFrequency = 4.0E7f;
        baseConfig.decimationFactors[0] = 2;
        baseConfig.decimationFactors[1] = 4;
        baseConfig.decimationFactors[2] = 6;
        baseConfig.decimationFactors[3] = 8;
        System.arraycopy(new TableBuilder(5).build(), 0, baseConfig.tables, 0, 256);
        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        // lowMode is 0 and midMode and highMode are 2 here, whereas A and B use mode 1 for all
        // three.
        adaptiveConfig.lowMode = 0;
        adaptiveConfig.highMode = 2;
        float[][] lowParams = adaptiveConfig.lowParams;
        lowParams[0][0] = 6.0f;
        lowParams[0][1] = 15.0f;
        lowParams[1][0] = 9.0f;
        lowParams[1][1] = 20.0f;
        lowParams[2][0] = 12.0f;
        lowParams[2][1] = 25.0f;
        lowParams[3][0] = 15.0f;
        lowParams[3][1] = 30.0f;
        adaptiveConfig.midMode = 2;
        float[][] midParams = adaptiveConfig.midParams;
        midParams[0][0] = 4.0f;
        midParams[0][1] = 9.0f;
        midParams[1][0] = 9.0f;
        midParams[1][1] = 15.0f;
        midParams[2][0] = 9.0f;
        midParams[2][1] = 20.0f;
        midParams[3][0] = 12.0f;
        midParams[3][1] = 25.0f;
        adaptiveConfig.blendTight = 7.5f;
        adaptiveConfig.blendWide = 10.0f;
        adaptiveConfig.levelCount = 3;
        // The offsets come in the order 0, 7, -7 here, the reverse of the 0, -7, 7 used by A and
        // B.
        adaptiveConfig.levelOffsets[0] = 0;
        adaptiveConfig.levelOffsets[1] = 7;
        adaptiveConfig.levelOffsets[2] = -7;
        PipelineConfig.TimingParams reconConfig = new PipelineConfig.TimingParams();
        reconConfig.method = 0;
        reconConfig.depth = 4;
        float[] thresholds = reconConfig.thresholds;
        thresholds[0] = 6.0f;
        thresholds[1] = 12.0f;
        thresholds[2] = 20.0f;
        thresholds[3] = 25.0f;
        reconConfig.smoothPasses = 10;
        reconConfig.fillMode = 16;
        // 512 * 3 / 7 = 1536 / 7 = 219 in integer arithmetic.
        reconConfig.fillParam = baseConfig.lineCount * 3 / 7;
        reconConfig.maxFill = 16;
        reconConfig.minFill = 64;
        reconConfig.blendMax = 4;
        int[] coeffs = reconConfig.coeffs;
        coeffs[0] = 1250;
        coeffs[1] = 2000;
        coeffs[2] = 3200;
        coeffs[3] = 4000;
        reconConfig.baseLift = 5.0f;
        reconConfig.edgeWindow = 16;
        reconConfig.edgeMode = 5;
        // Five start offsets are set here, where A and B set only index 0; denStarts below repeats
        // the same five values.
        int[] latStarts = reconConfig.latStarts;
        latStarts[0] = 0;
        latStarts[1] = 7;
        latStarts[2] = 12;
        latStarts[3] = -7;
        latStarts[4] = -12;
        reconConfig.cycleCount = 4;
        float[] hiThresholds = reconConfig.hiThresholds;
        hiThresholds[0] = 6.0f;
        hiThresholds[1] = 12.0f;
        hiThresholds[2] = 20.0f;
        hiThresholds[3] = 25.0f;
        // Eight coefficients are filled below to go with peakStages 8; the last four are twice the
        // first four.
        reconConfig.peakStages = 8;
        int[] peakCoeffs = reconConfig.peakCoeffs;
        peakCoeffs[0] = 1250;
        peakCoeffs[1] = 2000;
        peakCoeffs[2] = 3200;
        peakCoeffs[3] = 4000;
        peakCoeffs[4] = 2500;
        peakCoeffs[5] = 4000;
        peakCoeffs[6] = 6400;
        peakCoeffs[7] = 8000;
        reconConfig.histBins = 8;
        reconConfig.histLift = 5.0f;
        reconConfig.contrastMode = 5;
        int[] denStarts = reconConfig.denStarts;
        denStarts[0] = 0;
        denStarts[1] = 7;
        denStarts[2] = 12;
        denStarts[3] = -7;
        denStarts[4] = -12;
        reconConfig.latencyStages = 3;
        int[] latencyMasks = reconConfig.latencyMasks;
        latencyMasks[0] = 255;
        latencyMasks[1] = 128;
        latencyMasks[2] = 64;
        // Both flags are true only in this profile.
        reconConfig.dcReject = true;
        reconConfig.adaCorner = true;
        PipelineConfig inferenceChain = new PipelineConfig();
        inferenceChain.baseParams = baseConfig;
        inferenceChain.hasBaseParams = true;
        inferenceChain.adaptiveParams = adaptiveConfig;
        inferenceChain.hasAdaptiveParams = true;
        inferenceChain.timingParams = reconConfig;
        inferenceChain.hasTimingParams = true;
        ScanPreset build = inferenceChain.build(name);
        // The lookup needs build to have run, since it reads the settings of the chain that build
        // created. In ResultNode, getNext returns the node itself or null, so the null check also
        // skips a disabled or inactive node. The cast requires the node to be a CompoundSetting,
        // or it throws ClassCastException.
        ResultNode resultNode = build.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (resultNode != null && resultNode.getNext() != null) {
            ((ImagingSettings.CompoundSetting) resultNode.getNext()).setEnabled2(true);
        }
        ImageFrameProcessor imageFrameProcessor = new ImageFrameProcessor();
        imageFrameProcessor.mapBuilder = ModeTable.create(baseConfig.lineCount, baseConfig.lineSamples, 32);
        ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
        colorFlowFilter.setMode(2);
        imageFrameProcessor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
        imageFrameProcessor.layoutCache = ResponseProcessor.of(colorFlowFilter);
        imageFrameProcessor.rendererState = new SectorCodec();
        imageFrameProcessor.outputSink = new ProbeCommandBuilder();
        imageFrameProcessor.imageScaler = new Counter(0);
        Aggregator aggregator = new Aggregator();
        // One rate per frequency, computed as 770000 / frequency; for example, 770000 / 2.0E7 =
        // 0.0385 and 770000 / 5.0E6 = 0.154.
        float[] rates = new float[4];
        for (int i = 0; i < 4; i++) {
            rates[i] = (float) (770000.0 / baseConfig.frequencies[i]);
        }
        // Takes lineSamples, lineCount, width and step straight from baseConfig, together with the
        // rates just computed.
        aggregator.setDefault(new MultiChannelFilter(baseConfig.lineSamples, baseConfig.lineCount, baseConfig.width, baseConfig.step, 7.0f, rates, 1.5f));
        // Only profile C sets compoundSteer; A and B leave it at the ImageFrameProcessor default.
        imageFrameProcessor.compoundSteer = aggregator;
        build.pipeline = imageFrameProcessor;
        return build;
    }

    /**
     * Builds probe 0 from presets A and B, whose names are suffixed DEFAULT and BUILD_IN_PA,
     * listed in that order under one BuildInPaProperty node. The ChannelFilter binds A's chain to
     * the DEFAULT applier mode and B's to BUILD_IN_PA. addChild then attaches the filter to the
     * node along with the node's label.
     */
    private Probe buildDualProfile(String name) {
        String defaultName = name + "." + ScanPreset.Preset.DEFAULT.toString();
        String buildInPaName = name + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset buildProfileA = buildProfileA(defaultName);
        ScanPreset buildProfileB = buildProfileB(buildInPaName);
        SettingGroup settingGroup = buildProfileA.chain;
        SettingGroup settingGroup2 = buildProfileB.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(buildProfileA);
        presets.add(buildProfileB);
        ResultNode graphNodeSingle = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(settingGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        channelFilter.bind(settingGroup2, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        graphNodeSingle.addChild(channelFilter);
        // Both presets are also passed to Probe directly, in the same A-then-B order as the node's
        // list.
        return new Probe(name, SettingGroup.of(graphNodeSingle), buildProfileA, buildProfileB);
    }

    /**
     * Builds probe 1 the same way with preset C alone. Its BuildInPaProperty gets false as the
     * first flag where probe 0's gets true, and only a DEFAULT binding is made.
     */
    private Probe buildSingleProfile(String name) {
        ScanPreset buildProfileC = buildProfileC(name + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup settingGroup = buildProfileC.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(buildProfileC);
        ResultNode graphNodeSingle = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(settingGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        graphNodeSingle.addChild(channelFilter);
        return new Probe(name, SettingGroup.of(graphNodeSingle), buildProfileC);
    }

    /**
     * this.probes must hold at least two probes, or get(1) throws IndexOutOfBoundsException. The
     * module id is derived from this.serial.
     */
    @Override
    public SettingGroup buildPipeline() {
        // The transducer node receives the whole probes list, and the transport config added as
        // its child maps each probe's settings to a transport mode.
        ResultNode graphNodeMulti = new Properties.TransducerProperty(true, true, this.probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        graphNodeMulti.addChild(transportConfig);
        // Probe 0, holding presets A and B, is bound to TRANS_A, and probe 1, holding preset C, to
        // TRANS_B, matching the names the constructor gave them.
        SettingGroup settingGroup = this.probes.get(0).settings;
        SettingGroup settingGroup2 = this.probes.get(1).settings;
        transportConfig.bind(settingGroup, TransportConfig.TransportMode.TRANS_A.toString());
        transportConfig.bind(settingGroup2, TransportConfig.TransportMode.TRANS_B.toString());
        Properties.LiveProperty graphNodeOptions = new Properties.LiveProperty(true, true, false);
        // The root group holds the module config, the live property and the transducer node, in
        // that order; the module address is resolved from this.name.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.resolveAddress(this.name)), graphNodeOptions, graphNodeMulti);
    }

    /**
     * Each session gets a newly built root graph rather than this.rootGraph. The channel setting
     * groups inside it are still the objects held by this.probes.
     */
    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession probeSession = new ProbeSession(source);
        probeSession.setStore(SessionFactory.create(buildPipeline()));
        BuilderFactoryB configOptions = BuilderFactoryB.create();
        // Options are enabled on the builder before it is handed to setChannel.
        configOptions.options.enabled = true;
        probeSession.setChannel(configOptions);
        probeSession.pathResolver = new ProbeCommandBuilder();
        // The session keeps this device as its state.
        probeSession.state = this;
        return probeSession;
    }

    @Override
    public Source createTransport() {
        // Every call creates a new SocketConnection3 for the fixed DeviceConnection.HOST,
        // independent of the device name.
        return new SocketConnection3(DeviceConnection.HOST);
    }
}
