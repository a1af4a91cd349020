/*
 * Builds the settings of a device with two probe routes. The constructor parses the device string
 * into identity fields and builds one Probe per route. Each route wraps ScanPreset objects that
 * the three profile builders make by filling parameter blocks field by field, passing them to
 * PipelineConfig.build and then attaching an ImageFrameProcessor. buildPipeline links the routes'
 * setting groups through a TransportConfig, and createSession wraps a freshly built pipeline in a
 * session that uses ToneOffsetCurve as its gain curve. The shared probes list must be filled, with
 * the TRANS_A route first, before buildPipeline or createSession runs.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Wi-Fi probe with two transducer probes: TRANS_A combines a default and a
 * built-in PA preset, TRANS_B holds a single compound preset.
 */
public class WifiProbeDevice2 extends ProbeBase {
    /**
     * Parses deviceAn into identity fields, then builds both probes and the settings that switches
     * between them.
     */
    public WifiProbeDevice2(String deviceAn) {
        int i = deviceAn.indexOf(" ");
        // The serial skips two characters after the first space, and variant is the first
        // character after that space. For "xx Q-12", i = 2, variant = 'Q' and the serial is
        // "UXH12". With no space, i is -1, so parsing starts at index 0. A string too short for
        // these offsets throws StringIndexOutOfBoundsException.
        displayName = ("UXH" + deviceAn.substring(i + 3)).toUpperCase();
        // model is fixed, while variant is a single char taken from deviceAn and name keeps the
        // whole unparsed string, which buildPipeline later passes to resolveAddress.
        model = "UX-8H";
        variant = deviceAn.charAt(i + 1);
        name = deviceAn;

        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Each key joins the probe type, getTypeName() and a transport mode with dots. It becomes
        // the route's probe id and the prefix of every preset id built under it.
        String keyDual = probeType.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String keyBuild = probeType.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        // Building a route builds all of its presets at once, so each call here runs the full
        // profile builders and PipelineConfig.build.
        Probe probeDual = buildCombinedRoute(keyDual);
        Probe probeBuild = buildDefaultRoute(keyBuild);
        // probes must be filled before buildPipeline runs, because buildPipeline reads
        // probes.get(0) and probes.get(1). Index 0 must stay the TRANS_A route and index 1 the
        // TRANS_B route.
        probes = new ArrayList<>();
        probes.add(probeDual);
        probes.add(probeBuild);

        // settings is assigned last because buildPipeline reads both entries of probes.
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // Builds a new tree on each call. It holds a module config tagged from name, the
        // live properties, and a transducer root whose TransportConfig maps TRANS_A to route 0 and
        // TRANS_B to route 1.
        ResultNode rootNode = new Properties.TransducerProperty(false, true, probes, 0);

        // Switch between the two transducer probes
        TransportConfig transportConfig = new TransportConfig();
        // The TransportConfig hangs under the transducer root, so the routes bound to it below
        // become part of the tree that the method returns.
        rootNode.addChild(transportConfig);
        // These are the setting groups held by each Probe, not copies, so every tree built by this
        // method shares them.
        SettingGroup chainA = probes.get(0).settings;
        SettingGroup chainB = probes.get(1).settings;
        transportConfig.bind(chainA, TransportConfig.TransportMode.TRANS_A.toString());
        transportConfig.bind(chainB, TransportConfig.TransportMode.TRANS_B.toString());

        //Live Probe properties
        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);

