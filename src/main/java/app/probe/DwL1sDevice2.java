/*
 * Describes one probe model as a tree of setting objects plus a scan preset that carries its
 * image-processing pipeline. The constructor derives display fields from the USB name and builds a
 * single channel through createSession(String). That method calls createProfile to fill base,
 * adaptive, timing and buffer parameters, build the preset and attach a frame processor. The
 * channel is stored in probes before buildPipeline runs, because buildPipeline reads
 * probes.get(0). createSession(Source) wraps a transport source in a session that gets a newly
 * built setting tree and the DwSteerCurve gain lookup.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;
import app.probe.PipelineConfig.AdaptiveParams;
import app.probe.PipelineConfig.BaseParams;
import app.probe.PipelineConfig.BufferParams;
import app.probe.PipelineConfig.TimingParams;
import app.probe.ChannelConfig.ModuleConfig;
import app.probe.ObservableStates.FlagSetting;
import app.probe.ObservableStates.ObservableNode;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;
import app.probe.DeviceBase.WifiModule;
import app.probe.Properties.BuildInPaProperty;
import app.probe.ScanPreset.Preset;
import app.probe.ImagingSettings.CompoundSetting;
import app.probe.TransportConfig.TransportMode;

public class DwL1sDevice2 extends ProbeBase {
    public DwL1sDevice2(String usbName) {
        // The name is split at its first space: the character after the space becomes the variant,
        // and the text starting three characters past the space becomes the display suffix. For
        // "AB Q7123", p2 is 2, variant is 'Q' and displayName is "DWP123". With no space, p2 is
        // -1, so the suffix starts at index 2 and the variant is the first character.
        int p2 = usbName.indexOf(" ");
        this.displayName = ("DWP" + usbName.substring(p2 + 3)).toUpperCase();
        this.model = "DW-L1S";
        this.variant = usbName.charAt(p2+1);
        this.name = usbName;
        // The channel label joins the probe type, this device's type name and the default
        // transport mode with dots; createSession then appends the default preset name to it for
        // the preset label.
        Probe dev = this.createSession(ProbeType.PROBE_USB.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        // probes must hold the channel before buildPipeline is called, since buildPipeline binds
        // its transport node to probes.get(0).settings; a null or empty list there would throw.
        this.probes = new ArrayList<>();
        this.probes.add(dev);
        //设置树构建
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {

        // Each call creates new node objects, so the tree kept in settings and the tree given to
        // every session are distinct instances. Their transport nodes are still bound to the same
        // first channel's settings.
        ResultNode leaf = new ObservableNode(
                false,
                false,
                this.probes,
                0
        );
        TransportConfig s0 = new TransportConfig();
        leaf.addChild(s0);
        // Only the first channel is bound, and the constructor adds exactly one.
        s0.bind(this.probes.get(0).settings, TransportMode.TRANS_DEFAULT.toString());

        FlagSetting mode = new FlagSetting(
                true,
                true,
                false
        );

        // The module address comes from resolveAddress applied to the full USB name stored in
        // name.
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
        // The session's store is built from a fresh call to buildPipeline, which needs probes to
        // be populated, so this method cannot be used before the constructor has filled probes.
        ProbeSession parser = new ProbeSession(dev);
        parser.setStore(SessionFactory.create(this.buildPipeline()));
        SessionConfig ex = BuilderFactory.create();
        ex.gainCurve = new DwSteerCurve();//设备级数据
        parser.setChannel(ex);
        parser.state = this;
        return parser;
    }

    @Override
    public Source createTransport() {
        // Each call builds a new InputSource and gives it its own new PrinterModel table.
        InputSource src = new InputSource();
        PrinterModel par = new PrinterModel();
        src.setTable(par);
        return src;
    }

    /**
     * 创建单个通道
     * @param label 通道标识
     */
    public Probe createSession(String label) {
        // The preset is built first because the channel filter binds to its chain and the Probe
        // carries both the preset and the group built around it.
        ScanPreset prf = this.createProfile(label + "." + Preset.DEFAULT.toString());
        SettingGroup s1 = prf.chain;
        List<ScanPreset> list = new ArrayList<>();
        list.add(prf);
        // The property node holds a one-element list containing this preset, and the channel
        // filter bound to the preset's chain under the default applier mode is its only child.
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
        // The frequencies, tableSizes, depthLimits and decimations arrays are each filled for
        // indexes 0 to 3; entry 0 holds 20,000,000, 502, 20 and 2, entry 3 holds 4,000,000, 502,
        // 100 and 10. All four frequencies must be set because the tccc loop below divides by each
        // of them.
        BaseParams par = new BaseParams();
        par.rate = 100000;
        // angle is derived from the same 38.4 that is stored in frequency.
        par.angle = AngleUtils.toAngle(38.4f);
        par.enabled = true;
        par.frequency = 38.4f;
        par.lineSamples = 128;
        par.lineCount = 512;
        par.frequencies[0] = 20000000;
        par.frequencies[1] = 10000000;
        par.frequencies[2] = 6666666.5f;
        par.frequencies[3] = 4000000;
        par.tableSizes[0] = 502;
        par.tableSizes[1] = 502;
        par.tableSizes[2] = 502;
        par.tableSizes[3] = 502;
        par.depthLimits[0] = 20f;
        par.depthLimits[1] = 40f;
        par.depthLimits[2] = 60f;
        par.depthLimits[3] = 100f;
        par.maxRate = 40000000;
        par.decimations[0] = 2;
        par.decimations[1] = 4;
        par.decimations[2] = 6;
        par.decimations[3] = 10;
        par.tables = new TableBuilder(5).build();

        AdaptiveParams aftr = new AdaptiveParams();
        aftr.minIndex = 0;
        aftr.maxIndex = 2;
        aftr.lowTable[0][0] = 6f;
        aftr.lowTable[0][1] = 15f;
        aftr.lowTable[1][0] = 9f;
        aftr.lowTable[1][1] = 20f;
        aftr.lowTable[2][0] = 12f;
        aftr.lowTable[2][1] = 25f;
        aftr.lowTable[3][0] = 15f;
        aftr.lowTable[3][1] = 30f;
        aftr.highIndex = 2;
        aftr.highTable[0][0] = 6f;
        aftr.highTable[0][1] = 9f;
        aftr.highTable[1][0] = 9f;
        aftr.highTable[1][1] = 15f;
        aftr.highTable[2][0] = 9f;
        aftr.highTable[2][1] = 20f;
        aftr.highTable[3][0] = 12f;
        aftr.highTable[3][1] = 25f;
        aftr.smoothFactor = 7.5f;
        aftr.gainStep = 10;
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
        adc.delays[3] = 25f;
        adc.delayCount = 10;
        adc.depth = 16;
        // Integer division of par.lineCount: 512 / 2 = 256, so this follows lineCount if that
        // value changes.
        adc.halfSamples = par.lineCount/2;
        adc.stepSize = 16;
        adc.maxDepth = 64;
        adc.phaseCount = 4;
        adc.frequencies[0] = 1250;
        adc.frequencies[1] = 2000;
        adc.frequencies[2] = 3200;
        adc.frequencies[3] = 4000;


        // 200f/30f is about 6.667 in float arithmetic; scale below is 0.8f * 10 = 8.
        adc.pulseScale = 200f/30f;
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
        adc.levels[3] = 25f;

        adc.cycles = 8;
        // The eight bandwidths are the four adc.frequencies values followed by each of them
        // doubled: 1250 to 2500, 2000 to 4000, 3200 to 6400 and 4000 to 8000.
        adc.bandwidths[0] = 1250;
        adc.bandwidths[1] = 2000;
        adc.bandwidths[2] = 3200;
        adc.bandwidths[3] = 4000;
        adc.bandwidths[4] = 2500;
        adc.bandwidths[5] = 4000;
        adc.bandwidths[6] = 6400;
        adc.bandwidths[7] = 8000;
        adc.limit = 8;
        adc.scale = 0.8f * 10;
        adc.stepCount = 4;
        adc.gains[0] = 5f;
        adc.gains[1] = 5f;
        adc.gains[2] = 5f;
        adc.gains[3] = 4.4444447f;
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

        // Each parameter block is attached together with its has-flag set to true before
        // build(label) turns them into the preset.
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
        // second enable flag is turned on. A missing entry or next node skips this step, and a
        // next node of another type would throw ClassCastException.
        ResultNode ss = prf.chain.settings.get(ImageFeature.COMPOUND.toString());
        if (ss != null && ss.getNext() != null) {
            CompoundSetting cs = (CompoundSetting) ss.getNext();
            cs.setEnabled2(true);
        }
        ImageFrameProcessor pipe = new FrameProcessor2();
        ModeTable tp = new ModeTable();
        // B and BM use width 256, matching buf.lineSamples used by ms2 below. The other modes use
        // lineCount 128 with 32.
        tp.put(ImageMode.MODE_B.toString(), par.lineCount, 256, 0);
        tp.put(ImageMode.MODE_BM.toString(), par.lineCount, 256, 0);
        tp.put(ImageMode.MODE_BC.toString(), par.lineCount, par.lineSamples, 32);
        tp.put(ImageMode.MODE_BP.toString(), par.lineCount, par.lineSamples, 32);
        tp.put(ImageMode.MODE_BD.toString(), par.lineCount, par.lineSamples, 32);
        pipe.mapBuilder = tp;
        // par2 is fully configured before the same instance is passed to both the stage factory
        // and ResponseProcessor.of below.
        ColorFlowFilter par2 = new ColorFlowFilter();
        par2.mode = 2;
        par2.averageWeight = 2;
        par2.setThreshold(false, -1);
        par2.bypassFilter = false;
        Counter ctx = new Counter(1);
        pipe.sessionInfo = ScanStageFactory.forOptions(par2);
        pipe.layoutCache = ResponseProcessor.of(par2);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ByteFilterBase();
        pipe.imageScaler = ctx;
        Aggregator chain = new Aggregator();

        // One value for each of the four par.frequencies entries, 0.77e6 divided by that frequency
        // in double arithmetic, then narrowed: about 0.0385, 0.077, 0.1155 and 0.1925 for
        // 20,000,000, 10,000,000, 6,666,666.5 and 4,000,000.
        float[] tccc = new float[4];
        for (int i = 0; i < tccc.length; i++) {
            tccc[i] = (float) (0.77 * 1000000 / par.frequencies[i]);
        }

        // ms takes par.lineSamples (128) samples per line; ms2 differs only in taking
        // buf.lineSamples (256).
        MultiChannelFilter ms = new MultiChannelFilter(
                par.lineSamples,
                par.lineCount,
                par.rate,
                par.angle,
                7f,
                tccc,
                1.0f
        );
        MultiChannelFilter ms2 = new MultiChannelFilter(
                buf.lineSamples,
                par.lineCount,
                par.rate,
                par.angle,
                7f,
                tccc,
                1.0f
        );
        // ms serves every mode without its own entry, while B and BM share the single ms2
        // instance, matching the 256 width the mode table gives those two modes.
        chain.setDefault(ms);
        chain.put(ms2, ImageMode.MODE_B.toString());
        chain.put(ms2, ImageMode.MODE_BM.toString());
        pipe.compoundSteer = chain;
        prf.pipeline = pipe;
        return prf;
    }

    /**
     * Gain depends on position alone: 7 at position 144, -7 at 160 and 0 at every other position,
     * whatever curveIndex is passed.
     */
    public static class DwSteerCurve implements GainCurve {

        public DwSteerCurve () {

        }

        @Override
        public float gainAt(int curveIndex, int position) {
            //此时为固定phase查数
            if (position == 144) {
                float ss = 7;
                return ss;
            } else if (position == 160) {
                float ss = -7;
                return ss;
            } else {
                return 0;
            }
        }
    }

}
