/*
 * Builds the settings tree for a device with five transport states. buildStates makes one Probe
 * per state from a preset builder. buildPipeline binds those Probes' setting groups to
 * TransportConfig modes TRANS_A..TRANS_E and wraps them with a module config and a live property.
 * createSession gives a session its own freshly built copy of that tree, a status parser and a
 * gain table. Every preset builder follows the same order: fill BaseParams, AdaptiveParams and
 * TimingParams, call joinDoppler, build the ScanPreset with PipelineConfig.build, then attach an
 * ImageFrameProcessor. The nested helpers map an int code to a gain offset, a gain offset to a
 * mode number, and raw status bytes to a state map.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.imaging.Counter;

/**
 * This is a five-state WiFi probe. Each state gets its own scan presets and image pipeline, and
 * the probes are tied to TRANS_A through TRANS_E by their list order.
 */
public class ProbeDevice5 extends ProbeBase
{
  /**
   * The constructor calls buildStates and buildPipeline directly, so those two methods see only
   * the fields assigned above each call.
   */
  public ProbeDevice5(String name)
  {
    // variant is the character after the first space. displayName is "XRC" plus everything from two characters
    // past it, upper-cased, so "Probe a-17" gives variant 'a' and displayName "XRC17". Without a space i is -1,
    // so displayName starts at index 2 and variant is the first character. A name too short for these indices
    // throws StringIndexOutOfBoundsException, and null throws NullPointerException.
    int i = name.indexOf(" ");
    displayName = ("XRC" + name.substring(i + 3)).toUpperCase();
    // model is assigned before buildStates runs, because each state ID embeds getTypeName().
    model = "XR-2C";
    variant = name.charAt(i + 1);
    // name must be set before buildPipeline runs, because buildPipeline passes it to
    // resolveAddress for the module config.
    this.name = name;

    // probes must exist before buildPipeline runs, since it reads probes.get(0) through
    // probes.get(4).
    probes = buildStates();
    // The group stored here is not what createSession uses. createSession calls buildPipeline
    // again and builds its store from that new group.
    settings = buildPipeline();
  }

  /**
   * IDs take the form "<PROBE_WIFI>.<model>.<TRANS_x>". The list must stay in A..E order, because
   * buildPipeline pairs probes.get(0) with TRANS_A through probes.get(4) with TRANS_E.
   */
  public List<Probe> buildStates()
  {
    // All five IDs share the same prefix and differ only in the TRANS_x suffix. Each state then
    // appends ".DEFAULT", or for the fifth state also ".BUILD_IN_PA", to form its preset keys.
    String id1 = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
    String id2 = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
    String id3 = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_C.toString();
    String id4 = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_D.toString();
    String id5 = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_E.toString();

    // === 构建五档 Probe ===
    Probe s1 = buildBaseState(id1);
    // States map to preset builders as follows: TRANS_A uses createProbeProfile through
    // buildBaseState, TRANS_B uses the low-rate profile, TRANS_C mid-rate, TRANS_D high-rate, and
    // TRANS_E the dual-band state with two presets.
    Probe s2 = buildLowRateState(id2);
    Probe s3 = buildMidRateState(id3);
    Probe s4 = buildHighRateState(id4);
    Probe s5 = buildDualBandState(id5);

    // === 返回列表（顺序重要！）===
    List<Probe> probes = new ArrayList<>();
    probes.add(s1);
    probes.add(s2);
    probes.add(s3);
    probes.add(s4);
    probes.add(s5);

    // Each call returns a new list with new Probe objects. Calling it again does not change the
    // probes field; only the constructor assigns that.
    return probes;
  }


