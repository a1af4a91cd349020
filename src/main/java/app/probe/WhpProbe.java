/*
 * Builds a one-beam probe description with fixed values. The constructor derives names from the
 * model string and builds the beam with its single DEFAULT scan preset. Only after that does it
 * build the setting tree, because buildPipeline reads the probe list. buildScanSetup fills four
 * parameter groups with constants, builds the preset and attaches an ImageFrameProcessor whose
 * mode table, colour filter, codec, sink and steering filters are all set here. createSession
 * gives the session a store over a fresh tree, a channel config using SteerGainCurve and this
 * probe as its state.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Probe description for the WHP models: builds the setting tree, the scan
 * preset with its processing pipeline and the session.
 */
public class WhpProbe extends ProbeBase {

    /**
     * The model must contain a space followed by at least two characters. With no space, indexOf
     * gives -1, so variant is the first character and the display name uses substring(2). The
     * model field is fixed whatever the input, while name keeps the full string.
     */
    public WhpProbe(String model) {
        int dashPos = model.indexOf(" ");
        // Worked case: for "wx a-7b" the space is at 2, the variant is 'a' and substring(5) is
        // "7b", giving "WHP7B".
        this.displayName = ("WHP" + model.substring(dashPos + 3)).toUpperCase();
        this.model = "SL-7C";
        this.variant = model.charAt(dashPos + 1);
        this.name = model;
        ProbeBase.ProbeType wifiType = ProbeBase.ProbeType.PROBE_WIFI;
        // The key format is <wifi type>.<getTypeName()>.<TRANS_DEFAULT>. buildBeamSet appends the
        // DEFAULT preset name to form the scan preset key.
        String key = wifiType.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();
        // The beam must exist before buildPipeline runs, since that method hands probes to
        // TRANSDUCER and binds against probes.get(0).
        Probe buildInPa = buildBeamSet(key);
        this.probes = new ArrayList<Probe>();
        this.probes.add(buildInPa);
        this.settings = buildPipeline();
    }


    /**
     * Each call creates new nodes: TRANSDUCER over the probe list with a TransportConfig bound to
     * beam 0's settings under TRANS_DEFAULT, a LIVE property, and a Wi-Fi module config for BM23
     * with an address resolved from name.
     */
    @Override
    public SettingGroup buildPipeline() {
        Properties.TransducerProperty transNoProperty = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        transNoProperty.addChild(transportConfig);
        transportConfig.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);

