/*
 * Describes a probe model whose probe id uses the PROBE_USB type, built in the same way as
 * Rc90Device. The constructor parses the name, creates the single probe through createProbe and
 * buildChannel, and then builds the top-level settings tree with buildPipeline. buildChannel fills
 * the same four PipelineConfig blocks with a different base offset, angle scale, range and Doppler
 * ratios, then attaches a FrameProcessor2 pipeline with a ByteFilterBase output. createSession
 * builds a new tree for each session, with Sl7hOffsets as the gain curve. createTransport returns
 * an InputSource with a PrinterModel table.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sl7hDevice extends ProbeBase {
    
    
    public Sl7hDevice(String name) {
      // idx is the first space. The display name is "WHP" plus the upper-cased text from idx + 3,
      // and the variant is the character right after the space. Example: "ab c-9x" gives "WHP9X"
      // and variant 'c'. With no space, idx is -1 and the text starts at index 2, and a name
      // shorter than idx + 3 throws StringIndexOutOfBoundsException.
      int idx = name.indexOf(" ");
      displayName = ("WHP" +name.substring(idx+3)).toUpperCase();
      model = "SL-7H";
      variant = name.charAt(idx + 1);
      // Set before buildPipeline, which keys the module node on name.
      this.name = name;

      // The list must hold this probe before buildPipeline reads probes.get(0).
      Probe p = createProbe(ProbeType.PROBE_USB.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
      probes = new ArrayList<Probe>();
      probes.add(p);

      // settings keeps this tree. createSession builds a separate tree from the same probe.
      settings = buildPipeline();
    }
    


    /**
     * Same layout as in Rc90Device, except that the run node is an ObservableStates.FlagSetting.
     * probes must be non-empty, because the transducer uses index 0 and the cable node binds
     * probes.get(0).settings.
     */
    @Override
    public SettingGroup buildPipeline() {
      Properties.TransducerProperty transducerNode = new Properties.TransducerProperty(false, false, probes, 0);
      TransportConfig cableNode = new TransportConfig();
      transducerNode.addChild(cableNode);

      cableNode.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

      ObservableStates.FlagSetting runNode = new ObservableStates.FlagSetting(true, true, false);

      // The address is resolved from the full name, not from displayName.
      ChannelConfig.ModuleConfig deviceNode = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));

      SettingGroup result = SettingGroup.of(deviceNode, runNode, transducerNode);
      return result;
    }
    
    /**
     * Each session gets a new SessionConfig from BuilderFactory with a fresh Sl7hOffsets curve and
     * a SessionFactory over a newly built tree. Its state points back at this device.
     */
    @Override
    public DefaultSensor createSession(Source input) {

      ProbeSession dch = new ProbeSession(input);
      SessionConfig channel = BuilderFactory.create();
      Sl7hOffsets curve = new Sl7hOffsets();
      channel.gainCurve = curve;
      
      SettingGroup pr1 = buildPipeline();
      SessionFactory s1 = SessionFactory.create(pr1);
      dch.setStore(s1);
      dch.setChannel(channel);
      dch.state = this;
      return dch;
    }
    
    /**
     * Returns a new InputSource on each call, with a new PrinterModel set as its table before it
     * is returned.
     */
    @Override
    public Source createTransport() {
      InputSource result = new InputSource();
      result.setTable(new PrinterModel());
      return result;

    }
   
    // Offset of +7 for angle code 0x90 and -7 for 0xA0, none otherwise.
    static public class Sl7hOffsets implements GainCurve {
      
      /**
       * channel is ignored, so the result depends only on the angle code.
       */
      @Override
      public float gainAt(int channel, int angle) {
        if (angle == 0x90) {
          return 7;
        }
        if (angle == 0xA0) {
          return -7;
        }
        return 0;
      }

    }
    
    

    /**
     * The preset built for id p plus the DEFAULT name is the only entry in the phased array's
     * channel list. The ChannelFilter is bound to that preset's chain before it is added as a
     * child, and the Probe returned keeps p, this one-node group and the preset.
     */
    public Probe createProbe(String p) {

      ScanPreset preset = buildChannel(p + "." + ScanPreset.Preset.DEFAULT.toString());

      SettingGroup probeRun = preset.chain;
      List<ScanPreset> channels = new ArrayList<ScanPreset>();
      channels.add(preset);
      Properties.BuildInPaProperty buildInPhasedArray = new Properties.BuildInPaProperty(false, false, channels, false);
      ChannelFilter separateNode = new ChannelFilter();

      
      
      separateNode.bind(probeRun, ChannelFilter.ApplierMode.DEFAULT.toString());
      buildInPhasedArray.addChild(separateNode);

      ResultNode node = buildInPhasedArray;
      SettingGroup k = SettingGroup.of(node);

     return new Probe(p, k, preset);
      
      
    }
    
    /**
     * The values that differ from Rc90Device.buildChannel are the base offset, flag, scale and
     * rangeDeg, the two Doppler ratios, the processor class and the output sink. The remaining
     * values match.
     */
    public ScanPreset buildChannel(String p) {

      PipelineConfig.BaseParams para1 = new PipelineConfig.BaseParams();
      para1.offset = 100000;
      para1.scale = AngleUtils.toAngle(25.6f);
      para1.flag = true;
      // 256.0f / 10 is 25.6, the same value passed to AngleUtils.toAngle for scale.
      para1.rangeDeg = 256.0f / 10;
      para1.lineSamples = 128;
      // lineCount 512 sets halfWidth to 256 and is used in every mode-table row.
      para1.lineCount = 512;
      // Entries line up by index across the four arrays; for example, channel 1 has frequency
      // 13333333, table size 502, depth limit 30 and multiplier 3.
      para1.frequencies[0] = 20000000.0f;
      para1.frequencies[1] = 13333333.0f;
      para1.frequencies[2] = 10000000.0f;
      para1.frequencies[3] = 6666666.5f;
      para1.tableSizes[0] = 502;
      para1.tableSizes[1] = 502;
      para1.tableSizes[2] = 502;
      para1.tableSizes[3] = 502;
      para1.depthLimits[0] = 20;
      para1.depthLimits[1] = 30;
      para1.depthLimits[2] = 40;
      para1.depthLimits[3] = 60;
      para1.maxFrequency = 40000000.0f;
      para1.multipliers[0] = 2;
      para1.multipliers[1] = 3;
      para1.multipliers[2] = 4;
      para1.multipliers[3] = 6;
     
      
      TableBuilder timeBuilder = new TableBuilder(5);
      para1.tables = timeBuilder.build();

      PipelineConfig.AdaptiveParams para2 = new PipelineConfig.AdaptiveParams();
      para2.startIndex = 0;
      para2.endIndex = 2;
      para2.rangesLow[0][0] = 6.0f;
      para2.rangesLow[0][1] = 12.0f;
      para2.rangesLow[1][0] = 9.0f;
      para2.rangesLow[1][1] = 15.0f;
      para2.rangesLow[2][0] = 12.0f;
      para2.rangesLow[2][1] = 20.0f;
      para2.rangesLow[3][0] = 15.0f;
      para2.rangesLow[3][1] = 30.0f;
      // rangeCount 2 equals endIndex 2. The two range tables differ only in row 3's upper value,
      // 30 against 25.
      para2.rangeCount = 2;
      para2.rangesHigh[0][0] = 6.0f;
      para2.rangesHigh[0][1] = 12.0f;
      para2.rangesHigh[1][0] = 9.0f;
      para2.rangesHigh[1][1] = 15.0f;
      para2.rangesHigh[2][0] = 12.0f;
      para2.rangesHigh[2][1] = 20.0f;
      para2.rangesHigh[3][0] = 15.0f;
      para2.rangesHigh[3][1] = 25.0f;
      para2.lowRatio = 10.0f;
      para2.highRatio = 13.2f;
      para2.steps = 3;
      para2.stepOffsets[0] = 0;
      para2.stepOffsets[1] = 7;
      para2.stepOffsets[2] = -7;

      PipelineConfig.TimingParams para3 = new PipelineConfig.TimingParams();
      para3.startIndex = 0;
      para3.endIndex = 4;
      para3.levels[0] = 6.0f;
      para3.levels[1] = 12.0f;
      para3.levels[2] = 20.0f;
      para3.levels[3] = 30.0f;
      para3.depthA = 10;
      para3.depthB = 16;
      para3.halfWidth = para1.lineCount / 2;
      para3.gainA = 16;
      para3.gainB = 64;
      para3.gainC = 8;
      para3.freqs[0] = 1250;
      para3.freqs[1] = 1600;
      para3.freqs[2] = 3200;
      para3.freqs[3] = 4000;
      para3.freqs[4] = 2500;
      para3.freqs[5] = 3200;
      para3.freqs[6] = 4000;
      para3.freqs[7] = 6400;
      // ratio and ratio2 are both 8.0 here, while scales[3] still uses 20 / 3, about 6.6667.
      para3.ratio = 8.0f;
      para3.countA = 16;
      // countB 5 matches the five offsets filled next, and countC, countD, countF, countG and
      // countH match the entries filled after each of them.
      para3.countB = 5;
      
      para3.offsets[0] = 0;
      para3.offsets[1] = 7;
      para3.offsets[2] = 12;
      para3.offsets[3] = -7;
      para3.offsets[4] = -12;
      para3.countC = 4;
      
      

      para3.levels2[0] = 6.0f;
      para3.levels2[1] = 12.0f;
      para3.levels2[2] = 20.0f;
      para3.levels2[3] = 30.0f;
      para3.countD = 8;

      para3.freqs2[0] = 1250;
      para3.freqs2[1] = 2000;
      para3.freqs2[2] = 3200;
      para3.freqs2[3] = 4000;
      para3.freqs2[4] = 2500;
      para3.freqs2[5] = 4000;
      para3.freqs2[6] = 6400;
      para3.freqs2[7] = 8000;
      
      para3.countE = 8;
      para3.ratio2 = 8.0f;
      para3.countF = 4;
      para3.scales[0] = 8.0f;
      para3.scales[1] = 8.0f;
      para3.scales[2] = 8.0f;
      para3.scales[3] = 20.0f/3.0f;
      para3.countG = 5;
      
      para3.offsets2[0] = 0; 
      para3.offsets2[1] = 7; 
      para3.offsets2[2] = 12; 
      para3.offsets2[3] = -7; 
      para3.offsets2[4] = -12;
      para3.countH = 3;
      
      para3.weights[0] = 255;
      para3.weights[1] = 128;
      para3.weights[2] = 64;
      para3.useA = true;
      para3.useB = true;

      PipelineConfig.BufferParams para4 = new PipelineConfig.BufferParams();
      para4.lineSamples = 256;
      para4.sizeB = 128;
      para4.stepA = 32;
      para4.sizeC = 128;
      para4.stepB = 32;

      PipelineConfig builder = new PipelineConfig();
      builder.baseParams = para1;
      builder.hasBaseParams = true;
      builder.adaptiveParams = para2;
      builder.hasAdaptiveParams = true;
      // The Doppler values under the slot names PipelineConfig.build reads.
      PipelineConfig.joinDoppler(para3, para3.endIndex, para3.levels, para3.depthB, para3.halfWidth,
              para3.gainA, para3.gainB, para3.gainC, para3.freqs, para3.ratio, para3.countB, para3.offsets,
              para3.countC, para3.levels2, para3.countD, para3.freqs2, para3.countE, para3.ratio2,
              para3.countG, para3.offsets2);
      builder.timingParams = para3;
      builder.hasTimingParams = true;
      builder.sampleParams = para4;
      builder.hasSampleParams = true;

      ScanPreset preset = builder.build(p);
      
      // The step is skipped when COMPOUND is missing or has no next node. If the next node is not
      // a CompoundSetting, the cast throws ClassCastException.
      ResultNode node = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
      if (node != null && node.getNext() != null) {
        ImagingSettings.CompoundSetting n = (ImagingSettings.CompoundSetting) node.getNext();
        n.setEnabled2(true);
      }
      
      // The ImageFrameProcessor declaration lets the same fields be set on a FrameProcessor2 instance.
      ImageFrameProcessor pipeline = new FrameProcessor2();

      ModeTable spaceModule = new ModeTable();
      // B and BM get 256 lines with 0, matching para4.lineSamples in filter2. Other modes get lineCount
      // 128 with 32.
      spaceModule.put(DeviceBase.ImageMode.MODE_B.toString(), para1.lineCount, 256, 0);

      spaceModule.put(DeviceBase.ImageMode.MODE_BM.toString(), para1.lineCount, 256, 0);

      spaceModule.put(DeviceBase.ImageMode.MODE_BC.toString(), para1.lineCount, para1.lineSamples, 32);

      spaceModule.put(DeviceBase.ImageMode.MODE_BP.toString(), para1.lineCount, para1.lineSamples, 32);

      spaceModule.put(DeviceBase.ImageMode.MODE_BD.toString(), para1.lineCount, para1.lineSamples, 32);

      pipeline.mapBuilder = spaceModule;

  
      // sessionInfo and layoutCache are both built from this single instance.
      ColorFlowFilter processModule = new ColorFlowFilter();

  
      processModule.mode = 2;
      processModule.averageWeight = 2;
   
      processModule.setThreshold(false, -1);
      processModule.bypassFilter = false;

     

      pipeline.sessionInfo = ScanStageFactory.forOptions(processModule);

      pipeline.layoutCache = ResponseProcessor.of(processModule);
     
      pipeline.rendererState = new SectorCodec();

      // The output sink is a ByteFilterBase here, where Rc90Device uses ParamPacketBuilder.
      pipeline.outputSink = new ByteFilterBase();

      Counter pipeline2Scaler = new Counter(1);
      pipeline.imageScaler = pipeline2Scaler;
      
      Aggregator chain = new Aggregator();
      float multiplier = 7;

  
      float[] channelScales = new float[4];
      for (int i = 0; i < 4; ++i) {
        // For channel 2, 770000 / 10000000 gives 0.077.
        channelScales[i] = (float) (770000.0 / para1.frequencies[i]);
      }

      MultiChannelFilter filter1 = new MultiChannelFilter(para1.lineSamples, para1.lineCount, para1.offset, para1.scale, multiplier, channelScales, 1.0f);

      // filter2 takes para4's 256 line samples against filter1's 128, and it is registered for B
      // and BM, the modes the table gives 256.
      MultiChannelFilter filter2 = new MultiChannelFilter(para4.lineSamples, para1.lineCount, para1.offset, para1.scale, multiplier, channelScales, 1.0f);
      chain.setDefault(filter1);
      chain.put(filter2, DeviceBase.ImageMode.MODE_B.toString());
      chain.put(filter2, DeviceBase.ImageMode.MODE_BM.toString());
      pipeline.compoundSteer = chain;
      
      // The returned preset carries this pipeline, and createProbe then binds its chain.
      preset.pipeline = pipeline;
      
      return preset;
      
    }
}
