/*
 * Sets up a device with two probes from one identifier string. The constructor parses the string
 * into a display name and a variant. It builds a primary and a secondary Probe, each from its own
 * hand-filled PipelineConfig, then calls buildPipeline to tie both under one compound settings
 * tree. The build order matters: name must be set before buildPipeline reads it, and the probes
 * list must hold both probes before buildPipeline indexes into it. createSession wraps a source in
 * a dispatcher with a fresh pipeline and a fixed gain curve, and createTransport returns a new
 * socket client on each call.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;
import ultrasound.DeviceConnection;

public class ProbeDevice2 extends ProbeBase {

    public ProbeDevice2(String sn) {
        // If sn has no space, start is -1, so variant is the first character and the suffix starts
        // at index 2. A string too short after the space throws StringIndexOutOfBoundsException.
        // Example: for "A B-xyz", start is 1, variant is 'B' and the display name is "UXCXYZ".
        final int start = sn.indexOf(" ");
        // the character after the first space is the mode; the SSID suffix starts two characters later
        this.displayName = "UXC" +sn.substring(start+ 2 + 1) ;
        this.displayName = displayName.toUpperCase();
        this.model = "UX-2CS";
        this.variant = sn.charAt(start+1);
        // buildPipeline passes name to ProbeBase.resolveAddress, so it must be set before the call
        // below.
        this.name = sn;
        Probe probe1 ;
        Probe probe2 ;
        // The two ids share getTypeName() and differ only in the trailing mode name.
        final String id1 = ProbeType.PROBE_WIFI+ "." + getTypeName() + "."+ TransportConfig.TransportMode.TRANS_A.toString();
        String id2 = ProbeType.PROBE_WIFI + "."+getTypeName()+ "."  + TransportConfig.TransportMode.TRANS_B.toString();
        probe1 = createPrimaryProbe( id1);
        probe2 = createSecondaryProbe(id2);
        // buildPipeline reads probes.get(0) and probes.get(1) and binds them to TRANS_A and
        // TRANS_B, so both probes must be added in this order before settings is built.
        this.probes= new ArrayList<>();
        probes.add(probe1);
        probes.add(probe2);
        this.settings = buildPipeline();
    }

    /**
     * Builds a new tree on every call. An ImageUnitParam over the probes list gets a ChildLink
     * child, which binds each probe's own SettingGroup under a transport mode name. That compound
     * node is then grouped with a module config, which carries the address resolved from name, a
     * live property and a serial result. createSession calls this again, so a session never shares
     * nodes with this.settings.
     */
    @Override
    public SettingGroup buildPipeline() {
        // The list holds one entry, 0 and 1, for each of the two probes.
        final List<Integer> ids = new ArrayList<>();
        ids.add(0);
        ids.add(1);
        final ResultNode compound = new ImageUnitParam(true, true, probes, ids );
        final ChildLink compoundLink = new ChildLink();
        compound.addChild(compoundLink);

        final SettingGroup probe1 = probes.get(0).settings;
        final SettingGroup probe2 = probes.get(1).settings;
        // These keys match the last segment of id1 and id2 in the constructor, so each probe's
        // settings sit under the mode name its id ends with.
        compoundLink.bind(probe1, TransportConfig.TransportMode.TRANS_A.toString());
        compoundLink.bind(probe2, TransportConfig.TransportMode.TRANS_B.toString());

        final Properties.LiveProperty property = new Properties.LiveProperty(true, true, false);
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true , false ,
                        DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                property, compound,
                ProbeSerialResult.create(true, false));
    }


    /**
     * Each call makes a new dispatcher around the given source. It gets a store over a freshly
     * built pipeline, a ResultListener channel carrying a FixedGainCurve, and a state that points
     * back at this device.
     */
    @Override
    public DefaultSensor createSession(Source source) {
        final ImageDispatcher dispatcher = new ImageDispatcher(source);
        // This store wraps a freshly built pipeline, not this.settings.
        dispatcher.setStore(SessionFactory.create(buildPipeline()));
        final SessionConfig channel = new ResultListener();
        final FixedGainCurve gainCurve = new FixedGainCurve();
        // The gain curve is attached to the listener before the listener is handed to the
        // dispatcher.
        channel.gainCurve = gainCurve;
        dispatcher.setChannel(channel);
        dispatcher.state = this;
        return dispatcher;
    }


    /**
     * Returns a new SocketClient2 aimed at DeviceConnection.HOST every time; nothing is cached.
     */
    @Override
    public Source createTransport() {
        return new SocketClient2(DeviceConnection.HOST);
    }

    /**
     * Returns 7 for channel 0 index 1, -7 for channel 0 index 2, and 0 for everything else. For
     * example, gainAt(0, 2) is -7 and gainAt(1, 1) is 0. These are the same 0, 7, -7 values the
     * primary config puts in its offset arrays.
     */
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
     * Fills four parameter groups by hand, marks each present and builds a ScanPreset named by
     * name. It then enables the compound setting if the chain has one. Finally it attaches a
     * RawDataProcessor with a per-mode table, shared color-flow stages and a per-mode compound
     * filter.
     */
    public ScanPreset buildPrimaryConfig(String name) {
        final PipelineConfig.BaseParams baseNode = new PipelineConfig.BaseParams();
        baseNode.fovDegrees = 100000.0f;
        baseNode.fovRadians = AngleUtils.toAngle(64.0f);
        baseNode.useDynamic = true;
        baseNode.width = 64.0f;
        baseNode.lineSamples = 128;
        baseNode.lineCount = 512;
        // frequencies, tableSizes, depthLimits and frameRates each hold four entries filled index
        // by index. The scales loop below divides by frequencies[i], so an entry left at zero
        // would give an infinite scale.
        baseNode.frequencies[0] = 1E07f;
        baseNode.frequencies[1] = 6.6666665E06f;
        baseNode.frequencies[2] = 5E06f;
        baseNode.frequencies[3] = 4E06f;

        baseNode.tableSizes[0] = 502;
        baseNode.tableSizes[1] = 502;
        baseNode.tableSizes[2] = 502;
        baseNode.tableSizes[3] = 502;

        baseNode.depthLimits[0] = 40.0f;
        baseNode.depthLimits[1] = 60.0f;
        baseNode.depthLimits[2] = 80.0f;
        baseNode.depthLimits[3] = 100.0f;

        baseNode.maxFrequency = 4E07f;

        baseNode.frameRates[0] = 4;
        baseNode.frameRates[1] = 6;
        baseNode.frameRates[2] = 8;
        baseNode.frameRates[3] = 10;
        baseNode.tables = new TableBuilder( 5).build();

        final PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        adaptiveParams.mode = 1;
        adaptiveParams.count = 2;
        adaptiveParams.thresholds[0][0] = 10.0f;
        adaptiveParams.thresholds[0][1] = 20.0f;
        adaptiveParams.thresholds[1][0] = 10.0f;
        adaptiveParams.thresholds[1][1] = 30.0f;
        adaptiveParams.thresholds[2][0] = 15.0f;
        adaptiveParams.thresholds[2][1] = 40.0f;
        adaptiveParams.thresholds[3][0] = 15.0f;
        adaptiveParams.thresholds[3][1] = 70.0f;
        adaptiveParams.step = 2;

        adaptiveParams.limits[0][0] = 10.0f;
        adaptiveParams.limits[0][1] = 20.0f;
        adaptiveParams.limits[1][0] = 10.0f;
        adaptiveParams.limits[1][1] = 25.0f;
        adaptiveParams.limits[2][0] = 15.0f;
        adaptiveParams.limits[2][1] = 30.0f;
        adaptiveParams.limits[3][0] = 15.0f;
        adaptiveParams.limits[3][1] = 40.0f;
        adaptiveParams.rounds = 3;

        // The three offsets match rounds = 3. The same 0, 7, -7 pattern repeats in phaseOffsets
        // and in the timing offsets, where levelCount is 3.
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;
        adaptiveParams.gain = 6.5f;
        adaptiveParams.decay = 8.0f;

        final PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();
        timingParams.period = 1;
        timingParams.phaseCount = 4;

        timingParams.delays[0] = 10.f;
        timingParams.delays[1] = 20.f;
        timingParams.delays[2] = 30.f;
        timingParams.delays[3] = 50.f;

        timingParams.pulseWidth = 10;
        timingParams.burst = 16;
        // Derived from lineCount: 512 / 2 = 256. Below, depth is 1<<4 = 16 and stride is 1<<6 =
        // 64.
        timingParams.sampleWindow = baseNode.lineCount / 2;
        timingParams.depth = 1<< 4;
        timingParams.stride = 1<<6;
        timingParams.passes = 4;

        timingParams.pulseFreqs[0] = 1250;
        timingParams.pulseFreqs[1] = 1600;
        timingParams.pulseFreqs[2] = 3200;
        timingParams.pulseFreqs[3] = 4000;

        timingParams.scale = 5.0f;

        timingParams.taps = 16;
        timingParams.shift = 3;
        timingParams.phaseOffsets[0] = 0;
        timingParams.phaseOffsets[1] = 7;
        timingParams.phaseOffsets[2] = -7;

        timingParams.repeats = 4;
        timingParams.timing[0] = 10.0f;
        timingParams.timing[1] = 20.0f;
        timingParams.timing[2] = 30.0f;
        timingParams.timing[3] = 50.0f;

        timingParams.groups = 4;
        timingParams.bands[0] = 1250;
        timingParams.bands[1] = 1600;
        timingParams.bands[2] = 3200;
        timingParams.bands[3] = 4000;

        timingParams.bins = 8;
        timingParams.ratio = 5.0f;
        timingParams.levelCount = 3;
        timingParams.offsets[0] = 0;
        timingParams.offsets[1] = 7;
        timingParams.offsets[2] = -7;

        timingParams.maxIndex = 3;
        timingParams.weights[0] = 255;
        timingParams.weights[1] = 128;
        timingParams.weights[2] = 64;

        timingParams.fast = true;
        timingParams.smooth = true;

        final  PipelineConfig.SampleParams bufferParams = new PipelineConfig.SampleParams();
        bufferParams.lineSamples = 256;
        bufferParams.blockWidth = 128;
        bufferParams.blockHeight = 32;
        bufferParams.gateWidth = 128;
        bufferParams.gateHeight = 32;

        final PipelineConfig configuration = new PipelineConfig();
        configuration.baseParams = baseNode;
        configuration.hasBaseParams = true;
        configuration.adaptiveParams = adaptiveParams;
        configuration.hasAdaptiveParams = true;
        configuration.timingParams = timingParams;
        configuration.hasTimingParams = true;
        configuration.sampleParams = bufferParams;
        configuration.hasSampleParams = true;
        final ScanPreset scanPreset = configuration.build(name);

        // The compound node is enabled only when the chain has a COMPOUND entry with a next node.
        // The cast means a next node of any other type throws ClassCastException.
        final ResultNode result = scanPreset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND
                .toString());
        if(result != null && null !=result.getNext()) {
             final ImagingSettings.CompoundSetting compoundNode =
                    (ImagingSettings.CompoundSetting)result.getNext();
            compoundNode.setEnabled2(true);
        }

        final  RawDataProcessor processor = new RawDataProcessor();

        // B and BM rows use lineCount with 256 and 0. BC, BP and BD rows use lineCount with
        // lineSamples (128) and 32.
        final ModeTable deviceInfo = new ModeTable();
        deviceInfo.put(DeviceBase.ImageMode.MODE_B.toString(),
                baseNode.lineCount, 256, 0);
        deviceInfo.put(DeviceBase.ImageMode.MODE_BM.toString(),
                baseNode.lineCount, 256, 0);
        deviceInfo.put(DeviceBase.ImageMode.MODE_BC.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        deviceInfo.put(DeviceBase.ImageMode.MODE_BP.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        deviceInfo.put(DeviceBase.ImageMode.MODE_BD.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        processor.systemInfo = deviceInfo;

        // One ColorFlowFilter instance is passed to both the decoder factory and the scan buffer,
        // so those two stages share it.
        final  ColorFlowFilter postConfigLink = new ColorFlowFilter();
        processor.decoder = ScanStageFactory.forOptions(postConfigLink);

        processor.scanBuffer = ResponseProcessor.of(postConfigLink);
        processor.postProcessor = new SectorCodec();
        processor.frameFilter = new CommandBuilder();
        processor.imageEnhancer = new Counter(0);

        final  Aggregator compoundFilter = new Aggregator();
        final float[] scales = new float[4];
        // The division is done in double and then narrowed to float. With 770000 over 1E7,
        // 6.6666665E6, 5E6 and 4E6, the scales are about 0.077, 0.1155, 0.154 and 0.1925.
        for(int i = 0; i < scales.length; ++ i){
            scales[i] = (float)((770000.0 / baseNode.frequencies[i]));
        }
        // filterB spans lineCount (128) and filterBm spans bufferParams.lineSamples (256). The other
        // arguments are identical.
        final MultiChannelFilter filterB = new MultiChannelFilter(baseNode.lineSamples,
                baseNode.lineCount, baseNode.fovDegrees, baseNode.fovRadians,
                7f, scales, 1f);
        final MultiChannelFilter filterBm = new MultiChannelFilter(bufferParams.lineSamples,
                baseNode.lineCount, baseNode.fovDegrees, baseNode.fovRadians,
                7f, scales, 1f);
        // filterB is set as the default. The single filterBm instance is registered under both
        // MODE_B and MODE_BM.
        compoundFilter.setDefault(filterB);
        compoundFilter.put(filterBm, DeviceBase.ImageMode.MODE_B.toString());
        compoundFilter.put(filterBm, DeviceBase.ImageMode.MODE_BM.toString());

        processor.compoundFilter = compoundFilter;

        scanPreset.pipeline = processor;
        return scanPreset;
    }

    /**
     * Follows the same layout as buildPrimaryConfig with different values. useDynamic is false and
     * width is not set. tableSizes are 512, and TableBuilder gets 4 instead of 5. It uses one
     * offset round, one offset level, period 0 and shift 1. It neither enables a compound node nor
     * attaches a compoundFilter.
     */
    public ScanPreset buildSecondaryConfig(String name){
        final PipelineConfig.BaseParams baseNode = new PipelineConfig.BaseParams();
        baseNode.fovDegrees = 10.0f;
        baseNode.fovRadians = 2.6354473f;
        baseNode.useDynamic = false;
        baseNode.lineSamples = 128;
        baseNode.lineCount = 512;
        baseNode.frequencies[0] = 1E07f;
        baseNode.frequencies[1] = 6.6666665E06f;
        baseNode.frequencies[2] = 5E06f;
        baseNode.frequencies[3] = 4E06f;

        baseNode.tableSizes[0] = 512;
        baseNode.tableSizes[1] = 512;
        baseNode.tableSizes[2] = 512;
        baseNode.tableSizes[3] = 512;

        baseNode.depthLimits[0] = 40.0f;
        baseNode.depthLimits[1] = 60.0f;
        baseNode.depthLimits[2] = 80.0f;
        baseNode.depthLimits[3] = 100.0f;

        baseNode.maxFrequency = 4E07f;

        baseNode.frameRates[0] = 4;
        baseNode.frameRates[1] = 6;
        baseNode.frameRates[2] = 8;
        baseNode.frameRates[3] = 10;

        baseNode.tables = new TableBuilder( 4).build();

        final PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 1;
        adaptive.count = 2;
        adaptive.thresholds[0][0] = 6.0f;
        adaptive.thresholds[0][1] = 15.0f;

        adaptive.thresholds[1][0] = 12.0f;
        adaptive.thresholds[1][1] = 25.0f;

        adaptive.thresholds[2][0] = 15.0f;
        adaptive.thresholds[2][1] = 30.0f;

        adaptive.thresholds[3][0] = 20.0f;
        adaptive.thresholds[3][1] = 50.0f;

        adaptive.step = 2;

        adaptive.limits[0][0] = 6.0f;
        adaptive.limits[0][1] = 15.0f;

        adaptive.limits[1][0] = 12.0f;
        adaptive.limits[1][1] = 25.0f;

        adaptive.limits[2][0] = 15.0f;
        adaptive.limits[2][1] = 30.0f;

        adaptive.limits[3][0] = 20.0f;
        adaptive.limits[3][1] = 50.0f;

        // rounds is 1 and only offsets[0] is filled, in contrast to the primary config's 3 rounds
        // with three offsets. levelCount below follows the same pattern.
        adaptive.rounds = 1;
        adaptive.offsets[0] = 0;
        adaptive.gain = 6.5f;
        adaptive.decay = 8.0f;

        final PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        timing.period = 0;
        timing.phaseCount = 4;

        timing.delays[0] = 12.f;
        timing.delays[1] = 20.f;
        timing.delays[2] = 30.f;
        timing.delays[3] = 50.f;

        timing.pulseWidth = 10;
        timing.burst = 16;
        // Integer division: 512 / 3 truncates to 170, not the 256 the primary config derives.
        timing.sampleWindow = baseNode.lineCount / 3;
        timing.depth = 1<< 4;
        timing.stride = 1<<6;
        timing.passes = 4;

        timing.pulseFreqs[0] = 1250;
        timing.pulseFreqs[1] = 2000;
        timing.pulseFreqs[2] = 3200;
        timing.pulseFreqs[3] = 4000;

        timing.scale = 8.0f;

        timing.taps = 16;
        timing.shift = 1;
        timing.phaseOffsets[0] = 0;

        timing.repeats = 4;
        timing.timing[0] = 12.0f;
        timing.timing[1] = 20.0f;
        timing.timing[2] = 30.0f;
        timing.timing[3] = 50.0f;

        timing.groups = 4;
        timing.bands[0] = 1250;
        timing.bands[1] = 2000;
        timing.bands[2] = 3200;
        timing.bands[3] = 4000;

        timing.bins = 8;

        timing.ratio = 8.0f;
        timing.levelCount = 1;
        timing.offsets[0] = 0;

        timing.maxIndex = 3;
        timing.weights[0] = 255;
        timing.weights[1] = 128;
        timing.weights[2] = 64;

        timing.fast = true;
        timing.smooth = true;

        final  PipelineConfig.SampleParams bufferParams = new PipelineConfig.SampleParams();
        bufferParams.lineSamples = 256;
        bufferParams.blockWidth = 128;
        bufferParams.blockHeight = 32;
        bufferParams.gateWidth = 128;
        bufferParams.gateHeight = 32;

        final PipelineConfig configuration = new PipelineConfig();
        configuration.baseParams = baseNode;
        configuration.hasBaseParams = true;
        configuration.adaptiveParams = adaptive;
        configuration.hasAdaptiveParams = true;
        configuration.timingParams = timing;
        configuration.hasTimingParams = true;
        configuration.sampleParams = bufferParams;
        configuration.hasSampleParams = true;
        final ScanPreset scanPreset = configuration.build(name);

        // The processor gets the mode table and stages as in the primary config, but no
        // compoundFilter.
        final  RawDataProcessor processor = new RawDataProcessor();

        final ModeTable info = new ModeTable();
        info.put(DeviceBase.ImageMode.MODE_B.toString(),
                baseNode.lineCount, 256, 0);
        info.put(DeviceBase.ImageMode.MODE_BM.toString(),
                baseNode.lineCount, 256, 0);
        info.put(DeviceBase.ImageMode.MODE_BC.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        info.put(DeviceBase.ImageMode.MODE_BP.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        info.put(DeviceBase.ImageMode.MODE_BD.toString(),
                baseNode.lineCount, baseNode.lineSamples, 32);
        processor.systemInfo = info;

        final ColorFlowFilter postBuffer = new ColorFlowFilter();
        processor.decoder = ScanStageFactory.forOptions(postBuffer);
        processor.scanBuffer = ResponseProcessor.of(postBuffer);
        processor.postProcessor = new SectorCodec();
        processor.frameFilter = new CommandBuilder();
        processor.imageEnhancer = new Counter(0);

        scanPreset.pipeline = processor;
        return scanPreset;
    }

    /**
     * The preset is named id plus ".DEFAULT", and its chain is bound under the DEFAULT applier
     * mode to a ChannelFilter. That filter is the only child of a BuildInPaProperty whose preset
     * list holds just this one preset. The Probe keeps the resulting group together with the
     * preset.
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
        channelProcessor.bind(config, ChannelFilter.ApplierMode.DEFAULT.toString());
        switchNode.addChild( channelProcessor);
        final SettingGroup pipelineA= SettingGroup.of(switchNode);
        return new Probe(id, pipelineA, scanPreset);
    }

    public Probe createSecondaryProbe(String id){
        // Concatenating the enum calls its toString, so the tag has the same form as the tag in
        // createPrimaryProbe.
        final ScanPreset scanPreset = buildSecondaryConfig(id + "." + ScanPreset.Preset.DEFAULT);
        final SettingGroup config = scanPreset.chain;
        final  List<ScanPreset>  presets = new ArrayList<>();
        presets.add(scanPreset);

        // The wiring matches createPrimaryProbe, except that the first BuildInPaProperty flag is
        // false here.
        final ResultNode switchNode = new Properties.BuildInPaProperty(false, false, presets, false);
        final ChannelFilter channelProcessor = new ChannelFilter();
        channelProcessor.bind(config, ChannelFilter.ApplierMode.DEFAULT.toString());
        switchNode.addChild( channelProcessor);
        final SettingGroup pipelineB= SettingGroup.of(switchNode);
        return new Probe(id, pipelineB, scanPreset);
    }


}