        SettingGroup root = SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                liveProperty,
                transNoProperty);
        return root;
    }

    @Override
    public DefaultSensor createSession(Source platform) {
        ProbeSession session = new ProbeSession(platform);
        // The store gets its own tree from a second buildPipeline call, distinct from the one the
        // constructor kept in settings.
        session.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig sessionConfig = BuilderFactoryB.create();
        sessionConfig.gainCurve = new SteerGainCurve();
        session.setChannel(sessionConfig);
        // Setting state makes ProbeSession.getProbe return this probe; it is done last, after the
        // store and channel are in place.
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * The preset key is probeKey plus "." and the DEFAULT name. The BUILD_IN_PA property lists
     * only this one preset, and a ChannelFilter bound to the preset's chain in DEFAULT mode hangs
     * under it as a child.
     */
    public Probe buildBeamSet(String probeKey) {
        String scanPresetKey = probeKey + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset scanSetup = buildScanSetup(scanPresetKey);
        SettingGroup ots = scanSetup.chain;

        List<ScanPreset> scanSetups = new ArrayList<ScanPreset>();
        scanSetups.add(scanSetup);
        ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, scanSetups, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(ots, ChannelFilter.ApplierMode.DEFAULT.toString());
        buildInPaProperty.addChild(channelFilter);

        SettingGroup paTree = SettingGroup.of(
                buildInPaProperty);
        return new Probe(probeKey, paTree, scanSetup);
    }

    /**
     * Fills the base, adaptive, timing and buffer groups, sets the has-flag of each and builds the
     * preset. It then turns on COMPOUND and attaches the processing chain.
     */
    public ScanPreset buildScanSetup(String scanPresetKey) {
        PipelineConfig.BaseParams baseConfig = new PipelineConfig.BaseParams();
        baseConfig.rate = 100000.0f;
        baseConfig.angle = AngleUtils.toAngle(25.6f);
        baseConfig.enabled = true;
        baseConfig.span = 25.6f;
        baseConfig.lineSamples = 128;
        baseConfig.lineCount = 512;
        // The four frequencies equal clockRate divided by the matching divider: 4.0E7 / 2 = 2.0E7,
        // / 3 = 1.3333333E7, / 4 = 1.0E7 and / 6 = 6.6666665E6. Changing a divider or the clock
        // without the matching frequency breaks that match.
        baseConfig.frequencies[0] = 20000000.0f;
        baseConfig.frequencies[1] = 1.3333333E7f;
        baseConfig.frequencies[2] = 1.0E7f;
        baseConfig.frequencies[3] = 6.6666665E6f;
        baseConfig.tableSizes[0] = 502;
        baseConfig.tableSizes[1] = 502;
        baseConfig.tableSizes[2] = 502;
        baseConfig.tableSizes[3] = 502;
        baseConfig.depthLimits[0] = 20.0f;
        baseConfig.depthLimits[1] = 30.0f;
        baseConfig.depthLimits[2] = 40.0f;
        baseConfig.depthLimits[3] = 60.0f;
        baseConfig.clockRate = 4.0E7f;
        baseConfig.dividers[0] = 2;
        baseConfig.dividers[1] = 3;
        baseConfig.dividers[2] = 4;
        baseConfig.dividers[3] = 6;
        baseConfig.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptiveConfig = new PipelineConfig.AdaptiveParams();
        adaptiveConfig.offset = 0;
        adaptiveConfig.firstCount = 2;
        // Each slot holds a low and high pair. The first and second tables differ only in the last
        // upper bound, 30 versus 25.
        adaptiveConfig.firstRanges[0][0] = 6.0f;
        adaptiveConfig.firstRanges[0][1] = 12.0f;
        adaptiveConfig.firstRanges[1][0] = 9.0f;
        adaptiveConfig.firstRanges[1][1] = 15.0f;
        adaptiveConfig.firstRanges[2][0] = 12.0f;
        adaptiveConfig.firstRanges[2][1] = 20.0f;
        adaptiveConfig.firstRanges[3][0] = 15.0f;
        adaptiveConfig.firstRanges[3][1] = 30.0f;
        adaptiveConfig.secondCount = 2;
        adaptiveConfig.secondRanges[0][0] = 6.0f;
        adaptiveConfig.secondRanges[0][1] = 12.0f;
        adaptiveConfig.secondRanges[1][0] = 9.0f;
        adaptiveConfig.secondRanges[1][1] = 15.0f;
        adaptiveConfig.secondRanges[2][0] = 12.0f;
        adaptiveConfig.secondRanges[2][1] = 20.0f;
        adaptiveConfig.secondRanges[3][0] = 15.0f;
        adaptiveConfig.secondRanges[3][1] = 25.0f;
        adaptiveConfig.minValue = 10.0f;
        adaptiveConfig.maxValue = 13.2f;
        // angleCount matches the three angles set below, 0, 7 and -7.
        adaptiveConfig.angleCount = 3;
        adaptiveConfig.angles[0] = 0;
        adaptiveConfig.angles[1] = 7;
        adaptiveConfig.angles[2] = -7;
        PipelineConfig.TimingParams timingConfig = new PipelineConfig.TimingParams();
        timingConfig.offset = 0;
        timingConfig.rangeCount = 4;
        timingConfig.ranges[0] = 6.0f;
        timingConfig.ranges[1] = 12.0f;
        timingConfig.ranges[2] = 20.0f;
        timingConfig.ranges[3] = 30.0f;
        timingConfig.gateSize = 10;
        timingConfig.packetSize = 16;
        // Derived from the base group: 512 lines / 2 = 256 samples.
        timingConfig.samples = baseConfig.lineCount / 2;
        timingConfig.ensemble = 16;
        timingConfig.lines = 64;
        // prfCount matches the eight entries below; they are not in ascending order, so their
        // order is kept exactly as written.
        timingConfig.prfCount = 8;
        timingConfig.prfs[0] = 1250;
        timingConfig.prfs[1] = 1600;
        timingConfig.prfs[2] = 3200;
        timingConfig.prfs[3] = 4000;
        timingConfig.prfs[4] = 2500;
        timingConfig.prfs[5] = 3200;
        timingConfig.prfs[6] = 4000;
        timingConfig.prfs[7] = 6400;
        timingConfig.prfScale = 6.6666667f;
        timingConfig.stepCount = 16;
        // steerCount matches the five angles below, symmetric around 0; the pulsed-wave steering
        // set repeats the same five.
        timingConfig.steerCount = 5;
        timingConfig.steerAngles[0] = 0;
        timingConfig.steerAngles[1] = 7;
        timingConfig.steerAngles[2] = 12;
        timingConfig.steerAngles[3] = -7;
        timingConfig.steerAngles[4] = -12;
        timingConfig.pwRangeCount = 4;
        timingConfig.pwRanges[0] = 6.0f;
        timingConfig.pwRanges[1] = 12.0f;
        timingConfig.pwRanges[2] = 20.0f;
        timingConfig.pwRanges[3] = 30.0f;
        timingConfig.pwPrfCount = 8;
        timingConfig.pwPrfs[0] = 1250;
        timingConfig.pwPrfs[1] = 2000;
        timingConfig.pwPrfs[2] = 3200;
        timingConfig.pwPrfs[3] = 4000;
        timingConfig.pwPrfs[4] = 2500;
        timingConfig.pwPrfs[5] = 4000;
        timingConfig.pwPrfs[6] = 6400;
        timingConfig.pwPrfs[7] = 8000;
        timingConfig.pwGateSize = 8;
        timingConfig.pwPrfScale = 6.6666667f;
        // pwScaleCount matches the four scales below, of which only the last differs.
        timingConfig.pwScaleCount = 4;
        timingConfig.pwScales[0] = 8.0f;
        timingConfig.pwScales[1] = 8.0f;
        timingConfig.pwScales[2] = 8.0f;
        timingConfig.pwScales[3] = 6.6666667f;
        timingConfig.pwSteerCount = 5;
        timingConfig.pwSteerAngles[0] = 0;
        timingConfig.pwSteerAngles[1] = 7;
        timingConfig.pwSteerAngles[2] = 12;
        timingConfig.pwSteerAngles[3] = -7;
        timingConfig.pwSteerAngles[4] = -12;
        // levelCount matches the three levels below, each half of the one before from 128 down.
        timingConfig.levelCount = 3;
        timingConfig.levels[0] = 255;
        timingConfig.levels[1] = 128;
        timingConfig.levels[2] = 64;
        timingConfig.colorEnabled = true;
        timingConfig.powerEnabled = true;
        PipelineConfig.BufferParams bufferConfig = new PipelineConfig.BufferParams();
        // 256 is twice the base lineSamples of 128; the compound steering filter below takes this
        // value, while the main filter takes the base one.
        bufferConfig.lineSamples = 256;
        bufferConfig.samples = 128;
        bufferConfig.gates = 32;
        bufferConfig.pwSamples = 128;
        bufferConfig.pwGates = 32;

        PipelineConfig pipelineConfig = new PipelineConfig();
        pipelineConfig.baseParams = baseConfig;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveConfig;
        pipelineConfig.hasAdaptiveParams = true;
        pipelineConfig.timingParams = timingConfig;
        pipelineConfig.hasTimingParams = true;
        pipelineConfig.sampleParams = bufferConfig;
        pipelineConfig.hasSampleParams = true;
        ScanPreset scanSetup = pipelineConfig.build(scanPresetKey);
        // Compounding is enabled through the node that follows the raw COMPOUND entry. A missing
        // entry or a missing next node leaves it as built.
        ResultNode rawCompound = scanSetup.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (rawCompound != null && rawCompound.getNext() != null) {
            ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) rawCompound.getNext();
            compound.setEnabled2(true);
        }
        ImageFrameProcessor dspChain = new ImageFrameProcessor();
        ModeTable modeTable = new ModeTable();
        // B and BM rows use 256 samples and 0 as the last argument; BC, BP and BD use the base 128
        // samples and 32.
        modeTable.put(DeviceBase.ImageMode.MODE_B.toString(), baseConfig.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BM.toString(), baseConfig.lineCount, 256, 0);
        modeTable.put(DeviceBase.ImageMode.MODE_BC.toString(), baseConfig.lineCount, baseConfig.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BP.toString(), baseConfig.lineCount, baseConfig.lineSamples, 32);
        modeTable.put(DeviceBase.ImageMode.MODE_BD.toString(), baseConfig.lineCount, baseConfig.lineSamples, 32);
        dspChain.mapBuilder = modeTable;

        // One colour filter is configured here and shared by the session info and the layout cache
        // below.
        ColorFlowFilter colorImage = new ColorFlowFilter();
        colorImage.mode = 2;
        colorImage.averageWeight = 2;
        colorImage.setThreshold(false, -1);
        colorImage.bypassFilter = false;
        dspChain.sessionInfo = ScanStageFactory.forOptions(colorImage);
        dspChain.layoutCache = ResponseProcessor.of(colorImage);
        dspChain.rendererState = new SectorCodec();
        dspChain.outputSink = new ParamPacketBuilder();
        dspChain.imageScaler = new Counter(1);

        Aggregator compoundSteer = new Aggregator();
        float[] elementCoords = new float[4];
        // Worked values: 770000 / 2.0E7 = 0.0385 and 770000 / 1.0E7 = 0.077, so the coordinates
        // grow as the frequency falls.
        for (int i = 0; i < 4; i++) {
            elementCoords[i] = (float) (770000.0 / baseConfig.frequencies[i]);
        }
        // The two filters share rate, angle, coordinates and the constant arguments. They differ
        // only in samples per line: 128 for the main filter and 256 for the compound filter.
        MultiChannelFilter mainSteer = new MultiChannelFilter(
                baseConfig.lineSamples, baseConfig.lineCount,
                baseConfig.rate,
                baseConfig.angle,
                7.0f, elementCoords, 0.5f);
        MultiChannelFilter compoundSteerFilter = new MultiChannelFilter(
                bufferConfig.lineSamples, baseConfig.lineCount,
                baseConfig.rate,
                baseConfig.angle,
                7.0f, elementCoords, 0.5f);
        // mainSteer is registered through setDefault, and the 256-sample filter is put under B and
        // BM.
        compoundSteer.setDefault(mainSteer);
        compoundSteer.put(compoundSteerFilter, DeviceBase.ImageMode.MODE_B.toString());
        compoundSteer.put(compoundSteerFilter, DeviceBase.ImageMode.MODE_BM.toString());
        dspChain.compoundSteer = compoundSteer;
        // The pipeline is attached last; ProbeSession.getBytes later casts it back to
        // ImageFrameProcessor.
        scanSetup.pipeline = dspChain;
        return scanSetup;
    }


    /** Returns 7 for code 144, -7 for code 160 and 0 otherwise. */
    public static class SteerGainCurve implements GainCurve {
        /**
         * The first argument is ignored; only t selects the result.
         */
        @Override
        public float gainAt(int i, int t) {
            if (t == 144) {
                return 7.0f;
            }
            if (t == 160) {
                return -7.0f;
            }
            return 0.0f;
        }
    }



}