  /**
   * This is the only state with two presets. It pairs a DEFAULT preset from createNarrowProfile
   * with a BUILD_IN_PA preset from createWideProfile, each with its own setting chain, and passes
   * both presets to the Probe.
   */
  public Probe buildDualBandState(String probeId)
  {
    // === 1. 定义 Preset ID ===
    String defaultKey = probeId + "." + ScanPreset.Preset.DEFAULT.toString();
    // The two keys differ only in the suffix. For example, with id5 as probeId they are
    // "<id5>.DEFAULT" and "<id5>.BUILD_IN_PA", so the two presets never collide in any map keyed
    // by preset ID.
    String buildInPaKey = probeId + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

    // === 2. 构建两个 Preset（各自独立 Profile）===
    ScanPreset defaultSet = createNarrowProfile(defaultKey);
    ScanPreset injectSet = createWideProfile(buildInPaKey);

    // The chains are read from the finished presets, because each profile method has already run
    // settings.build, which creates chain.
    SettingGroup defaultProfile = defaultSet.chain;
    SettingGroup injectProfile = injectSet.chain;

    List<ScanPreset> presets = new ArrayList<>();
    // The list order, default first, matches the order of the preset arguments passed to the Probe
    // constructor below.
    presets.add(defaultSet);
    presets.add(injectSet);

    // === 3. 设置 Properties ===
    ResultNode properties = new Properties.BuildInPaProperty(true, false, presets, false);
    ChannelFilter channels = new ChannelFilter();
    // Each chain is bound under the ApplierMode whose name matches its preset's key suffix: the
    // narrow chain under DEFAULT, the wide chain under BUILD_IN_PA.
    channels.bind(defaultProfile, ChannelFilter.ApplierMode.DEFAULT.toString());
    channels.bind(injectProfile, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
    properties.addChild(channels);

    // The state's top-level group contains only the property node. The channel filter and both
    // chains hang beneath it.
    SettingGroup cfg = SettingGroup.of(properties);

    // === 4. 构建 Probe ===
    return new Probe(probeId, cfg, defaultSet, injectSet);
  }

  /**
   * Builds the DEFAULT preset of the dual-band state: 96 samples per line, 512 lines, a single
   * adaptive column, a single zero offset for both adaptive and timing, no compound step and no
   * compoundSteer filter.
   */
  public ScanPreset createNarrowProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 60.0f;
    base.angle = 0.7853982f;
    base.invert = false;
    base.lineSamples = 96;
    base.lineCount = 512;

    // Every frequency equals ceiling divided by the matching divisor: 40,000,000/9 ≈ 4,444,444.5,
    // /16 = 2,500,000, /24 ≈ 1,666,666.6 and /31 ≈ 1,290,322.6. The same relation holds in all six
    // profiles.
    base.frequencies[0] = 4.4444445E06f;
    base.frequencies[1] = 2_500_000f;
    base.frequencies[2] = 1.6666666E06f;
    base.frequencies[3] = 1.2903226E06f;

    base.tableSizes[0] = 512;
    base.tableSizes[1] = 512;
    base.tableSizes[2] = 512;
    base.tableSizes[3] = 512;

    base.depthLimits[0] = 90f;
    base.depthLimits[1] = 160f;
    base.depthLimits[2] = 220f;
    base.depthLimits[3] = 305f;

    // Every profile uses the same ceiling of 40,000,000. Only the divisors and the frequencies
    // derived from them vary.
    base.ceiling = 40_000_000f;

    base.divisors[0] = 9;
    base.divisors[1] = 16;
    base.divisors[2] = 24;
    base.divisors[3] = 31;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    adaptive.mode = 1;
    // Because primaryCount is 1, only column 0 of each row is filled. The four rows (40, 60, 80,
    // 100) repeat timing.primaryLevels below.
    adaptive.primaryTable[0][0] = 40f; adaptive.primaryTable[1][0] = 60f; adaptive.primaryTable[2][0] = 80f;  adaptive.primaryTable[3][0] = 100f;

    adaptive.primaryCount = 1;
    adaptive.secondaryCount = 1;
    adaptive.secondaryTable[0][0] = 40f; adaptive.secondaryTable[1][0] = 60f; adaptive.secondaryTable[2][0] = 80f;  adaptive.secondaryTable[3][0] = 100f;

    // There is a single zero offset here. createProbeProfile, createMidRateProfile and the others
    // add ±7 entries.
    adaptive.offsetCount = 1;
    adaptive.offsets[0] = 0;

    adaptive.primaryFactor = 3.2f;
    adaptive.secondaryFactor = 4.0f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 1;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 40f; timing.primaryLevels[1] = 60f; timing.primaryLevels[2] = 80f; timing.primaryLevels[3] = 100f;
    timing.startIndex = 20;
    timing.blockSize = 16;
    // Integer arithmetic gives 512 * 2 / 5 = 1024 / 5 = 204, dropping the fraction. The value
    // follows lineCount if that changes.
    timing.sampleLimit = base.lineCount * 2 / 5;
    timing.stepSize = 16;
    timing.windowSize = 48;
    // The count must match the number of filled entries; here there are four rates from 1250 to
    // 3200.
    timing.primaryRateCount = 4;
    timing.primaryRates[0] = 1250; timing.primaryRates[1] = 1600; timing.primaryRates[2] = 2500; timing.primaryRates[3] = 3200;
    timing.primaryScale = 2.5f;
    timing.primaryGap = 16;
    timing.primaryOffsetCount = 1;
    timing.primaryOffsets[0] = 0;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 40f; timing.secondaryLevels[1] = 60f; timing.secondaryLevels[2] = 80f; timing.secondaryLevels[3] = 100f;
    timing.secondaryRateCount = 4;
    // The secondary rates match the primary ones for the first two entries but end at 2000 and
    // 2500 instead of 2500 and 3200.
    timing.secondaryRates[0] = 1250; timing.secondaryRates[1] = 1600; timing.secondaryRates[2] = 2000; timing.secondaryRates[3] = 2500;
    timing.secondaryGap = 8;
    timing.secondaryScale = 2.5f;
    timing.secondaryOffsetCount = 1;
    timing.secondaryOffsets[0] = 0;
    // All six profiles use the same three masks, 255, 128 and 64.
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    // Every profile calls joinDoppler after its timing block is fully filled and before it assigns
    // timingParams and calls build.
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    // No COMPOUND post-build step follows here, unlike the mid-rate, high-rate, low-rate and base
    // profiles.
    ScanPreset preset = settings.build(presetKey);

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    // With this profile's geometry the call is ModeTable.create(512, 96, 32). The last argument is
    // 32 in every profile.
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    flowFilter.averageWeight = 2;
    // Every profile except createWideProfile passes (false, -1) here.
    flowFilter.setThreshold(false, -1);
    flowFilter.bypassFilter = false;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    // This is a plain ParamPacketBuilder and is not given an AngleClassifier here. The four
    // profiles with a compound step use createOutputSink instead, which attaches one.
    imagePipePeline.outputSink = new ParamPacketBuilder();
    // Only this profile passes 1 to Counter; every other profile passes 0.
    imagePipePeline.imageScaler = new Counter(1);
    preset.pipeline = imagePipePeline;
    return preset;
  }

  /**
   * Builds the TRANS_C preset: 160 samples, 512 lines, divisors 2, 4, 6 and 10, two adaptive
   * columns with three offsets, five timing offsets with per-level weights, a COMPOUND post-build
   * step and a compoundSteer filter. adaptive.mode is left at the AdaptiveParams default.
   */
  public ScanPreset createMidRateProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 10.0f;
    base.angle = 2.1293015f;
    base.invert = false;
    base.lineSamples = 160;
    base.lineCount = 512;

    base.frequencies[0] = 20_000_000f;
    base.frequencies[1] = 10_000_000f;
    base.frequencies[2] = 6.6666665E06f;
    base.frequencies[3] = 4_000_000f;

    base.tableSizes[0] = 512;
    base.tableSizes[1] = 512;
    base.tableSizes[2] = 512;
    base.tableSizes[3] = 512;

    base.depthLimits[0] = 20f;
    base.depthLimits[1] = 40f;
    base.depthLimits[2] = 60f;
    base.depthLimits[3] = 100f;

    base.ceiling = 40_000_000f;

    base.divisors[0] = 2;
    base.divisors[1] = 4;
    base.divisors[2] = 6;
    base.divisors[3] = 10;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    // A count of 2 means columns 0 and 1 of every row are filled below. Raising the count without
    // filling more columns would leave the extra entries at their array defaults.
    adaptive.primaryCount = 2;
    adaptive.secondaryCount = 2;

    // Each row holds a pair, for example row 0 is (12, 25).
    adaptive.primaryTable[0][0] = 12f; adaptive.primaryTable[0][1] = 25f;
    adaptive.primaryTable[1][0] = 15f; adaptive.primaryTable[1][1] = 30f;
    adaptive.primaryTable[2][0] = 20f;  adaptive.primaryTable[2][1] = 40f;
    adaptive.primaryTable[3][0] = 25f;  adaptive.primaryTable[3][1] = 50f;

    adaptive.secondaryTable[0][0] = 6f; adaptive.secondaryTable[0][1] = 15f;
    adaptive.secondaryTable[1][0] = 12f; adaptive.secondaryTable[1][1] = 25f;
    adaptive.secondaryTable[2][0] = 15f;  adaptive.secondaryTable[2][1] = 30f;
    adaptive.secondaryTable[3][0] = 20f;  adaptive.secondaryTable[3][1] = 40f;

