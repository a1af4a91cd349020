/*
 * Builds a probe's settings tree at construction. The constructor parses the raw name into serial,
 * variant and display fields, then builds two probes: one for transport mode A holding presets A
 * and B, and one for mode B holding preset C. Each preset comes from a PipelineConfig filled with
 * base, adaptive and timing blocks (and a buffer block for C), with an ImageFrameProcessor
 * attached after cfg.build. buildPipeline puts both probes' settings under transport bindings, and
 * createSession calls it again for each new session, together with the PowerLimitTable gain curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Builds two probes from one name. Entry 0 holds the DEFAULT and BUILD_IN_PA presets and entry 1 a
 * single DEFAULT preset; buildPipeline depends on that order.
 */
public class WifiProbeTest extends ProbeBase {
  // Level 0 reads bits 4-6 of the code; level 1 matches whole codes.
  public static class PowerLimitTable implements GainCurve {
    @Override
    public float gainAt(int level, int code) {
      // Any level other than 0 or 1, and any code that matches no rule, gets 0 gain.
      if (level == 0) {
        // The mask keeps bits 4-6, so after the shift bits is 0 to 7 and the byte cast loses
        // nothing. For code 0x9A, 0x9A & 0x70 = 0x10 and the shift gives 1, so the gain is +7. For
        // code 0x81 the masked value is 0, so the gain is 0.
        byte bits = (byte) ((code & 0x70) >> 4);
        if (bits == 0x01) return +7.0f;
        if (bits == 0x02) return -7.0f;
      } else if (level == 1) {
        // Level 1 compares the full code, so 0x81 gives +7 here even though the same code gives 0
        // at level 0.
        if (code == 0x81) return +7.0f;
        if (code == 0x83) return -7.0f;
      }
      return 0f;
    }
  }

  public WifiProbeTest(final String raw) {
    // raw needs a space followed by at least two more characters, or substring or charAt throws.
    // With no space, split is -1 and parsing starts at the front. For "ab Q-7", split is 2,
    // variant is 'Q' and the serial is "WXP7".
    int split = raw.indexOf(" ");
    // upper-casing the serial changes only its letters. "ab Q-7" still shows as "WXP7".
    String serial = "WXP" + raw.substring(split + 3);
    displayName = serial.toUpperCase();
    model = "SX-6CT";
    variant = raw.charAt(split + 1);
    name = raw;

    // Both keys are joined with dots and differ only in their last part, which is TRANS_A or
    // TRANS_B.
    String modeA = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
    String modeB = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();

    // The mode A key goes to the two-preset probe and the mode B key to the one-preset probe.
    // buildPipeline assumes the same pairing when it binds entries 0 and 1.
    Probe a = buildCombinedProfile(modeA);
    Probe b = buildDefaultProfile(modeB);

    // probes must be filled before buildPipeline, which reads entries 0 and 1 and registers them as
    // TRANS_A and TRANS_B.
    probes = new ArrayList<>();
    probes.add(a);
    probes.add(b);

    // settings is assigned once, at the end of construction. createSession builds a separate copy
    // each time it is called.
    settings = buildPipeline();
  }

