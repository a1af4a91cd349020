/*
 * Defines a WiFi probe made of two channels, each a Probe with its own scan preset: the transmit
 * channel comes from the deep preset and the receive channel from the mid preset. The constructor
 * parses the model string, builds both channels into probes with transmit first, and then calls
 * buildPipeline. buildPipeline wraps their settings groups in module, live and transducer nodes
 * and binds them to transport modes A and B. createSession rebuilds that tree for each session and
 * attaches a GainTable curve. Each preset builder fills base, adaptive and timing parameter
 * blocks, builds a ScanPreset from them and attaches an ImageFrameProcessor.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Probe with two transducer probes (tx + rx) under a single WiFi module.
 */
public class UltrasoundProbe extends ProbeBase {

    /**
     * Field order matters: name and both probes must be set before buildPipeline runs,
     * because it reads probes by index and passes name to buildId.
     */
    public UltrasoundProbe(String modelDetail) {
        // This parses modelDetail around its first space. The variant is the character just after
        // the space, and the name suffix starts two characters later. For "X A-12", indexOf gives
        // 1, so the variant is 'A' and displayName is "UXH12". With no space, indexOf gives -1, so
        // the variant is the first character and the suffix starts at index 2. A string that is
        // too short throws StringIndexOutOfBoundsException.
        String variantStr = modelDetail.substring(modelDetail.indexOf(" ") + 3);
        // toUpperCase covers the whole string, so a lowercase suffix is upper-cased too: "X a-1b"
        // gives suffix "1b" and displayName "UXH1B".
        this.displayName = ("UXH" + variantStr).toUpperCase();
        // model is fixed here and does not depend on modelDetail.
        this.model = "UX-8L";
        this.variant = modelDetail.charAt(modelDetail.indexOf(" ") + 1);

        // buildPipeline passes name to resolveAddress for the module node, so name has to be
        // assigned before settings is built below.
        name = modelDetail;

        // Build probes
        String txChannelId = ProbeType.PROBE_WIFI.toString() + "."+getTypeName() + "."+TransportConfig.TransportMode.TRANS_A.toString();
        String rxChannelId = ProbeType.PROBE_WIFI.toString() + "."+getTypeName() + "."+TransportConfig.TransportMode.TRANS_B.toString();
        // createTxChannel builds its preset with buildDeepConfig and createRxChannel with
        // buildMidConfig, so the two channels differ in frequencies, depths and color flow
        // options.
        Probe txProbe = createTxChannel(txChannelId);
        Probe rxProbe = createRxChannel(rxChannelId);
        probes = new ArrayList<>();
        // buildPipeline binds index 0 to TRANS_A and index 1 to TRANS_B, so swapping these two
        // adds would swap the transport bindings.
        probes.add(txProbe); //tx always index 0
        probes.add(rxProbe);

        settings = buildPipeline();
    }

    /**
     * Builds the probe's settings: module info, live properties and the transducer node
     * with both probes registered for transport.
     */
    @Override
    public SettingGroup buildPipeline() {
        // The transducer node is given the probes list itself. The transport node is attached
        // below it before either channel store is bound.
        ResultNode transducerNode = new Properties.TransducerProperty(false, true, probes, 0);
        TransportConfig transportNode = new TransportConfig();
        transducerNode.addChild(transportNode);

        SettingGroup txChannelStore = probes.get(0).settings;// tx always index 0
        SettingGroup rxChannelStore = probes.get(1).settings;

        // Each channel store is bound under the same transport mode name that ends its channel id
        // in the constructor.
        transportNode.bind(txChannelStore, TransportConfig.TransportMode.TRANS_A.toString());
        transportNode.bind(rxChannelStore, TransportConfig.TransportMode.TRANS_B.toString());

        ResultNode liveNode = new Properties.LiveProperty(true, true, false);

        // The nodes reach SettingGroup.of in the order module, live, transducer.
        ResultNode[] nodes = new ResultNode[3];
        // The module node uses a fixed WiFi module name and the address that resolveAddress
        // derives from name.
        nodes[0] = new ChannelConfig.ModuleConfig(true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(),resolveAddress(name));
        nodes[1] = liveNode;
        nodes[2] = transducerNode;

        return SettingGroup.of(nodes);
    }