    adaptive.offsetCount = 3;
    adaptive.offsets[0] = 0; adaptive.offsets[1] = 7;  adaptive.offsets[2] = -7; // 0 ~ 7 ~ -7

    adaptive.primaryFactor = 6.6f;
    adaptive.secondaryFactor = 8.0f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 1;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 12f; timing.primaryLevels[1] = 20f; timing.primaryLevels[2] = 30f; timing.primaryLevels[3] = 40f;
    timing.startIndex = 10;
    timing.blockSize = 16;
    // Integer division gives 512 / 3 = 170.
    timing.sampleLimit = base.lineCount / 3;
    timing.stepSize = 16;
    timing.windowSize = 64;
    // The eight rates are two groups of four, and the second group doubles the first: 1250→2500,
    // 2000→4000, 3200→6400, 4000→8000.
    timing.primaryRateCount = 8;
    timing.primaryRates[0] = 1250; timing.primaryRates[1] = 2000; timing.primaryRates[2] = 3200; timing.primaryRates[3] = 4000;
    timing.primaryRates[4] = 2500; timing.primaryRates[5] = 4000; timing.primaryRates[6] = 6400; timing.primaryRates[7] = 8000;
    timing.primaryScale = 5.0f;
    // Timing weights are set only in this profile and createLowRateProfile. The last of the four
    // is lower: 4.4 against 5.0.
    timing.primaryWeightCount = 4;
    timing.primaryWeights[0] = 5.0f; timing.primaryWeights[1] = 5.0f; timing.primaryWeights[2] = 5.0f; timing.primaryWeights[3] = 4.4f;
    timing.primaryGap = 16;
    timing.primaryOffsetCount = 5;
    // The nonzero offsets 7, 12, -7 and -12 are the values AngleClassifier maps to modes 1, 2, 3
    // and 4.
    timing.primaryOffsets[0] = 0; timing.primaryOffsets[1] = 7; timing.primaryOffsets[2] = 12; timing.primaryOffsets[3] = -7; timing.primaryOffsets[4] = -12;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 12f; timing.secondaryLevels[1] = 20f; timing.secondaryLevels[2] = 30f; timing.secondaryLevels[3] = 40f;
    timing.secondaryRateCount = 8;
    timing.secondaryRates[0] = 1250; timing.secondaryRates[1] = 2000; timing.secondaryRates[2] = 3200; timing.secondaryRates[3] = 4000;
    timing.secondaryRates[4] = 2500; timing.secondaryRates[5] = 4000; timing.secondaryRates[6] = 6400; timing.secondaryRates[7] = 8000;
    timing.secondaryGap = 8;
    timing.secondaryScale = 5.0f;
    timing.secondaryWeightCount = 4;
    timing.secondaryWeights[0] = 5.0f; timing.secondaryWeights[1] = 5.0f; timing.secondaryWeights[2] = 5.0f; timing.secondaryWeights[3] = 4.4f;
    timing.secondaryOffsetCount = 5;
    timing.secondaryOffsets[0] = 0; timing.secondaryOffsets[1] = 7; timing.secondaryOffsets[2] = 12; timing.secondaryOffsets[3] = -7; timing.secondaryOffsets[4] = -12; // 0 ~ 7/12 ~ -7/-12
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    ScanPreset preset = settings.build(presetKey);

