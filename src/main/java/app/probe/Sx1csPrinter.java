/*
 * Builds the SX-1CS WiFi probe description with two transports. The constructor forms two keys
 * from the WiFi probe type, the type name and TRANS_A or TRANS_B. It builds a probe for each key
 * (A from buildModeA, B from buildModeC), stores both in probes, and then calls buildPipeline,
 * which binds each probe's settings group to a TransportConfig under the matching mode. Each mode
 * builder fills base, adaptive and timing parameter blocks, builds a ScanPreset from them, and
 * attaches an ImageFrameProcessor with a mode table and a colour-flow filter. createSession wraps
 * a Source in a ProbeSession with a freshly built settings tree, and createTransport opens a
 * SocketConnection3.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sx1csPrinter extends ProbeBase {
    public Sx1csPrinter(String name) {
        // Variant is the character after the first space, and the suffix starts two characters
        // later. The display name is not upper-cased here, so "ab c-9x" gives "WXP9x" with variant
        // 'c'. A name with no space uses index -1, and a name shorter than p + 3 characters throws
        // StringIndexOutOfBoundsException.
        int p = name.indexOf(" ");
        this.displayName = "WXP" + name.substring(p + 3);
        this.model = "SX-1CS";
        this.variant = name.charAt(p + 1);
        this.name = name;

        //WiFi Probe
        ProbeType t = ProbeType.PROBE_WIFI;

        // The two keys share the WiFi type and type name and differ only in the transport mode
        // suffix.
        String s1 = t.toString() + "."
                + this.getTypeName() + "."
                + TransportConfig.TransportMode.TRANS_A.toString();
        String s2 = t.toString() + "."
                + this.getTypeName() + "."
                + TransportConfig.TransportMode.TRANS_B.toString();

        // Transport A comes first and B second. buildPipeline reads them by index 0 and 1 and
        // files them under TRANS_A and TRANS_B, and the list has to be complete before
        // buildPipeline runs.
        Probe p1 = createTransportA(s1);
        Probe p2 = createTransportB(s2);

        this.probes = new ArrayList<>();
        this.probes.add(p1);
        this.probes.add(p2);

        //Probe-Group
        this.settings = buildPipeline();
    }

    /**
     * Transport A preset: a 60-degree field, 160 samples per line, 512 lines and four frequencies
     * with four depth limits and frame rates. s is the full preset key passed to
     * PipelineConfig.build.
     */
    private ScanPreset buildModeA(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.fovDegrees = 60.0f;
        // 60 * PI / 180 is about 1.0472. fovDegrees and fovRadians are set separately, and neither
        // is derived from the other.
        req.fovRadians = (float) (60f * Math.PI / 180.0f);
        req.useDynamic = false;
        req.lineSamples = 160;
        req.lineCount = 512;

        req.frequencies[0] = 4.4444445E6f;
        req.frequencies[1] = 2.5E6f;
        req.frequencies[2] = 1.8181819E6f;
        req.frequencies[3] = 1.2903226E6f;

        req.tableSizes[0] = 512;
        req.tableSizes[1] = 512;
        req.tableSizes[2] = 512;
        req.tableSizes[3] = 512;


        req.depthLimits[0] = 90.0f;
        req.depthLimits[1] = 160.0f;
        req.depthLimits[2] = 220.0f;
        req.depthLimits[3] = 305.0f;

        req.maxFrequency = 40000000;

        req.frameRates[0] = 9;
        req.frameRates[1] = 16;
        req.frameRates[2] = 22;
        req.frameRates[3] = 31;

        TableBuilder vb = new TableBuilder(5);
        // Copies the first 256 entries of the built table into the existing req.tables array. Both
        // arrays need at least 256 elements, or arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(vb.build(), 0, req.tables, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 1;
        // count 1 matches the single column [n][0] filled in each of the four threshold rows, and
        // step 1 does the same for limits. buildModeC sets both to 2 and fills two columns.
        ag.count = 1;
        ag.thresholds[0][0] = 40.0f;
        ag.thresholds[1][0] = 60.0f;
        ag.thresholds[2][0] = 80.0f;
        ag.thresholds[3][0] = 100.0f;

        ag.step = 1;
        ag.limits[0][0] = 40.0f;
        ag.limits[1][0] = 60.0f;
        ag.limits[2][0] = 80.0f;
        ag.limits[3][0] = 100.0f;

        // rounds 3 matches the three offsets 0, -7 and 7.
        ag.rounds = 3;
        ag.offsets[0] = 0;
        ag.offsets[1] = -7;
        ag.offsets[2] = 7;

        // gain works out to 3.2 and decay to 5.0.
        ag.gain = 16f * 0.2f;
        ag.decay = 16f * 0.3125f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.period = 1;
        // phaseCount 4 matches the four delays; pulseFreqs, timing and bands below also get four
        // entries each.
        bc.phaseCount = 4;

        bc.delays[0] = 40.0f;
        bc.delays[1] = 60.0f;
        bc.delays[2] = 80.0f;
        bc.delays[3] = 100.0f;

        bc.pulseWidth = 20;
        bc.burst = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204 with the remainder dropped.
        bc.sampleWindow = req.lineCount * 2 / 5;
        bc.depth = 16;
        bc.stride = 80;
        bc.passes = 4;

        bc.pulseFreqs[0] = 1000;
        bc.pulseFreqs[1] = 1250;
        bc.pulseFreqs[2] = 1600;
        bc.pulseFreqs[3] = 2000;

        bc.scale = 2.5f;

        bc.taps = 16;
        bc.shift = 1;
        bc.phaseOffsets[0] = 0;

        bc.fast = false;
        bc.smooth = false;

        bc.repeats = 4;

        bc.timing[0] = 40.0f;
        bc.timing[1] = 60.0f;
        bc.timing[2] = 80.0f;
        bc.timing[3] = 100.0f;
        bc.groups = 4;

        bc.bands[0] = 1250;
        bc.bands[1] = 1600;
        bc.bands[2] = 2000;
        bc.bands[3] = 2500;

        bc.bins = 8;
        bc.ratio = 2.5f;

        // levelCount 1 matches the single offsets entry, and maxIndex 3 matches the three weights.
        bc.levelCount = 1;

        bc.offsets[0] = 0;

        bc.maxIndex = 3;
        bc.weights[0] = 0xff;
        bc.weights[1] = 0x80;
        bc.weights[2] = 0x40;

        // Only three blocks are attached; no sample block or hasSampleParams flag is set, unlike
        // buildConfig in the SH-2C class.
        PipelineConfig pb = new PipelineConfig();

        pb.baseParams = req;
        pb.hasBaseParams = true;
        pb.adaptiveParams = ag;
        pb.hasAdaptiveParams = true;
        pb.timingParams = bc;
        pb.hasTimingParams = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();
        // The mode table gets lineCount 512, lineSamples 160 and a third value of 32 + 8 = 40.
        c.mapBuilder = ModeTable.create(req.lineCount,req.lineSamples,32+8);

        // Colour-flow options are mode 2, average weight 2, threshold off with -1, and no bypass.
        // The same filter object is handed to both the stage factory and the response processor.
        ColorFlowFilter cc = new ColorFlowFilter();

        cc.setMode(2);
        cc.setAverageWeight(2);
        cc.setThreshold(false, -1);
        cc.setBypassFilter(false);

        c.sessionInfo = ScanStageFactory.forOptions(cc);
        c.layoutCache = ResponseProcessor.of(cc);
        c.rendererState = new SectorCodec();
        c.outputSink = new ProbeCommandBuilder();
        c.imageScaler = new Counter(0);

        res.pipeline = c;

        return res;

    }

    private ScanPreset buildModeB(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.fovDegrees = 0.0F;
        req.fovRadians = (float) (80f * Math.PI / 180.0f);
        req.useDynamic = false;
        req.lineSamples = 128;
        req.lineCount = 512;

        req.frequencies[0] = 4.4444445E6f;
        req.frequencies[1] = 3.3333332E6f;
        req.frequencies[2] = 2.8571428E6f;
        req.frequencies[3] = 2.5E6f;

        req.tableSizes[0] = 512;
        req.tableSizes[1] = 512;
        req.tableSizes[2] = 512;
        req.tableSizes[3] = 512;

        req.depthLimits[0] = 90.0f;
        req.depthLimits[1] = 120.0f;
        req.depthLimits[2] = 140.0f;
        req.depthLimits[3] = 160.0f;

        req.maxFrequency = 40000000;

        req.frameRates[0] = 9;
        req.frameRates[1] = 12;
        req.frameRates[2] = 14;
        req.frameRates[3] = 16;

        TableBuilder vb = new TableBuilder(5);
        System.arraycopy(vb.build(), 0, req.tables, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 1;
        ag.count = 1;

        ag.thresholds[0][0] = 50.0f;
        ag.thresholds[1][0] = 50.0f;
        ag.thresholds[2][0] = 80.0f;
        ag.thresholds[3][0] = 80.0f;

        ag.step = 1;

        ag.limits[0][0] = 50.0f;
        ag.limits[1][0] = 50.0f;
        ag.limits[2][0] = 80.0f;
        ag.limits[3][0] = 80.0f;

        ag.rounds = 3;
        ag.offsets[0] = 0;
        ag.offsets[1] = -7;
        ag.offsets[2] = 7;

        ag.gain = 16f * 0.2f;
        ag.decay = 16f * 0.3125f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.period = 1;
        bc.phaseCount = 4;

        bc.delays[0] = 50.0f;
        bc.delays[1] = 50.0f;
        bc.delays[2] = 80.0f;
        bc.delays[3] = 80.0f;

        bc.pulseWidth = 20;
        bc.burst = 16;
        bc.sampleWindow = req.lineCount * 2 / 5;
        bc.depth = 16;
        bc.stride = 64;
        bc.passes = 4;

        bc.pulseFreqs[0] = 2500;
        bc.pulseFreqs[1] = 3200;
        bc.pulseFreqs[2] = 4000;
        bc.pulseFreqs[3] = 5000;

        bc.scale = 2.5f;

        bc.taps = 16;
        bc.shift = 1;
        bc.phaseOffsets[0] = 0;

        bc.fast = false;
        bc.smooth = false;

        bc.repeats = 4;

        bc.timing[0] = 50.0f;
        bc.timing[1] = 50.0f;
        bc.timing[2] = 80.0f;
        bc.timing[3] = 80.0f;
        bc.groups = 4;

        bc.bands[0] = 2000;
        bc.bands[1] = 2500;
        bc.bands[2] = 3200;
        bc.bands[3] = 4000;

        bc.bins = 8;
        bc.ratio = 2.5f;

        bc.levelCount = 1;

        bc.offsets[0] = 0;

        bc.maxIndex = 3;
        bc.weights[0] = 0xff;
        bc.weights[1] = 0x80;
        bc.weights[2] = 0x40;

        PipelineConfig pb = new PipelineConfig();

        pb.baseParams = req;
        pb.hasBaseParams = true;
        pb.adaptiveParams = ag;
        pb.hasAdaptiveParams = true;
        pb.timingParams = bc;
        pb.hasTimingParams = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();

        {
            c.mapBuilder = ModeTable.create(req.lineCount, req.lineSamples, 32);

            ColorFlowFilter cc = new ColorFlowFilter();
            cc.setMode(2);
            cc.setAverageWeight(3);
            cc.setSmoothing(1);
            cc.setThreshold(true, 0x18);
            cc.setBypassFilter(true);

            c.sessionInfo = ScanStageFactory.forOptions(cc);
            c.layoutCache = ResponseProcessor.of(cc);
            c.rendererState = new SectorCodec();
            c.outputSink = new ProbeCommandBuilder();
            c.imageScaler = new Counter(0);
        }
        res.pipeline = c;

        return res;

    }

    /**
     * Transport B preset: width 38.4, converted by AngleUtils.toAngle for fovRadians, with
     * useDynamic on, 128 samples per line, 512 lines and two-column adaptive tables.
     */
    private ScanPreset buildModeC(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.fovDegrees = 100000.0f;
        req.fovRadians = AngleUtils.toAngle(38.4f);
        req.lineSamples = 128;
        req.lineCount = 512;
        req.useDynamic = true;

        req.width = 38.4f;

        req.frequencies[0] = 20000000;
        req.frequencies[1] = 10000000;
        req.frequencies[2] = 6.6666665E6f;
        req.frequencies[3] = 5000000;

        req.tableSizes[0] = 502;
        req.tableSizes[1] = 502;
        req.tableSizes[2] = 502;
        req.tableSizes[3] = 502;

        req.depthLimits[0] = 20.0f;
        req.depthLimits[1] = 40.0f;
        req.depthLimits[2] = 60.0f;
        req.depthLimits[3] = 80.0f;

        req.maxFrequency = 40000000;

        req.frameRates[0] = 2;
        req.frameRates[1] = 4;
        req.frameRates[2] = 6;
        req.frameRates[3] = 8;

        TableBuilder vb = new TableBuilder(5);
        System.arraycopy(vb.build(), 0, req.tables, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 0;
        // count 2 matches the two columns [n][0] and [n][1] filled in each row, and step 2 matches
        // the two limit columns.
        ag.count = 2;
        ag.thresholds[0][0] = 6.0f;
        ag.thresholds[0][1] = 15.0f;
        ag.thresholds[1][0] = 9.0f;
        ag.thresholds[1][1] = 20.0f;
        ag.thresholds[2][0] = 12.0f;
        ag.thresholds[2][1] = 25.0f;
        ag.thresholds[3][0] = 15.0f;
        ag.thresholds[3][1] = 30.0f;

        ag.step = 2;
        ag.limits[0][0] = 4.0f;
        ag.limits[0][1] = 9.0f;
        ag.limits[1][0] = 9.0f;
        ag.limits[1][1] = 15.f;
        ag.limits[2][0] = 9.0f;
        ag.limits[2][1] = 20.0f;
        ag.limits[3][0] = 12.0f;
        ag.limits[3][1] = 25.0f;

        ag.gain = 7.5f;
        // decay works out to 16 * 0.625 = 10.0.
        ag.decay = 16f * 0.625f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.period = 0;
        bc.phaseCount = 4;

        bc.delays[0] = 6.0f;
        bc.delays[1] = 12.0f;
        bc.delays[2] = 20.0f;
        bc.delays[3] = 25.0f;

        bc.pulseWidth = 10;
        bc.burst = 16;
        // Here sampleWindow is 512 / 2 = 256, instead of the 2 / 5 ratio used in buildModeA.
        bc.sampleWindow = req.lineCount / 2;
        bc.depth = 16;
        bc.stride = 64;
        bc.passes = 4;

        bc.pulseFreqs[0] = 1250;
        bc.pulseFreqs[1] = 2000;
        bc.pulseFreqs[2] = 3200;
        bc.pulseFreqs[3] = 4000;

        bc.scale = 6.6666665f;

        bc.taps = 16;
        // shift 5 matches the five phaseOffsets 0, 7, 12, -7 and -12; levelCount 5 below matches
        // the same five offsets.
        bc.shift = 5;
        bc.phaseOffsets[0] = 0;
        bc.phaseOffsets[1] = 7;
        bc.phaseOffsets[2] = 12;
        bc.phaseOffsets[3] = -7;
        bc.phaseOffsets[4] = -12;

        bc.fast = true;
        bc.smooth = true;

        bc.repeats = 4;

        bc.timing[0] = 6.0f;
        bc.timing[1] = 12.0f;
        bc.timing[2] = 20.0f;
        bc.timing[3] = 25.0f;
        bc.groups = 4;

        bc.bands[0] = 1250;
        bc.bands[1] = 2000;
        bc.bands[2] = 3200;
        bc.bands[3] = 4000;

        bc.bins = 8;
        bc.ratio = 6.6666665f;

        bc.levelCount = 5;

        bc.offsets[0] = 0;
        bc.offsets[1] = 7;
        bc.offsets[2] = 12;
        bc.offsets[3] = -7;
        bc.offsets[4] = -12;

        bc.maxIndex = 3;
        bc.weights[0] = 0xff;
        bc.weights[1] = 0x80;
        bc.weights[2] = 0x40;

        PipelineConfig pb = new PipelineConfig();

        pb.baseParams = req;
        pb.hasBaseParams = true;
        pb.adaptiveParams = ag;
        pb.hasAdaptiveParams = true;
        pb.timingParams = bc;
        pb.hasTimingParams = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();
        // The third mode-table value is 32 here, against 40 in buildModeA.
        c.mapBuilder = ModeTable.create(req.lineCount,req.lineSamples,32);

        ColorFlowFilter cc = new ColorFlowFilter();

        cc.setMode(2);
        cc.setAverageWeight(2);
        cc.setThreshold(false, -1);
        cc.setBypassFilter(false);

        c.sessionInfo = ScanStageFactory.forOptions(cc);
        c.layoutCache = ResponseProcessor.of(cc);
        c.rendererState = new SectorCodec();
        c.outputSink = new ProbeCommandBuilder();
        c.imageScaler = new Counter(0);

        res.pipeline = c;

        return res;

    }

    /**
     * Builds transport A from buildModeA under the key s + "." + DEFAULT. The preset is the only
     * entry of a BuildInPaProperty whose first flag is true, and a ChannelFilter bound to the
     * preset's chain in DEFAULT mode sits under it.
     */
    private Probe createTransportA(String s) {
        String key = s + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset base = buildModeA(key);

        SettingGroup d = base.chain;
        List<ScanPreset> conf = new ArrayList<>();
        conf.add(base);
        ResultNode p1 = new Properties.BuildInPaProperty(true, false, conf, false);
        ChannelFilter tc = new ChannelFilter();
        tc.bind(d, ChannelFilter.ApplierMode.DEFAULT.toString());
        p1.addChild(tc);

        SettingGroup root = SettingGroup.of(p1);

        return new Probe(s, root, base);
    }

    /**
     * Same shape as createTransportA, except that the preset comes from buildModeC and the
     * BuildInPaProperty's first flag is false.
     */
    private Probe createTransportB(String s) {
        String key = s + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset base = buildModeC(key);

        SettingGroup d = base.chain;
        List<ScanPreset> conf = new ArrayList<>();
        conf.add(base);
        ResultNode p1 = new Properties.BuildInPaProperty(false, false, conf, false);
        ChannelFilter tc = new ChannelFilter();
        tc.bind(d, ChannelFilter.ApplierMode.DEFAULT.toString());
        p1.addChild(tc);

        SettingGroup root = SettingGroup.of(p1);

        return new Probe(s, root, base);
    }


    /**
     * Binds probes.get(0).settings under TRANS_A and probes.get(1).settings under TRANS_B, so
     * probes needs at least two entries in that order; fewer throws IndexOutOfBoundsException. The
     * transducer property has its second flag true and index 0, and the returned group holds
     * module, live property and transducer property.
     */
    @Override
    public SettingGroup buildPipeline() {
        //Module
        ResultNode a1 = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name));

        //Root Property
        ResultNode p1 = new Properties.TransducerProperty(false, true, probes, 0);
        TransportConfig tc = new TransportConfig();
        p1.addChild(tc);

        SettingGroup ta = probes.get(0).settings;
        SettingGroup tb = probes.get(1).settings;

        tc.bind(ta, TransportConfig.TransportMode.TRANS_A.toString());
        tc.bind(tb, TransportConfig.TransportMode.TRANS_B.toString());

        ResultNode r0 = new Properties.LiveProperty(true, true, false);

        return SettingGroup.of(a1, r0, p1);
    }

    @Override
    public DefaultSensor createSession(Source m) {
        ProbeSession s = new ProbeSession(m);
        // Each session gets a settings tree from a fresh buildPipeline call; the transport groups
        // inside are the probes' own objects.
        s.setStore(SessionFactory.create(this.buildPipeline()));

        // No gain curve is set on this config before setChannel, unlike the SH-2C session.
        SessionConfig p = BuilderFactoryB.create();

        s.setChannel(p);

        s.state = this;

        return s;
    }

    /**
     * Every call returns a new SocketConnection3, and nothing is stored in this class.
     */
    @Override
    public Source createTransport() {
        return new SocketConnection3();
    }
}