    @Override
    public DefaultSensor createSession(Source context) {
        ProbeSession ch = new ProbeSession(context);

        // Every call builds new nodes from buildPipeline rather than reusing the settings field.
        // The channel settings groups inside are still the same objects held by probes.
        SessionFactory store = SessionFactory.create(buildPipeline());
        ch.setStore(store);

        // The session's channel info comes from BuilderFactoryB, with its gain curve replaced by a
        // new GainTable.
        SessionConfig info = BuilderFactoryB.create();
        info.gainCurve = new GainTable();
        ch.setChannel(info);

        // state points back to this probe, linking the session to the probe that created it.
        ch.state = this;
        return ch;
    }

    @Override
    public Source createTransport() {
        // A new DefaultContext is returned on every call; nothing is cached.
        return new DefaultContext();
    }

    // Scan preset builders

    public ScanPreset buildDeepConfig(String ovlId) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 1e5f;
        base.angle = AngleUtils.toAngle(14.4f);
        base.steerEnabled = true;
        base.focus = 19.2f;
        base.lineSamples = 192;
        base.lineCount = 512;
        // Each frequencies entry equals limit divided by the matching steps entry, for example 8e7
        // / 6 = 1.3333333e7 at index 2. The values are literals rather than computed, so limit,
        // steps and frequencies have to change together to keep that relation.
        base.frequencies[0] = 4e7f;base.frequencies[1] = 2e7f;base.frequencies[2] = 1.3333333e7f;base.frequencies[3] = 1e7f;
        base.tableSizes[0] = 502;base.tableSizes[1] = 502;base.tableSizes[2] = 502;base.tableSizes[3] = 502;
        // The depth limits here are five times the matching step (2 → 10, 8 → 40). In
        // buildMidConfig and buildShallowConfig the factor is ten.
        base.depthLimits[0] = 10f;base.depthLimits[1] = 20f;base.depthLimits[2] = 30f;base.depthLimits[3] = 40f;
        base.limit = 8e7f;
        base.steps[0] = 2;base.steps[1] = 4;base.steps[2] = 6;base.steps[3] = 8;

        TableBuilder sharedBuilder = new TableBuilder(5);
        base.tables = sharedBuilder.build();