    // This must run after settings.build, because preset.chain only exists from then on. If the
    // COMPOUND entry or its successor is missing, compounding stays as build left it. A successor
    // of another type throws ClassCastException.
    ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (compoundNode != null && compoundNode.getNext() != null) {
      ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
    }

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
    // The steer values are computed in double, because 770000.0 is a double literal, and then cast
    // to float. Here they are 770000/20,000,000 = 0.0385, /10,000,000 = 0.077, /6,666,666.5 ≈
    // 0.1155 and /4,000,000 = 0.1925.
    float[] CompoundSteerFreq = new float[4];
    // 计算并填充数组 CompoundSteerFreq
    for (int i = 0; i < 4; i++) {
      CompoundSteerFreq[i] = (float)(770000.0 / base.frequencies[i]);
    }
    // The filter takes lineSamples, lineCount, range and angle from the same BaseParams (160, 512,
    // 10.0 and 2.1293015 here), plus the four steer values and the constants 7.0 and 1.0 used by
    // every compound profile.
    imagePipePeline.compoundSteer = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, 7.0f, CompoundSteerFreq, 1.0f);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    flowFilter.averageWeight = 2;
    flowFilter.setThreshold(false, -1);
    flowFilter.bypassFilter = false;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    // createOutputSink returns a new ParamPacketBuilder with its own AngleClassifier on each call,
    // so this preset shares neither object with the others.
    imagePipePeline.outputSink = createOutputSink();
    imagePipePeline.imageScaler = new Counter(0);
    preset.pipeline = imagePipePeline;
    return preset;
  }

  /**
   * Builds the TRANS_D preset: inverted, range 100000, table sizes 502, divisors 2, 3, 4 and 6,
   * adaptive and timing mode 0, no timing weights, plus the same COMPOUND step and compoundSteer
   * filter as the mid-rate profile.
   */
  public ScanPreset createHighRateProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 100000.0f;
    // angle and sweep both come from the literal 21.28, which is written twice.
    base.angle = AngleUtils.toAngle(21.28f);
    base.invert = true;
    base.sweep = 21.28f;
    base.lineSamples = 160;
    base.lineCount = 512;

    // The frequencies are 40,000,000 divided by 2, 3, 4 and 6: 20,000,000, ≈13,333,333, 10,000,000
    // and ≈6,666,666.5.
    base.frequencies[0] = 20_000_000f;
    base.frequencies[1] = 1.3333333E07f;
    base.frequencies[2] = 10_000_000f;
    base.frequencies[3] = 6.6666665E06f;

    // Only this profile and createLowRateProfile use 502 instead of 512.
    base.tableSizes[0] = 502;
    base.tableSizes[1] = 502;
    base.tableSizes[2] = 502;
    base.tableSizes[3] = 502;

    base.depthLimits[0] = 20f;
    base.depthLimits[1] = 30f;
    base.depthLimits[2] = 40f;
    base.depthLimits[3] = 60f;

    base.ceiling = 40_000_000f;

    base.divisors[0] = 2;
    base.divisors[1] = 3;
    base.divisors[2] = 4;
    base.divisors[3] = 6;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    // Mode 0 is set explicitly here and in createLowRateProfile. The narrow and wide profiles set
    // 1, and the mid-rate and base profiles leave it unset.
    adaptive.mode = 0;
    adaptive.primaryCount = 2;
    adaptive.secondaryCount = 2;

    adaptive.primaryTable[0][0] = 8f; adaptive.primaryTable[0][1] = 20f;
    adaptive.primaryTable[1][0] = 12f; adaptive.primaryTable[1][1] = 25f;
    adaptive.primaryTable[2][0] = 15f;  adaptive.primaryTable[2][1] = 30f;
    adaptive.primaryTable[3][0] = 20f;  adaptive.primaryTable[3][1] = 40f;

    adaptive.secondaryTable[0][0] = 6f; adaptive.secondaryTable[0][1] = 12f;
    adaptive.secondaryTable[1][0] = 8f; adaptive.secondaryTable[1][1] = 20f;
    adaptive.secondaryTable[2][0] = 12f;  adaptive.secondaryTable[2][1] = 25f;
    adaptive.secondaryTable[3][0] = 15f;  adaptive.secondaryTable[3][1] = 30f;

    adaptive.offsetCount = 3;
    adaptive.offsets[0] = 0; adaptive.offsets[1] = 7;  adaptive.offsets[2] = -7; // 0 ~ 7 ~ -7

    adaptive.primaryFactor = 10.0f;
    adaptive.secondaryFactor = 13.2f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 0;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 8f; timing.primaryLevels[1] = 15f; timing.primaryLevels[2] = 20f; timing.primaryLevels[3] = 30f;
    timing.startIndex = 10;
    timing.blockSize = 16;
    // Integer division gives 512 / 2 = 256.
    timing.sampleLimit = base.lineCount / 2;
    timing.stepSize = 16;
    timing.windowSize = 64;
    timing.primaryRateCount = 8;
    timing.primaryRates[0] = 1250; timing.primaryRates[1] = 2000; timing.primaryRates[2] = 3200; timing.primaryRates[3] = 4000;
    timing.primaryRates[4] = 2500; timing.primaryRates[5] = 4000; timing.primaryRates[6] = 6400; timing.primaryRates[7] = 8000;
    timing.primaryScale = 6.6666665f;
    timing.primaryGap = 16;
    timing.primaryOffsetCount = 5;
    timing.primaryOffsets[0] = 0; timing.primaryOffsets[1] = 7; timing.primaryOffsets[2] = 12; timing.primaryOffsets[3] = -7; timing.primaryOffsets[4] = -12;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 8f; timing.secondaryLevels[1] = 15f; timing.secondaryLevels[2] = 20f; timing.secondaryLevels[3] = 30f;
    timing.secondaryRateCount = 8;
    timing.secondaryRates[0] = 1250; timing.secondaryRates[1] = 2000; timing.secondaryRates[2] = 3200; timing.secondaryRates[3] = 4000;
    timing.secondaryRates[4] = 2500; timing.secondaryRates[5] = 4000; timing.secondaryRates[6] = 6400; timing.secondaryRates[7] = 8000;
    timing.secondaryGap = 8;
    timing.secondaryScale = 6.6666665f;
    timing.secondaryOffsetCount = 5;
    timing.secondaryOffsets[0] = 0; timing.secondaryOffsets[1] = 7; timing.secondaryOffsets[2] = 12; timing.secondaryOffsets[3] = -7; timing.secondaryOffsets[4] = -12;
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    ScanPreset preset = settings.build(presetKey);

    // This is the same post-build COMPOUND step as in createMidRateProfile, with the same null
    // checks and the same cast.
    ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (compoundNode != null && compoundNode.getNext() != null) {
      ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
    }

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
    // With these frequencies the steer values are 0.0385, ≈0.05775, 0.077 and ≈0.1155.
    float[] CompoundSteerFreq = new float[4];
    // 计算并填充数组 CompoundSteerFreq
    for (int i = 0; i < 4; i++) {
      CompoundSteerFreq[i] = (float)(770000.0 / base.frequencies[i]);
    }
    imagePipePeline.compoundSteer = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, 7.0f, CompoundSteerFreq, 1.0f);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    flowFilter.averageWeight = 2;
    flowFilter.setThreshold(false, -1);
    flowFilter.bypassFilter = false;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    imagePipePeline.outputSink = createOutputSink();
    imagePipePeline.imageScaler = new Counter(0);
    preset.pipeline = imagePipePeline;
    return preset;
  }


  /**
   * Builds the BUILD_IN_PA preset of the dual-band state: range 0, 128 samples, divisors 9, 12, 16
   * and 20, one adaptive column, single zero offsets, no compound step, and a flow filter
   * configured differently from all the others.
   */
  public ScanPreset createWideProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 0.0f;
    base.angle = 1.3962634f;
    base.invert = false;
    base.lineSamples = 128;
    base.lineCount = 512;

    base.frequencies[0] = 4.4444445E06f;
    base.frequencies[1] = 3.3333332E06f;
    base.frequencies[2] = 2_500_000f;
    // 40,000,000 divided by 9, 12, 16 and 20 gives ≈4,444,444.5, ≈3,333,333, 2,500,000 and
    // 2,000,000.
    base.frequencies[3] = 2_000_000f;

    base.tableSizes[0] = 512;
    base.tableSizes[1] = 512;
    base.tableSizes[2] = 512;
    base.tableSizes[3] = 512;

    base.depthLimits[0] = 90f;
    base.depthLimits[1] = 120f;
    base.depthLimits[2] = 160f;
    base.depthLimits[3] = 200f;

    base.ceiling = 40_000_000f;

    base.divisors[0] = 9;
    base.divisors[1] = 12;
    base.divisors[2] = 16;
    base.divisors[3] = 20;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    adaptive.mode = 1;
    // The values come in repeated pairs (50, 50, 80, 80). timing.primaryLevels and secondaryLevels
    // repeat the same four values.
    adaptive.primaryTable[0][0] = 50f; adaptive.primaryTable[1][0] = 50f; adaptive.primaryTable[2][0] = 80f;  adaptive.primaryTable[3][0] = 80f;

    adaptive.primaryCount = 1;
    adaptive.secondaryCount = 1;
    adaptive.secondaryTable[0][0] = 50f; adaptive.secondaryTable[1][0] = 50f; adaptive.secondaryTable[2][0] = 80f;  adaptive.secondaryTable[3][0] = 80f;

    adaptive.offsetCount = 1;
    adaptive.offsets[0] = 0;

    adaptive.primaryFactor = 4.5f;
    adaptive.secondaryFactor = 4.0f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 1;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 50f; timing.primaryLevels[1] = 50f; timing.primaryLevels[2] = 80f; timing.primaryLevels[3] = 80f;
    timing.startIndex = 20;
    timing.blockSize = 16;
    // This is 204, the same value as in createNarrowProfile.
    timing.sampleLimit = base.lineCount * 2 / 5;
    timing.stepSize = 16;
    timing.windowSize = 64;
    timing.primaryRateCount = 4;
    // These rates start higher than the narrow profile's: 2500 to 5000 here, against 1250 to 3200
    // there.
    timing.primaryRates[0] = 2500; timing.primaryRates[1] = 3200; timing.primaryRates[2] = 4000; timing.primaryRates[3] = 5000;
    timing.primaryScale = 2.5f;
    timing.primaryGap = 16;
    timing.primaryOffsetCount = 1;
    timing.primaryOffsets[0] = 0;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 50f; timing.secondaryLevels[1] = 50f; timing.secondaryLevels[2] = 80f; timing.secondaryLevels[3] = 80f;
    timing.secondaryRateCount = 4;
    timing.secondaryRates[0] = 2000; timing.secondaryRates[1] = 2500; timing.secondaryRates[2] = 3200; timing.secondaryRates[3] = 4000;
    timing.secondaryGap = 8;
    timing.secondaryScale = 2.5f;
    timing.secondaryOffsetCount = 1;
    timing.secondaryOffsets[0] = 0;
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    ScanPreset preset = settings.build(presetKey);

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    // Only here is the flow filter given averageWeight 3, smoothing 1, threshold (true, 24) and
    // bypassFilter true.
    flowFilter.averageWeight = 3;
    flowFilter.smoothing = 1;
    flowFilter.setThreshold(true, 24);
    flowFilter.bypassFilter = true;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    // This is a plain ParamPacketBuilder with no AngleClassifier, as in createNarrowProfile.
    imagePipePeline.outputSink = new ParamPacketBuilder();
    imagePipePeline.imageScaler = new Counter(0);
    preset.pipeline = imagePipePeline;
    return preset;
  }

  /**
   * Builds the TRANS_A state around a single DEFAULT preset. buildLowRateState, buildMidRateState
   * and buildHighRateState have the same shape and differ only in which profile method they call.
   */
  public Probe buildBaseState(String probeId)
  {
    ScanPreset set = createProbeProfile(probeId + "." + ScanPreset.Preset.DEFAULT.toString());

    SettingGroup profile = set.chain;
    List<ScanPreset> presets = new ArrayList<>();
    presets.add(set);
    // Single-preset states pass false as the first flag, where the dual-band state passes true.
    ResultNode properties = new Properties.BuildInPaProperty(false, false, presets, false);
    ChannelFilter channels = new ChannelFilter();
    channels.bind(profile, ChannelFilter.ApplierMode.DEFAULT.toString());
    properties.addChild(channels);

    SettingGroup cfg = SettingGroup.of(properties);

    // This uses the Probe constructor that takes one preset.
    return new Probe(probeId, cfg, set);
  }

  /**
   * Builds the TRANS_A preset: 160 samples, divisors 9, 16, 22 and 31, one adaptive column but
   * three offsets, three timing offsets, a COMPOUND step and a compoundSteer filter. It is the
   * only profile that calls setExpandHeight.
   */
  public ScanPreset createProbeProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 60.0f;
    base.angle = 1.0471976f;
    base.invert = false;
    base.lineSamples = 160;
    base.lineCount = 512;

    base.frequencies[0] = 4.4444445E06f;
    base.frequencies[1] = 2_500_000f;
    // 40,000,000 / 22 ≈ 1,818,181.8. This is the only divisor that differs from
    // createNarrowProfile, which uses 24.
    base.frequencies[2] = 1.8181819E06f;
    base.frequencies[3] = 1.2903226E06f;

    base.tableSizes[0] = 512;
    base.tableSizes[1] = 512;
    base.tableSizes[2] = 512;
    base.tableSizes[3] = 512;

    base.depthLimits[0] = 90f;
    base.depthLimits[1] = 160f;
    base.depthLimits[2] = 220f;
    base.depthLimits[3] = 305f;

    base.ceiling = 40_000_000f;

    base.divisors[0] = 9;
    base.divisors[1] = 16;
    base.divisors[2] = 22;
    base.divisors[3] = 31;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    // adaptive.mode is not assigned here, so the AdaptiveParams default applies.
    adaptive.primaryCount = 1;
    adaptive.primaryTable[0][0] = 30f; adaptive.primaryTable[1][0] = 60f; adaptive.primaryTable[2][0] = 80f;  adaptive.primaryTable[3][0] = 100f;

    adaptive.secondaryCount = 1;
    adaptive.secondaryTable[0][0] = 30f; adaptive.secondaryTable[1][0] = 60f; adaptive.secondaryTable[2][0] = 80f;  adaptive.secondaryTable[3][0] = 100f;

    adaptive.offsetCount = 3;
    adaptive.offsets[0] = 0; adaptive.offsets[1] = 7;  adaptive.offsets[2] = -7; // 0 ~ 7 ~ -7

    adaptive.primaryFactor = 3.2f;
    adaptive.secondaryFactor = 5.0f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 1;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 30f; timing.primaryLevels[1] = 60f; timing.primaryLevels[2] = 80f; timing.primaryLevels[3] = 100f;
    timing.startIndex = 10;
    timing.blockSize = 16;
    // Integer division gives 512 / 3 = 170.
    timing.sampleLimit = base.lineCount / 3;
    timing.stepSize = 16;
    timing.windowSize = 64;
    timing.primaryRateCount = 4;
    timing.primaryRates[0] = 1000; timing.primaryRates[1] = 1250; timing.primaryRates[2] = 1600; timing.primaryRates[3] = 2500;
    timing.primaryScale = 2.5f;
    timing.primaryGap = 16;
    // The offsets are only 0, 7 and -7, with no ±12, so only AngleClassifier modes 0, 1 and 3 have
    // matching offsets in this preset.
    timing.primaryOffsetCount = 3;
    timing.primaryOffsets[0] = 0; timing.primaryOffsets[1] = 7; timing.primaryOffsets[2] = -7;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 30f; timing.secondaryLevels[1] = 60f; timing.secondaryLevels[2] = 80f; timing.secondaryLevels[3] = 100f;
    timing.secondaryRateCount = 4;
    timing.secondaryRates[0] = 1250; timing.secondaryRates[1] = 1600; timing.secondaryRates[2] = 2000; timing.secondaryRates[3] = 2500;
    timing.secondaryGap = 8;
    timing.secondaryScale = 2.5f;
    timing.secondaryOffsetCount = 3;
    timing.secondaryOffsets[0] = 0; timing.secondaryOffsets[1] = 7; timing.secondaryOffsets[2] = -7;
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    ScanPreset preset = settings.build(presetKey);

    ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (compoundNode != null && compoundNode.getNext() != null) {
      ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
    }

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
    float[] CompoundSteerFreq = new float[4];
    // 计算并填充数组 CompoundSteerFreq
    for (int i = 0; i < 4; i++) {
      // With these frequencies the steer values are ≈0.17325, 0.308, ≈0.4235 and ≈0.59675, the
      // largest of any profile.
      CompoundSteerFreq[i] = (float)(770000.0 / base.frequencies[i]);
    }
    imagePipePeline.compoundSteer = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, 7.0f, CompoundSteerFreq, 1.0f);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    flowFilter.averageWeight = 2;
    // This call appears only in this profile.
    flowFilter.setExpandHeight(false);
    flowFilter.setThreshold(false, -1);
    flowFilter.bypassFilter = false;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    imagePipePeline.outputSink = createOutputSink();
    imagePipePeline.imageScaler = new Counter(0);
    preset.pipeline = imagePipePeline;
    return preset;
  }

  /**
   * Builds the TRANS_B preset. Its frequencies, divisors, depth limits, rates and weights match
   * createMidRateProfile, but it is inverted with sweep 33.6, has range 100000, table sizes 502,
   * adaptive and timing mode 0, and sampleLimit 256.
   */
  public ScanPreset createLowRateProfile(String presetKey)
  {
    // 1. BaseParams (扫查区域)
    PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
    base.range = 100000.0f;
    // angle and sweep both come from the literal 33.6, which is written twice.
    base.angle = AngleUtils.toAngle(33.6f);
    base.invert = true;
    base.sweep = 33.6f;
    base.lineSamples = 160;
    base.lineCount = 512;

    base.frequencies[0] = 20_000_000f;
    base.frequencies[1] = 10_000_000f;
    base.frequencies[2] = 6.6666665E06f;
    base.frequencies[3] = 4_000_000f;

    base.tableSizes[0] = 502;
    base.tableSizes[1] = 502;
    base.tableSizes[2] = 502;
    base.tableSizes[3] = 502;

    base.depthLimits[0] = 20f;
    base.depthLimits[1] = 40f;
    base.depthLimits[2] = 60f;
    base.depthLimits[3] = 100f;

    base.ceiling = 40_000_000f;

    base.divisors[0] = 2;
    base.divisors[1] = 4;
    base.divisors[2] = 6;
    base.divisors[3] = 10;

    base.tables = new TableBuilder(5).build();

    // 2. AdaptiveParams
    PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

    adaptive.mode = 0;
    adaptive.primaryCount = 2;
    adaptive.secondaryCount = 2;

    // The adaptive values are lower than in the mid-rate profile; row 0 is (6, 15) here against
    // (12, 25) there.
    adaptive.primaryTable[0][0] = 6f; adaptive.primaryTable[0][1] = 15f;
    adaptive.primaryTable[1][0] = 9f; adaptive.primaryTable[1][1] = 20f;
    adaptive.primaryTable[2][0] = 12f;  adaptive.primaryTable[2][1] = 25f;
    adaptive.primaryTable[3][0] = 15f;  adaptive.primaryTable[3][1] = 30f;

    adaptive.secondaryTable[0][0] = 4f; adaptive.secondaryTable[0][1] = 9f;
    adaptive.secondaryTable[1][0] = 9f; adaptive.secondaryTable[1][1] = 15f;
    adaptive.secondaryTable[2][0] = 9f;  adaptive.secondaryTable[2][1] = 20f;
    adaptive.secondaryTable[3][0] = 12f;  adaptive.secondaryTable[3][1] = 25f;

    adaptive.offsetCount = 3;
    adaptive.offsets[0] = 0; adaptive.offsets[1] = 7;  adaptive.offsets[2] = -7; // 0 ~ 7 ~ -7

    adaptive.primaryFactor = 7.5f;
    adaptive.secondaryFactor = 10.0f;


    // 3. TimingParams
    PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
    timing.mode = 0;
    timing.primaryLevelCount = 4;
    timing.primaryLevels[0] = 6f; timing.primaryLevels[1] = 12f; timing.primaryLevels[2] = 20f; timing.primaryLevels[3] = 25f;
    timing.startIndex = 10;
    timing.blockSize = 16;
    // Integer division gives 512 / 2 = 256.
    timing.sampleLimit = base.lineCount / 2;
    timing.stepSize = 16;
    timing.windowSize = 64;
    timing.primaryRateCount = 8;
    timing.primaryRates[0] = 1250; timing.primaryRates[1] = 2000; timing.primaryRates[2] = 3200; timing.primaryRates[3] = 4000;
    timing.primaryRates[4] = 2500; timing.primaryRates[5] = 4000; timing.primaryRates[6] = 6400; timing.primaryRates[7] = 8000;
    timing.primaryScale = 5f;
    timing.primaryWeightCount = 4;
    timing.primaryWeights[0] = 5f; timing.primaryWeights[1] = 5f; timing.primaryWeights[2] = 5f; timing.primaryWeights[3] = 4.4f;
    timing.primaryGap = 16;
    timing.primaryOffsetCount = 5;
    timing.primaryOffsets[0] = 0; timing.primaryOffsets[1] = 7; timing.primaryOffsets[2] = 12; timing.primaryOffsets[3] = -7; timing.primaryOffsets[4] = -12;
    timing.secondaryLevelCount = 4;
    timing.secondaryLevels[0] = 6f; timing.secondaryLevels[1] = 12f; timing.secondaryLevels[2] = 20f; timing.secondaryLevels[3] = 25f;
    timing.secondaryRateCount = 8;
    timing.secondaryRates[0] = 1250; timing.secondaryRates[1] = 2000; timing.secondaryRates[2] = 3200; timing.secondaryRates[3] = 4000;
    timing.secondaryRates[4] = 2500; timing.secondaryRates[5] = 4000; timing.secondaryRates[6] = 6400; timing.secondaryRates[7] = 8000;
    timing.secondaryGap = 8;
    timing.secondaryScale = 5f;
    timing.secondaryWeightCount = 4;
    timing.secondaryWeights[0] = 5f; timing.secondaryWeights[1] = 5f; timing.secondaryWeights[2] = 5f; timing.secondaryWeights[3] = 4.4f;
    timing.secondaryOffsetCount = 5;
    timing.secondaryOffsets[0] = 0; timing.secondaryOffsets[1] = 7; timing.secondaryOffsets[2] = 12; timing.secondaryOffsets[3] = -7; timing.secondaryOffsets[4] = -12;
    timing.maskCount = 3;
    timing.masks[0] = 255;
    timing.masks[1] = 128;
    timing.masks[2] = 64;
    timing.primaryEnabled = true;
    timing.secondaryEnabled = true;

    // 4. PipelineConfig (顶层)
    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = base;
    settings.hasBaseParams = true;
    settings.adaptiveParams = adaptive;
    settings.hasAdaptiveParams = true;
    joinDoppler(timing);
    settings.timingParams = timing;
    settings.hasTimingParams = true;

    ScanPreset preset = settings.build(presetKey);

    // This is the same post-build COMPOUND step as in createMidRateProfile.
    ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (compoundNode != null && compoundNode.getNext() != null) {
      ((ImagingSettings.CompoundSetting) compoundNode.getNext()).setEnabled2(true);
    }

    // 5. ImageFrameProcessor
    ImageFrameProcessor imagePipePeline = new ImageFrameProcessor();
    imagePipePeline.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
    float[] CompoundSteerFreq = new float[4];
    // 计算并填充数组 CompoundSteerFreq
    for (int i = 0; i < 4; i++) {
      // The frequencies equal the mid-rate ones, so the steer values are the same: 0.0385, 0.077,
      // ≈0.1155 and 0.1925.
      CompoundSteerFreq[i] = (float)(770000.0 / base.frequencies[i]);
    }
    imagePipePeline.compoundSteer = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, 7.0f, CompoundSteerFreq, 1.0f);

    ColorFlowFilter flowFilter = new ColorFlowFilter();
    flowFilter.mode = 2;
    flowFilter.averageWeight = 2;
    flowFilter.setThreshold(false, -1);
    flowFilter.bypassFilter = false;

    imagePipePeline.sessionInfo = ScanStageFactory.forOptions(flowFilter);
    imagePipePeline.layoutCache = ResponseProcessor.of(flowFilter);
    imagePipePeline.rendererState = new SectorCodec();
    imagePipePeline.outputSink = createOutputSink();
    imagePipePeline.imageScaler = new Counter(0);
    preset.pipeline = imagePipePeline;
    return preset;
  }

  /**
   * Builds the TRANS_B state from one DEFAULT preset, with the same structure as buildBaseState.
   */
  public Probe buildLowRateState(String probeId)
  {
    ScanPreset set = createLowRateProfile(probeId + "." + ScanPreset.Preset.DEFAULT.toString());

    SettingGroup profile = set.chain;
    List<ScanPreset> presets = new ArrayList<>();
    presets.add(set);
    ResultNode properties = new Properties.BuildInPaProperty(false, false, presets, false);
    ChannelFilter channels = new ChannelFilter();
    channels.bind(profile, ChannelFilter.ApplierMode.DEFAULT.toString());
    properties.addChild(channels);

    SettingGroup cfg = SettingGroup.of(properties);

    return new Probe(probeId, cfg, set);
  }

  /**
   * Builds the TRANS_C state from one DEFAULT preset, with the same structure as buildBaseState.
   */
  public Probe buildMidRateState(String probeId)
  {
    ScanPreset set = createMidRateProfile(probeId + "." + ScanPreset.Preset.DEFAULT.toString());

    SettingGroup profile = set.chain;
    List<ScanPreset> presets = new ArrayList<>();
    presets.add(set);
    ResultNode properties = new Properties.BuildInPaProperty(false, false, presets, false);
    ChannelFilter channels = new ChannelFilter();
    channels.bind(profile, ChannelFilter.ApplierMode.DEFAULT.toString());
    properties.addChild(channels);

    SettingGroup cfg = SettingGroup.of(properties);

    return new Probe(probeId, cfg, set);
  }

  /**
   * Builds the TRANS_D state from one DEFAULT preset, with the same structure as buildBaseState.
   */
  public Probe buildHighRateState(String probeId)
  {
    ScanPreset set = createHighRateProfile(probeId + "." + ScanPreset.Preset.DEFAULT.toString());

    SettingGroup profile = set.chain;
    List<ScanPreset> presets = new ArrayList<>();
    presets.add(set);
    ResultNode properties = new Properties.BuildInPaProperty(false, false, presets, false);
    ChannelFilter channels = new ChannelFilter();
    channels.bind(profile, ChannelFilter.ApplierMode.DEFAULT.toString());
    properties.addChild(channels);

    SettingGroup cfg = SettingGroup.of(properties);

    return new Probe(probeId, cfg, set);
  }



  /**
   * This needs at least five probes in A..E order; fewer throws IndexOutOfBoundsException. Each
   * call creates a new TransducerProperty and TransportConfig and applies them to the same five
   * state groups.
   */
  @Override
  public SettingGroup buildPipeline()
  {
    // The transducer property receives the probes list itself, together with the flags false and
    // true and a 0.
    ResultNode trans = new Properties.TransducerProperty(false, true, probes, 0);

    TransportConfig transport = new TransportConfig();
    trans.addChild(transport);

    // Each group is the settings group of a Probe already built by buildStates, so the tree
    // returned here reuses those groups rather than building new ones.
    SettingGroup groupA = probes.get(0).settings;
    SettingGroup groupB = probes.get(1).settings;
    SettingGroup groupC = probes.get(2).settings;
    SettingGroup groupD = probes.get(3).settings;
    SettingGroup groupE = probes.get(4).settings;


    transport.bind(groupA, TransportConfig.TransportMode.TRANS_A.toString());
    transport.bind(groupB, TransportConfig.TransportMode.TRANS_B.toString());
    transport.bind(groupC, TransportConfig.TransportMode.TRANS_C.toString());
    transport.bind(groupD, TransportConfig.TransportMode.TRANS_D.toString());
    transport.bind(groupE, TransportConfig.TransportMode.TRANS_E.toString());

    // 实时流
    Properties.LiveProperty live = new Properties.LiveProperty(true, true, false);
    // The top-level group has three entries: a module config whose address comes from
    // resolveAddress(name), the live property, and the transducer property with the transport
    // bindings.
    return SettingGroup.of(
        // WiFi 配置
        new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name)),
        // 实时流
        live,
        trans
    );
  }

  /**
   * Wires a new ProbeSession to the given source. It sets up a store built from a new pipeline
   * tree, a channel config with a status parser and OffsetTable as the gain curve, and a
   * back-reference to this device.
   */
  @Override
  public DefaultSensor createSession(Source source)
  {
    ProbeSession session = new ProbeSession(source);

    // The store is built from a fresh buildPipeline() result, not from the settings field set in the
    // constructor.
    session.setStore(SessionFactory.create(buildPipeline()));

    // 状态解析器
    SessionConfig sessionCfg = StatusParser.createDefault();

    // 增益解析器
    sessionCfg.gainCurve = new OffsetTable();
    // gainCurve is assigned before setChannel, so the config is complete when the session receives
    // it.
    session.setChannel(sessionCfg);

    // The session keeps a reference to this device object, not a copy of it.
    session.state = this;

    return session;
  }

  /**
   * Each call returns a new ParamPacketBuilder whose sink is a new AngleClassifier. Four profiles
   * call this; the narrow and wide profiles do not.
   */
  @Override
  public PathResolver createOutputSink()
  {
    PathResolver sink = new ParamPacketBuilder();
    sink.sink = new AngleClassifier();
    return sink;
  }

  /**
   * Each call returns a new DefaultContext.
   */
  @Override
  public Source createTransport()
  {
    return new DefaultContext();
  }



  // ==============================================================
  // 内部类：OffsetTable（补偿表）
  // ==============================================================
  public static class OffsetTable implements GainCurve
  {
    /**
     * Returns +7 for power code 0x81, -7 for 0x83 and 0 for every other code. displayName is ignored. Both
     * nonzero results fall within the bands AngleClassifier recognises.
     */
    @Override
    public float gainAt(int displayName, int power)
    {
      // Traced through AngleClassifier: code 0x81 gives 7.0, which maps to mode 1; 0x83 gives
      // -7.0, which maps to mode 3. This table therefore never produces modes 2 or 4.
      if (power == 0x81)
      {
        return 7.0f;
      }
      if (power == 0x83)
      {
        return -7.0f;
      }
      return 0.0f;
    }
  }

  // ==============================================================
  // 内部类：AngleClassifier（补偿值 → 模式编号）
  // ==============================================================
  public static class AngleClassifier implements ModeMapper
  {
    /**
     * The 0.1 tolerance absorbs float error around ±7 and ±12. The bands do not overlap, so the
     * order of the checks does not matter. 0 and anything outside the bands map to 0, and displayName is
     * ignored.
     */
    @Override
    public int map(float power, int displayName)
    {
      // The float difference is promoted to double for the comparison with 0.1. For example, 6.95
      // gives 0.05, which is within tolerance, so the result is 1, while 7.3 misses every band and
      // returns 0. The results are 1 and 3 for ±7 and 2 and 4 for ±12.
      if (Math.abs(power - 7.0f) <= 0.1)
      {
        return 1;
      }  // 补偿 +7
      if (Math.abs(power - 12.0f) <= 0.1)
      {
        return 2;
      }  // 补偿 +12
      if (Math.abs(power + 7.0f) <= 0.1)
      {
        return 3;
      } // 补偿 -7
      if (Math.abs(power + 12.0f) <= 0.1)
      {
        return 4;
      } // 补偿 -12
      return 0;
    }
  }

  // ==============================================================
  // 内部类：StatusParser（帧状态解析）
  // ==============================================================
  public static class StatusParser extends BuilderFactoryB
  {
    /**
     * The returned parser has options.enabled set to false. The declared return type is
     * BuilderFactoryB, not StatusParser.
     */
    public static BuilderFactoryB createDefault()
    {
      BuilderFactoryB settings = new StatusParser();
      settings.options.enabled = false;
      return settings;
    }

    @Override
    public Map<String, Object> parseState(byte[] data)
    {
      Map<String, Object> map = new HashMap<>();
      // A frame shorter than four bytes returns an empty map, not null. A null array throws
      // NullPointerException on data.length.
      if (data.length < 4)
      {
        return map;
      }

      int[] packet = new int[4];
      for (int i = 0; i < 4; i++)
      {
        // Masking with 0xFF turns the signed byte into 0..255. Without it, 0xA5 would read as -91
        // and the header check would reject every frame. Only bytes 0 to 3 are read; longer arrays
        // are accepted and the extra bytes are ignored.
        packet[i] = data[i] & 0xFF;
      }
      // 帧头 0x5A 0xA5
      if (packet[0] != 0x5A || packet[1] != 0xA5)
      {
        return map;
      }

      // A valid frame produces an outer map with the single key "state", holding this inner map. A
      // frame with a bad header returns the empty outer map.
      Map<String, Object> state = new HashMap<>();
      // Example: frame 5A A5 B2 8F. 0xB2 has bit 0x80 set, so "live" is true; mode is (0xB2 &
      // 0x70) >> 4 = 3, so "trans" is 2; "zoom" is 0xB2 & 0x03 = 2; "gain" is 0x8F & 0x7F = 15.
      state.put("live", (packet[2] & 0x80) > 0);
      // Bits 4 to 6 give a value from 0 to 7. Bits 2 and 3 of the same byte are never read.
      int mode = (packet[2] & 0x70) >> 4;
      int trans = 0;
      // Modes 2 to 5 become trans 1 to 4. Modes 0, 1, 6 and 7 all leave trans at 0, so a trans of
      // 0 does not tell which of those modes was received.
      switch (mode)
      {
        case 2:
          trans = 1;
          break;
        case 3:
          trans = 2;
          break;
        case 4:
          trans = 3;
          break;
        case 5:
          trans = 4;
          break;
      }
      state.put("trans", trans);
      state.put("zoom", packet[2] & 0x03);
      // The top bit of byte 3 is dropped, so gain ranges from 0 to 127.
      state.put("gain", packet[3] & 0x7F);
      map.put("state", state);
      return map;
    }
  }

  /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
  private static void joinDoppler(PipelineConfig.TimingParams t) {
    // Passes the timing block together with its level, block, sample-limit, step, window, rate,
    // scale, offset and secondary-gap values. This is the one place where all six profiles hand
    // their Doppler values to PipelineConfig.
    PipelineConfig.joinDoppler(t, t.primaryLevelCount, t.primaryLevels, t.blockSize, t.sampleLimit,
            t.stepSize, t.windowSize, t.primaryRateCount, t.primaryRates, t.primaryScale,
            t.primaryOffsetCount, t.primaryOffsets, t.secondaryLevelCount, t.secondaryLevels,
            t.secondaryRateCount, t.secondaryRates, t.secondaryGap, t.secondaryScale, t.secondaryOffsetCount,
            t.secondaryOffsets);
  }
}
