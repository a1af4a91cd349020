package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class ProbeDevice2 extends ProbeBase {

    public ProbeDevice2(String sn) {
        // If sn has no space, start is -1, so the mode becomes the first character and the suffix
        // starts at index 2. Example: "AB X 1f2c" gives mode 'X' and ssid "UXC1F2C". sn must reach
        // at least two characters past the mode, or substring throws.
        final int start = sn.indexOf(" ");
        // the character after the first space is the mode; the SSID suffix starts two characters later
        this.ssid = "UXC" +sn.substring(start+ 2 + 1) ;
        this.ssid = ssid.toUpperCase();
        this.model = "UX-2CS";
        this.mode = sn.charAt(start+1);
        // buildPipeline passes address to ProbeBase.createId, so it must be set before the call
        // below.
        this.address = sn;
        Probe probe1 ;
        Probe probe2 ;
        // The two ids share getId() and differ only in the trailing mode name.
        final String id1 = ProbeType.PROBE_WIFI+ "." + getId() + "."+ TransportConfig.TransportMode.TRANS_A.toString();
        String id2 = ProbeType.PROBE_WIFI + "."+getId()+ "."  + TransportConfig.TransportMode.TRANS_B.toString();
        probe1 = createPrimaryProbe( id1);
        probe2 = createSecondaryProbe(id2);
        // buildPipeline reads the primary probe at index 0 and the secondary at index 1, so the
        // list must be filled in this order before it runs.
        this.probes= new ArrayList<>();
        probes.add(probe1);
        probes.add(probe2);
        this.pipeline = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        final List<Integer> ids = new ArrayList<>();
        // These are positions in probes and match the order set in the constructor.
        ids.add(0);
        ids.add(1);
        final ResultNode compound = new ImageUnitParam(true, true, probes, ids );
        final ChildLink compoundLink = new ChildLink();
        compound.addChild(compoundLink);

        final SettingGroup probe1 = probes.get(0).pipeline;
        final SettingGroup probe2 = probes.get(1).pipeline;
        // The index 0 pipeline goes under the TRANS_A name, which matches the id suffix given to
        // the primary probe.
        compoundLink.attach(probe1, TransportConfig.TransportMode.TRANS_A.toString());
        compoundLink.attach(probe2, TransportConfig.TransportMode.TRANS_B.toString());

        final Properties.LiveProperty property = new Properties.LiveProperty(true, true, false);
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true , false ,
                        DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.createId(address)),
                property, compound,
                ProbeSerialResult.create(true, false));
    }


    @Override
    public DefaultSensor createTask(Source source) {
        final ImageDispatcher dispatcher = new ImageDispatcher(source);
        // This store wraps a freshly built pipeline, not this.pipeline.
        dispatcher.setStore(SessionFactory.create(buildPipeline()));
        final SessionConfig channel = new ResultListener();
        final FixedGainCurve gainCurve = new FixedGainCurve();
        channel.gainCurve = gainCurve;
        dispatcher.setChannel(channel);
        dispatcher.device = this;
        return dispatcher;
    }


    @Override
    public Source createTransport() {
        return new SocketClient2("192.168.1.1");
    }

    public static class FixedGainCurve implements GainCurve{

        @Override
        public float gainAt(int channel, int index) {
            float v = 0f;
            if( channel == 0){
                if( index == 1){
                    v = 7f;
                }else if( index == 2){
                    v = -7f;
                }
            }
            return v;
        }
    }



    /**
     * Unlike buildSecondaryConfig, this turns on the compound setting and installs a compound
     * filter.
     */
    public ScanPreset buildPrimaryConfig(String name) {
        final PipelineConfig.BaseParams baseNode = new PipelineConfig.BaseParams();
        baseNode.frequency = 100000.0f;
        baseNode.steerAngle = AngleUtils.toAngle(64.0f);
        baseNode.enabled = true;
        baseNode.focusDepth = 64.0f;
        baseNode.lineCount = 128;
        baseNode.sampleCount = 512;
        baseNode.speeds[0] = 1E07f;
        baseNode.speeds[1] = 6.6666665E06f;
        baseNode.speeds[2] = 5E06f;
        baseNode.speeds[3] = 4E06f;

        baseNode.pulseLengths[0] = 502;
        baseNode.pulseLengths[1] = 502;
        baseNode.pulseLengths[2] = 502;
        baseNode.pulseLengths[3] = 502;

        baseNode.depths[0] = 40.0f;
        baseNode.depths[1] = 60.0f;
        baseNode.depths[2] = 80.0f;
        baseNode.depths[3] = 100.0f;

        baseNode.maxRate = 4E07f;

        baseNode.pointCounts[0] = 4;
        baseNode.pointCounts[1] = 6;
        baseNode.pointCounts[2] = 8;
        baseNode.pointCounts[3] = 10;
        baseNode.table = new TableBuilder( 5).build();

        final PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.lowLevel = 1;
        adaptiveParams.highLevel = 2;
        adaptiveParams.upperCurve[0][0] = 10.0f;
        adaptiveParams.upperCurve[0][1] = 20.0f;
        adaptiveParams.upperCurve[1][0] = 10.0f;
        adaptiveParams.upperCurve[1][1] = 30.0f;
        adaptiveParams.upperCurve[2][0] = 15.0f;
        adaptiveParams.upperCurve[2][1] = 40.0f;
        adaptiveParams.upperCurve[3][0] = 15.0f;
        adaptiveParams.upperCurve[3][1] = 70.0f;
        adaptiveParams.upperCount = 2;

        adaptiveParams.lowerCurve[0][0] = 10.0f;
        adaptiveParams.lowerCurve[0][2] = 20.0f;
        adaptiveParams.lowerCurve[1][0] = 10.0f;
        adaptiveParams.lowerCurve[1][1] = 25.0f;
        adaptiveParams.lowerCurve[2][0] = 15.0f;
        adaptiveParams.lowerCurve[2][1] = 30.0f;
        adaptiveParams.lowerCurve[3][0] = 15.0f;
        adaptiveParams.lowerCurve[3][1] = 40.0f;
        // shiftCount equals the three shifts entries set below. Change both together.
        adaptiveParams.shiftCount = 3;

        adaptiveParams.shifts[0] = 0;
        adaptiveParams.shifts[1] = 7;
        adaptiveParams.shifts[2] = -7;
        adaptiveParams.attack = 6.5f;
        adaptiveParams.decay = 8.0f;

        // Each count here (depthStepCount, channelCount, order, countA, countB, orderB, countC)
        // equals the number of array entries filled after it. Keep them in step.
        final PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.startMode = 1;
        timingParams.depthStepCount = 4;

        timingParams.depthSteps[0] = 10.f;
        timingParams.depthSteps[1] = 20.f;
        timingParams.depthSteps[2] = 30.f;
        timingParams.depthSteps[3] = 50.f;

        timingParams.lineSpan = 10;
        timingParams.blockSize = 16;
        // Half the sample count: 512 / 2 = 256.
        timingParams.offset = baseNode.sampleCount / 2;
        timingParams.bandSize = 1<< 4;
        timingParams.window = 1<<6;
        timingParams.channelCount = 4;

        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 1600;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;

        timingParams.reference = 5.0f;

        timingParams.width = 16;
        timingParams.order = 3;
        timingParams.phases[0] = 0;
        timingParams.phases[1] = 7;
        timingParams.phases[2] = -7;

        timingParams.countA = 4;
        timingParams.levels[0] = 10.0f;
        timingParams.levels[1] = 20.0f;
        timingParams.levels[2] = 30.0f;
        timingParams.levels[3] = 50.0f;

        timingParams.countB = 4;
        timingParams.frequenciesB[0] = 1250;
        timingParams.frequenciesB[1] = 1600;
        timingParams.frequenciesB[2] = 3200;
        timingParams.frequenciesB[3] = 4000;

        timingParams.widthB = 8;
        timingParams.referenceB = 5.0f;
        timingParams.orderB = 3;
        timingParams.phasesB[0] = 0;
        timingParams.phasesB[1] = 7;
        timingParams.phasesB[2] = -7;

        timingParams.countC = 3;
        timingParams.weights[0] = 255;
        timingParams.weights[1] = 128;
        timingParams.weights[2] = 64;

        timingParams.flagOne = true;
        timingParams.flagTwo = true;

        final  PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.width = 256;
        bufferParams.height = 128;
        bufferParams.stride = 32;
        bufferParams.depth = 128;
        bufferParams.strideB = 32;

        final PipelineConfig configuration = new PipelineConfig();
        configuration.baseParams = baseNode;
        configuration.baseEnabled = true;
        configuration.adaptiveParams = adaptiveParams;
        configuration.adaptiveEnabled = true;
        configuration.timingParams = timingParams;
        configuration.timingEnabled = true;
        configuration.bufferParams = bufferParams;
        configuration.bufferEnabled = true;
        final ScanPreset scanPreset = configuration.build(name);

        // The lookup is keyed by COMPOUND's string. When the node or its next is absent, the
        // preset stays as built. The cast throws ClassCastException if next is another type.
        final ResultNode result = scanPreset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND
                .toString());
        if(result != null && null !=result.getNext()) {
             final ImagingSettings.CompoundSetting compoundNode =
                    (ImagingSettings.CompoundSetting)result.getNext();
            compoundNode.setEnabled2(true);
        }

        final  RawDataProcessor processor = new RawDataProcessor();

        // Every mode gets sampleCount (512). B and BM use a fixed 256 and 0, while BC, BP and BD
        // use lineCount (128) and 32.
        final ModeTable deviceInfo = new ModeTable();
        deviceInfo.setEntry(DeviceBase.ImageMode.MODE_B.toString(),
                baseNode.sampleCount, 256, 0);
        deviceInfo.setEntry(DeviceBase.ImageMode.MODE_BM.toString(),
                baseNode.sampleCount, 256, 0);
        deviceInfo.setEntry(DeviceBase.ImageMode.MODE_BC.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        deviceInfo.setEntry(DeviceBase.ImageMode.MODE_BP.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        deviceInfo.setEntry(DeviceBase.ImageMode.MODE_BD.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        processor.deviceInfo = deviceInfo;

        // One ColorFlowFilter instance backs both the preprocessor link and the pipeline, so both
        // stages share its state.
        final  ColorFlowFilter postConfigLink = new ColorFlowFilter();
        processor.preProcessorLink = ScanStageFactory.forOptions(postConfigLink);

        processor.pipeline = ResponseProcessor.of(postConfigLink);
        processor.postProcessor = new SectorCodec();
        processor.frameFilter = new CommandBuilder();
        processor.imageEnhancer = new Counter(0);

        final  Aggregator compoundFilter = new Aggregator();
        // The four scales match the four speeds set above, each 770000 / speed: 1E07 gives 0.077,
        // 5E06 gives 0.154, 4E06 gives 0.1925.
        final float[] scales = new float[4];
        for(int i = 0; i < scales.length; ++ i){
            scales[i] = (float)((770000.0 / baseNode.speeds[i]));
        }
        // filterB spans lineCount (128) and filterBm spans bufferParams.width (256). The other
        // arguments are identical.
        final MultiChannelFilter filterB = new MultiChannelFilter(baseNode.lineCount,
                baseNode.sampleCount, baseNode.frequency, baseNode.steerAngle,
                7f, scales, 1f);
        final MultiChannelFilter filterBm = new MultiChannelFilter(bufferParams.width,
                baseNode.sampleCount, baseNode.frequency, baseNode.steerAngle,
                7f, scales, 1f);
        // filterB is added without a mode key. The single filterBm instance is registered for both
        // B and BM.
        compoundFilter.add(filterB);
        compoundFilter.add(filterBm, DeviceBase.ImageMode.MODE_B.toString());
        compoundFilter.add(filterBm, DeviceBase.ImageMode.MODE_BM.toString());

        processor.compoundFilter = compoundFilter;

        scanPreset.pipeline = processor;
        return scanPreset;
    }

    /**
     * This has the same shape as the primary preset, but baseNode is disabled, there is one shift
     * and one phase each, and no compound setting or filter is touched.
     */
    public ScanPreset buildSecondaryConfig(String name){
        final PipelineConfig.BaseParams baseNode = new PipelineConfig.BaseParams();
        baseNode.frequency = 10.0f;
        baseNode.steerAngle = 2.6354473f;
        baseNode.enabled = false;
        baseNode.lineCount = 128;
        baseNode.sampleCount = 512;
        baseNode.speeds[0] = 1E07f;
        baseNode.speeds[1] = 6.6666665E06f;
        baseNode.speeds[2] = 5E06f;
        baseNode.speeds[3] = 4E06f;

        baseNode.pulseLengths[0] = 512;
        baseNode.pulseLengths[1] = 512;
        baseNode.pulseLengths[2] = 512;
        baseNode.pulseLengths[3] = 512;

        baseNode.depths[0] = 40.0f;
        baseNode.depths[1] = 60.0f;
        baseNode.depths[2] = 80.0f;
        baseNode.depths[3] = 100.0f;

        baseNode.maxRate = 4E07f;

        baseNode.pointCounts[0] = 4;
        baseNode.pointCounts[1] = 6;
        baseNode.pointCounts[2] = 8;
        baseNode.pointCounts[3] = 10;

        baseNode.table = new TableBuilder( 4).build();

        final PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.lowLevel = 1;
        adaptive.highLevel = 2;
        adaptive.upperCurve[0][0] = 6.0f;
        adaptive.upperCurve[0][1] = 15.0f;

        adaptive.upperCurve[1][0] = 12.0f;
        adaptive.upperCurve[1][1] = 25.0f;

        adaptive.upperCurve[2][0] = 15.0f;
        adaptive.upperCurve[2][1] = 30.0f;

        adaptive.upperCurve[3][0] = 20.0f;
        adaptive.upperCurve[3][1] = 50.0f;

        adaptive.upperCount = 2;

        adaptive.lowerCurve[0][0] = 6.0f;
        adaptive.lowerCurve[0][1] = 15.0f;

        adaptive.lowerCurve[1][0] = 12.0f;
        adaptive.lowerCurve[1][1] = 25.0f;

        adaptive.lowerCurve[2][0] = 15.0f;
        adaptive.lowerCurve[2][1] = 30.0f;

        adaptive.lowerCurve[3][0] = 20.0f;
        adaptive.lowerCurve[3][1] = 50.0f;

        adaptive.shiftCount = 1;
        adaptive.shifts[0] = 0;
        adaptive.attack = 6.5f;
        adaptive.decay = 8.0f;

        final PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        timing.startMode = 0;
        timing.depthStepCount = 4;

        timing.depthSteps[0] = 12.f;
        timing.depthSteps[1] = 20.f;
        timing.depthSteps[2] = 30.f;
        timing.depthSteps[3] = 50.f;

        timing.lineSpan = 10;
        timing.blockSize = 16;
        // A third of the sample count, truncated: 512 / 3 = 170.
        timing.offset = baseNode.sampleCount / 3;
        timing.bandSize = 1<< 4;
        timing.window = 1<<6;
        timing.channelCount = 4;

        timing.frequencies[0] = 1250;
        timing.frequencies[1] = 2000;
        timing.frequencies[2] = 3200;
        timing.frequencies[3] = 4000;

        timing.reference = 8.0f;

        timing.width = 16;
        timing.order = 1;
        timing.phases[0] = 0;

        timing.countA = 4;
        timing.levels[0] = 12.0f;
        timing.levels[1] = 20.0f;
        timing.levels[2] = 30.0f;
        timing.levels[3] = 50.0f;

        timing.countB = 4;
        timing.frequenciesB[0] = 1250;
        timing.frequenciesB[1] = 2000;
        timing.frequenciesB[2] = 3200;
        timing.frequenciesB[3] = 4000;

        timing.widthB = 8;

        timing.referenceB = 8.0f;
        timing.orderB = 1;
        timing.phasesB[0] = 0;

        timing.countC = 3;
        timing.weights[0] = 255;
        timing.weights[1] = 128;
        timing.weights[2] = 64;

        timing.flagOne = true;
        timing.flagTwo = true;

        final  PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.width = 256;
        bufferParams.height = 128;
        bufferParams.stride = 32;
        bufferParams.depth = 128;
        bufferParams.strideB = 32;

        final PipelineConfig configuration = new PipelineConfig();
        configuration.baseParams = baseNode;
        configuration.baseEnabled = true;
        configuration.adaptiveParams = adaptive;
        configuration.adaptiveEnabled = true;
        configuration.timingParams = timing;
        configuration.timingEnabled = true;
        configuration.bufferParams = bufferParams;
        configuration.bufferEnabled = true;
        final ScanPreset scanPreset = configuration.build(name);

        final  RawDataProcessor processor = new RawDataProcessor();

        final ModeTable info = new ModeTable();
        info.setEntry(DeviceBase.ImageMode.MODE_B.toString(),
                baseNode.sampleCount, 256, 0);
        info.setEntry(DeviceBase.ImageMode.MODE_BM.toString(),
                baseNode.sampleCount, 256, 0);
        info.setEntry(DeviceBase.ImageMode.MODE_BC.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        info.setEntry(DeviceBase.ImageMode.MODE_BP.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        info.setEntry(DeviceBase.ImageMode.MODE_BD.toString(),
                baseNode.sampleCount, baseNode.lineCount, 32);
        processor.deviceInfo = info;

        final ColorFlowFilter postBuffer = new ColorFlowFilter();
        processor.preProcessorLink = ScanStageFactory.forOptions(postBuffer);
        processor.pipeline = ResponseProcessor.of(postBuffer);
        processor.postProcessor = new SectorCodec();
        processor.frameFilter = new CommandBuilder();
        processor.imageEnhancer = new Counter(0);

        scanPreset.pipeline = processor;
        return scanPreset;
    }

    /**
     * The preset is named id + "." + DEFAULT's string. The secondary probe passes false where this
     * passes true as the first BuildInPaProperty flag.
     */
    public Probe createPrimaryProbe(String id){
        final String tag = id + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset.Preset.BUILD_IN_PA.toString();
        final ScanPreset scanPreset = buildPrimaryConfig(tag);
        final SettingGroup config = scanPreset.chain;
        final List<ScanPreset>  presets = new ArrayList<>();
        presets.add(scanPreset);
        final ResultNode switchNode = new Properties.BuildInPaProperty(true, false, presets,false);
        final ChannelFilter channelProcessor = new ChannelFilter();
        // The filter is applied to the preset chain before it is attached under the switch node.
        channelProcessor.apply(config, ChannelFilter.ApplierMode.DEFAULT.toString());
        switchNode.addChild( channelProcessor);
        final SettingGroup pipelineA= SettingGroup.of(switchNode);
        return new Probe(id, pipelineA, scanPreset);
    }

    public Probe createSecondaryProbe(String id){
        // Concatenating the enum calls its toString, so the name follows the same pattern as the
        // primary.
        final ScanPreset scanPreset = buildSecondaryConfig(id + "." + ScanPreset.Preset.DEFAULT);
        final SettingGroup config = scanPreset.chain;
        final  List<ScanPreset>  presets = new ArrayList<>();
        presets.add(scanPreset);

        final ResultNode switchNode = new Properties.BuildInPaProperty(false, false, presets, false);
        final ChannelFilter channelProcessor = new ChannelFilter();
        channelProcessor.apply(config, ChannelFilter.ApplierMode.DEFAULT.toString());
        switchNode.addChild( channelProcessor);
        final SettingGroup pipelineB= SettingGroup.of(switchNode);
        return new Probe(id, pipelineB, scanPreset);
    }


}