        // Adaptive params
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.mode = 0;
        adaptive.count = 1;
        // thresholds and limits hold the same four values, and timing.gains and timing.levels
        // below repeat them. Only the first column of each row is set.
        adaptive.thresholds[0][0] = 3f;adaptive.thresholds[1][0] = 6f;adaptive.thresholds[2][0] = 12f;adaptive.thresholds[3][0] = 20f;
        adaptive.level = 1;
        adaptive.limits[0][0] = 3f;adaptive.limits[1][0] = 6f;adaptive.limits[2][0] = 12f;adaptive.limits[3][0] = 20f;
        adaptive.minGain = 16f;adaptive.maxGain = 20f;
        adaptive.stepCount = 3;
        // There are three offsets, matching stepCount = 3. The 7 and -7 are the same values
        // GainTable returns.
        adaptive.offsets[0] = 0;adaptive.offsets[1] = 7;adaptive.offsets[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        // Timing params
        timing.mode = 0;
        timing.step = 4;
        timing.gains[0] = 3f;timing.gains[1] = 6f;timing.gains[2] = 12f;timing.gains[3] = 20f;
        timing.delay = 10;
        timing.width = 16;
        // span is half the line count: 512 / 2 = 256.
        timing.span = base.lineCount / 2;
        timing.bandwidth = 16;
        timing.rate = 64;
        timing.taps = 4;
        timing.frequencies[0] = 1600;timing.frequencies[1] = 3200;timing.frequencies[2] = 4000;timing.frequencies[3] = 6400;
        timing.gain = 10f;
        timing.order = 4;
        // weights, order, shift and curve are set only in this preset; the other two builders
        // never assign them.
        timing.weights[0] = 13.0f;timing.weights[1] = 10.0f;timing.weights[2] = 10.0f;timing.weights[3] = 10.0f;

        timing.chunks = 16;
        timing.depth = 5;
        // Each count field matches how many entries are filled: depth 5 with five phases, factor 8
        // with eight pulses, rounds 5 with five lags and iterations 3 with three masks. The same
        // pairing holds in the other two builders.
        timing.phases[0] = 0;timing.phases[1] = 7;timing.phases[2] = 12;timing.phases[3] = -7;timing.phases[4] = -12;
        timing.passes = 4;
        timing.levels[0] = 3f;timing.levels[1] = 6f;timing.levels[2] = 12f;timing.levels[3] = 20f;
        timing.factor = 8;
        timing.pulses[0] = 1250;timing.pulses[1] = 2000;timing.pulses[2] = 3200;timing.pulses[3] = 4000;
        timing.pulses[4] = 2500;timing.pulses[5] = 4000;timing.pulses[6] = 6400;timing.pulses[7] = 8000;
        timing.windows = 8;
        // scale repeats timing.gain (10), as it does in the other two presets (5 and 2.5).
        timing.scale = 10f;
        timing.shift = 4;
        timing.curve[0] = 13.0f;timing.curve[1] = 10.0f;timing.curve[2] = 10.0f;timing.curve[3] = 10.0f;
        timing.rounds = 5;
        timing.lags[0] = 0;timing.lags[1] = 7;timing.lags[2] = 12;timing.lags[3] = -7;timing.lags[4] = -12;
        timing.iterations = 3;
        timing.masks[0] = 0xff;timing.masks[1] = 0x80;timing.masks[2] = 0x40;
        timing.enabled = true;

        timing.filtered = true;

        // Buffer params
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 192;
        buffer.height = 192;
        buffer.stride = 32;
        // Tied to the line count (192), the same value as buffer.lineSamples here.
        buffer.depth = base.lineSamples;
        buffer.padding = 32;

        // Compose config
        PipelineConfig config = new PipelineConfig();
        // Each block is set together with its has flag. sampleParams and its flag are assigned
        // only in this builder.
        config.baseParams = base;          config.hasBaseParams = true;
        config.adaptiveParams = adaptive;         config.hasAdaptiveParams = true;
        // joinDoppler runs after every timing field is set. The scalar values it passes are read
        // at this point, so a scalar timing field changed later would not reach that call.
        joinDoppler(timing);
        config.timingParams = timing;         config.hasTimingParams = true;
        config.sampleParams = buffer;              config.hasSampleParams = true;

        ScanPreset scanPreset = config.build(ovlId);
        // This enables the node that follows the compound setting. If either lookup is missing the
        // step is skipped. When present, the next node must be an ImagingSettings.CompoundSetting,
        // or the cast throws ClassCastException.
        ResultNode copyingNodeTx = scanPreset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (copyingNodeTx!=null && copyingNodeTx.getNext()!=null) {
            ((ImagingSettings.CompoundSetting) copyingNodeTx.getNext()).setEnabled2(true);
        }

        // Build image settings
        ImageFrameProcessor settings = new ImageFrameProcessor();

        ModeTable shared = new ModeTable();
        // B and BM get 256 and 0 as their last two values, while BC, BP and BD get
        // base.lineSamples (192) and 32.
        shared.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        shared.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        shared.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        shared.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        shared.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        settings.mapBuilder = shared;

        ColorFlowFilter colorFlow = new ColorFlowFilter();
        colorFlow.mode = 2;
        colorFlow.averageWeight = 2;
        colorFlow.setThreshold(false, -1);
        colorFlow.bypassFilter = false;

        settings.sessionInfo = ScanStageFactory.forOptions(colorFlow);
        settings.layoutCache = ResponseProcessor.of(colorFlow);
        settings.rendererState = new SectorCodec();
        settings.outputSink = new ParamPacketBuilder();
        settings.imageScaler = new Counter(1);

        // Compound steer filter
        Aggregator mlo = new Aggregator();
        // Each entry is 0.77e6 divided by the matching base frequency, worked out in double and
        // cast to float: 0.77e6 / 4e7 = 0.01925 at index 0 and 0.77e6 / 1e7 = 0.077 at index 3.
        float[] frequencies = new float[4];
        for (int i=0;i<frequencies.length;i++)
            frequencies[i]=(float) (0.77e6/base.frequencies[i]);

        MultiChannelFilter mainFilter = new MultiChannelFilter(
                base.lineSamples, base.lineCount, base.rate, base.angle,
                7.0f, frequencies, 1.0f);
        // Same as the main filter except that the line count comes from buffer.lineSamples. Both are 192
        // here, so the filters differ only if one of the two values is changed.
        MultiChannelFilter bmFilter = new MultiChannelFilter(
                buffer.lineSamples, base.lineCount, base.rate, base.angle,
                7.0f, frequencies, 1.0f);
        // mainFilter is set as the default, and B and BM are both registered to the single
        // bmFilter instance.
        mlo.setDefault(mainFilter);
        mlo.put(bmFilter, DeviceBase.ImageMode.MODE_B.toString());
        mlo.put(bmFilter, DeviceBase.ImageMode.MODE_BM.toString());
        settings.compoundSteer = mlo;

        scanPreset.pipeline = settings;
        return scanPreset;
    }