  @Override
  public SettingGroup buildPipeline() {
    // The property gets the same probes list the constructor filled, not a copy made here.
    ResultNode tp = new Properties.TransducerProperty(false, true, probes, 0);
    TransportConfig transport = new TransportConfig();
    tp.addChild(transport);

    // Each probe's settings field is read here and bound under the transport mode name, so the
    // mode A probe's graph answers TRANS_A and the mode B probe's graph answers TRANS_B.
    SettingGroup a = probes.get(0).settings;
    SettingGroup b = probes.get(1).settings;
    transport.bind(a, TransportConfig.TransportMode.TRANS_A.toString());
    transport.bind(b, TransportConfig.TransportMode.TRANS_B.toString());

    final Properties.LiveProperty live = new Properties.LiveProperty(true, true, false);
    // The module entry resolves its address from the full raw name, not from the parsed serial.
    return SettingGroup.of(
        new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name)),
        live, tp
    );
  }

  @Override
  public DefaultSensor createSession(final Source cp) {
    // Each session gets its own store built from a new buildPipeline call, so changes in one
    // session's store do not reach the probe's settings field.
    ProbeSession s = new ProbeSession(cp);
    s.setStore(SessionFactory.create(buildPipeline()));
    SessionConfig config = BuilderFactoryB.create();
    // The gain curve is set on the config before setChannel, so the channel gets a config that
    // already holds the power-limit rules.
    config.gainCurve = new PowerLimitTable();
    s.setChannel(config);
    // The session keeps a reference back to this probe.
    s.state = this;
    return s;
  }

  @Override
  public Source createTransport() {
    // Every call returns a new context.
    return new DefaultContext();
  }

  /**
   * In all three preset builders, each frequencies[i] equals sampleRate / counts[i]. Here
   * 40,000,000 / 9 ≈ 4,444,444.5 and 40,000,000 / 30 ≈ 1,333,333.4, so a count and its frequency
   * must change together.
   */
  public ScanPreset buildProfileA(final String key) {
    PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
    b.sweep = 60F;
    // 1.0471976 rad is 60 degrees.
    b.angle = 1.0471976f;
    b.steered = false;
    b.lineSamples = 128;
    b.lineCount = 512;
    b.frequencies[0] = 4444444.5f;
    b.frequencies[1] = 2500000.0f;
    b.frequencies[2] = 1666666.6f;
    b.frequencies[3] = 1333333.4f;
    b.tableSizes[0] = 512; b.tableSizes[1] = 512; b.tableSizes[2] = 512; b.tableSizes[3] = 512;
    b.depthLimits[0] = 90F; b.depthLimits[1] = 160F; b.depthLimits[2] = 240F; b.depthLimits[3] = 300F;
    b.sampleRate = 40_000_000f;
    // The counts rise with depthLimits, so deeper settings take larger counts and lower
    // frequencies.
    b.counts[0] = 9; b.counts[1] = 16; b.counts[2] = 24; b.counts[3] = 30;
    b.tables = new TableBuilder(5).build();

    PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
    a.mode = 1; a.count = 1;
    a.tableA[0][0] = 20; a.tableA[1][0] = 60; a.tableA[2][0] = 100; a.tableA[3][0] = 140;
    a.modeB = 1; a.tableB[0][0] = 20; a.tableB[1][0] = 60; a.tableB[2][0] = 100; a.tableB[3][0] = 140;
    // shiftMode 1 comes with one filled shift. Presets B and C use shiftMode 3 with three shifts.
    a.shiftMode = 1; a.shifts[0] = 0;
    a.rateA = 3.2f; a.rateB = 5.0f;

    PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
    t.mode = 1; t.count = 4;
    t.levels[0] = 20; t.levels[1] = 60; t.levels[2] = 100; t.levels[3] = 140;
    // span is computed with integer division: 2 * 512 / 5 = 1024 / 5 = 204.
    t.frames = 20; t.lines = 16; t.span = (2*b.lineCount)/5; t.groups = 16; t.bins = 64; t.stride = 4;
    t.freqs[0] = 800; t.freqs[1] = 1250; t.freqs[2] = 1600; t.freqs[3] = 2500;
    // order 3 matches the three offsets filled below. Preset B pairs order 1 with one offset, and
    // preset C pairs order 5 with five.
    t.gain = 2.5f; t.taps = 16; t.order = 3;
    t.offsets[0] = 0; t.offsets[1] = 12; t.offsets[2] = -12;
    t.repeat = 4;
    t.levels2[0] = 20; t.levels2[1] = 60; t.levels2[2] = 100; t.levels2[3] = 140;
    t.repeats = 4;
    t.freqs2[0] = 1250; t.freqs2[1] = 1600; t.freqs2[2] = 2000; t.freqs2[3] = 2500;
    t.groups2 = 8; t.gain2 = 2.5f; t.order2 = 3;
    t.offsets2[0] = 0; t.offsets2[1] = 12; t.offsets2[2] = -12;
    t.taps2 = 3;
    t.gains[0] = 255; t.gains[1] = 128; t.gains[2] = 64;
    t.enabled = true; t.active = true;

    PipelineConfig cfg = new PipelineConfig();
    cfg.baseParams = b; cfg.hasBaseParams = true;
    cfg.adaptiveParams = a; cfg.hasAdaptiveParams = true;
    // t goes through joinDoppler before it is stored in cfg, so cfg.build sees t after that call.
    joinDoppler(t);
    cfg.timingParams = t; cfg.hasTimingParams = true;

    // The processor is attached to the preset after build, so cfg.build itself never sees it.
    ScanPreset prof = cfg.build(key);
    ImageFrameProcessor proc = new ImageFrameProcessor();
    // One ModeTable built from 512 lines and 128 samples covers every mode here. Preset C instead
    // fills the table mode by mode.
    proc.mapBuilder = ModeTable.create(b.lineCount, b.lineSamples, 32);
    ColorFlowFilter f = new ColorFlowFilter();
    f.mode = 2; f.averageWeight = 2; f.setThreshold(false, -1); f.bypassFilter = false;
    proc.sessionInfo = ScanStageFactory.forOptions(f);
    proc.layoutCache = ResponseProcessor.of(f);
    proc.rendererState = new SectorCodec();
    proc.outputSink = new ParamPacketBuilder();
    proc.imageScaler = new Counter(0);
    prof.pipeline = proc;
    return prof;
  }

  /**
   * Differs from preset A in its wider angle (1.3962634 rad, 80 degrees), zero sweep, higher
   * frequencies for counts 13 and 20, and a timing block with enabled and active off.
   */
  public ScanPreset buildProfileB(final String key) {
    PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
    b.sweep = 0; b.angle = 1.3962634f; b.steered = false; b.lineSamples = 128; b.lineCount = 512;
    b.frequencies[0] = 4444444.5f; b.frequencies[1] = 3076923.0f; b.frequencies[2] = 2500000.0f; b.frequencies[3] = 2000000.0f;
    b.tableSizes[0] = 512; b.tableSizes[1] = 512; b.tableSizes[2] = 512; b.tableSizes[3] = 512;
    b.depthLimits[0] = 90F; b.depthLimits[1] = 130F; b.depthLimits[2] = 160F; b.depthLimits[3] = 200F;
    b.sampleRate = 40_000_000f;
    b.counts[0] = 9; b.counts[1] = 13; b.counts[2] = 16; b.counts[3] = 20;
    b.tables = new TableBuilder(5).build();

    PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
    a.mode = 1; a.count = 1;
    a.tableA[0][0] = 50; a.tableA[1][0] = 50; a.tableA[2][0] = 80; a.tableA[3][0] = 80;
    a.modeB = 1; a.tableB[0][0] = 50; a.tableB[1][0] = 50; a.tableB[2][0] = 80; a.tableB[3][0] = 80;
    // The three shifts are 0, -7 and +7. Preset C uses the same values with the signs of the last
    // two swapped.
    a.shiftMode = 3; a.shifts[0] = 0; a.shifts[1] = -7; a.shifts[2] = 7;
    a.rateA = 3.2f; a.rateB = 4.0f;

    PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
    t.mode = 1; t.count = 4;
    t.levels[0] = 50; t.levels[1] = 50; t.levels[2] = 80; t.levels[3] = 80;
    t.frames = 20; t.lines = 16; t.span = (2*b.lineCount)/5; t.groups = 16; t.bins = 64; t.stride = 4;
    t.freqs[0] = 1600; t.freqs[1] = 2000; t.freqs[2] = 3200; t.freqs[3] = 4000;
    t.gain = 2.5f; t.taps = 16; t.order = 1;
    t.offsets[0] = 0;
    t.repeat = 4;
    t.levels2[0] = 50; t.levels2[1] = 50; t.levels2[2] = 80; t.levels2[3] = 80;
    t.repeats = 4;
    t.freqs2[0] = 1600; t.freqs2[1] = 2000; t.freqs2[2] = 3200; t.freqs2[3] = 4000;
    t.groups2 = 8; t.gain2 = 2.5f; t.order2 = 1;
    t.offsets2[0] = 0;
    t.taps2 = 3;
    t.gains[0] = 255; t.gains[1] = 128; t.gains[2] = 64;
    t.enabled = false; t.active = false;

    PipelineConfig cfg = new PipelineConfig();
    cfg.baseParams = b; cfg.hasBaseParams = true;
    cfg.adaptiveParams = a; cfg.hasAdaptiveParams = true;
    joinDoppler(t);
    cfg.timingParams = t; cfg.hasTimingParams = true;

    ScanPreset prof = cfg.build(key);
    ImageFrameProcessor proc = new ImageFrameProcessor();
    proc.mapBuilder = ModeTable.create(b.lineCount, b.lineSamples, 32);
    ColorFlowFilter f = new ColorFlowFilter();
    // Unlike presets A and C, this filter has its threshold on at 24, smoothing set, and the
    // filter bypassed.
    f.mode = 2; f.averageWeight = 3; f.smoothing = 1; f.setThreshold(true, 24); f.bypassFilter = true;
    proc.sessionInfo = ScanStageFactory.forOptions(f);
    proc.layoutCache = ResponseProcessor.of(f);
    proc.rendererState = new SectorCodec();
    proc.outputSink = new ParamPacketBuilder();
    proc.imageScaler = new Counter(0);
    prof.pipeline = proc;
    return prof;
  }

  /**
   * The only builder that adds a buffer block, edits the built chain, and sets per-mode line
   * tables and a compound-steer aggregator.
   */
  public ScanPreset buildProfileC(final String key) {
    PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
    b.sweep = 100_000f;
    // Unlike presets A and B, this angle comes from a conversion of the value 38.4, which is also
    // stored as pulse, and steered is true.
    b.angle = AngleUtils.toAngle(38.4f);
    b.steered = true; b.pulse = 38.4f; b.lineSamples = 128; b.lineCount = 512;
    b.frequencies[0] = 20000000f; b.frequencies[1] = 10000000f; b.frequencies[2] = 6666666.5f; b.frequencies[3] = 4000000f;
    // Table sizes here are 502, not the 512 used by presets A and B.
    b.tableSizes[0] = 502; b.tableSizes[1] = 502; b.tableSizes[2] = 502; b.tableSizes[3] = 502;
    b.depthLimits[0] = 20F; b.depthLimits[1] = 40F; b.depthLimits[2] = 60F; b.depthLimits[3] = 100F;
    b.sampleRate = 40_000_000f;
    b.counts[0] = 2; b.counts[1] = 4; b.counts[2] = 6; b.counts[3] = 10;
    b.tables = new TableBuilder(5).build();

    PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
    a.mode = 0; a.count = 1;
    a.tableA[0][0] = 6; a.tableA[1][0] = 12; a.tableA[2][0] = 20; a.tableA[3][0] = 25;
    a.modeB = 1; a.tableB[0][0] = 6; a.tableB[1][0] = 12; a.tableB[2][0] = 20; a.tableB[3][0] = 25;
    a.rateA = 7.5f; a.rateB = 10.0f; a.shiftMode = 3; a.shifts[0] = 0; a.shifts[1] = 7; a.shifts[2] = -7;

    PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
    t.mode = 0; t.count = 4;
    t.levels[0] = 6; t.levels[1] = 12; t.levels[2] = 20; t.levels[3] = 25;
    // 512 / 2 = 256, the same as bufp.lineSamples.
    t.frames = 10; t.lines = 16; t.span = b.lineCount/2; t.groups = 16; t.bins = 64; t.stride = 4;
    t.freqs[0] = 1250; t.freqs[1] = 1600; t.freqs[2] = 3200; t.freqs[3] = 4000;
    // extra is 4 to match the four extraLevels filled. The timing block repeats this as extra2.
    t.gain = 5.0f; t.extra = 4; t.extraLevels[0] = 5; t.extraLevels[1] = 5; t.extraLevels[2] = 5; t.extraLevels[3] = 4.4444447f;
    t.taps = 16; t.order = 5;
    t.offsets[0] = 0; t.offsets[1] = 7; t.offsets[2] = 12; t.offsets[3] = -7; t.offsets[4] = -12;
    t.repeat = 4;
    t.levels2[0] = 6; t.levels2[1] = 12; t.levels2[2] = 20; t.levels2[3] = 25;
    // repeats is 8 here, so eight freqs2 entries are filled. Presets A and B use 4.
    t.repeats = 8;
    t.freqs2[0] = 1250; t.freqs2[1] = 2000; t.freqs2[2] = 3200; t.freqs2[3] = 4000;
    t.freqs2[4] = 2500; t.freqs2[5] = 4000; t.freqs2[6] = 6400; t.freqs2[7] = 8000;
    t.groups2 = 8; t.gain2 = 5.0f; t.extra2 = 4; t.extraLevels2[0] = 5; t.extraLevels2[1] = 5; t.extraLevels2[2] = 5; t.extraLevels2[3] = 4.4444447f;
    t.order2 = 5;
    t.offsets2[0] = 0; t.offsets2[1] = 7; t.offsets2[2] = 12; t.offsets2[3] = -7; t.offsets2[4] = -12;
    t.taps2 = 3;
    t.gains[0] = 255; t.gains[1] = 128; t.gains[2] = 64;
    t.enabled = true; t.active = true;

    PipelineConfig.BufferParams bufp = new PipelineConfig.BufferParams();
    bufp.lineSamples = 256; bufp.height = 128; bufp.pitch = 32; bufp.depth = 128; bufp.step = 32;

    PipelineConfig cfg = new PipelineConfig();
    cfg.baseParams = b; cfg.hasBaseParams = true;
    cfg.adaptiveParams = a; cfg.hasAdaptiveParams = true;
    joinDoppler(t);
    cfg.timingParams = t; cfg.hasTimingParams = true;
    // Only this builder sets sampleParams, which is the buffer block that holds the 256-sample
    // line count.
    cfg.sampleParams = bufp; cfg.hasSampleParams = true;

    ScanPreset prof = cfg.build(key);

    // The compound entry is looked up on the built chain. If it is missing or has no next node,
    // the second enable step is skipped. A next node of any type other than CompoundSetting would
    // make the cast throw.
    ResultNode cpn = prof.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (cpn != null && cpn.getNext() != null) ((ImagingSettings.CompoundSetting) cpn.getNext()).setEnabled2(true);

    ImageFrameProcessor proc = new ImageFrameProcessor();
    ModeTable mb = new ModeTable();
    // The 256 here matches bufp.lineSamples, which deB takes in the slot where deBase takes b.lineSamples;
    // deB serves MODE_B and MODE_BM.
    mb.put(DeviceBase.ImageMode.MODE_B.toString(), b.lineCount, 256, 0);
    mb.put(DeviceBase.ImageMode.MODE_BM.toString(), b.lineCount, 256, 0);
    // The other three modes keep 128 samples and the 32 used by the single-table presets.
    mb.put(DeviceBase.ImageMode.MODE_BC.toString(), b.lineCount, b.lineSamples, 32);
    mb.put(DeviceBase.ImageMode.MODE_BP.toString(), b.lineCount, b.lineSamples, 32);
    mb.put(DeviceBase.ImageMode.MODE_BD.toString(), b.lineCount, b.lineSamples, 32);
    proc.mapBuilder = mb;

    ColorFlowFilter f = new ColorFlowFilter();
    f.mode = 2; f.averageWeight = 2; f.setThreshold(false, -1); f.bypassFilter = false;
    proc.sessionInfo = ScanStageFactory.forOptions(f);
    proc.layoutCache = ResponseProcessor.of(f);
    proc.rendererState = new SectorCodec();
    proc.outputSink = new ParamPacketBuilder();
    // The scaler counter starts at 1 here, while presets A and B start it at 0.
    proc.imageScaler = new Counter(1);

    Aggregator comp = new Aggregator();
    float[] wlBase = new float[4];
    // The division is done in double and then cast. For frequencies[0] = 20,000,000 the result is
    // 0.0385, and for frequencies[3] = 4,000,000 it is 0.1925.
    for (int i = 0; i < 4; i++) wlBase[i] = (float) (770000.0 / b.frequencies[i]);
    // Both filters share the same wlBase array and differ only in their first argument, 128 for
    // deBase and 256 for deB.
    MultiChannelFilter deBase = new MultiChannelFilter(b.lineSamples, b.lineCount, b.sweep, b.angle, 7.0f, wlBase, 1.0f);
    MultiChannelFilter deB = new MultiChannelFilter(bufp.lineSamples, b.lineCount, b.sweep, b.angle, 7.0f, wlBase, 1.0f);
    // MODE_B and MODE_BM map to deB. Every other mode falls back to deBase, the same split as the
    // 256/128 rows in mb.
    comp.setDefault(deBase);
    comp.put(deB, DeviceBase.ImageMode.MODE_B.toString());
    comp.put(deB, DeviceBase.ImageMode.MODE_BM.toString());
    proc.compoundSteer = comp;

    prof.pipeline = proc;
    return prof;
  }

  public Probe buildCombinedProfile(final String modeKey) {
    final String keyA = modeKey + "." + ScanPreset.Preset.DEFAULT.toString();
    final String keyB = modeKey + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

    // Preset A is built and listed first, and it is the one bound as DEFAULT. Preset B is bound as
    // BUILD_IN_PA. Both are passed to Probe in that order.
    ScanPreset profA = buildProfileA(keyA);
    ScanPreset profB = buildProfileB(keyB);

    SettingGroup graphA = profA.chain;
    SettingGroup graphB = profB.chain;

    List<ScanPreset> profiles = new ArrayList<>();
    profiles.add(profA);
    profiles.add(profB);

    // The first flag is true here and false in buildDefaultProfile. That is the only constructor
    // argument that differs between the two probes.
    ResultNode pr = new Properties.BuildInPaProperty(true, false, profiles, false);
    ChannelFilter type = new ChannelFilter();
    type.bind(graphA, ChannelFilter.ApplierMode.DEFAULT.toString());
    type.bind(graphB, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
    pr.addChild(type);

    SettingGroup graph = SettingGroup.of(pr);
    return new Probe(modeKey, graph, profA, profB);
  }

  public Probe buildDefaultProfile(final String modeKey) {
    // Adding the enum to the string calls toString, so the key has the same form as keyA in
    // buildCombinedProfile.
    final String keyC = modeKey + "." + ScanPreset.Preset.DEFAULT;
    ScanPreset profC = buildProfileC(keyC);

    SettingGroup graphC = profC.chain;
    List<ScanPreset> profiles = new ArrayList<>();
    profiles.add(profC);

    ResultNode pr = new Properties.BuildInPaProperty(false, false, profiles, false);
    ChannelFilter type = new ChannelFilter();
    type.bind(graphC, ChannelFilter.ApplierMode.DEFAULT.toString());
    pr.addChild(type);

    SettingGroup graph = SettingGroup.of(pr);
    // With only preset C, the DEFAULT binding is the only one under this probe's filter.
    return new Probe(modeKey, graph, profC);
  }

  /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
  private static void joinDoppler(PipelineConfig.TimingParams t) {
    // Every argument comes from fields of t itself, so t must be filled completely before this
    // call.
    PipelineConfig.joinDoppler(t, t.count, t.levels, t.lines, t.span, t.groups, t.bins, t.stride, t.freqs,
            t.gain, t.order, t.offsets, t.repeat, t.levels2, t.repeats, t.freqs2, t.groups2, t.gain2,
            t.order2, t.offsets2);
  }
}
