/*
 * Describes a Wi-Fi probe with one transducer. The constructor parses the serial string, builds a
 * single Probe from a fixed scan preset and assembles the settings chain from module, live and
 * transducer nodes. buildSettings fills the base, adaptive and timing parameter blocks, turns them
 * into a ScanPreset and attaches a frame processor, and buildProbe wraps that preset with a
 * channel filter. Sessions, output sinks and transports are created on demand, each session
 * getting its own registry over a freshly built pipeline.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

// Wi-Fi probe device with a single TRANS_A transducer.
public class  WifiProbeDevice3 extends ProbeBase {

  /**
   * Builds the Wi-Fi probe from its raw serial string.
   *
   * @param serialNumber raw serial string
   */
  public WifiProbeDevice3(String serialNumber) {
    super();
    // The variant is the character right after the first space, and the displayName keeps everything from
    // two characters past it. For "AB C-123", variant is 'C' and displayName is "WCP123". With no space,
    // index is -1: variant is the first character and the displayName starts at index 2.
    int index = serialNumber.indexOf(" ");
    // substring throws when fewer than two characters follow the space, or when a serial without a
    // space is shorter than two characters.
    displayName = "WCP" + serialNumber.substring(index + 3);
    model = "SC-1C";
    variant = serialNumber.charAt(index + 1);
    name = serialNumber;
    // probes and name must be set before buildPipeline, which reads probes.get(0) and resolves the
    // address from name.
    Probe probe = buildProbe(ProbeBase.ProbeType.PROBE_WIFI + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A);
    probes = new ArrayList<>();
    probes.add(probe);
    settings = buildPipeline();
  }

  /**
   * Builds the one preset this probe offers: fixed base, adaptive and timing values are combined
   * by PipelineConfig.build, then an ImageFrameProcessor is attached whose stages reuse
   * bf.lineCount, bf.lineSamples, bf.a, bf.b and bf.frequencies.
   */
  private ScanPreset buildSettings(String label) {
    PipelineConfig.BaseParams bf = new PipelineConfig.BaseParams();
    bf.a=10;
    bf.b=2.1293015f;
    bf.c=false;
    bf.lineSamples=160;
    bf.lineCount=512;
    // These four-entry blocks fill indices 0 to 3; depthScale below is computed from the
    // frequencies, so changing one changes the matching scale.
    bf.frequencies[0]=20e6f;
    bf.frequencies[1]=10e6f;
    bf.frequencies[2]=6.6666665e6f;
    bf.frequencies[3]=4.000000e6f;

    bf.tableSizes[0]=512;
    bf.tableSizes[1]=512;
    bf.tableSizes[2]=512;
    bf.tableSizes[3]=512;

    bf.depthLimits[0]=20;
    bf.depthLimits[1]=40;
    bf.depthLimits[2]=60;
    bf.depthLimits[3]=100;

    bf.k=40e6f;

    bf.l[0]=2;
    bf.l[1]=4;
    bf.l[2]=6;
    bf.l[3]=10;

    // Exactly 256 values are copied, so both the table and bf.tables need at least that many or
    // arraycopy throws.
    int [] ts=new TableBuilder(5).build();
    System.arraycopy(ts, 0, bf.tables, 0, 256);

    PipelineConfig.AdaptiveParams af = new PipelineConfig.AdaptiveParams();
    af.b = 2;
    af.c[0][0] = 12f;
    af.c[0][1] = 25f;
    af.c[1][0] = 15f;
    af.c[1][1] = 30f;
    af.c[2][0] = 20f;
    af.c[2][1] = 40f;
    af.c[3][0] = 25f;
    af.c[3][1] = 15f;


    af.d = 2;

    af.e[0][0] = 6f;
    af.e[0][1] = 15f;
    af.e[1][0] = 12f;
    af.e[1][1] = 25f;
    af.e[2][0] = 15f;
    af.e[2][1] = 30f;
    af.e[3][0] = 20f;
    af.e[3][1] = 40f;

    af.h=3;
    af.i[0]=0;
    af.i[1]=7;
    af.i[2]=-7;


    af.f=6.6f;

    af.g=8;

    PipelineConfig.TimingParams rf = new PipelineConfig.TimingParams();

    rf.a = 1;
    rf.b = 4;
    rf.c[0] = 12.0f;
    rf.c[1] = 20.0f;
    rf.c[2] = 30.0f;
    rf.c[3] = 40.0f;
    rf.d = 10;
    rf.e = 16;
    // Derived from lineCount by integer division, 512 / 3 = 170, so it follows any lineCount
    // change.
    rf.f = bf.lineCount / 3;
    rf.g = 16;
    rf.h = 64;

    rf.i = 8;
    rf.j[0] = 1250;
    rf.j[1] = 2000;
    rf.j[2] = 3200;
    rf.j[3] = 4000;
    rf.j[4] = 2500;
    rf.j[5] = 4000;
    rf.j[6] = 6400;
    rf.j[7] = 8000;

    rf.k=5f;

    rf.l=4;
    rf.m[0]=5.0f;
    rf.m[1]=5.0f;
    rf.m[2]=5.0f;
    rf.m[3]=4.4f;

    rf.n=16;
    rf.o=5;
    rf.p[0]=0;
    rf.p[1]=7;
    rf.p[2]=12;
    rf.p[3]=-7;
    rf.p[4]=-12;
    rf.s=4;
    rf.t[0] = 12.0f;
    rf.t[1] = 20.0f;
    rf.t[2] = 30.0f;
    rf.t[3] = 40.0f;
    rf.u=8;
    rf.v[0] = 1250;
    rf.v[1] = 2000;
    rf.v[2] = 3200;
    rf.v[3] = 4000;
    rf.v[4] = 2500;
    rf.v[5] = 4000;
    rf.v[6] = 6400;
    rf.v[7] = 8000;
    rf.w=8;
    rf.x=4;
    rf.y=5.0f;
    rf.z[0]=5.0f;
    rf.z[1]=5.0f;
    rf.z[2]=5.0f;
    rf.z[3]=4.4f;
    rf.A=5;
    rf.B[0]=0;
    rf.B[1]=7;
    rf.B[2]=12;
    rf.B[3]=-7;
    rf.B[4]=-12;
    rf.C=3;
    rf.D[0]=255;
    rf.D[1]=128;
    rf.D[2]=64;

    rf.q=true;
    rf.r=true;

    PipelineConfig pipelineConfig=new PipelineConfig();
    pipelineConfig.baseParams = bf;
    pipelineConfig.hasBaseParams = true;

    pipelineConfig.adaptiveParams = af;
    pipelineConfig.hasAdaptiveParams = true;

    // The Doppler values under the slot names PipelineConfig.build reads.
    PipelineConfig.joinDoppler(rf, rf.b, rf.c, rf.e, rf.f, rf.g, rf.h, rf.i, rf.j, rf.k, rf.o, rf.p, rf.s,
            rf.t, rf.u, rf.v, rf.w, rf.y, rf.A, rf.B);
    pipelineConfig.timingParams = rf;
    pipelineConfig.hasTimingParams = true;

    ScanPreset cfg =pipelineConfig.build(label);

    // The node after COMPOUND is enabled only when both exist; if that node is not a
    // CompoundSetting the cast throws ClassCastException.
    ResultNode item = cfg.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if(item!=null&&item.getNext()!=null){
      ((ImagingSettings.CompoundSetting) item.getNext()).setEnabled2(true);
    }

    //  createing the processing model

    ImageFrameProcessor pipeline = new ImageFrameProcessor();
    // Uses the same 512 lines by 160 samples as the base block.
    pipeline.mapBuilder = ModeTable.create(bf.lineCount, bf.lineSamples, 32);

    ColorFlowFilter cfg3 = new ColorFlowFilter();
    cfg3.setMode(2);
    cfg3.setAverageWeight(2);
    cfg3.setThreshold(false, -1);
    cfg3.setBypassFilter(false);
    // sessionInfo and layoutCache are both built from the same cfg3, so the four settings above
    // apply to each.
    pipeline.sessionInfo = ScanStageFactory.forOptions(cfg3);
    pipeline.layoutCache = ResponseProcessor.of(cfg3);

    pipeline.rendererState =new SectorCodec();
    pipeline.outputSink = new ParamPacketBuilder();
    pipeline.imageScaler =new Counter(0);
    // There is one entry per bf.frequencies rate, so this must follow those assignments. For example 770000
    // / 20e6 = 0.0385 and 770000 / 4e6 = 0.1925.
    float[] depthScale = new float[4];
    for (int i = 0; i < depthScale.length; i++) {
      depthScale[i] = (float) (770000.0 / bf.frequencies[i]);
    }

    // Shares line geometry, bf.a and bf.b with the base block and takes the per-frequency
    // depthScale computed just above.
    pipeline.compoundSteer =new MultiChannelFilter(bf.lineSamples, bf.lineCount, bf.a, bf.b, 7,
      depthScale, 1.0f);
    cfg.pipeline = pipeline;
    return cfg;
  }

  /**
   * The single preset goes into a BuildInPaProperty node, a ChannelFilter bound to the preset's
   * chain in DEFAULT mode becomes its child, and that subtree is the probe's own SettingGroup.
   */
  private Probe buildProbe(String IdString) {
    ScanPreset config = buildSettings(IdString + "." + ScanPreset.Preset.DEFAULT);
    SettingGroup chain = config.chain;
    List<ScanPreset> settings = new ArrayList<>();
    settings.add(config);
    ResultNode probeProperty = new Properties.BuildInPaProperty(false, false, settings, false);

    ChannelFilter channelFilter = new ChannelFilter();
    channelFilter.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
    probeProperty.addChild(channelFilter);
    SettingGroup probeSubChain = SettingGroup.of(probeProperty);
    Probe probe = new Probe(IdString, probeSubChain, config);
    return probe;
  }



  @Override
  public SettingGroup buildPipeline() {
    // The transducer node lists all probes with index 0, and its TransportConfig child is bound to
    // the first probe's settings in TRANS_A mode.
    ResultNode transducerProperty = new Properties.TransducerProperty(false, true, probes, 0);
    TransportConfig transportConfig = new TransportConfig();
    transducerProperty.addChild(transportConfig);
    transportConfig.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_A.toString());
    ResultNode liveProperty = new Properties.LiveProperty(true, true, false);
    // The module node takes the address resolved from the full serial string; the group holds
    // module, live and transducer nodes in that order.
    ResultNode sbuModule = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
    return SettingGroup.of(sbuModule, liveProperty, transducerProperty);
  }

  @Override
  public ProbeSession createSession(Source channel) {
    ProbeSession probeSession = new ProbeSession(channel);
    // Each session gets a registry built from a fresh pipeline, not the settings built in the
    // constructor.
    SessionFactory store = SessionFactory.create(buildPipeline());
    probeSession.setStore(store);
    SessionConfig channel1 = BuilderFactoryB.create();
    channel1.gainCurve = new ProbeNoiseModel();
    probeSession.setChannel(channel1);
    // Links the session back to this device.
    probeSession.state = this;
    return probeSession;
  }

  @Override
  public PathResolver createOutputSink() {
    PathResolver reader1 = new ParamPacketBuilder();
    // Output values are classified by ProbeBandClassifier.
    reader1.sink = new ProbeBandClassifier();
    return reader1;
  }

  @Override
  public Source createTransport() {
    return new DefaultContext();
  }


  /**
   * Ignores variant: returns 7 for sample 129, -7 for sample 131 and 0 for every other sample.
   */
  public static class ProbeNoiseModel implements GainCurve {
    @Override
    public float gainAt(int variant, int sample) {
      return sample == 129 ? 7.0f
           : sample == 131 ? -7.0f
           : 0.0f;
    }
  }

  /**
   * Maps values within 0.1 of 7, 12, -7 or -12 to codes 1 to 4 in that order and anything else to
   * 0; e.g. 6.95 gives 1, -11.92 gives 4 and 9 gives 0, so ProbeNoiseModel's gains of 7 and -7
   * fall on codes 1 and 3.
   */
  public static class ProbeBandClassifier implements ModeMapper {
    @Override
    public int map(float V, int len) {
      if (Math.abs(V - 7.0f) <= 0.1) {
        return 1;
      }
      if (Math.abs(V - 12.0f) <= 0.1) {
        return 2;
      }
      if (Math.abs(V + 7.0f) <= 0.1) {
        return 3;
      }
      if (Math.abs(V + 12.0f) <= 0.1) {
        return 4;
      } else {
        return 0;
      }
    }
  }

}
