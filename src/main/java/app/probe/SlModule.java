/*
 * Defines a wireless probe model as nested setting groups plus an image pipeline. The constructor
 * parses the device id, makes one default Probe through createProbe and buildModeConfig, and then
 * builds the top-level group. buildModeConfig sets a width of 38.4 with two adaptive values per
 * row and nine angles. It builds the preset through PipelineConfig, enables the compound setting
 * and attaches an ImageFrameProcessor keyed by image mode. Each session gets a fresh group and a
 * config with two lookups on a steering code: SteerTable returns a gain, and CompoundParams
 * returns a map of compound values.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;

public class SlModule extends ProbeBase {

    public SlModule(String devId) {
        // The serial must contain a space: variant is the character right after it, and the
        // name suffix starts two characters after that. For "X V-123", variant is 'V' and the
        // name becomes "WLP123". With no space, the suffix starts at index 2 and variant is
        // the first character. A string too short throws StringIndexOutOfBoundsException.
        int sn = devId.indexOf(" "); // 序列号中必须含有空格
        this.displayName = ("WLP" + devId.substring(sn + 3)).toUpperCase();
        this.model = "SL-5HS";
        this.variant = devId.charAt(sn + 1);
        this.name = devId;

        // The probe id is three enum names joined by dots; createProbe appends the default preset
        // name to it to form the preset id.
        String defPid = ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        // createProbe is called while probes is still unset; as written, neither it nor
        // buildModeConfig reads that list.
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
        // Takes the first probe's settings under the default transport mode key, so an empty
        // probes list throws IndexOutOfBoundsException here.
        config.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        boolean liveOn = true;
        boolean dataOn = true;
        boolean txrxOn = false;
        ResultNode ext = new Properties.LiveProperty(liveOn, dataOn, txrxOn);

        // Both flags and the Wi-Fi module name are literals; only the address depends on the
        // device id, through name.
        ChannelConfig.ModuleConfig moduleConfig = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));
        return SettingGroup.of(moduleConfig, ext, base);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession ss = new ProbeSession(source);
        // Each session builds a fresh SettingGroup instead of reusing this.settings. It still
        // shares this module's probes list.
        ss.setStore(SessionFactory.create(this.buildPipeline()));

        SessionConfig config = BuilderFactoryB.create();
        config.gainCurve = new SteerTable();
        // This config gets a metric source as well as the gain curve; both take a steering code,
        // but each decodes it through its own table, SteerTable and CompoundParams below.
        config.metricSource = new CompoundParams();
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
        ScanPreset forIq = buildModeConfig(presetId);
        SettingGroup chain = forIq.chain;
        List<ScanPreset> configs = new ArrayList<ScanPreset>();
        configs.add(forIq);
        // The top node lists only this preset, and the ChannelFilter child ties it to the preset's
        // setting chain in the default applier mode.
        ResultNode topNode = new Properties.BuildInPaProperty(false, false, configs, false);
        ChannelFilter applier = new ChannelFilter();
        applier.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        topNode.addChild(applier);
        SettingGroup group = SettingGroup.of(topNode);
        return new Probe(pid, group, forIq);
    }

    /**
     * Builds new objects on every call: four parameter blocks go into PipelineConfig.build, and
     * the returned preset gets its compound setting enabled and its ImageFrameProcessor attached
     * before it is returned.
     */
    public ScanPreset buildModeConfig(String id) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.range = 100000.0f;
        base.angle = AngleUtils.toAngle(38.4f);
        base.enabled = true;
        base.width = 38.4f;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 20000000.0f;
        base.frequencies[1] = 10000000.0f;
        // Float division, so this is about 6.67 million, held only to float precision.
        base.frequencies[2] = 20000000.0f / 3;
        base.frequencies[3] = 4000000.0f;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 20;
        base.depthLimits[1] = 40;
        base.depthLimits[2] = 60;
        base.depthLimits[3] = 100;
        base.clockRate = 40000000.0f;

        base.decimations[0] = 2;
        base.decimations[1] = 4;
        base.decimations[2] = 6;
        base.decimations[3] = 8;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.mode = 0;
        // primaryCount and secondaryCount are 2, so columns 0 and 1 are filled in each of the four
        // value rows.
        adaptive.primaryCount = 2;
        adaptive.primaryValues[0][0] = 6.0f;
        adaptive.primaryValues[0][1] = 15.0f;
        adaptive.primaryValues[1][0] = 9.0f;
        adaptive.primaryValues[1][1] = 20.0f;
        adaptive.primaryValues[2][0] = 12.0f;
        adaptive.primaryValues[2][1] = 25.0f;
        adaptive.primaryValues[3][0] = 15.0f;
        adaptive.primaryValues[3][1] = 30.0f;
        adaptive.secondaryCount = 2;
        adaptive.secondaryValues[0][0] = 4.0f;
        adaptive.secondaryValues[0][1] = 9.0f;
        adaptive.secondaryValues[1][0] = 9.0f;
        adaptive.secondaryValues[1][1] = 15.0f;
        adaptive.secondaryValues[2][0] = 9.0f;
        adaptive.secondaryValues[2][1] = 20.0f;
        adaptive.secondaryValues[3][0] = 12.0f;
        adaptive.secondaryValues[3][1] = 25.0f;
        adaptive.lowThreshold = 7.5f;
        adaptive.highThreshold = 10.0f;
        // angleCount matches the nine angles set below: 0, then ±7, ±12, ±18 and ±24.
        adaptive.angleCount = 9;
        adaptive.angles[0] = 0;
        adaptive.angles[1] = 7;
        adaptive.angles[2] = 12;
        adaptive.angles[3] = -7;
        adaptive.angles[4] = -12;
        adaptive.angles[5] = 18;
        adaptive.angles[6] = -18;
        adaptive.angles[7] = 24;
        adaptive.angles[8] = -24;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 0;
        timing.bandCount = 4;
        timing.bandValues[0] = 6.0f;
        timing.bandValues[1] = 12.0f;
        timing.bandValues[2] = 20.0f;
        timing.bandValues[3] = 25.0f;
        timing.preInterval = 10;
        timing.preCount = 16;
        // Integer division of lineCount: 512 / 2 = 256.
        timing.postInterval = base.lineCount / 2;
        timing.postCount = 16;
        timing.windowSize = 64;
        timing.rateCount = 4;
        timing.rates[0] = 1250;
        timing.rates[1] = 2000;
        timing.rates[2] = 3200;
        timing.rates[3] = 4000;
        // 20.0f / 3 is about 6.667 in float; extraRateScale below uses the same expression.
        timing.rateScale = 20.0f / 3;
        timing.steerLines = 16;
        timing.steerCount = 5;
        timing.steerAngles[0] = 0;
        timing.steerAngles[1] = 7;
        timing.steerAngles[2] = 12;
        timing.steerAngles[3] = -7;
        timing.steerAngles[4] = -12;
        // extra
        timing.extraBandCount = 4;
        timing.extraBandValues[0] = 6.0f;
        timing.extraBandValues[1] = 12.0f;
        timing.extraBandValues[2] = 20.0f;
        timing.extraBandValues[3] = 25.0f;
        // The last four extra rates are each twice the first four: 1250 to 2500, 2000 to 4000,
        // 3200 to 6400 and 4000 to 8000.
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
        timing.extraRateScale = 20.0f / 3;
        timing.extraSteerCount = 5;
        timing.extraSteerAngles[0] = 0;
        timing.extraSteerAngles[1] = 7;
        timing.extraSteerAngles[2] = 12;
        timing.extraSteerAngles[3] = -7;
        timing.extraSteerAngles[4] = -12;
        // levelCount matches the three levels below. The levels, preInterval, steerLines and both
        // enabled flags are not separate joinDoppler arguments; they travel only on the timing
        // object.
        timing.levelCount = 3;
        timing.levels[0] = 255;
        timing.levels[1] = 128;
        timing.levels[2] = 64;

        timing.primaryEnabled = true;
        timing.extraEnabled = true;

        PipelineConfig.BufferParams buffers = new PipelineConfig.BufferParams();
        // 256 is twice base.lineSamples, and the same field sizes the B and BM compound filter
        // further down.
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
        // build is called only after every block and its has flag are set and joinDoppler has been
        // applied to timing.
        ScanPreset preset = cg.build(id);

        // ---------- first settings ----------
        ResultNode node = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // When the compound feature or its successor is missing, the setting stays as build made
        // it; a successor of another type throws ClassCastException on the cast.
        if (node != null && node.getNext() != null) {
            ((ImagingSettings.CompoundSetting)node.getNext()).setEnabled2(true);
        }

        // ---------- first pipeline ----------
        ImageFrameProcessor pipeline = new ImageFrameProcessor();

        // Per mode the table gets lineCount and two more numbers: B and BM get 512, 256 and 0,
        // while BC, BP and BD get 512, 128 and 32.
        ModeTable layout = new ModeTable();
        // The 256 lines for B and BM match buffers.lineSamples, which sizes the compound filter for
        // those modes. The other modes use lineCount (128) plus 32.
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

        // The same filter instance feeds ScanStageFactory.forOptions and ResponseProcessor.of, so
        // both are set up from one set of filter values.
        pipeline.sessionInfo = ScanStageFactory.forOptions(filter);
        pipeline.layoutCache = ResponseProcessor.of(filter);

        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);

        // compound
        Aggregator compound = new Aggregator();
        float[] scales = new float[4];
        for (int i = 0; i < 4; i++) {
            // Computed in double, then narrowed to float: 770000 / 20000000 = 0.0385, / 10000000 =
            // 0.077, / about 6.67 million ≈ 0.1155, and / 4000000 = 0.1925.
            scales[i] = (float)(770000.0 / base.frequencies[i]);
        }
        float rx = 7.0f;
        // The default filter is sized by base.lineSamples (128) and gets the literal 1.0 as its
        // last argument.
        MultiChannelFilter mca = new MultiChannelFilter(base.lineSamples, base.lineCount, base.range, base.angle, rx, scales, 1.0f);
        // One instance serves both B and BM, and it is sized by buffers.lineSamples (256). Other
        // modes use the default filter, which is sized by lineCount.
        MultiChannelFilter mcaDay5 = new MultiChannelFilter(buffers.lineSamples, base.lineCount, base.range, base.angle, rx, scales, 1.0f, 0.15f, false);
        compound.setDefault(mca);
        compound.put(mcaDay5, DeviceBase.ImageMode.MODE_B.toString());
        compound.put(mcaDay5, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = compound;

        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Turns a steering code into a gain and ignores mode. The listed codes step by 8 from 0x80
     * (128) to 0xb0 (176); 0x80 and any unlisted code, such as 0x84 or 0xb8, give 0.
     */
    public static class SteerTable implements GainCurve {
        @Override
        public float gainAt(int mode, int sdv) {
            switch (sdv) {
                case 0x80:
                    return 0f;
                case 0x88:
                    return -7;
                case 0x90:
                    return -12;
                case 0x98:
                    return -18;
                case 0xa0:
                    return 18;
                case 0xa8:
                    return -24;
                case 0xb0:
                    return 24;
                default:
                    return 0f;
            }
        }
    }

    /**
     * Decodes a steering code into a new HashMap on every call, ignoring mode. Bit 0x80 turns
     * compounding on, and bits 2 to 5 pick the angle: values 1 to 8 map to 7, 12, -7, -12, 18,
     * -18, 24 and -24, while 0 and 9 to 15 leave the degree at 0.
     */
    public static class CompoundParams implements MetricSource {
        @Override
        public Map<String, Object> sample(int sdv, int mode) {
            Map<String, Object> extra = new HashMap<String, Object>();
            float deg = 0f;
            // When bit 0x80 is clear, the map has no compound_enabled key at all rather than
            // false, and the degree stays 0. Bits 0, 1 and 6 and any above bit 7 are never read.
            if ((sdv & 0x80) > 0) {
                extra.put("compound_enabled", true);
                // Example: 0x94 & 0x3c = 0x14, and shifting right by 2 gives 5, so the degree
                // becomes 18.
                switch ((sdv & 0x3c) >> 2) {
                    case 1:
                        deg = 7;
                        break;
                    case 2:
                        deg = 12;
                        break;
                    case 3:
                        deg = -7;
                        break;
                    case 4:
                        deg = -12;
                        break;
                    case 5:
                        deg = 18;
                        break;
                    case 6:
                        deg = -18;
                        break;
                    case 7:
                        deg = 24;
                        break;
                    case 8:
                        deg = -24;
                        break;
                }
            }
            // compound_steer_degree is always present, autoboxed to a Float, even when compounding
            // is off.
            extra.put("compound_steer_degree", deg);
            return extra;
        }
    }

}