    public ScanPreset buildShallowConfig(String channelId) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        // This preset sets rate to 0 and steerEnabled to false and never sets focus. It also
        // leaves out the compound lookup, the buffer block and the compound steer filter that the
        // other two builders add.
        base.rate = 0f;
        base.angle = 1.3962634f;
        base.steerEnabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Frequencies again equal limit / steps: 4e7 / 9 = 4.4444445e6 and 4e7 / 20 = 2e6.
        base.frequencies[0] = 4.4444445e6f;base.frequencies[1] = 3.3333332e6f;base.frequencies[2] = 2.5e6f;base.frequencies[3] = 2e6f;
        base.tableSizes[0] = 512;base.tableSizes[1] = 512;base.tableSizes[2] = 512;base.tableSizes[3] = 512;
        base.depthLimits[0] = 90f;base.depthLimits[1] = 120f;base.depthLimits[2] = 160f;base.depthLimits[3] = 200f;
        base.limit = 4e7f;
        base.steps[0] = 9;base.steps[1] = 12;base.steps[2] = 16;base.steps[3] = 20;

        TableBuilder sharedBuilder = new TableBuilder(5);
        base.tables = sharedBuilder.build();

        // Adaptive params
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.mode = 1;
        adaptive.count = 1;
        adaptive.thresholds[0][0] = 50f;adaptive.thresholds[1][0] = 50f;adaptive.thresholds[2][0] = 80f;adaptive.thresholds[3][0] = 80f;
        adaptive.level = 1;
        adaptive.limits[0][0] = 50f;adaptive.limits[1][0] = 50f;adaptive.limits[2][0] = 80f;adaptive.limits[3][0] = 80f;
        // The single offset below, like the single phase and lag in the timing block, matches
        // stepCount 1, depth 1 and rounds 1.
        adaptive.stepCount = 1;
        adaptive.offsets[0] = 0;
        adaptive.minGain = 3.6f;
        adaptive.maxGain = 4f;

        // Timing params
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        timing.mode = 1;
        timing.step = 4;
        timing.gains[0] = 50f;timing.gains[1] = 50f;timing.gains[2] = 80f;timing.gains[3] = 80f;
        timing.delay = 20;
        timing.width = 16;
        // Integer arithmetic gives 512 * 2 / 5 = 1024 / 5 = 204, with the remainder dropped.
        // Multiplying first keeps 2 / 5 from truncating to 0.
        timing.span = base.lineCount*2/5;
        timing.bandwidth = 16;
        timing.rate = 48;
        timing.taps = 4;
        timing.frequencies[0] = 2000;timing.frequencies[1] = 2500;timing.frequencies[2] = 4000;timing.frequencies[3] = 5000;
        timing.gain = 2.5f;
        timing.chunks = 16;
        timing.depth = 1;
        timing.phases[0] = 0;
        timing.passes = 4;
        timing.levels[0] = 50f;timing.levels[1] = 50f;timing.levels[2] = 80f;timing.levels[3] = 80f;
        timing.factor = 4;
        timing.pulses[0] = 2000;timing.pulses[1] = 2500;timing.pulses[2] = 3200;timing.pulses[3] = 4000;
        timing.windows = 8;
        timing.scale = 2.5f;
        timing.rounds = 1;
        timing.lags[0] = 0;
        timing.iterations = 3;
        timing.masks[0] = 0xff;timing.masks[1] = 0x80;timing.masks[2] = 0x40;
        timing.enabled = true;

        // filtered is false only in this preset.
        timing.filtered = false;

        // Compose config
        PipelineConfig config = new PipelineConfig();
        config.baseParams = base;          config.hasBaseParams = true;
        config.adaptiveParams = adaptive;         config.hasAdaptiveParams = true;
        joinDoppler(timing);
        config.timingParams = timing;         config.hasTimingParams = true;

        ScanPreset scanPreset = config.build(channelId);
        // Build image settings
        ImageFrameProcessor settings = new ImageFrameProcessor();

        // A single ModeTable.create call with 512, 128 and 32 takes the place of the per-mode puts
        // used in buildDeepConfig.
        settings.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter colorFlow = new ColorFlowFilter();
        colorFlow.mode = 2;
        colorFlow.averageWeight = 3;
        colorFlow.smoothing = 1;
        // This is the only preset that sets smoothing, turns the threshold on with 48 and sets
        // bypassFilter to true.
        colorFlow.setThreshold(true, 48);
        colorFlow.bypassFilter = true;

