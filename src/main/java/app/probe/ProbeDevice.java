/*
 * Builds a Wi-Fi probe device from a descriptor string and supplies its settings, sessions and
 * scan preset. The constructor derives the display name and variant, creates the single probe
 * through createProbe, which gets its preset from buildProbeConfig, and then builds the device
 * settings with buildPipeline. createSession wraps a frame source in a ProbeSession that gets a
 * fresh settings store plus the steer-flag decoder and the angle table. buildProbeConfig fills
 * four parameter blocks, builds the preset and attaches a frame processor whose parser splits raw
 * frames by image mode.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;

public class ProbeDevice extends ProbeBase {
  /**
   * The field order matters: probes must be filled before buildPipeline reads probes.get(0), and
   * name must be set before buildPipeline passes it to resolveAddress.
   */
  public ProbeDevice(String descriptor) {
    super();
    // The code expects a space in the descriptor: for "X Y-42", index is 1, the display name takes
    // the text from position 4 to give "WLP42", and variant is 'Y'. With no space, index is -1, so
    // the name starts at position 2 and the variant is the first character.
    int index = descriptor.indexOf(" ");
    this.displayName = ("WLP" + descriptor.substring(index + 3)).toUpperCase();
    model = "SL-6P";
    variant = descriptor.charAt(index + 1);
    this.name = descriptor;
    // The probe name joins the Wi-Fi probe type, this device's type name and the default transport
    // mode, separated by dots.
    Probe probe = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
    probes = new ArrayList();
    probes.add(probe);
    settings = buildPipeline();
  }

  public static class SampleDataParser extends ModeTable {
    @Override
    public Map<String, Object> parse(byte[] data, String mode) {
      Map<String, Object> params = new HashMap<>();
      byte[] b_data;
      byte[] suffix_data;
      byte[] needle_data;
      // B and BM frames must hold 257 blocks of 512 bytes: 131072 image bytes followed by 512
      // needle bytes. Because the block count uses integer division, lengths from 131584 to 132095
      // pass, and any bytes after the first 131584 are ignored.
      if (mode.equals(DeviceBase.ImageMode.MODE_B.toString()) || mode.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
        int k = data.length / 512;
        if (k != 257) return null;
        b_data = new byte[65536 * 2];
        needle_data = new byte[512];
        System.arraycopy(data, 0, b_data, 0, 65536 * 2);
        System.arraycopy(data, 65536 * 2, needle_data, 0, 512);
        params.put("b_data", b_data);
        Map<String, Object> miscs = new HashMap<>();
        miscs.put("needle_data", needle_data);
        params.put("miscs", miscs);
      } else {
        // Other modes take 160 or 161 blocks: 65536 image bytes plus 16384 suffix bytes fill
        // exactly 160 blocks (81920 bytes), so a 161st block is ignored. Any other size returns
        // null instead of a map.
        int k = data.length / 512;
        if (k != 160 && k != 161) return null;
        b_data = new byte[65536];
        suffix_data = new byte[16384];
        System.arraycopy(data, 0, b_data, 0, 65536);
        System.arraycopy(data, 65536, suffix_data, 0, 16384);
        params.put("b_data", b_data);
        params.put("suffix_data", suffix_data);
      }
      return params;
    }

  }

  @Override
  public SettingGroup buildPipeline() {
    // Each call builds new nodes, so the store created in createSession does not share nodes with
    // the device settings. The transport config is bound to the first probe's settings.
    ResultNode prop=new Properties.TransducerProperty(false, false, probes, 0);
    // add transport config for probe。
    TransportConfig config=new TransportConfig();
    prop.addChild(config);
    config.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
    Properties.LiveProperty live=new Properties.LiveProperty(true, true, false);
    // The module config is built for the BM23 module, so its channel table holds the 13 2.4G
    // channels followed by 8 5G channels. Its starting channel comes from resolveAddress(name).
    ChannelConfig.ModuleConfig tune=new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));
    return SettingGroup.of(tune,live, prop);
  }

  @Override
  public DefaultSensor createSession(Source frame) {
    // The session's channel config pairs SteerAngleTable as the gain curve with SteerFlagDecoder
    // as the metric source, and the session keeps this device as its state.
    ProbeSession session = new ProbeSession(frame);
    session.setStore(SessionFactory.create( buildPipeline()));
    SessionConfig channel = BuilderFactoryB.create();
    channel.gainCurve = new SteerAngleTable();
    channel.metricSource = new SteerFlagDecoder();
    session.setChannel(channel);
    session.state = this;
    return session;
  }

  public static class SteerFlagDecoder implements MetricSource {
    @Override
    public Map<String, Object> sample(int flags, int imageMode) {
      Map<String, Object> infos = new HashMap<>();

      // bit 7: compound, bit 6: biopsy enhance, bits 2..5: steer index
      boolean compound = (flags & 0x80) > 0;
      if (compound) infos.put("compound_enabled", true);
      boolean enhance = (flags & 0x40) > 0;
      if (enhance) infos.put("biopsy_enhance_enabled", true);
      float steerAngle = 0f;
      if (compound || enhance) {
        int steerIndex = (flags & 0x3C) >> 2;
        switch (steerIndex) {
          case 1: {
            steerAngle = 7f;
            break;
          }
          case 2: {
            steerAngle = 12f;
            break;
          }
          case 3: {
            steerAngle = -7f;
            break;
          }
          case 4: {
            steerAngle = -12f;
            break;
          }
          case 5: {
            steerAngle = 18f;
            break;
          }
          case 6: {
            steerAngle = -18f;
            break;
          }
          case 7: {
            steerAngle = 24f;
            break;
          }
          case 8: {
            steerAngle = -24f;
            break;
          }
        }
      }
      // The steer degree is put in every result, as 0 when neither the compound bit nor the
      // enhance bit is set.
      infos.put("compound_steer_degree", steerAngle);
      return infos;
    }
  }

  public static class SteerAngleTable implements GainCurve {
    @Override
    public float gainAt(int index, int x) {
      // Only x is read; index is ignored. The first matching branch wins: 128 gives 0, 136 gives
      // -7, 144 gives -12, 152 gives -18, 160 gives 18, 168 gives -24, 176 gives 24, and any other
      // value gives 0.
      if (x == 128)
        return 0f;
      else if (x == 136)
        return -7f;
      else if (x == 144)
        return -12f;
      else if (x == 136)
        return 7f;
      else if (x == 144)
        return 12f;
      else if (x == 152)
        return -18f;
      else if (x == 160)
        return 18f;
      else if (x == 168)
        return -24f;
      else if (x == 176)
        return 24f;
      else
        return 0f;
    }
  }

  @Override
  public Source createTransport() {
    // Every call returns a new DefaultContext, so transports do not share state.
    DefaultContext frame = new DefaultContext();
    return frame;
  }

  /**
   * 创建并返回一个探头。
   */
  public Probe createProbe(String name) {
    // The config name appends the default preset name to the probe name, and that config is the
    // only preset in the list.
    String preset_name = ScanPreset.Preset.DEFAULT.toString();
    String config_name = name + "." + preset_name;
    ScanPreset config = buildProbeConfig(config_name);
    SettingGroup scanStore = config.chain;
    List presets = new ArrayList();
    presets.add(config);
    ResultNode probeNode=new Properties.BuildInPaProperty(false, false, presets, false);
    ChannelFilter applierNode=new ChannelFilter();
    // Binding the filter to the preset's chain links the probe node to the same settings group
    // that the Probe holds.
    applierNode.bind(scanStore, ChannelFilter.ApplierMode.DEFAULT.toString());
    probeNode.addChild(applierNode);
    SettingGroup group =SettingGroup.of(probeNode);
    Probe result = new Probe(name, group, config);
    return result;
  }


  public ScanPreset buildProbeConfig(String configName) {
    PipelineConfig.BaseParams frame = new PipelineConfig.BaseParams();
    frame.baseRate = 100_000f;
    frame.angle = AngleUtils.toAngle(38.4f);
    frame.enabled = true;
    frame.frequency = 38.4f;
    frame.lineSamples = 128;
    frame.lineCount = 512;
    // The four frequencies are paired by index with the table sizes, depth limits and taps below,
    // for example 20 MHz with a 20 depth limit and 2 taps.
    frame.frequencies[0] = 20_000_000f;
    frame.frequencies[1] = 10_000_000f;
    frame.frequencies[2] = 6_666_666.5f;
    frame.frequencies[3] = 4_000_000f;
    frame.tableSizes[0] = 502;
    frame.tableSizes[1] = 502;
    frame.tableSizes[2] = 502;
    frame.tableSizes[3] = 502;
    frame.depthLimits[0] = 20f;
    frame.depthLimits[1] = 40f;
    frame.depthLimits[2] = 60f;
    frame.depthLimits[3] = 100f;
    frame.maxRate = 40_000_000f;
    frame.taps[0] = 2;
    frame.taps[1] = 4;
    frame.taps[2] = 6;
    frame.taps[3] = 8;
    TableBuilder tableBuilder = new TableBuilder(5);
    frame.tables = tableBuilder.build();

    PipelineConfig.AdaptiveParams steer = new PipelineConfig.AdaptiveParams();
    steer.startIndex = 0;
    steer.primaryCount = 2;
    steer.primary[0][0] = 6f;
    steer.primary[0][1] = 15f;
    steer.primary[1][0] = 9f;
    steer.primary[1][1] = 20f;
    steer.primary[2][0] = 12f;
    steer.primary[2][1] = 25f;
    steer.primary[3][0] = 15f;
    steer.primary[3][1] = 30f;
    steer.secondaryCount = 2;
    steer.secondary[0][0] = 4f;
    steer.secondary[0][1] = 9f;
    steer.secondary[1][0] = 9f;
    steer.secondary[1][1] = 15f;
    steer.secondary[2][0] = 9f;
    steer.secondary[2][1] = 20f;
    steer.secondary[3][0] = 12f;
    steer.secondary[3][1] = 25f;
    steer.ratio = 7.5f;
    steer.limit = 10f;
    steer.window = 9;
    // The nine angles line up with SteerFlagDecoder's steer indices: index 1 is 7, index 3 is -7,
    // index 8 is -24, and index 0 is 0.
    steer.angles[0] = 0;
    steer.angles[1] = 7;
    steer.angles[2] = 12;
    steer.angles[3] = -7;
    steer.angles[4] = -12;
    steer.angles[5] = 18;
    steer.angles[6] = -18;
    steer.angles[7] = 24;
    steer.angles[8] = -24;

    PipelineConfig.TimingParams image = new PipelineConfig.TimingParams();
    image.startIndex = 0;
    image.count = 4;
    image.levels[0] = 6f;
    image.levels[1] = 12f;
    image.levels[2] = 20f;
    image.levels[3] = 25f;
    image.lineCount = 10;
    image.lineSpacing = 16;
    // This gives half of the 512 frame line count, so 256.
    image.lineWidth = frame.lineCount / 2;
    image.blockSize = 16;
    image.blockLimit = 64;
    image.stepSize = 4;
    image.frequencies[0] = 1250;
    image.frequencies[1] = 2000;
    image.frequencies[2] = 3200;
    image.frequencies[3] = 4000;
    image.sampleRate = 6.6666665f;
    image.bufferSize = 16;
    image.depth = 5;
    image.steerAngles[0] = 0;
    image.steerAngles[1] = 7;
    image.steerAngles[2] = 12;
    image.steerAngles[3] = -7;
    image.steerAngles[4] = -12;
    image.tapCount = 4;
    image.gains[0] = 6f;
    image.gains[1] = 12f;
    image.gains[2] = 20f;
    image.gains[3] = 25f;
    image.windowSize = 8;

    image.extraFrequencies[0] = 1250;
    image.extraFrequencies[1] = 2000;
    image.extraFrequencies[2] = 3200;
    image.extraFrequencies[3] = 4000;
    image.extraFrequencies[4] = 2500;
    image.extraFrequencies[5] = 4000;
    image.extraFrequencies[6] = 6400;
    image.extraFrequencies[7] = 8000;
    image.extraCount = 8;
    image.extraRate = 6.6666665f;
    image.extraDepth = 5;
    image.extraAngles[0] = 0;
    image.extraAngles[1] = 7;
    image.extraAngles[2] = 12;
    image.extraAngles[3] = -7;
    image.extraAngles[4] = -12;
    image.extraTaps = 3;

    image.extraCodes[0] = 0xFF;
    image.extraCodes[1] = 0x80;
    image.extraCodes[2] = 0x40;
    image.enabled = true;
    image.wideEnabled = true;

    PipelineConfig.BufferParams size = new PipelineConfig.BufferParams();
    size.lineSamples = 256;
    size.height = 128;
    size.stepX = 32;
    size.maxWidth = 128;
    size.maxHeight = 32;

    PipelineConfig settings = new PipelineConfig();
    settings.baseParams = frame;
    settings.hasBaseParams = true;
    settings.adaptiveParams = steer;
    settings.hasAdaptiveParams = true;
    settings.timingParams = image;
    settings.hasTimingParams = true;
    settings.sampleParams = size;
    settings.hasSampleParams = true;
    ScanPreset preset = settings.build(configName);
    // Compound is enabled only when the built chain has a compound node with a next node; that
    // next node is cast to CompoundSetting.
    ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
    if (compound != null && compound.getNext() != null) {
      ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
    }
    ImageFrameProcessor p = new ImageFrameProcessor();
    p.mapBuilder = new SampleDataParser();
    ColorFlowFilter filter = new ColorFlowFilter();
    // One filter instance feeds both the stage options and the response processor, so a change to
    // it reaches both.
    filter.mode = 2;
    filter.averageWeight = 2;
    filter.setThreshold(false,-1);
    filter.bypassFilter = false;
    p.sessionInfo = ScanStageFactory.forOptions(filter);
    p.layoutCache = ResponseProcessor.of(filter);
    p.rendererState = new SectorCodec();
    p.outputSink = new ParamPacketBuilder();
    p.imageScaler = new Counter(1);
    Aggregator builder = new Aggregator();
    float[] sampleRates = new float[4];
    // Each rate divides 770000 by the matching frequency: 0.0385 for 20 MHz, 0.077 for 10 MHz,
    // about 0.1155 for 6.67 MHz and 0.1925 for 4 MHz.
    for (int i = 0; i < 4; i++)
      sampleRates[i] = (float) (770_000d / frame.frequencies[i]);
    // The default filter uses frame.lineSamples (128); the HD filter uses size.lineSamples (256), and one HD
    // instance serves both MODE_B and MODE_BM.
    MultiChannelFilter modeB = new MultiChannelFilter(frame.lineSamples, frame.lineCount, frame.baseRate, frame.angle, 7f, sampleRates, 1f);
    MultiChannelFilter HD = new MultiChannelFilter(size.lineSamples, frame.lineCount, frame.baseRate, frame.angle, 7f, sampleRates, 1f, 0.15f, false);
    // Modes other than B and BM fall back to the 128-sample default filter.
    builder.setDefault(modeB);
    builder.put(HD, DeviceBase.ImageMode.MODE_B.toString());
    builder.put(HD, DeviceBase.ImageMode.MODE_BM.toString());
    p.compoundSteer = builder;
    preset.pipeline = p;
    return preset;
  }
}
