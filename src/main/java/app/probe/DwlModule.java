/*
 * Defines one wireless probe model as nested setting groups plus an image pipeline. The
 * constructor parses the device id, builds one default Probe through createProbe (whose ScanPreset
 * comes from buildModeConfig), and then builds the top-level group. buildModeConfig fills four
 * parameter blocks and has PipelineConfig.build turn them into a preset. It then switches on the
 * compound setting and attaches an ImageFrameProcessor keyed by image mode. createSession wraps a
 * Source in a ProbeSession, together with a freshly built group and a session config whose gain
 * curve is SteerCurve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class DwlModule extends ProbeBase {

    public DwlModule(String devId) {
        // The serial must contain a space: variant is the character right after it, and the
        // name suffix starts two characters after that. For "X V-123", sn is 1, variant is 'V'
        // and the name becomes "DWP123". With no space, sn is -1, so the suffix starts at index 2
        // and variant is the first character. A string too short for these offsets throws
        // StringIndexOutOfBoundsException.
        int sn = devId.indexOf(" "); // 序列号中必须含有空格
        this.displayName = ("DWP" + devId.substring(sn + 3)).toUpperCase();
        this.model = "DW-L2S";
        this.variant = devId.charAt(sn + 1);
        this.name = devId;

        // Three enum names joined by dots form the probe id; createProbe later appends the default
        // preset name to make the preset id.
        String defPid = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        // createProbe runs while probes is still unset; as written here, neither it nor
        // buildModeConfig reads that list, so this order works.
        Probe defProbe = createProbe(defPid);
        this.probes = new ArrayList<Probe>();
        this.probes.add(defProbe);
        // This must stay last, because buildPipeline reads probes.get(0) and name, and both
        // are assigned above.
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        boolean wifiOn = false;
        boolean confOn = false;
        ResultNode base = new Properties.TransducerProperty(wifiOn, confOn, this.probes, 0);

        TransportConfig config = new TransportConfig();
        base.addChild(config);
        // Binds the transport node to the first probe's settings under the default transport mode
        // key; an empty probes list throws IndexOutOfBoundsException here.
        config.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        boolean liveOn = true;
        boolean dataOn = true;
        boolean txrxOn = false;
        ResultNode ext = new Properties.LiveProperty(liveOn, dataOn, txrxOn);

        // Both booleans and the Wi-Fi module name are fixed literals, so the only part that
        // differs between instances is the address resolved from name.
        ChannelConfig.ModuleConfig moduleConfig = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
        return SettingGroup.of(moduleConfig, ext, base);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession ss = new ProbeSession(source);
        // Each session gets its own SettingGroup from a fresh buildPipeline call rather than
        // this.settings. The nodes are new, but they still refer to this module's probes list.
        ss.setStore(SessionFactory.create(this.buildPipeline()));

        SessionConfig config = BuilderFactoryB.create();
        // SteerCurve replaces whatever gain curve the factory config carried; no metricSource is
        // set here, so it stays as BuilderFactoryB.create left it.
        config.gainCurve = new SteerCurve();
        ss.setChannel(config);
        ss.state = this;

        return ss;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    public Probe createProbe(String pid) {
        String presetId = pid + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset source = buildModeConfig(presetId);
        SettingGroup chain = source.chain;
        List<ScanPreset> configs = new ArrayList<ScanPreset>();
        configs.add(source);
        // The top node lists this single preset, and the ChannelFilter child is bound to that
        // preset's own setting chain in the default applier mode.
        ResultNode topNode = new Properties.BuildInPaProperty(false, false, configs, false);
        ChannelFilter applier = new ChannelFilter();
        applier.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        topNode.addChild(applier);
        SettingGroup group = SettingGroup.of(topNode);
        return new Probe(pid, group, source);
    }

    /**
     * Every call builds fresh objects: the four parameter blocks go through PipelineConfig.build,
     * and the returned preset gets its compound setting switched on and its ImageFrameProcessor
     * attached before it is returned.
     */
    public ScanPreset buildModeConfig(String id) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.range = 100000.0f;
        base.angle = AngleUtils.toAngle(25.6f);
        base.enabled = true;
        base.width = 25.6f;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Each frequency is clockRate over the decimation at the same index: 80000000 / 2 =
        // 40000000, / 4 = 20000000, / 6 ≈ 13333333.3 and / 8 = 10000000.
        base.frequencies[0] = 40000000.0f;
        base.frequencies[1] = 20000000.0f;
        base.frequencies[2] = 13333333.3f;
        base.frequencies[3] = 10000000.0f;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 10;
        base.depthLimits[1] = 20;
        base.depthLimits[2] = 30;
        base.depthLimits[3] = 40;
        base.clockRate = 80000000.0f;

        base.decimations[0] = 2;
        base.decimations[1] = 4;
        base.decimations[2] = 6;
        base.decimations[3] = 8;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 0;
        // primaryCount and secondaryCount are 1, so only column 0 of each of the four value rows
        // is filled.
        adaptive.primaryCount = 1;
        adaptive.primaryValues[0][0] = 3.0f;
        adaptive.primaryValues[1][0] = 6.0f;
        adaptive.primaryValues[2][0] = 12.0f;
        adaptive.primaryValues[3][0] = 20.0f;
        adaptive.secondaryCount = 1;
        adaptive.secondaryValues[0][0] = 3.0f;
        adaptive.secondaryValues[1][0] = 6.0f;
        adaptive.secondaryValues[2][0] = 12.0f;
        adaptive.secondaryValues[3][0] = 20.0f;
        adaptive.lowThreshold = 16.0f;
        adaptive.highThreshold = 20.0f;
        // angleCount matches the three angles set below: 0, 7 and -7.
        adaptive.angleCount = 3;
        adaptive.angles[0] = 0;
        adaptive.angles[1] = 7;
        adaptive.angles[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 0;
        timing.bandCount = 4;
        timing.bandValues[0] = 3.0f;
        timing.bandValues[1] = 6.0f;
        timing.bandValues[2] = 12.0f;
        timing.bandValues[3] = 20.0f;
        timing.preInterval = 10;
        timing.preCount = 16;
        // Integer division of lineCount: 512 / 2 = 256.
        timing.postInterval = base.lineCount / 2;
        timing.postCount = 16;
        timing.windowSize = 64;
        timing.rateCount = 4;
        timing.rates[0] = 1000;
        timing.rates[1] = 1600;
        timing.rates[2] = 2500;
        timing.rates[3] = 4000;
        timing.rateScale = 10.0f;
        timing.steerLines = 16;
        timing.steerCount = 5;
        timing.steerAngles[0] = 0;
        timing.steerAngles[1] = 7;
        timing.steerAngles[2] = 12;
        timing.steerAngles[3] = -7;
        timing.steerAngles[4] = -12;
        // extra
        timing.extraBandCount = 4;
        timing.extraBandValues[0] = 3.0f;
        timing.extraBandValues[1] = 6.0f;
        timing.extraBandValues[2] = 12.0f;
        timing.extraBandValues[3] = 20.0f;
        // Entries 4 to 7 are each twice entries 0 to 3: 1250 to 2500, 2000 to 4000, 3200 to 6400
        // and 4000 to 8000.
        timing.extraRateCount = 8;
        timing.extraRates[0] = 1250;
        timing.extraRates[1] = 2000;
        timing.extraRates[2] = 3200;
        timing.extraRates[3] = 4000;
        timing.extraRates[4] = 2500;
        timing.extraRates[5] = 4000;
        timing.extraRates[6] = 6400;
        timing.extraRates[7] = 8000;

        timing.extraLines = 8;
        timing.extraRateScale = 10;
        timing.extraSteerCount = 5;
        timing.extraSteerAngles[0] = 0;
        timing.extraSteerAngles[1] = 7;
        timing.extraSteerAngles[2] = 12;
        timing.extraSteerAngles[3] = -7;
        timing.extraSteerAngles[4] = -12;
        // levelCount matches the three levels below. The levels, preInterval, steerLines and the
        // two enabled flags are not separate joinDoppler arguments; they travel only on the timing
        // object.
        timing.levelCount = 3;
        timing.levels[0] = 255;
        timing.levels[1] = 128;
        timing.levels[2] = 64;

        timing.primaryEnabled = true;
        timing.extraEnabled = true;

        PipelineConfig.BufferParams buffers = new PipelineConfig.BufferParams();
        // 256 is twice base.lineSamples, and the same field sizes the compound filter used for B
        // and BM further down.
        buffers.lineSamples = 256;
        buffers.halfSize = 128;
        buffers.halfDepth = 32;
        buffers.quarterSize = 128;
        buffers.quarterDepth = 32;

        PipelineConfig cg = new PipelineConfig();
        cg.baseParams = base;
        cg.hasBaseParams = true;
        cg.adaptiveParams = adaptive;
        cg.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.bandCount, timing.bandValues, timing.preCount,
                timing.postInterval, timing.postCount, timing.windowSize, timing.rateCount, timing.rates,
                timing.rateScale, timing.steerCount, timing.steerAngles, timing.extraBandCount,
                timing.extraBandValues, timing.extraRateCount, timing.extraRates, timing.extraLines,
                timing.extraRateScale, timing.extraSteerCount, timing.extraSteerAngles);
        cg.timingParams = timing;
        cg.hasTimingParams = true;
        cg.sampleParams = buffers;
        cg.hasSampleParams = true;
        ScanPreset preset = cg.build(id);

        // ---------- first settings ----------
        ResultNode node = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // If the compound feature or its successor is missing, the setting is left as build made
        // it; a successor of another type throws ClassCastException on the cast.
        if (node != null && node.getNext() != null) {
            ((ImagingSettings.CompoundSetting)node.getNext()).setEnabled2(true);
        }

        // ---------- first pipeline ----------
        ImageFrameProcessor pipeline = new ImageFrameProcessor();

        // Per mode the table gets lineCount and two more numbers: B and BM get 512, 256 and 0,
        // while BC, BP and BD get 512, 128 and 32.
        ModeTable layout = new ModeTable();
        // B and BM use 256 lines with no extra, matching buffers.lineSamples, which sizes the
        // compound filter for the same two modes. The other modes use lineCount (128) plus 32.
        // Change these values together.
        layout.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        layout.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        layout.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        layout.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        layout.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        pipeline.mapBuilder = layout;

        ColorFlowFilter filter = new ColorFlowFilter();
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;
        // One filter instance feeds both ScanStageFactory.forOptions and ResponseProcessor.of, so
        // both are set up from the same settings.
        pipeline.sessionInfo = ScanStageFactory.forOptions(filter);
        pipeline.layoutCache = ResponseProcessor.of(filter);

        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);

        // compound
        Aggregator compound = new Aggregator();
        float[] scales = new float[4];
        for (int i = 0; i < 4; i++) {
            // The quotient is computed in double and narrowed to float: 770000 / 40000000 =
            // 0.01925, / 20000000 = 0.0385, / 13333333.3 ≈ 0.05775, and / 10000000 = 0.077.
            scales[i] = (float)(770000.0 / base.frequencies[i]);
        }
        float rx = 7.0f;
        float beam = 0.4f;
        MultiChannelFilter mca = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, rx, scales, beam);
        // Differs from mca only in its first argument, 256 from buffers instead of 128; both
        // receive the same scales array and the 0.4 beam value.
        MultiChannelFilter mcaDay5 = new MultiChannelFilter(buffers.lineSamples, base.lineCount, base.range, base.angle, rx, scales, beam);
        compound.setDefault(mca);
        // Only B and BM get their own entry, both mapped to the one 256-sample filter; every other
        // mode is left to the filter given to setDefault.
        compound.put(mcaDay5, DeviceBase.ImageMode.MODE_B.toString());
        compound.put(mcaDay5, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = compound;

        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Turns a steering code into a gain and ignores mode: 0x90 (144) gives 7, 0xa0 (160) gives -7,
     * and any other code, 0x80 included, gives 0, matching the 0, 7 and -7 of adaptive.angles.
     */
    public static class SteerCurve implements GainCurve {
        @Override
        public float gainAt(int mode, int sdv) {
            switch (sdv) {
                case 0x90:
                    return 7.0f;
                case 0xa0:
                    return -7.0f;
                default:
                    return 0;
            }
        }
    }

}