        settings.sessionInfo = ScanStageFactory.forOptions(colorFlow);
        settings.layoutCache = ResponseProcessor.of(colorFlow);
        settings.rendererState = new SectorCodec();
        settings.outputSink = new ParamPacketBuilder();
        settings.imageScaler = new Counter(0);

        scanPreset.pipeline = settings;
        return scanPreset;
    }

    public ScanPreset buildMidConfig(String channelId) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 1e5f;
        base.angle = AngleUtils.toAngle(31.68f);
        base.steerEnabled = true;
        base.focus = 31.68f;
        base.lineSamples = 192;
        base.lineCount = 512;
        // Frequencies equal limit / steps here too, for example 4e7 / 10 = 4.0e6 at index 3.
        base.frequencies[0] = 2e7f;base.frequencies[1] = 1e7f;base.frequencies[2] = 6.6666665e6f;base.frequencies[3] = 4.0e6f;
        base.tableSizes[0] = 502;base.tableSizes[1] = 502;base.tableSizes[2] = 502;base.tableSizes[3] = 502;
        base.depthLimits[0] = 20f;base.depthLimits[1] = 40f;base.depthLimits[2] = 60f;base.depthLimits[3] = 100f;
        base.limit = 4e7f;
        base.steps[0] = 2;base.steps[1] = 4;base.steps[2] = 6;base.steps[3] = 10;

        TableBuilder sharedBuilder = new TableBuilder(5);
        base.tables = sharedBuilder.build();

        // Adaptive params
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.mode = 0;
        adaptive.count = 1;
        // Unlike buildDeepConfig, the timing gains and levels below (10, 15, 25, 35) differ from
        // these adaptive thresholds (6, 10, 20, 30).
        adaptive.thresholds[0][0] = 6.0f;adaptive.thresholds[1][0] = 10f;adaptive.thresholds[2][0] = 20f;adaptive.thresholds[3][0] = 30f;
        adaptive.level = 2;
        adaptive.limits[0][0] = 6.0f;adaptive.limits[1][0] = 10f;adaptive.limits[2][0] = 20f;adaptive.limits[3][0] = 30f;
        adaptive.minGain = 7.5f;adaptive.maxGain = 10f;
        adaptive.stepCount = 3;
        adaptive.offsets[0] = 0;adaptive.offsets[1] = 7;adaptive.offsets[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        // Timing params
        timing.mode = 0;
        timing.step = 4;
        timing.gains[0] = 10.0f;timing.gains[1] = 15f;timing.gains[2] = 25f;timing.gains[3] = 35f;
        timing.delay = 10;
        timing.width = 16;
        // 512 / 2 = 256, the same span as the deep preset.
        timing.span = base.lineCount / 2;
        timing.bandwidth = 16;
        timing.rate = 64;
        timing.taps = 4;
        timing.frequencies[0] = 1250;timing.frequencies[1] = 2000;timing.frequencies[2] = 3200;timing.frequencies[3] = 4000;
        timing.gain = 5.0f;

        timing.chunks = 16;
        timing.depth = 5;
        timing.phases[0] = 0;timing.phases[1] = 7;timing.phases[2] = 12;timing.phases[3] = -7;timing.phases[4] = -12;
        timing.passes = 4;
        timing.levels[0] = 10.0f;timing.levels[1] = 15f;timing.levels[2] = 25f;timing.levels[3] = 35f;
        timing.factor = 8;
        timing.pulses[0] = 1250;timing.pulses[1] = 2000;timing.pulses[2] = 3200;timing.pulses[3] = 4000;
        timing.pulses[4] = 2500;timing.pulses[5] = 4000;timing.pulses[6] = 6400;timing.pulses[7] = 8000;
        timing.windows = 8;
        timing.scale = 5.0f;
        timing.rounds = 5;
        timing.lags[0] = 0;timing.lags[1] = 7;timing.lags[2] = 12;timing.lags[3] = -7;timing.lags[4] = -12;
        timing.iterations = 3;
        timing.masks[0] = 0xff;timing.masks[1] = 0x80;timing.masks[2] = 0x40;
        timing.enabled = true;

        timing.filtered = true;

        PipelineConfig config = new PipelineConfig();
        config.baseParams = base;          config.hasBaseParams = true;
        config.adaptiveParams = adaptive;         config.hasAdaptiveParams = true;
        joinDoppler(timing);
        config.timingParams = timing;         config.hasTimingParams = true;
        ScanPreset scanPreset = config.build(channelId);

        // This is the same compound step as in buildDeepConfig, with the same null checks and the
        // same cast.
        ResultNode copyingNodeTx = scanPreset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (copyingNodeTx!=null && copyingNodeTx.getNext()!=null)
            ((ImagingSettings.CompoundSetting) copyingNodeTx.getNext()).setEnabled2( true);

        ImageFrameProcessor settings = new ImageFrameProcessor();

        settings.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter colorFlow = new ColorFlowFilter();
        // Only averageWeight is set, so mode, smoothing, threshold and bypassFilter keep whatever
        // ColorFlowFilter starts with.
        colorFlow.averageWeight = 2;

        settings.sessionInfo = ScanStageFactory.forOptions(colorFlow);
        settings.layoutCache = ResponseProcessor.of(colorFlow);
        settings.rendererState = new SectorCodec();
        settings.outputSink = new ParamPacketBuilder();
        settings.imageScaler = new Counter(0);

        Aggregator mlo = new Aggregator();
        float[] frequencies = new float[4];
        for (int i=0;i<frequencies.length;i++)
            frequencies[i]=(float) (0.77e6/base.frequencies[i]);
        // Only a default filter is set here, with none of the per-mode entries that
        // buildDeepConfig adds for B and BM.
        mlo.setDefault(new MultiChannelFilter(base.lineSamples, base.lineCount, base.rate, base.angle,
                7.0f, frequencies, 1.0f));
        settings.compoundSteer = mlo;

        scanPreset.pipeline = settings;
        return scanPreset;
    }

    public Probe createTxChannel(String channelId) {
        // Build scan preset
        ScanPreset scanPreset = buildDeepConfig(channelId + "." +ScanPreset.Preset.DEFAULT.toString());
        SettingGroup paramStoreTx = scanPreset.chain;
        List<ScanPreset> imageConfigList = new ArrayList<>();
        imageConfigList.add(scanPreset);

        // Properties tree
        ResultNode classNode = new Properties.BuildInPaProperty(true, false, imageConfigList, false);

        // Acquisition properties
        ChannelFilter acqNode = new ChannelFilter();
        // The acquisition node binds the preset's parameter chain under the DEFAULT applier mode
        // and sits below the property node. The returned Probe holds both the property store and
        // the preset.
        acqNode.bind(paramStoreTx, ChannelFilter.ApplierMode.DEFAULT.toString());
        classNode.addChild(acqNode);

        SettingGroup propertyStore = SettingGroup.of(classNode);

        return new Probe(channelId, propertyStore, scanPreset);
    }

    public Probe createRxChannel(String channelId) {
        ScanPreset scanPreset = buildMidConfig(channelId + "." +ScanPreset.Preset.DEFAULT);
        SettingGroup paramStoreTx = scanPreset.chain;
        List<ScanPreset> imageConfigList = new ArrayList<>();
        imageConfigList.add(scanPreset);

        ResultNode classNode = new Properties.BuildInPaProperty(false, false, imageConfigList, false);

        // Acquisition properties
        ChannelFilter acqNode = new ChannelFilter();
        acqNode.bind(paramStoreTx, ChannelFilter.ApplierMode.DEFAULT.toString());
        classNode.addChild(acqNode);

        SettingGroup propertyStore = SettingGroup.of(classNode);

        return new Probe(channelId, propertyStore, scanPreset);

    }

    // Gain table
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int forcedLevel, int depth) {
            // Only the low four bits of depth count. Depth 17 gives d = 1, so forcedLevel 1
            // returns 7.0, and depth 19 gives d = 3 and -7.0. Any other level or d returns 0.
            int d = depth & 0xf;
            if (forcedLevel == 1 && d == 1) return 7.0f;
            if (forcedLevel == 1 && d == 3) return -7.0f;
            return 0.0f;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Arguments go by position and many share a type, so a reordering here still compiles but
        // passes wrong values. The order must follow PipelineConfig.joinDoppler's parameters.
        PipelineConfig.joinDoppler(t, t.step, t.gains, t.width, t.span, t.bandwidth, t.rate, t.taps,
                t.frequencies, t.gain, t.depth, t.phases, t.passes, t.levels, t.factor, t.pulses, t.windows,
                t.scale, t.rounds, t.lags);
    }
}
