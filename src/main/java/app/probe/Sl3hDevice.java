/*
 * Describes a second probe model as a setting tree plus a scan preset with its processing
 * pipeline. The constructor derives display fields from the USB name, builds one channel whose
 * preset comes from createProfile, stores it in probes, and only then calls buildPipeline, which
 * binds its transport node to probes.get(0). Sessions created from a transport source get a
 * freshly built setting tree, the Sl3hSteerCurve position-to-gain lookup and a CompoundSteerMapper
 * that turns the bits of a status value into compound flags. The preset adds per-line weights and
 * gives B and BM modes a wider filter taking two extra arguments.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;
import app.probe.PipelineConfig.AdaptiveParams;
import app.probe.PipelineConfig.BaseParams;
import app.probe.PipelineConfig.BufferParams;
import app.probe.PipelineConfig.TimingParams;
import app.probe.ChannelConfig.ModuleConfig;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;
import app.probe.DeviceBase.WifiModule;
import app.probe.Properties.BuildInPaProperty;
import app.probe.Properties.LiveProperty;
import app.probe.Properties.TransducerProperty;
import app.probe.ScanPreset.Preset;
import app.probe.ImagingSettings.CompoundSetting;
import app.probe.TransportConfig.TransportMode;

public class Sl3hDevice extends ProbeBase {
    public Sl3hDevice(String usbName) {

        // The USB name is split at its first space: the next character is the variant and the text
        // from three characters past the space is the display suffix, so "AB Q7123" gives variant
        // 'Q' and displayName "WLP123". With no space, the suffix starts at index 2 and the
        // variant is the first character.
        int p2 = usbName.indexOf(" ");
        this.displayName = ("WLP" + usbName.substring(p2 + 3)).toUpperCase();
        this.model = "SL-3H";
        this.variant = usbName.charAt(p2+1);
        this.name = usbName;
        // Although the name arrives as a USB name, the channel label joins the Wi-Fi probe type
        // with the type name and the default transport mode.
        Probe dev = this.createSession(ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        // probes must be filled before buildPipeline runs, because buildPipeline binds its
        // transport node to probes.get(0).settings.
        this.probes = new ArrayList<>();
        this.probes.add(dev);
        //设置树构建
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The root leaf is a TransducerProperty holding the probe list. Its transport child is
        // bound to the first channel's settings, and a LiveProperty and a Wi-Fi module config with
        // an address resolved from the USB name complete the group.
        ResultNode leaf = new TransducerProperty(
                false,
                false,
                this.probes,
                0
        );

        TransportConfig s0 = new TransportConfig();
        leaf.addChild(s0);
        s0.bind(this.probes.get(0).settings, TransportMode.TRANS_DEFAULT.toString());
        LiveProperty mode = new LiveProperty(
                true,
                true,
                false
        );

        ModuleConfig m = new ModuleConfig(
                true,
                false,
                WifiModule.WIFI_MODUAL_BM23.toString(),
                resolveAddress(this.name)
        );

        return SettingGroup.of(m, mode, leaf);
    }

    /**
     * 自动创建数据管道
     */
    @Override
    public DefaultSensor createSession(Source dev) {
        ProbeSession parser = new ProbeSession(dev);
        // The store comes from a new buildPipeline call, which reads probes, so sessions can only
        // be created after construction has filled that list.
        parser.setStore(SessionFactory.create(this.buildPipeline()));
        SessionConfig ex = BuilderFactoryB.create();
        ex.gainCurve = new Sl3hSteerCurve();//设备级数据
        // CompoundSteerMapper maps bits of a status value to the compound_enabled and
        // compound_steer_degree entries.
        ex.metricSource = new CompoundSteerMapper();
        parser.setChannel(ex);
        parser.state = this;
        return parser;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new DefaultContext as the transport source, with no table attached
        // to it.
        DefaultContext cxt = new DefaultContext();
        return cxt;
    }

    /**
     * 创建单个通道
     * @param label 通道标识
     */
    public Probe createSession(String label) {
        // The preset is built first because the channel filter binds to its chain and the Probe
        // carries the preset alongside the group.
        ScanPreset prf = this.createProfile(label + "." + Preset.DEFAULT.toString());
        SettingGroup s1 = prf.chain;
        List<ScanPreset> list = new ArrayList<>();
        list.add(prf);
        ResultNode leaf = new BuildInPaProperty(false, false, list, false);
        ChannelFilter post = new ChannelFilter();
        post.bind(s1, ChannelFilter.ApplierMode.DEFAULT.toString());
        leaf.addChild(post);
        SettingGroup group = SettingGroup.of(leaf);
        Probe dev = new Probe(
                label,
                group,
                prf
        );
        return dev;
    }

    /**
     * 创建预设参数
     */
    public ScanPreset createProfile(String label) {
        // Indexes 0 to 3 of frequencies, depthLimits and decimations hold 20,000,000/20/2,
        // 13,333,333/30/3, 10,000,000/40/4 and 6,666,666.5/60/6. All four frequencies must be set
        // because the tccc loop below divides by each one.
        BaseParams par = new BaseParams();
        par.rate = 100000;
        // angle is derived from the same 25.6 that is stored in frequency.
        par.angle = AngleUtils.toAngle(25.6f);
        par.enabled = true;
        par.frequency = 25.6f;
        par.lineSamples = 128;
        par.lineCount = 512;
        par.frequencies[0] = 20000000;
        par.frequencies[1] = 13333333;
        par.frequencies[2] = 10000000;
        par.frequencies[3] = 6666666.5f;
        par.tableSizes[0] = 502;
        par.tableSizes[1] = 502;
        par.tableSizes[2] = 502;
        par.tableSizes[3] = 502;
        par.depthLimits[0] = 20f;
        par.depthLimits[1] = 30f;
        par.depthLimits[2] = 40f;
        par.depthLimits[3] = 60f;
        par.maxRate = 40000000;
        par.decimations[0] = 2;
        par.decimations[1] = 3;
        par.decimations[2] = 4;
        par.decimations[3] = 6;
        par.tables = new TableBuilder(5).build();

        // Only column 0 of lowTable and highTable is filled here; minIndex, maxIndex and highIndex
        // are 0, 1 and 1.
        AdaptiveParams aftr = new AdaptiveParams();
        aftr.minIndex = 0;
        aftr.maxIndex = 1;
        aftr.lowTable[0][0] = 6f;
        aftr.lowTable[1][0] = 12f;
        aftr.lowTable[2][0] = 20f;
        aftr.lowTable[3][0] = 30f;
        aftr.highIndex = 1;
        aftr.highTable[0][0] = 4f;
        aftr.highTable[1][0] = 9f;
        aftr.highTable[2][0] = 15f;
        aftr.highTable[3][0] = 25f;
        aftr.smoothFactor = 10f;
        // 0.2f * 66 evaluates in float to about 13.2.
        aftr.gainStep = 0.2f * 66;
        aftr.offsetCount = 3;
        aftr.offsets[0] = 0;
        aftr.offsets[1] = 7;
        aftr.offsets[2] = -7;

        TimingParams adc = new TimingParams();
        adc.startIndex = 0;
        adc.endIndex = 4;
        adc.delays[0] = 6f;
        adc.delays[1] = 12f;
        adc.delays[2] = 20f;
        adc.delays[3] = 30f;
        adc.delayCount = 10;
        adc.depth = 16;
        // Integer division of par.lineCount: 512 / 2 = 256.
        adc.halfSamples = par.lineCount/2;
        adc.stepSize = 16;
        adc.maxDepth = 64;
        // phaseCount is 8 here, and all eight frequencies entries are filled below.
        adc.phaseCount = 8;
        adc.frequencies[0] = 1250;
        adc.frequencies[1] = 1600;
        adc.frequencies[2] = 3200;
        adc.frequencies[3] = 4000;
        adc.frequencies[4] = 2500;
        adc.frequencies[5] = 3200;
        adc.frequencies[6] = 4000;
        adc.frequencies[7] = 6400;


        adc.pulseScale = 200f/30f;
        // The first three weights are 0.2 * 40 = 8 and the last is 200/30, about 6.667.
        adc.lineStep = 4;
        adc.weights[0] = 0.2f * 40f;
        adc.weights[1] = 0.2f * 40f;
        adc.weights[2] = 0.2f * 40f;
        adc.weights[3] = 200f/30f;
        adc.window = 16;
        adc.shift = 5;
        adc.steerTable[0] = 0;
        adc.steerTable[1] = 7;
        adc.steerTable[2] = 12;
        adc.steerTable[3] = -7;
        adc.steerTable[4] = -12;
        adc.samples = 4;
        adc.levels[0] = 6f;
        adc.levels[1] = 12f;
        adc.levels[2] = 20f;
        adc.levels[3] = 30f;

        adc.cycles = 8;
        // The eight bandwidths are 1250, 2000, 3200 and 4000 followed by each of them doubled:
        // 2500, 4000, 6400 and 8000.
        adc.bandwidths[0] = 1250;
        adc.bandwidths[1] = 2000;
        adc.bandwidths[2] = 3200;
        adc.bandwidths[3] = 4000;
        adc.bandwidths[4] = 2500;
        adc.bandwidths[5] = 4000;
        adc.bandwidths[6] = 6400;
        adc.bandwidths[7] = 8000;
        adc.limit = 8;
        // 200f/30f is about 6.667, the same value as pulseScale and weights[3].
        adc.scale = 200f/30f;
        adc.count = 5;
        adc.angles[0] = 0;
        adc.angles[1] = 7;
        adc.angles[2] = 12;
        adc.angles[3] = -7;
        adc.angles[4] = -12;
        adc.mode = 3;
        adc.masks[0] = 255;
        adc.masks[1] = 128;
        adc.masks[2] = 64;
        adc.useRaw = true;
        adc.useFiltered = true;
        BufferParams buf = new BufferParams();

        buf.lineSamples = 256;
        buf.height = 128;
        buf.depth = 32;
        buf.stride = 128;
        buf.groupStep = 32;

        PipelineConfig alt = new PipelineConfig();
        alt.baseParams = par;
        alt.hasBaseParams = true;
        alt.adaptiveParams = aftr;
        alt.hasAdaptiveParams = true;
        alt.timingParams = adc;
        alt.hasTimingParams = true;
        alt.sampleParams = buf;
        alt.hasSampleParams = true;
        ScanPreset prf = alt.build(label);


        // If the built chain has a COMPOUND entry with a next node, that node is cast and its
        // second enable flag is turned on. A missing entry or next node skips the step, and a next
        // node of another type would throw ClassCastException.
        ResultNode ss = prf.chain.settings.get(ImageFeature.COMPOUND.toString());
        if (ss != null && ss.getNext() != null) {
            CompoundSetting cs = (CompoundSetting) ss.getNext();
            cs.setEnabled2(true);
        }
        // This model uses the plain ImageFrameProcessor with a ParamPacketBuilder as its output
        // sink.
        ImageFrameProcessor pipe = new ImageFrameProcessor();
        ModeTable tp = new ModeTable();
        // B and BM use width 256, matching buf.lineSamples used by ms2 below. The other modes use
        // lineCount 128 with 32.
        tp.put(ImageMode.MODE_B.toString(), par.lineCount, 256, 0);
        tp.put(ImageMode.MODE_BM.toString(), par.lineCount, 256, 0);
        tp.put(ImageMode.MODE_BC.toString(), par.lineCount, par.lineSamples, 32);
        tp.put(ImageMode.MODE_BP.toString(), par.lineCount, par.lineSamples, 32);
        tp.put(ImageMode.MODE_BD.toString(), par.lineCount, par.lineSamples, 32);
        pipe.mapBuilder = tp;
        ColorFlowFilter par2 = new ColorFlowFilter();
        par2.mode = 2;
        par2.averageWeight = 2;
        // par2 is fully configured before the same instance reaches both factories below.
        par2.setThreshold(false, -1);
        par2.bypassFilter = false;
        Counter ctx = new Counter(1);
        pipe.sessionInfo = ScanStageFactory.forOptions(par2);
        pipe.layoutCache = ResponseProcessor.of(par2);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ParamPacketBuilder();
        pipe.imageScaler = ctx;
        Aggregator chain = new Aggregator();

        // One value for each of the four par.frequencies entries, 0.77e6 divided by the frequency
        // in double arithmetic, then narrowed: about 0.0385, 0.05775, 0.077 and 0.1155 for
        // 20,000,000, 13,333,333, 10,000,000 and 6,666,666.5.
        float[] tccc = new float[4];
        for (int i = 0; i < tccc.length; i++) {
            tccc[i] = (float) (0.77 * 1000000 / par.frequencies[i]);
        }
        MultiChannelFilter ms = new MultiChannelFilter(
                par.lineSamples,
                par.lineCount,
                par.rate,
                par.angle,
                7f,
                tccc,
                1.0f
        );
        // Besides taking buf.lineSamples (256) in place of par.lineSamples (128), ms2 gets two
        // extra arguments, 0.15f and false, that ms does not.
        MultiChannelFilter ms2 = new MultiChannelFilter(
                buf.lineSamples,
                par.lineCount,
                par.rate,
                par.angle,
                7f,
                tccc,
                1.0f,
                0.15f,
                false

        );
        // ms serves every mode without its own entry, while B and BM share the single ms2
        // instance, matching the 256 width they get in the mode table.
        chain.setDefault(ms);
        chain.put(ms2, ImageMode.MODE_B.toString());
        chain.put(ms2, ImageMode.MODE_BM.toString());
        pipe.compoundSteer = chain;
        prf.pipeline = pipe;
        return prf;
    }

    /**
     * Gain depends on position alone: 128 gives 0, 136 gives -7, 144 gives -12, 152 gives -18, 160
     * gives 18, 168 gives -24, 176 gives 24, and any other position gives 0, whatever curveIndex
     * is passed.
     */
    public static class Sl3hSteerCurve implements GainCurve {

        public Sl3hSteerCurve () {

        }

        @Override
        public float gainAt(int curveIndex, int position) {
            //此时为固定phase查数
            if (position == 128) {
                return 0;
            } else if (position == 136) {
                return -7;
            } else if (position == 144) {
                return -12;
            } else if (position == 136) {
                return 7;
            } else if (position == 144) {
                return 12;
            } else if (position == 152) {
                return -18;
            } else if (position == 160) {
                return 18;
            } else if (position == 168) {
                return -24;
            } else if (position == 176) {
                return 24;
            } else {
                return 0;
            }
        }
    }

    /**
     * 解析复合扫查标志位与偏转角度
     */
    public static class CompoundSteerMapper implements MetricSource {

        public CompoundSteerMapper() {
        }

        /**
         * channelLen is read as a bit field: 0x80 switches compound on, and bits 2 to 5 (mask
         * 0x3C) select the steer angle.
         */
        @Override
        public Map<String, Object> sample(int channelLen, int sampleLen) {
            Map<String, Object> ss = new HashMap<>();
            float steerAngle = 0;
            // When bit 7 is clear, the map gets no compound_enabled key at all, only a steer
            // degree of 0.
            boolean enabled = ((channelLen & 0x80) > 0);
            if (enabled) {
                ss.put("compound_enabled", Boolean.TRUE);
                //尝试分析复合扫查模式下的角度偏移
                int idx = ((channelLen & 0x3C) >> 2);

                switch (idx) {
                    case 0x01:
                        steerAngle = 7f;
                        break;
                    case 0x02:
                        steerAngle = 12f;
                        break;
                    case 0x03:
                        steerAngle = -7f;
                        break;
                    case 0x04:
                        steerAngle = -12f;
                        break;
                    case 0x05:
                        steerAngle = 18f;
                        break;
                    case 0x06:
                        steerAngle = -18f;
                        break;
                    case 0x07:
                        steerAngle = 24f;
                        break;
                    case 0x08:
                        steerAngle = -24f;
                        break;
                    // Index 0 and indexes 9 to 15 land here and give 0.
                    default:
                        steerAngle = 0f;
                        break;
                }
            }
            // The degree is put in every case, boxed as a Float, whether compound is on or not.
            ss.put("compound_steer_degree", steerAngle);
            return ss;
        }
    }

}