        // The returned group holds three parts in this order: the module config with its resolved
        // address, the live property and the transducer root.
        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                liveProperty, rootNode);
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession session = new ProbeSession(source);
        // Each session gets a freshly built settings tree, but the route groups it attaches are
        // the same objects held in probes.
        session.setStore(SessionFactory.create(buildPipeline()));
        // The channel parameters come from BuilderFactoryB, but their gainCurve is replaced by
        // ToneOffsetCurve before the session receives them.
        SessionConfig chParams = BuilderFactoryB.create();
        chParams.gainCurve =  new ToneOffsetCurve();
        session.setChannel(chParams);
        // Setting state to this gives the session a reference back to this device object.
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new DefaultContext; nothing is cached on the device.
        return new DefaultContext();
    }

    /**
     * Builds the DEFAULT preset of the TRANS_A route. For example, windowLength is 512 * 2 / 5 =
     * 1024 / 5 = 204 in integer division, aperture is 96 / 2 = 48 and groupSize is 1 << 4 = 16.
     */
    public ScanPreset buildProbeProfileA(String depId) {
        //Key parameters
        PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
        b.radius = 60f;
        b.angle = 0.78365284f;
        b.compound = false;
        b.lineSamples = 96;
        b.lineCount = 512;
        // frequencies, tableSizes, depthLimits and depthSteps are parallel four-entry arrays
        // filled index by index. Here frequencies[0] is 4400000 / 0.99 ≈ 4444444 and
        // frequencies[2] is 1.25e6 * 4 / 3 ≈ 1666667.
        b.frequencies[0] = 4400000.0f / 0.99f;
        b.frequencies[1] = 2.5e6f;
        b.frequencies[2] = 1.25e6f*4/3;
        b.frequencies[3] = 1.2903226e6f;
        b.tableSizes[0] = 256*2;
        b.tableSizes[1] = 256*2;
        b.tableSizes[2] = 256*2;
        b.tableSizes[3] = 256*2;
        // In all three builders, each depthSteps entry equals its depthLimits entry divided by ten
        // and rounded up. For example, 305 gives 31.
        b.depthLimits[0] = 90;
        b.depthLimits[1] = 160;
        b.depthLimits[2] = 240;
        b.depthLimits[3] = 305;
        b.tables = new TableBuilder(5).build();
        b.sampleRate = 40000000f;
        b.depthSteps[0] = 9;
        b.depthSteps[1] = 16;
        b.depthSteps[2] = 24;
        b.depthSteps[3] = 31;

        //Adaptive
        PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
        a.mode = 1;
        a.primaryCount = 1;
        // With primaryCount and secondaryCount at 1, only column 0 of each four-row level table is
        // filled, one value per depth row.
        a.primaryLevels[0][0] = 40;
        a.primaryLevels[1][0] = 60;
        a.primaryLevels[2][0] = 80;
        a.primaryLevels[3][0] = 100;
        a.secondaryCount = 1;
        a.secondaryLevels[0][0] = 40;
        a.secondaryLevels[1][0] = 60;
        a.secondaryLevels[2][0] = 80;
        a.secondaryLevels[3][0] = 100;
        a.minScale = 3.2f;
        a.maxScale = 4.0f;
        a.angleCount = 1;
        a.angles[0] = 0;

        //Settings
        PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
        t.mode = 1;
        // Each count field in this block equals the number of entries filled for it, for example
        // gainCount 4 for gains[0..3].
        t.gainCount = 4;
        t.gains[0] = 20;
        t.gains[1] = 60;
        t.gains[2] = 80;
        t.gains[3] = 100;
        t.gainStep = 20;

        t.groupSize = 1 << 4;
        t.windowLength = b.lineCount * 2 / 5;
        t.stepSize = 16;
        t.aperture = 96 / 2;
        t.frequencyCount = 4;
        t.frequencies[0] = 1250;
        t.frequencies[1] = 1600;
        t.frequencies[2] = 2500;
        t.frequencies[3] = 3200;
        t.frequencyScale = 2.5f;
        t.filterLength = 16;
        t.angleCount = 1;
        t.angles[0] = 0;
        t.primaryEnabled = true;
        t.compoundEnabled = false;

        t.secondGainCount = 4;
        t.secondGains[0] = 20;
        t.secondGains[1] = 40;
        t.secondGains[2] = 80;
        t.secondGains[3] = 100;
        t.secondFrequencyCount = 4;
        t.secondFrequencies[0] = 1250;
        t.secondFrequencies[1] = 1600;
        t.secondFrequencies[2] = 2000;
        t.secondFrequencies[3] = 2500;
        t.coefficientCount = 8;
        t.secondFrequencyScale = 2.5f;
        t.secondAngleCount = 1;
        t.secondAngles[0] = 0;
        t.levelCount = 3;
        t.levels[0] = 255;
        t.levels[1] = 128;
        t.levels[2] = 64;

        PipelineConfig profile = new PipelineConfig();
        profile.baseParams = b;
        profile.hasBaseParams = true;
        profile.adaptiveParams = a;
        profile.hasAdaptiveParams = true;
        // joinDoppler reads t's own fields, so it runs only after they are all set, and before
        // profile.build.
        joinDoppler(t);
        profile.timingParams = t;
        profile.hasTimingParams = true;
        // The preset is created from the three blocks first; the image pipeline is attached to it
        // afterwards.
        ScanPreset result = profile.build(depId);

        ImageFrameProcessor modePr = new ImageFrameProcessor();
        // The mode table is sized from this preset's lines and samples, here 512 by 96.
        modePr.mapBuilder = ModeTable.create(b.lineCount, b.lineSamples, 32);

        ColorFlowFilter conf = new ColorFlowFilter();
        conf.mode = 2;
        conf.averageWeight = 2;
        // The threshold is switched off twice, once through setThreshold with -1 and once through
        // the field.
        conf.setThreshold(false, -1);
        conf.thresholdEnabled = false;
        modePr.sessionInfo = ScanStageFactory.forOptions(conf);
        modePr.layoutCache = ResponseProcessor.of(conf);
        modePr.rendererState = new SectorCodec();
        modePr.outputSink = new ParamPacketBuilder();
        // This builder passes 1 to Counter, while the other two builders pass 0.
        modePr.imageScaler = new Counter(1);
        result.pipeline = modePr;

        return result;
    }

    /**
     * Builds the BUILD_IN_PA preset of the TRANS_A route. It follows the same steps as
     * buildProbeProfileA, but with radius 0, a wider angle, 128 samples per line and depth limits
     * that end at 200. Its filter also turns on smoothing and a threshold of 48.
     */
    public ScanPreset buildProbeProfileB(String depId) {
        //Key parameters
        PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
        b.radius = 0.0f;
        b.angle = 1.3962634f;
        b.compound = false;
        b.lineSamples = 128;
        b.lineCount = 512;
        b.frequencies[0] = 4400000.0f / 0.99f;
        b.frequencies[1] = 3.3333332e6f;
        b.frequencies[2] = 2.5e6f;
        b.frequencies[3] = 2e6f;
        b.tableSizes[0] = 256*2;
        b.tableSizes[1] = 256*2;
        b.tableSizes[2] = 256*2;
        b.tableSizes[3] = 256*2;
        b.depthLimits[0] = 90;
        b.depthLimits[1] = 120;
        b.depthLimits[2] = 160;
        b.depthLimits[3] = 200;
        b.tables = new TableBuilder(5).build();
        b.sampleRate = 40000000f;
        b.depthSteps[0] = 9;
        b.depthSteps[1] = 12;
        b.depthSteps[2] = 16;
        b.depthSteps[3] = 20;

        //Adaptive Params
        PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
        a.mode = 1;
        a.primaryCount = 1;
        a.primaryLevels[0][0] = 50;
        a.primaryLevels[1][0] = 50;
        a.primaryLevels[2][0] = 80;
        a.primaryLevels[3][0] = 80;
        a.secondaryCount = 1;
        a.secondaryLevels[0][0] = 50;
        a.secondaryLevels[1][0] = 50;
        a.secondaryLevels[2][0] = 80;
        a.secondaryLevels[3][0] = 80;
        a.minScale = 3.6f;
        a.maxScale = 4.0f;
        a.angleCount = 1;
        a.angles[0] = 0;

        //Settings
        PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
        t.mode = 1;
        t.gainCount = 4;
        t.gains[0] = 50;
        t.gains[1] = 50;
        t.gains[2] = 80;
        t.gains[3] = 80;

        t.gainStep = 20;

        t.groupSize = 1 << 4;
        // As in profile A, 512 * 2 / 5 truncates to 204.
        t.windowLength = b.lineCount*2/5;
        t.stepSize = 16;
        t.aperture = 96/2;
        t.frequencyCount = 4;
        t.frequencies[0] = 2000 ;
        t.frequencies[1] = 2500 ;
        t.frequencies[2] = 4000 ;
        t.frequencies[3] = 5000 ;
        t.frequencyScale = 2.5f;
        t.filterLength = 16;
        t.angleCount = 1;
        t.angles[0] = 0;
        t.primaryEnabled = true;
        t.compoundEnabled = false;

        t.secondGainCount = 4;
        t.secondGains[0] = 50;
        t.secondGains[1] = 50;
        t.secondGains[2] = 80;
        t.secondGains[3] = 80;
        t.secondFrequencyCount = 4;
        t.secondFrequencies[0] = 2000;
        t.secondFrequencies[1] = 2500;
        t.secondFrequencies[2] = 3200;
        t.coefficientCount = 8;
        t.secondFrequencyScale = 2.5f;
        t.secondAngleCount = 1;
        t.secondAngles[0] = 0;
        t.levelCount = 3;
        t.levels[0] = 255;
        t.levels[1] = 128;
        t.levels[2] = 64;
        // This slot is filled after the levels, but still before joinDoppler on the next block, so
        // all four second frequencies are in place when they are read.
        t.secondFrequencies[3] = 4000;

        PipelineConfig profile = new PipelineConfig();
        profile.baseParams = b;
        profile.hasBaseParams = true;
        profile.adaptiveParams = a;
        profile.hasAdaptiveParams = true;
        joinDoppler(t);
        profile.timingParams = t;
        profile.hasTimingParams = true;
        ScanPreset result = profile.build(depId);

        ImageFrameProcessor modePr = new ImageFrameProcessor();
        modePr.mapBuilder = ModeTable.create(b.lineCount, b.lineSamples, 32);

        ColorFlowFilter conf = new ColorFlowFilter();
        conf.mode = 2;
        conf.averageWeight = 3;
        conf.smoothing = 1;
        conf.setThreshold(true, 48);
        conf.thresholdEnabled = true;
        modePr.sessionInfo = ScanStageFactory.forOptions(conf);
        modePr.layoutCache = ResponseProcessor.of(conf);
        modePr.rendererState = new SectorCodec();
        modePr.outputSink = new ParamPacketBuilder();
        modePr.imageScaler = new Counter(0);
        result.pipeline = modePr;

        return result;
    }

    /**
     * Builds the single preset of the TRANS_B route. It is the only builder that sets compound to
     * true, uses a large radius with an angle derived from 31.68 through AngleUtils, and adds a
     * compound-steering stage to its pipeline.
     */
    public ScanPreset buildCompoundProfile(String depId) {
        //Key parameters
        PipelineConfig.BaseParams b = new PipelineConfig.BaseParams();
        b.radius = 100000.0f;
        b.angle = AngleUtils.toAngle(31.68f);
        b.compound = true;
        // compoundAngle keeps the raw 31.68 given to toAngle on the angle line above.
        b.compoundAngle = 31.68f;
        b.lineSamples = 192;
        b.lineCount = 512;
        b.frequencies[0] = 20e6f;
        b.frequencies[1] = 10e6f;
        b.frequencies[2] = 20e6f/3;
        b.frequencies[3] = 4.0e6f;
        // tableSizes here are 502, not the 256 * 2 = 512 used by the other two presets.
        b.tableSizes[0] = 502;
        b.tableSizes[1] = 502;
        b.tableSizes[2] = 502;
        b.tableSizes[3] = 502;
        b.depthLimits[0] = 20;
        b.depthLimits[1] = 40;
        b.depthLimits[2] = 60;
        b.depthLimits[3] = 100;
        b.tables = new TableBuilder(5).build();
        b.sampleRate = 40000000f;
        b.depthSteps[0] = 2;
        b.depthSteps[1] = 4;
        b.depthSteps[2] = 6;
        b.depthSteps[3] = 10;

        //Adaptive
        PipelineConfig.AdaptiveParams a = new PipelineConfig.AdaptiveParams();
        a.mode = 0;
        a.primaryCount = 1;
        a.primaryLevels[0][0] = 6;
        a.primaryLevels[1][0] = 10;
        a.primaryLevels[2][0] = 20;
        a.primaryLevels[3][0] = 30;
        a.secondaryCount = 2;
        a.secondaryLevels[0][0] = 6;
        a.secondaryLevels[1][0] = 10;
        a.secondaryLevels[2][0] = 20;
        a.secondaryLevels[3][0] = 30;
        a.minScale = 7.5f;
        a.maxScale = 10.0f;
        // angleCount 3 matches the three angles filled below: 0, 7 and -7.
        a.angleCount = 3;
        a.angles[0] = 0;
        a.angles[1] = 7;
        a.angles[2] = -7;

        //Settings
        PipelineConfig.TimingParams t = new PipelineConfig.TimingParams();
        t.mode = 0;
        t.gainCount = 4;

        t.gains[0] = 10;
        t.gains[1] = 15;
        t.gains[2] = 25;
        t.gains[3] = 35;
        t.gainStep = 10;
        t.groupSize = 1 << 4;

        // windowLength is 512 / 2 = 256 here, not the 204 used by the other presets.
        t.windowLength = b.lineCount / 2;
        t.stepSize = 16;
        t.aperture = 64;
        t.frequencyCount = 4;
        t.frequencies[0] = 1250;
        t.frequencies[1] = 2000;
        t.frequencies[2] = 3200;
        t.frequencies[3] = 4000;
        t.frequencyScale = 5.0f;
        t.filterLength = 16;
        // The five timing angles are symmetric pairs around 0: 7 and -7, 12 and -12.
        t.angleCount = 5;
        t.angles[0] = 0;
        t.angles[1] = 7;
        t.angles[2] = 12;
        t.angles[3] = -7;
        t.angles[4] = -12;
        t.primaryEnabled = true;
        t.compoundEnabled = true;

        t.secondGainCount = 4;
        t.secondGains[0] = 10;
        t.secondGains[1] = 15;
        t.secondGains[2] = 25;
        t.secondGains[3] = 35;
        // Eight second frequencies are filled, indexes 0 through 7, matching this count.
        t.secondFrequencyCount = 8;
        t.secondFrequencies[0] = 1250;
        t.secondFrequencies[1] = 2000;
        t.secondFrequencies[2] = 3200;
        t.secondFrequencies[3] = 4000;
        t.secondFrequencies[4] = 2500;
        t.secondFrequencies[5] = 4000;
        t.secondFrequencies[6] = 6400;
        t.secondFrequencies[7] = 8000;
        t.coefficientCount = 8;
        t.secondFrequencyScale = 5.0f;
        t.secondAngleCount = 5;
        t.secondAngles[0] = 0;
        t.secondAngles[1] = 7;
        t.secondAngles[2] = 12;
        t.secondAngles[3] = -7;
        t.secondAngles[4] = -12;
        t.levelCount = 3;
        t.levels[0] = 255;
        t.levels[1] = 128;
        t.levels[2] = 64;

        PipelineConfig profile = new PipelineConfig();
        profile.baseParams = b;
        profile.hasBaseParams = true ;
        profile.adaptiveParams = a;
        profile.hasAdaptiveParams = true ;
        joinDoppler(t);
        profile.timingParams = t;
        profile.hasTimingParams = true ;
        ScanPreset result = profile.build(depId);
        // Turn on the compound setting when the preset has one
        ResultNode node = result.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if(node!=null&&node.getNext()!=null) {
            ((ImagingSettings.CompoundSetting)node.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor modePr = new ImageFrameProcessor();
        modePr.mapBuilder = ModeTable.create(b.lineCount, b.lineSamples, 32);

        // Only averageWeight is set on this filter; mode, smoothing and threshold keep their
        // defaults.
        ColorFlowFilter conf = new ColorFlowFilter() ;
        conf.averageWeight = 2 ;
        modePr.sessionInfo = ScanStageFactory.forOptions(conf);
        modePr.layoutCache = ResponseProcessor.of(conf);
        modePr.rendererState = new SectorCodec();
        modePr.outputSink = new ParamPacketBuilder();
        modePr.imageScaler = new Counter(0);

        Aggregator compound = new Aggregator();
        // One scale per frequency, 770000 divided by that frequency. This gives 0.0385 for 20e6,
        // 0.077 for 10e6, about 0.1155 for 20e6/3 and 0.1925 for 4e6.
        float[] scale = new float[4];
        for (int i = 0; i < scale.length; i++) {
            scale[i] = (float) (770000.0 / b.frequencies[i]);
        }
        // The filter receives this preset's geometry: 192 samples, 512 lines, radius 100000 and
        // the converted angle, followed by the scales.
        compound.setDefault(new MultiChannelFilter(b.lineSamples, b.lineCount, b.radius, b.angle, 7, scale, 1));
        modePr.compoundSteer = compound;
        result.pipeline = modePr;

        return result;
    }

    /**
     * Builds the TRANS_A route from two presets. Each preset id is probeId followed by a dot and
     * the preset enum's text.
     */
    public Probe buildCombinedRoute(String probeId) {
        String depIdA = probeId + "." + ScanPreset.Preset.DEFAULT.toString();
        String depIdB = probeId + "." + ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset profileA = buildProbeProfileA(depIdA);
        ScanPreset profileB = buildProbeProfileB(depIdB);
        SettingGroup chainA = profileA.chain;
        SettingGroup chainB = profileB.chain;

        // The list order, A then B, is the order the property receives the presets; the Probe
        // constructor gets them in the same order.
        List<ScanPreset> liveProbes = new ArrayList<>();
        liveProbes.add(profileA);
        liveProbes.add(profileB);

        // The combined route passes true as the first flag, while buildDefaultRoute passes false.
        ResultNode rootNode = new Properties.BuildInPaProperty(true, false, liveProbes, false);

        ChannelFilter filter = new ChannelFilter();
        // The filter maps DEFAULT to preset A's chain and BUILD_IN_PA to preset B's chain; only
        // these two modes are bound.
        filter.bind(chainA, ChannelFilter.ApplierMode.DEFAULT.toString());
        filter.bind(chainB, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
        rootNode.addChild(filter);

        SettingGroup depConfig = SettingGroup.of(rootNode);
        return new Probe(probeId, depConfig, profileA, profileB);
    }

    public Probe buildDefaultRoute(String probeId) {
        // String concatenation calls the enum's toString, so this id has the same form as those in
        // buildCombinedRoute.
        String depIdOut = probeId + "." + ScanPreset.Preset.DEFAULT;
        ScanPreset profileOut = buildCompoundProfile(depIdOut);
        SettingGroup chainOut = profileOut.chain;

        List<ScanPreset> liveProbes = new ArrayList<>();
        liveProbes.add(profileOut);
        ResultNode rootNode = new Properties.BuildInPaProperty(false, false, liveProbes, false);

        ChannelFilter filter = new ChannelFilter();
        // The single compound chain is bound under DEFAULT only.
        filter.bind(chainOut, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootNode.addChild(filter);
        SettingGroup depConfig = SettingGroup.of(rootNode);
        return new Probe(probeId, depConfig, profileOut);
    }

    /**
     * Gain curve that adds an offset only at gain index 1, chosen by the low four bits of the
     * element index.
     */
    public static class ToneOffsetCurve implements GainCurve {
        @Override
        public float gainAt(int gainIndex, int elementIndex) {
            // Masking keeps 0 to 15, so elementIndex 17 gives pattern 1 and an offset of 7, and 19
            // gives pattern 3 and an offset of -7. Every other pattern, and every other gain
            // index, gives 0.
            int pattern = elementIndex & 0xF;
            float offset = 0.0f;
            if (gainIndex == 1) {
                if (pattern == 0x1) {
                    offset = 7.0f;
                } else if (pattern == 0x3) {
                    offset = -7.0f;
                }
            }
            return offset;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // t itself and its fields are passed together, so the values used are whatever t holds at
        // the moment of the call.
        PipelineConfig.joinDoppler(t, t.gainCount, t.gains, t.groupSize, t.windowLength, t.stepSize,
                t.aperture, t.frequencyCount, t.frequencies, t.frequencyScale, t.angleCount, t.angles,
                t.secondGainCount, t.secondGains, t.secondFrequencyCount, t.secondFrequencies,
                t.coefficientCount, t.secondFrequencyScale, t.secondAngleCount, t.secondAngles);
    }
}
