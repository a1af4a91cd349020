/*
 * Describes a WiFi probe with two transducers and builds a setting tree and frame processor for
 * each. The constructor derives display fields from the device name. It then makes transducer A
 * from two presets (fast and standard, switched by a router node) and transducer B from one full
 * preset, and stores them in probes in that order. It then builds the pipeline that binds both to
 * a transport node. createSession builds the pipeline again and pairs it with a session config
 * whose gain curve is RssiOffsetTable.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * SX-1CH WiFi probe device with dual-transducer support
 */
public class WifiProbeDevice4 extends ProbeBase {

    /**
     * Magnitude of the value RssiOffsetTable returns for its two channel-1 modes; one mode gets it
     * as is, the other negated.
     */
    private static final float HIGH_FREQ = 7.0f;

    public static class RssiOffsetTable implements GainCurve {

        @Override
        public float gainAt(int channel, int mode) {
            // Only channel 1 with mode 129 or 131 yields a nonzero value: gainAt(1, 129) is 7.0
            // and gainAt(1, 131) is -7.0, while gainAt(1, 130) or gainAt(0, 129) fall through to
            // 0.
            if (channel == 1) {
                if (mode == 129) return HIGH_FREQ;
                if (mode == 131) return -HIGH_FREQ;
            }
            return 0.0f;
        }
    }

