package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sx1csPrinter extends ProbeBase {
    public Sx1csPrinter(String name) {
        int p = name.indexOf(" ");
        // The suffix keeps its case here; it is not upper-cased.
        this.deviceCode = "WXP" + name.substring(p + 3);
        this.model = "SX-1CS";
        this.variant = name.charAt(p + 1);
        this.name = name;

        //WiFi Probe
        ProbeType t = ProbeType.PROBE_WIFI;

        String s1 = t.toString() + "."
                + this.getKey() + "."
                + TransportConfig.TransportMode.TRANS_A.toString();
        String s2 = t.toString() + "."
                + this.getKey() + "."
                + TransportConfig.TransportMode.TRANS_B.toString();

        // Transport A comes first and B second. buildSettings reads them by index 0 and 1 and
        // files them under TRANS_A and TRANS_B, and the list has to be complete before
        // buildSettings runs.
        Probe p1 = createTransportA(s1);
        Probe p2 = createTransportB(s2);

        this.probes = new ArrayList<>();
        this.probes.add(p1);
        this.probes.add(p2);

        //Probe-Group
        this.rootGroup = buildSettings();
    }

    /**
     * Sector preset: 160 lines of 512 samples over a 60 degree span.
     */
    private ScanPreset buildModeA(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.radius = 60.0f;
        // 60 degrees in radians, about 1.0472.
        req.angle = (float) (60f * Math.PI / 180.0f);
        req.linear = false;
        req.lineCount = 160;
        req.sampleCount = 512;

        // Each rate is clockRate over the divider at the same index: 40000000 / 9 = 4444444.5, /
        // 22 = 1818181.9, / 31 = 1290322.6.
        req.sampleRates[0] = 4.4444445E6f;
        req.sampleRates[1] = 2.5E6f;
        req.sampleRates[2] = 1.8181819E6f;
        req.sampleRates[3] = 1.2903226E6f;

        req.sampleLengths[0] = 512;
        req.sampleLengths[1] = 512;
        req.sampleLengths[2] = 512;
        req.sampleLengths[3] = 512;


        req.depths[0] = 90.0f;
        req.depths[1] = 160.0f;
        req.depths[2] = 220.0f;
        req.depths[3] = 305.0f;

        req.clockRate = 40000000;

        req.clockDividers[0] = 9;
        req.clockDividers[1] = 16;
        req.clockDividers[2] = 22;
        req.clockDividers[3] = 31;

        TableBuilder vb = new TableBuilder(5);
        // Copies exactly 256 entries into the existing table; both arrays must hold at least that
        // many, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(vb.build(), 0, req.lookupTable, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 1;
        ag.gainColumns = 1;
        ag.gains[0][0] = 40.0f;
        ag.gains[1][0] = 60.0f;
        ag.gains[2][0] = 80.0f;
        ag.gains[3][0] = 100.0f;

        ag.thresholdColumns = 1;
        ag.thresholds[0][0] = 40.0f;
        ag.thresholds[1][0] = 60.0f;
        ag.thresholds[2][0] = 80.0f;
        ag.thresholds[3][0] = 100.0f;

        ag.steerCount = 3;
        ag.steerAngles[0] = 0;
        ag.steerAngles[1] = -7;
        ag.steerAngles[2] = 7;

        // 16 × 0.2 = 3.2 and 16 × 0.3125 = 5.0.
        ag.lowLevel = 16f * 0.2f;
        ag.highLevel = 16f * 0.3125f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.mode = 1;
        bc.colorGainCount = 4;

        bc.colorGains[0] = 40.0f;
        bc.colorGains[1] = 60.0f;
        bc.colorGains[2] = 80.0f;
        bc.colorGains[3] = 100.0f;

        bc.packetSize = 20;
        bc.gateWidth = 16;
        // Integer arithmetic: 512 × 2 / 5 = 204, with the remainder dropped.
        bc.gateDepth = req.sampleCount * 2 / 5;
        bc.minGateWidth = 16;
        bc.minGateDepth = 80;
        bc.colorPrfCount = 4;

        bc.colorPrfValues[0] = 1000;
        bc.colorPrfValues[1] = 1250;
        bc.colorPrfValues[2] = 1600;
        bc.colorPrfValues[3] = 2000;

        bc.colorVelocityScale = 2.5f;

        bc.filterLength = 16;
        // A single unsteered angle, with steering switched off below, so only entry 0 of each
        // steer array is filled.
        bc.colorSteerCount = 1;
        bc.colorSteerAngles[0] = 0;

        bc.colorSteerEnabled = false;
        bc.dopplerSteerEnabled = false;

        bc.dopplerGainCount = 4;

        bc.dopplerGains[0] = 40.0f;
        bc.dopplerGains[1] = 60.0f;
        bc.dopplerGains[2] = 80.0f;
        bc.dopplerGains[3] = 100.0f;
        bc.dopplerPrfCount = 4;

        bc.dopplerPrfValues[0] = 1250;
        bc.dopplerPrfValues[1] = 1600;
        bc.dopplerPrfValues[2] = 2000;
        bc.dopplerPrfValues[3] = 2500;

        bc.dopplerGateSize = 8;
        bc.dopplerVelocityScale = 2.5f;

        bc.dopplerSteerCount = 1;

        bc.dopplerSteerAngles[0] = 0;

        bc.levelCount = 3;
        bc.levels[0] = 0xff;
        bc.levels[1] = 0x80;
        bc.levels[2] = 0x40;

        PipelineConfig pb = new PipelineConfig();

        pb.base = req;
        pb.baseEnabled = true;
        pb.adaptive = ag;
        pb.adaptiveEnabled = true;
        pb.timing = bc;
        pb.timingEnabled = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();
        // Third argument is 32 + 8 = 40, where the other presets pass 32.
        c.modeTable = ModeTable.of(req.sampleCount,req.lineCount,32+8);

        ColorFlowFilter cc = new ColorFlowFilter();

        cc.setMode(2);
        cc.setAverageWeight(2);
        cc.setThreshold(false, -1);
        cc.setBypassFilter(false);

        c.scanStage = ScanStageFactory.forOptions(cc);
        c.responseProcessor = ResponseProcessor.of(cc);
        c.codec = new SectorCodec();
        c.encoder = new ProbeCommandBuilder();
        c.counter = new Counter(0);

        res.pipeline = c;

        return res;

    }

    /**
     * Same layout as mode A except for zero radius, an 80 degree span, 128 lines, shallower
     * depths, gains repeated in pairs and a thresholded, bypassed colour filter.
     */
    private ScanPreset buildModeB(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.radius = 0.0F;
        // 80 degrees, about 1.3963 radians.
        req.angle = (float) (80f * Math.PI / 180.0f);
        req.linear = false;
        req.lineCount = 128;
        req.sampleCount = 512;

        // 40000000 divided by 9, 12, 14 and 16.
        req.sampleRates[0] = 4.4444445E6f;
        req.sampleRates[1] = 3.3333332E6f;
        req.sampleRates[2] = 2.8571428E6f;
        req.sampleRates[3] = 2.5E6f;

        req.sampleLengths[0] = 512;
        req.sampleLengths[1] = 512;
        req.sampleLengths[2] = 512;
        req.sampleLengths[3] = 512;

        req.depths[0] = 90.0f;
        req.depths[1] = 120.0f;
        req.depths[2] = 140.0f;
        req.depths[3] = 160.0f;

        req.clockRate = 40000000;

        req.clockDividers[0] = 9;
        req.clockDividers[1] = 12;
        req.clockDividers[2] = 14;
        req.clockDividers[3] = 16;

        TableBuilder vb = new TableBuilder(5);
        System.arraycopy(vb.build(), 0, req.lookupTable, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 1;
        ag.gainColumns = 1;

        ag.gains[0][0] = 50.0f;
        ag.gains[1][0] = 50.0f;
        ag.gains[2][0] = 80.0f;
        ag.gains[3][0] = 80.0f;

        ag.thresholdColumns = 1;

        ag.thresholds[0][0] = 50.0f;
        ag.thresholds[1][0] = 50.0f;
        ag.thresholds[2][0] = 80.0f;
        ag.thresholds[3][0] = 80.0f;

        ag.steerCount = 3;
        ag.steerAngles[0] = 0;
        ag.steerAngles[1] = -7;
        ag.steerAngles[2] = 7;

        ag.lowLevel = 16f * 0.2f;
        ag.highLevel = 16f * 0.3125f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.mode = 1;
        bc.colorGainCount = 4;

        bc.colorGains[0] = 50.0f;
        bc.colorGains[1] = 50.0f;
        bc.colorGains[2] = 80.0f;
        bc.colorGains[3] = 80.0f;

        bc.packetSize = 20;
        bc.gateWidth = 16;
        bc.gateDepth = req.sampleCount * 2 / 5;
        bc.minGateWidth = 16;
        bc.minGateDepth = 64;
        bc.colorPrfCount = 4;

        bc.colorPrfValues[0] = 2500;
        bc.colorPrfValues[1] = 3200;
        bc.colorPrfValues[2] = 4000;
        bc.colorPrfValues[3] = 5000;

        bc.colorVelocityScale = 2.5f;

        bc.filterLength = 16;
        bc.colorSteerCount = 1;
        bc.colorSteerAngles[0] = 0;

        bc.colorSteerEnabled = false;
        bc.dopplerSteerEnabled = false;

        bc.dopplerGainCount = 4;

        bc.dopplerGains[0] = 50.0f;
        bc.dopplerGains[1] = 50.0f;
        bc.dopplerGains[2] = 80.0f;
        bc.dopplerGains[3] = 80.0f;
        bc.dopplerPrfCount = 4;

        bc.dopplerPrfValues[0] = 2000;
        bc.dopplerPrfValues[1] = 2500;
        bc.dopplerPrfValues[2] = 3200;
        bc.dopplerPrfValues[3] = 4000;

        bc.dopplerGateSize = 8;
        bc.dopplerVelocityScale = 2.5f;

        bc.dopplerSteerCount = 1;

        bc.dopplerSteerAngles[0] = 0;

        bc.levelCount = 3;
        bc.levels[0] = 0xff;
        bc.levels[1] = 0x80;
        bc.levels[2] = 0x40;

        PipelineConfig pb = new PipelineConfig();

        pb.base = req;
        pb.baseEnabled = true;
        pb.adaptive = ag;
        pb.adaptiveEnabled = true;
        pb.timing = bc;
        pb.timingEnabled = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();

        {
            c.modeTable = ModeTable.of(req.sampleCount, req.lineCount, 32);

            ColorFlowFilter cc = new ColorFlowFilter();
            cc.setMode(2);
            cc.setAverageWeight(3);
            cc.setSmoothing(1);
            // Thresholding is on and the filter is bypassed here, and smoothing is set only in
            // this preset.
            cc.setThreshold(true, 0x18);
            cc.setBypassFilter(true);

            c.scanStage = ScanStageFactory.forOptions(cc);
            c.responseProcessor = ResponseProcessor.of(cc);
            c.codec = new SectorCodec();
            c.encoder = new ProbeCommandBuilder();
            c.counter = new Counter(0);
        }
        res.pipeline = c;

        return res;

    }

    /**
     * Linear preset: 128 lines over a width of 38.4, with the same figure passed to toAngle.
     */
    private ScanPreset buildModeC(String s) {
        PipelineConfig.BaseParams req = new PipelineConfig.BaseParams();

        req.radius = 100000.0f;
        req.angle = AngleUtils.toAngle(38.4f);
        req.lineCount = 128;
        req.sampleCount = 512;
        req.linear = true;

        req.width = 38.4f;

        // 40000000 divided by 2, 4, 6 and 8; 40000000 / 6 = 6666666.5.
        req.sampleRates[0] = 20000000;
        req.sampleRates[1] = 10000000;
        req.sampleRates[2] = 6.6666665E6f;
        req.sampleRates[3] = 5000000;

        req.sampleLengths[0] = 502;
        req.sampleLengths[1] = 502;
        req.sampleLengths[2] = 502;
        req.sampleLengths[3] = 502;

        req.depths[0] = 20.0f;
        req.depths[1] = 40.0f;
        req.depths[2] = 60.0f;
        req.depths[3] = 80.0f;

        req.clockRate = 40000000;

        req.clockDividers[0] = 2;
        req.clockDividers[1] = 4;
        req.clockDividers[2] = 6;
        req.clockDividers[3] = 8;

        TableBuilder vb = new TableBuilder(5);
        System.arraycopy(vb.build(), 0, req.lookupTable, 0x0, 256);

        PipelineConfig.AdaptiveParams ag = new PipelineConfig.AdaptiveParams();

        ag.mode = 0;
        // Two columns per row, so both [i][0] and [i][1] must be set for all four rows.
        ag.gainColumns = 2;
        ag.gains[0][0] = 6.0f;
        ag.gains[0][1] = 15.0f;
        ag.gains[1][0] = 9.0f;
        ag.gains[1][1] = 20.0f;
        ag.gains[2][0] = 12.0f;
        ag.gains[2][1] = 25.0f;
        ag.gains[3][0] = 15.0f;
        ag.gains[3][1] = 30.0f;

        ag.thresholdColumns = 2;
        ag.thresholds[0][0] = 4.0f;
        ag.thresholds[0][1] = 9.0f;
        ag.thresholds[1][0] = 9.0f;
        ag.thresholds[1][1] = 15.f;
        ag.thresholds[2][0] = 9.0f;
        ag.thresholds[2][1] = 20.0f;
        ag.thresholds[3][0] = 12.0f;
        ag.thresholds[3][1] = 25.0f;

        // highLevel is 16 × 0.625 = 10.
        ag.lowLevel = 7.5f;
        ag.highLevel = 16f * 0.625f;

        PipelineConfig.TimingParams bc = new PipelineConfig.TimingParams();

        bc.mode = 0;
        bc.colorGainCount = 4;

        bc.colorGains[0] = 6.0f;
        bc.colorGains[1] = 12.0f;
        bc.colorGains[2] = 20.0f;
        bc.colorGains[3] = 25.0f;

        bc.packetSize = 10;
        bc.gateWidth = 16;
        // 512 / 2 = 256.
        bc.gateDepth = req.sampleCount / 2;
        bc.minGateWidth = 16;
        bc.minGateDepth = 64;
        bc.colorPrfCount = 4;

        bc.colorPrfValues[0] = 1250;
        bc.colorPrfValues[1] = 2000;
        bc.colorPrfValues[2] = 3200;
        bc.colorPrfValues[3] = 4000;

        bc.colorVelocityScale = 6.6666665f;

        bc.filterLength = 16;
        bc.colorSteerCount = 5;
        bc.colorSteerAngles[0] = 0;
        bc.colorSteerAngles[1] = 7;
        bc.colorSteerAngles[2] = 12;
        bc.colorSteerAngles[3] = -7;
        bc.colorSteerAngles[4] = -12;

        bc.colorSteerEnabled = true;
        bc.dopplerSteerEnabled = true;

        bc.dopplerGainCount = 4;

        bc.dopplerGains[0] = 6.0f;
        bc.dopplerGains[1] = 12.0f;
        bc.dopplerGains[2] = 20.0f;
        bc.dopplerGains[3] = 25.0f;
        bc.dopplerPrfCount = 4;

        bc.dopplerPrfValues[0] = 1250;
        bc.dopplerPrfValues[1] = 2000;
        bc.dopplerPrfValues[2] = 3200;
        bc.dopplerPrfValues[3] = 4000;

        bc.dopplerGateSize = 8;
        bc.dopplerVelocityScale = 6.6666665f;

        bc.dopplerSteerCount = 5;

        bc.dopplerSteerAngles[0] = 0;
        bc.dopplerSteerAngles[1] = 7;
        bc.dopplerSteerAngles[2] = 12;
        bc.dopplerSteerAngles[3] = -7;
        bc.dopplerSteerAngles[4] = -12;

        bc.levelCount = 3;
        bc.levels[0] = 0xff;
        bc.levels[1] = 0x80;
        bc.levels[2] = 0x40;

        PipelineConfig pb = new PipelineConfig();

        pb.base = req;
        pb.baseEnabled = true;
        pb.adaptive = ag;
        pb.adaptiveEnabled = true;
        pb.timing = bc;
        pb.timingEnabled = true;

        ScanPreset res = pb.build(s);

        ImageFrameProcessor c = new ImageFrameProcessor();
        c.modeTable = ModeTable.of(req.sampleCount,req.lineCount,32);

        ColorFlowFilter cc = new ColorFlowFilter();

        cc.setMode(2);
        cc.setAverageWeight(2);
        cc.setThreshold(false, -1);
        cc.setBypassFilter(false);

        c.scanStage = ScanStageFactory.forOptions(cc);
        c.responseProcessor = ResponseProcessor.of(cc);
        c.codec = new SectorCodec();
        c.encoder = new ProbeCommandBuilder();
        c.counter = new Counter(0);

        res.pipeline = c;

        return res;

    }

    private Probe createTransportA(String s) {
        String key = s + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset base = buildModeA(key);

        SettingGroup d = base.chain;
        List<ScanPreset> conf = new ArrayList<>();
        conf.add(base);
        ResultNode p1 = new Properties.BuildInPaProperty(true, false, conf, false);
        ChannelFilter tc = new ChannelFilter();
        tc.addGroup(d, ChannelFilter.ApplierMode.DEFAULT.toString());
        p1.addChild(tc);

        SettingGroup root = SettingGroup.of(p1);

        return new Probe(s, root, base);
    }

    private Probe createTransportB(String s) {
        String key = s + "." + ScanPreset.Preset.DEFAULT.toString();
        // Transport B takes its preset from buildModeC; otherwise this matches createTransportA
        // except that the first BuildInPaProperty flag is false.
        ScanPreset base = buildModeC(key);

        SettingGroup d = base.chain;
        List<ScanPreset> conf = new ArrayList<>();
        conf.add(base);
        ResultNode p1 = new Properties.BuildInPaProperty(false, false, conf, false);
        ChannelFilter tc = new ChannelFilter();
        tc.addGroup(d, ChannelFilter.ApplierMode.DEFAULT.toString());
        p1.addChild(tc);

        SettingGroup root = SettingGroup.of(p1);

        return new Probe(s, root, base);
    }


    @Override
    public SettingGroup buildSettings() {
        //Module
        ResultNode a1 = new ChannelConfig.ModuleConfig(true, false, DeviceBase.ModuleType.WIFI_MODUAL_BM23.toString(), moduleName(name));

        //Root Property
        ResultNode p1 = new Properties.TransducerProperty(false, true, probes, 0);
        TransportConfig tc = new TransportConfig();
        p1.addChild(tc);

        // Needs both transports in the list; with fewer than two, get(1) throws
        // IndexOutOfBoundsException.
        SettingGroup ta = probes.get(0).group;
        SettingGroup tb = probes.get(1).group;

        tc.addGroup(ta, TransportConfig.TransportMode.TRANS_A.toString());
        tc.addGroup(tb, TransportConfig.TransportMode.TRANS_B.toString());

        ResultNode r0 = new Properties.LiveProperty(true, true, false);

        return SettingGroup.of(a1, r0, p1);
    }

    @Override
    public DefaultSensor createSensor(Source m) {
        ProbeSession s = new ProbeSession(m);
        // Each session gets a settings tree from a fresh buildSettings call; the transport groups
        // inside are the probes' own objects.
        s.setStore(SessionFactory.create(this.buildSettings()));

        SessionConfig p = BuilderFactoryB.create();

        s.setChannel(p);

        s.setProbe(this);

        return s;
    }

    @Override
    public Source createSource() {
        return new HostAddress();
    }
}