    /**
     * Expects deviceName to hold a space followed by at least two more characters; a null name
     * throws NullPointerException at indexOf.
     */
    public WifiProbeDevice4(String deviceName) {
        super();

        // Example: for "ABC D-12" firstSpace is 3, so the substring starts at 6 and gives "WXP12",
        // and variant is 'D'. With no space, firstSpace is -1, the substring starts at 2 and
        // variant is the first character. A name too short for these indexes throws
        // StringIndexOutOfBoundsException.
        int firstSpace = deviceName.indexOf(" ");
        displayName = ("WXP" + deviceName.substring(firstSpace + 3)).toUpperCase(); // 先把前缀删掉,然后转大写
        model = "SX-1CH";
        variant = deviceName.charAt(firstSpace + 1);
        name = deviceName;

        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Keys take the form probeType.typeName.mode and differ only in the transport-mode suffix;
        // each becomes the prefix of its transducer's preset keys.
        String keyA = probeType.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String keyB = probeType.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();

        // Transducer A gets the two-preset setup and transducer B the single full preset; swapping
        // these calls would swap which configuration buildPipeline binds to TRANS_A.
        Probe configA = createDualConfig(keyA);
        Probe configB = createSingleConfig(keyB);
        // createPipeline reads index 0 as transducer A and index 1 as transducer B. So probes must
        // hold A then B, and name must be set, before the pipeline is built below.
        probes = new ArrayList<>();
        probes.add(configA);
        probes.add(configB);

        // Kept in settings; createSession builds its own pipeline rather than reading this field.
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // TransducerProperty receives the probes list itself plus index 0. Needs at least two
        // probes, else get(1) below throws IndexOutOfBoundsException.
        ResultNode list = new Properties.TransducerProperty(false, true, probes, 0);
        //创建transport
        TransportConfig transport = new TransportConfig();
        list.addChild(transport);
        // 从 probes 中获取两个 Setting
        SettingGroup settingA = probes.get(0).settings;
        SettingGroup settingB = probes.get(1).settings;
        // 在 transport 中分配通道
        transport.bind(settingA, TransportConfig.TransportMode.TRANS_A.toString());
        transport.bind(settingB, TransportConfig.TransportMode.TRANS_B.toString());

        Properties.LiveProperty live = new Properties.LiveProperty(true, true, false);
        // The module node pairs the BM23 module constant with the address resolved from the full
        // device name, not from displayName.
        ChannelConfig.ModuleConfig module = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));

        SettingGroup s = SettingGroup.of(module, live, list);
        return s;
    }

    @Override
    public DefaultSensor createSession(Source context) {

        ProbeSession sx = new ProbeSession(context);
        // Builds a new pipeline instead of reusing the field, so the runner gets new node objects.
        // The transducer chains inside still come from the shared probes entries.
        sx.setStore(SessionFactory.create(buildPipeline()));
        // The gain curve is set on the config before setChannel hands it to the session; state
        // links the session back to this device.
        SessionConfig sessionConfig = BuilderFactoryB.create();
        sessionConfig.gainCurve = new RssiOffsetTable();
        sx.setChannel(sessionConfig);
        sx.state = this;

        return sx;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new DefaultContext and this class keeps no reference to it.
        return new DefaultContext();
    }


    //--------------------------------------------------------------------------------------------------------------------------
    public ScanPreset buildFastProfile(String keyName) {
        // Builds the preset that createDualConfig binds to DEFAULT. It fills the base, adaptive
        // and timing blocks, calls build with keyName, then attaches a processor.
        PipelineConfig.BaseParams basicConfig = new PipelineConfig.BaseParams();
        basicConfig.rxApo = 60.0f;
        basicConfig.scanAngle = 1.0471976f;
        basicConfig.phaseInversion = false;
        basicConfig.lineSamples = 128; // 设置扫描线条数。
        basicConfig.lineCount = 512; // 设置采集点数
        // Each frequency equals sampleRate divided by the matching depthIndexTable entry: 4e7/9 ≈
        // 4.444e6, 4e7/16 = 2.5e6, 4e7/24 ≈ 1.667e6, 4e7/31 ≈ 1.290e6. Changing one table or
        // sampleRate alone breaks that match.
        basicConfig.frequencies[0] = 4.4444445E06f;
        basicConfig.frequencies[1] = 2.5E06f;
        basicConfig.frequencies[2] = 1.6666666E06f;
        basicConfig.frequencies[3] = 1.2903226E06f;

        basicConfig.tableSizes[0] = 512;
        basicConfig.tableSizes[1] = 512;
        basicConfig.tableSizes[2] = 512;
        basicConfig.tableSizes[3] = 512;

        // The depthIndexTable entries set below are these limits divided by ten, with 305 giving
        // 31.
        basicConfig.depthLimits[0] = 90;
        basicConfig.depthLimits[1] = 160;
        basicConfig.depthLimits[2] = 240;
        basicConfig.depthLimits[3] = 305;

        basicConfig.tables = new TableBuilder(5)
                .build();

        basicConfig.sampleRate = 4e7f;

        basicConfig.depthIndexTable[0] = 9;
        basicConfig.depthIndexTable[1] = 16;
        basicConfig.depthIndexTable[2] = 24;
        basicConfig.depthIndexTable[3] = 31;

        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        // Each size field matches what is filled: one column per ndgSense and maxSenseLimit row,
        // and one dfis entry.
        adaptiveConfig.tableSize = 1;
        adaptiveConfig.ndgSenseSize = 1;
        adaptiveConfig.ndgSenseTable[0][0] = 20.0f;
        adaptiveConfig.ndgSenseTable[1][0] = 50.0f;
        adaptiveConfig.ndgSenseTable[2][0] = 70.0f;
        adaptiveConfig.ndgSenseTable[3][0] = 100.0f;

        adaptiveConfig.maxSenseLimitSize = 1;
        adaptiveConfig.maxSenseLimitTable[0][0] = 40.0f;
        adaptiveConfig.maxSenseLimitTable[1][0] = 60.0f;
        adaptiveConfig.maxSenseLimitTable[2][0] = 80.0f;
        adaptiveConfig.maxSenseLimitTable[3][0] = 100.0f;

        adaptiveConfig.dfisSize = 1;
        adaptiveConfig.dfisTable[0] = 0;

        adaptiveConfig.rxAperturePitchRatioMin = 3.2f;
        adaptiveConfig.rxAperturePitchRatioMax = 4.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.txMode = 1;
        timing.txPulseModeTable[0] = 30.0f;
        timing.txPulseModeTable[1] = 50.0f;
        timing.txPulseModeTable[2] = 70.0f;
        timing.txPulseModeTable[3] = 100.0f;
        timing.txPulseModeSize = 4;
        timing.txPulseHalfwave = 20;
        timing.noTxmPrePost = 16;
        // Integer arithmetic: (512 * 2) / 5 = 1024 / 5 = 204, just under an exact 40% because the
        // remainder is dropped.
        timing.bstartAddrTxpCbfdc = (basicConfig.lineCount*2)/5; // 40%
        timing.txlTableShift = 16;
        timing.cwDeadLength = 64;
        timing.fxtcTableSize = 4;
        timing.fxtcTable[0] = 1250;
        timing.fxtcTable[1] = 1600;
        timing.fxtcTable[2] = 2500;
        timing.fxtcTable[3] = 3200;

        timing.chdMaxCwPulseRatio = 2.5f;

        timing.maxFueltubeTrdz = 16;
        // Only entry 0 of txPulseTable and selectTxTable is filled here, where the full profile
        // fills five of each.
        timing.txPulseTableSize = 1;
        timing.txPulseTable[0] = 0;

        timing.distAttnEnabled = true;
        timing.distAttnLoadEnabled = true;

        timing.rxPulseModeSize = 4;
        timing.rxPulseModeTable[0] = 30.0f;
        timing.rxPulseModeTable[1] = 50.0f;
        timing.rxPulseModeTable[2] = 70.0f;
        timing.rxPulseModeTable[3] = 100.0f;
        timing.pulseTableSize = 4;
        timing.pulseTable[0] = 1250;
        timing.pulseTable[1] = 1600;
        timing.pulseTable[2] = 2000;
        timing.pulseTable[3] = 2500;

        timing.patternMulSize = 8;

        timing.rxpMaxBeamCwPulseRatio = 2.5f;

        timing.selectTxSize = 1;
        timing.selectTxTable[0] = 0;
        timing.txPhaseTableSize = 3;
        timing.txPhaseTable[0] = 255;
        timing.txPhaseTable[1] = 128;
        timing.txPhaseTable[2] = 64;

        // 5. 创建主核心配置对象
        PipelineConfig config = new PipelineConfig();
        // Each parameter block is paired with its has-flag set true; this profile leaves
        // sampleParams unset, unlike buildFullProfile.
        config.baseParams = basicConfig;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptiveConfig;
        config.hasAdaptiveParams = true;

        config.timingParams = timing;
        config.hasTimingParams = true;

        //调用 config.build(keyName) 构建 ScanPreset
        ScanPreset chain = config.build(keyName);

        // The processor is created after build and is attached to the returned preset through
        // chain.pipeline, so build never sees it.
        ImageFrameProcessor processor = new ImageFrameProcessor();

        // One layout for every mode from lineCount 512, lineSamples 128 and 32, instead of the
        // per-mode table that the full profile builds.
        ModeTable builder = ModeTable.create(basicConfig.lineCount, basicConfig.lineSamples, 32);//linesPerPacket
        processor.mapBuilder = builder;

        ColorFlowFilter cpsConf = new ColorFlowFilter();
        // Weight 2, threshold off at -1 and no bypass; the standard profile instead uses weight 3,
        // smoothing 1, threshold 24 and bypass.
        cpsConf.mode = 2;
        cpsConf.averageWeight = 2;
        cpsConf.setThreshold(false, -1);
        cpsConf.bypassFilter = false;

        processor.sessionInfo = ScanStageFactory.forOptions(cpsConf);
        processor.layoutCache = ResponseProcessor.of(cpsConf);

        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();

        processor.imageScaler = new Counter(0);

        chain.pipeline = processor;

        return chain;
    };


    //--------------------------------------------------------------------------------------------------------------------------
    public ScanPreset buildStandardProfile(String keyName) {
        // Builds the preset that createDualConfig binds to BUILD_IN_PA. Its steps match
        // buildFastProfile; only values differ, such as rxApo 0 instead of 60.
        PipelineConfig.BaseParams basicConfig = new PipelineConfig.BaseParams();
        basicConfig.rxApo = 0.0f;
        basicConfig.scanAngle = 1.3962634f;
        basicConfig.phaseInversion = false;
        basicConfig.lineSamples = 128; // 设置扫描线条数。
        basicConfig.lineCount = 512; // 设置采集点数
        // The same relation holds: 4e7 divided by 9, 12, 16 and 20 gives 4.444e6, 3.333e6, 2.5e6
        // and 2e6.
        basicConfig.frequencies[0] = 4.4444445E06f;
        basicConfig.frequencies[1] = 3.3333332E06f;
        basicConfig.frequencies[2] = 2.5E06f;
        basicConfig.frequencies[3] = 2E06f;

        basicConfig.tableSizes[0] = 512;
        basicConfig.tableSizes[1] = 512;
        basicConfig.tableSizes[2] = 512;
        basicConfig.tableSizes[3] = 512;

        // Limits 90, 120, 160 and 200, divided by ten, give depthIndexTable entries 9, 12, 16 and
        // 20.
        basicConfig.depthLimits[0] = 90;
        basicConfig.depthLimits[1] = 120;
        basicConfig.depthLimits[2] = 160;
        basicConfig.depthLimits[3] = 200;

        basicConfig.tables = new TableBuilder(5)
                .build();

        basicConfig.sampleRate = 4e7f;

        basicConfig.depthIndexTable[0] = 9;
        basicConfig.depthIndexTable[1] = 12;
        basicConfig.depthIndexTable[2] = 16;
        basicConfig.depthIndexTable[3] = 20;

        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        adaptiveConfig.tableSize = 1;
        adaptiveConfig.ndgSenseSize = 1;
        adaptiveConfig.ndgSenseTable[0][0] = 50.0f;
        adaptiveConfig.ndgSenseTable[1][0] = 50.0f;
        adaptiveConfig.ndgSenseTable[2][0] = 80.0f;
        adaptiveConfig.ndgSenseTable[3][0] = 80.0f;

        adaptiveConfig.maxSenseLimitSize = 1;
        adaptiveConfig.maxSenseLimitTable[0][0] = 50.0f;
        adaptiveConfig.maxSenseLimitTable[1][0] = 50.0f;
        adaptiveConfig.maxSenseLimitTable[2][0] = 80.0f;
        adaptiveConfig.maxSenseLimitTable[3][0] = 80.0f;

        adaptiveConfig.dfisSize = 1;
        adaptiveConfig.dfisTable[0] = 0;

        // Min and max are equal here, where the fast profile gives a range of 3.2 to 4.0.
        adaptiveConfig.rxAperturePitchRatioMin = 4.0f;
        adaptiveConfig.rxAperturePitchRatioMax = 4.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.txMode = 1;
        timing.txPulseModeTable[0] = 50.0f;
        timing.txPulseModeTable[1] = 50.0f;
        timing.txPulseModeTable[2] = 80.0f;
        timing.txPulseModeTable[3] = 80.0f;

        timing.txPulseModeSize = 4;
        timing.txPulseHalfwave = 20;
        timing.noTxmPrePost = 16;
        timing.bstartAddrTxpCbfdc = (basicConfig.lineCount*2)/5; // 40%
        timing.txlTableShift = 16;
        timing.cwDeadLength = 64;
        timing.fxtcTableSize = 4;
        timing.fxtcTable[0] = 1600;
        timing.fxtcTable[1] = 2000;
        timing.fxtcTable[2] = 3200;
        timing.fxtcTable[3] = 4000;

        timing.chdMaxCwPulseRatio = 2.5f;

        timing.maxFueltubeTrdz = 16;
        timing.txPulseTableSize = 1;
        timing.txPulseTable[0] = 0;

        timing.distAttnEnabled = true;
        timing.distAttnLoadEnabled = true;

        timing.rxPulseModeSize = 4;
        timing.rxPulseModeTable[0] = 50.0f;
        timing.rxPulseModeTable[1] = 50.0f;
        timing.rxPulseModeTable[2] = 80.0f;
        timing.rxPulseModeTable[3] = 80.0f;
        timing.pulseTableSize = 4;
        timing.pulseTable[0] = 2000;
        timing.pulseTable[1] = 2500;
        timing.pulseTable[2] = 3200;
        timing.pulseTable[3] = 4000;

        timing.patternMulSize = 8;

        timing.rxpMaxBeamCwPulseRatio = 2.5f;

        timing.selectTxSize = 1;
        timing.selectTxTable[0] = 0;
        timing.txPhaseTableSize = 3;
        timing.txPhaseTable[0] = 255;
        timing.txPhaseTable[1] = 128;
        timing.txPhaseTable[2] = 64;

        // 5. 创建主核心配置对象
        PipelineConfig config = new PipelineConfig();
        config.baseParams = basicConfig;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptiveConfig;
        config.hasAdaptiveParams = true;

        config.timingParams = timing;
        config.hasTimingParams = true;

        //调用 config.build(keyName) 构建 ScanPreset
        ScanPreset chain = config.build(keyName);

        ImageFrameProcessor processor = new ImageFrameProcessor();

        ModeTable builder = ModeTable.create(basicConfig.lineCount, basicConfig.lineSamples, 32);//linesPerPacket
        processor.mapBuilder = builder;

        ColorFlowFilter cpsConf = new ColorFlowFilter();
        cpsConf.mode = 2;//STREAM_AVERAGE
        cpsConf.averageWeight = 3;
        cpsConf.smoothing = 1;
        // Threshold enabled at 24 and bypassFilter true, the opposite of the other two profiles.
        cpsConf.setThreshold(true, 24);
        cpsConf.bypassFilter = true;

        processor.sessionInfo = ScanStageFactory.forOptions(cpsConf);
        processor.layoutCache = ResponseProcessor.of(cpsConf);

        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();

        processor.imageScaler = new Counter(0);

        chain.pipeline = processor;

        return chain;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public ScanPreset buildFullProfile(String keyName) {
        // Builds the single preset of transducer B. Beyond the other profiles it adds a harmonic
        // table, five transmit steps, a buffer block, per-mode layouts and a per-mode filter
        // aggregator, and it enables the compound setting of the built chain.
        PipelineConfig.BaseParams basicConfig = new PipelineConfig.BaseParams();
        basicConfig.rxApo = 100000;
        basicConfig.compoundAngle = 38.4f;
        // scanAngle is derived from 38.4 through AngleUtils.toAngle rather than written as a
        // literal.
        basicConfig.scanAngle = AngleUtils.toAngle(38.4f);
        basicConfig.phaseInversion = true;
        basicConfig.lineSamples = 128; // 设置扫描线条数。
        basicConfig.lineCount = 512; // 设置采集点数
        // Again sampleRate over depthIndexTable: 4e7/2 = 2e7, 4e7/4 = 1e7, 4e7/6 ≈ 6.667e6 and
        // 4e7/10 = 4e6; limits 20, 40, 60 and 100 over ten give those indexes.
        basicConfig.frequencies[0] = 2e7f;
        basicConfig.frequencies[1] = 1e7f;
        basicConfig.frequencies[2] = 6.6666665E06f;
        basicConfig.frequencies[3] = 4e6f;

        basicConfig.tableSizes[0] = 502;
        basicConfig.tableSizes[1] = 502;
        basicConfig.tableSizes[2] = 502;
        basicConfig.tableSizes[3] = 502;

        basicConfig.depthLimits[0] = 20;
        basicConfig.depthLimits[1] = 40;
        basicConfig.depthLimits[2] = 60;
        basicConfig.depthLimits[3] = 100;

        basicConfig.tables = new TableBuilder(5)
                .build();

        basicConfig.sampleRate = 4e7f;

        basicConfig.depthIndexTable[0] = 2;
        basicConfig.depthIndexTable[1] = 4;
        basicConfig.depthIndexTable[2] = 6;
        basicConfig.depthIndexTable[3] = 10;

        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        // tableSize is 0 here, while both other profiles set 1.
        adaptiveConfig.tableSize = 0;
        adaptiveConfig.ndgSenseSize = 1;

        adaptiveConfig.ndgSenseTable[0][0] = 6.0f;
        adaptiveConfig.ndgSenseTable[1][0] = 12.0f;
        adaptiveConfig.ndgSenseTable[2][0] = 20.0f;
        adaptiveConfig.ndgSenseTable[3][0] = 25.0f;

        adaptiveConfig.maxSenseLimitSize = 1;
        adaptiveConfig.maxSenseLimitTable[0][0] = 6.0f;
        adaptiveConfig.maxSenseLimitTable[1][0] = 12.0f;
        adaptiveConfig.maxSenseLimitTable[2][0] = 20.0f;
        adaptiveConfig.maxSenseLimitTable[3][0] = 25.0f;

        adaptiveConfig.dfisSize = 3;
        adaptiveConfig.dfisTable[0] = 0;
        adaptiveConfig.dfisTable[1] = 7;
        adaptiveConfig.dfisTable[2] = -7;

        adaptiveConfig.rxAperturePitchRatioMin = 7.5f;
        adaptiveConfig.rxAperturePitchRatioMax = 10.0f;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.txMode = 0;
        timing.txPulseModeTable[0] = 6.0f;
        timing.txPulseModeTable[1] = 12.0f;
        timing.txPulseModeTable[2] = 20.0f;
        timing.txPulseModeTable[3] = 25.0f;

        timing.txPulseModeSize = 4;
        timing.txPulseHalfwave = 10;
        timing.noTxmPrePost = 16;
        // Half the line count, 512 / 2 = 256, rather than the 204 that the other profiles compute.
        timing.bstartAddrTxpCbfdc = (basicConfig.lineCount)/2;
        timing.txlTableShift = 16;
        timing.cwDeadLength = 64;
        timing.fxtcTableSize = 4;

        timing.fxtcTable[0] = 1250;
        timing.fxtcTable[1] = 2000;
        timing.fxtcTable[2] = 3200;
        timing.fxtcTable[3] = 4000;

        timing.harmonicTableSize = 4;

        timing.harmonicTable[0] = 5.0f;
        timing.harmonicTable[1] = 5.0f;
        timing.harmonicTable[2] = 5.0f;
        timing.harmonicTable[3] = 4.4444447f;

        timing.maxFueltubeTrdz = 16;
        // Five transmit entries (0, 7, 12, -7, -12); selectTxTable below repeats the same five
        // values with its own size of 5.
        timing.txPulseTableSize = 5;
        timing.txPulseTable[0] = 0;
        timing.txPulseTable[1] = 7;
        timing.txPulseTable[2] = 12;
        timing.txPulseTable[3] = -7;
        timing.txPulseTable[4] = -12;

        timing.rxPulseModeSize = 4;
        timing.rxPulseModeTable[0] = 6.0f;
        timing.rxPulseModeTable[1] = 12.0f;
        timing.rxPulseModeTable[2] = 20.0f;
        timing.rxPulseModeTable[3] = 25.0f;
        // Eight pulse entries, where entries 4 to 7 each double entries 0 to 3: 1250 becomes 2500,
        // 2000 becomes 4000, 3200 becomes 6400 and 4000 becomes 8000.
        timing.pulseTableSize = 8;
        timing.pulseTable[0] = 1250;
        timing.pulseTable[1] = 2000;
        timing.pulseTable[2] = 3200;
        timing.pulseTable[3] = 4000;
        timing.pulseTable[4] = 2500;
        timing.pulseTable[5] = 4000;
        timing.pulseTable[6] = 6400;
        timing.pulseTable[7] = 8000;

        timing.patternMulSize = 8;
        timing.linesPerPatternMap = 4;

        timing.rxpMaxBeamCwPulseRatio = 6.6666665f;

        timing.patternRatioTable[0] = 5.0f;
        timing.patternRatioTable[1] = 5.0f;
        timing.patternRatioTable[2] = 5.0f;
        timing.patternRatioTable[3] = 4.4444447f;

        timing.selectTxSize = 5;
        timing.selectTxTable[0] = 0;
        timing.selectTxTable[1] = 7;
        timing.selectTxTable[2] = 12;
        timing.selectTxTable[3] = -7;
        timing.selectTxTable[4] = -12;

        timing.txPhaseTableSize = 3;
        timing.txPhaseTable[0] = 255;
        timing.txPhaseTable[1] = 128;
        timing.txPhaseTable[2] = 64;

        timing.distAttnEnabled = true;
        timing.distAttnLoadEnabled = true;

        // Stored as sampleParams. Its lineSamples of 256 also builds the B and BM filter and
        // matches the 256 given to MODE_B and MODE_BM in the mode table.
        PipelineConfig.BufferParams vm1 = new PipelineConfig.BufferParams();
        vm1.lineSamples = 256;
        vm1.bModeOffsetLines = 32;
        vm1.cfmBeamPerLine = 128;
        vm1.ipmBeamPerLine = 128;
        vm1.ipmOffsetLines = 32;

        // 5. 创建主核心配置对象
        PipelineConfig config = new PipelineConfig();
        config.baseParams = basicConfig;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptiveConfig;
        config.hasAdaptiveParams = true;

        config.timingParams = timing;
        config.hasTimingParams = true;

        config.sampleParams = vm1;
        config.hasSampleParams = true;

        //调用 config.build(keyName) 构建 ScanPreset
        ScanPreset chain = config.build(keyName);

        // Looks up the COMPOUND node in the built chain. When it is missing or has no next node
        // the step is skipped, and a next node of another type would throw ClassCastException at
        // the cast.
        ResultNode chainNode = chain.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());

        if (null != chainNode && chainNode.getNext() != null) {
            ((ImagingSettings.CompoundSetting)chainNode.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor processor = new ImageFrameProcessor();

        // Per-mode layout: B and BM get 256 samples with last argument 0, while BC, BP and BD use
        // lineSamples 128 with 32.
        ModeTable builder = new ModeTable();
        builder.put(DeviceBase.ImageMode.MODE_B.toString(), basicConfig.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BM.toString(), basicConfig.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BC.toString(), basicConfig.lineCount, basicConfig.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BP.toString(), basicConfig.lineCount, basicConfig.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BD.toString(), basicConfig.lineCount, basicConfig.lineSamples, 32);
        processor.mapBuilder = builder;

        ColorFlowFilter cpsConf = new ColorFlowFilter();
        cpsConf.mode = 2;//STREAM_AVERAGE
        cpsConf.averageWeight = 2;
        cpsConf.setThreshold(false, -1);
        cpsConf.bypassFilter = false;

        processor.sessionInfo = ScanStageFactory.forOptions(cpsConf);
        processor.layoutCache = ResponseProcessor.of(cpsConf);

        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();

        processor.imageScaler = new Counter(1);


        // setDefault gets the filter built with lineSamples 128. put registers one shared
        // instance, built with vm1's 256 samples, under both MODE_B and MODE_BM.
        Aggregator nteT = new Aggregator();

        float[] compoundAngles = new float[4];
        // Each entry is 770000 over the matching frequency: 770000/2e7 = 0.0385, /1e7 = 0.077,
        // /6.667e6 ≈ 0.1155, /4e6 = 0.1925. The frequencies must be set before this loop.
        for (int i = 0; i < compoundAngles.length; ++i) {
            compoundAngles[i] = (float)(770000.0/basicConfig.frequencies[i]);
        }

        MultiChannelFilter nte = new MultiChannelFilter(
            basicConfig.lineSamples, basicConfig.lineCount,
            basicConfig.rxApo,
            basicConfig.scanAngle,
            7.0f,
            compoundAngles,
            1.0f
            );
        nteT.setDefault(nte);

        MultiChannelFilter ntRate = new MultiChannelFilter(
            vm1.lineSamples, basicConfig.lineCount,
            basicConfig.rxApo,
            basicConfig.scanAngle,
            7.0f,
            compoundAngles,
            1.0f
            );
        nteT.put(ntRate, DeviceBase.ImageMode.MODE_B.toString());
        nteT.put(ntRate, DeviceBase.ImageMode.MODE_BM.toString());

        processor.compoundSteer = nteT;

        chain.pipeline = processor;

        return chain;
    }

    // 根据传入的 keyName 动态创建双预设配置
    public Probe createDualConfig(String keyName) {

        // Preset keys append the DEFAULT and BUILD_IN_PA names to keyName, so both stay under the
        // transducer key.
        String keyFast = keyName + "." + ScanPreset.Preset.DEFAULT.toString();
        String keyStandard = keyName + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        // 1. 构建两个独立的扫描配置 (Preset)
        ScanPreset presetFast = buildFastProfile(keyFast);
        ScanPreset presetStandard = buildStandardProfile(keyStandard);

        SettingGroup groupFast = presetFast.chain;      // 注意：这里是 chain
        SettingGroup groupStandard = presetStandard.chain; // 注意：这里是 chain

        // 2. 准备组合数据
        List<ScanPreset> children = new ArrayList<>();
        children.add(presetFast);
        children.add(presetStandard);

        // xiaEnabled is fixed false. The first BuildInPaProperty argument is true here and false
        // in createSingleConfig.
        boolean xiaEnabled = false;

        // 3. 组装容器节点
        ResultNode list = new Properties.BuildInPaProperty(true, xiaEnabled, children, false);

        // 4. 添加路由节点
        ChannelFilter router = new ChannelFilter();


        // Each preset's chain is bound under the mode name the router switches on; the same
        // presets also go to Probe in fast-then-standard order.
        router.bind(groupFast, ChannelFilter.ApplierMode.DEFAULT.toString());      // 路由到快速配置
        router.bind(groupStandard, ChannelFilter.ApplierMode.BUILD_IN_PA.toString()); // 路由到开下行配置

        // 5. 组装最终链
        list.addChild(router);
        SettingGroup rootChain = SettingGroup.of(list);

        // 6. 最终使用 new 关键字创建对象
        return new Probe(keyName, rootChain, presetFast, presetStandard);
    }

    // 根据传入的 keyName 动态创建单预设配置
    public Probe createSingleConfig(String keyName ) {
        // 1. 构建扫描配置 (Preset)
        ScanPreset presetFast = buildFullProfile(keyName+ "."+ ScanPreset.Preset.DEFAULT);
        // The key is keyName plus ".DEFAULT" through implicit toString, the same form
        // createDualConfig builds for its fast preset.
        SettingGroup groupFast = presetFast.chain;      // 注意：这里是 chain

        // 2. 准备组合数据
        List<ScanPreset> children = new ArrayList<>();
        children.add(presetFast);

        boolean xiaEnabled = false;

        // 3. 组装容器节点
        ResultNode list = new Properties.BuildInPaProperty(false, xiaEnabled, children, false);

        // 4. 添加路由节点
        ChannelFilter router = new ChannelFilter();


        // With one child only the DEFAULT route exists; no BUILD_IN_PA route is bound for this
        // transducer.
        router.bind(groupFast, ChannelFilter.ApplierMode.DEFAULT.toString());      // 路由到快速配置

        // 5. 组装最终链
        list.addChild(router);
        SettingGroup rootChain = SettingGroup.of(list);

        // 6. 最终使用 new 关键字创建对象
        return new Probe(keyName, rootChain, presetFast);
    }

}
