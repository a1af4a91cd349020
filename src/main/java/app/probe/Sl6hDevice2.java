/*
 * Describes the device built from an "SL-6H ..." model string. The constructor parses the name,
 * creates a single probe with its scan preset, and then builds the device's setting tree around
 * that probe. buildProfile fills fixed base, adaptive, timing and buffer parameter blocks and lets
 * PipelineConfig.build turn them into a ScanPreset. It then attaches a frame processor with
 * per-mode line tables, a color-flow filter and per-mode multi-channel filters. createProbe wraps
 * that preset in a pipeline with a channel filter, and buildPipeline places the probe list under a
 * transducer node; createSession gives each session a fresh pipeline and the LevelCurve gain
 * curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sl6hDevice2 extends ProbeBase {

    /**
     * Expects the factory's "SL-6H ..." string. With "SL-6H Ab123", pos is 5, variant is 'A', the
     * 'b' is skipped and displayName becomes "WLP123". Fewer than two characters after the space throws
     * StringIndexOutOfBoundsException.
     */
    public Sl6hDevice2(String model) {
        int pos = model.indexOf(" ");
        // toUpperCase covers the copied suffix too, so "SL-6H Ab12x" gives "WLP12X".
        this.displayName = ("WLP" + model.substring(pos + 3)).toUpperCase();
        // model is fixed to "SL-6H" whatever follows, while name keeps the whole input string,
        // which buildPipeline passes to resolveAddress.
        this.model = "SL-6H";
        this.variant = model.charAt(pos + 1);
        this.name = model;
        // probes has to be filled before buildPipeline runs, because buildPipeline reads
        // probes.get(0) and name.
        Probe probe = this.createProbe(ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." +
                TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        // The list holds exactly one probe. The probe's name is PROBE_WIFI, getTypeName() and
        // TRANS_DEFAULT joined with dots, and createProbe appends the DEFAULT preset name to it.
        this.probes = new ArrayList<>();
        this.probes.add(probe);
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transducer node receives the whole probes list.
        ResultNode transducers = new Properties.TransducerProperty(false, false, this.probes, 0);
        TransportConfig transportConfig = new TransportConfig();
        // The transport config is a child of the transducer node rather than a direct member of
        // the returned group.
        transducers.addChild(transportConfig);
        // Binds to the settings of the first probe, so an empty probes list would throw
        // IndexOutOfBoundsException here.
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);
        // Three top-level entries: a module config carrying the address resolved from the full
        // model name, the live property, and the transducer subtree.
        return SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(this.name)),
                liveProperty,
                transducers);
    }

    @Override
    public DefaultSensor createSession(Source state) {
        ProbeSession session = new ProbeSession(state);
        // The session gets a pipeline built here, not this.settings.
        session.setStore(SessionFactory.create(this.buildPipeline()));
        // Channel data comes from BuilderFactoryB, but its gain curve is replaced with LevelCurve,
        // so the session uses this device's per-slice offsets.
        SessionConfig channelData = BuilderFactoryB.create();
        channelData.gainCurve = new LevelCurve();
        session.setChannel(channelData);
        // The session is created from the Source passed in, but its state field then points at
        // this device.
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // Each call returns a new DefaultContext, so transports are not shared between calls.
        return new DefaultContext();
    }

    /**
     * Gain offset that depends only on the slice; depth is ignored.
     */
    public static class LevelCurve implements GainCurve {

        @Override
        public float gainAt(int depth, int slice) {
            // gainAt(d, 144) gives 7, gainAt(d, 160) gives -7, and every other slice gives 0.
            return slice == 144 ? 7F : slice == 160 ? -7F : 0F;
        }
    }

    /**
     * Builds the preset named probeName plus ".DEFAULT", then wraps it in a one-node pipeline
     * whose channel filter acts on the preset's own setting chain; the returned Probe carries both
     * the pipeline and the preset.
     */
    public Probe createProbe(String probeName) {
        ScanPreset params = this.buildProfile(probeName + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup root = params.chain;
        List<ScanPreset> paramsList = new ArrayList<>();
        paramsList.add(params);
        ResultNode buildInPa = new Properties.BuildInPaProperty(false, false, paramsList, false);
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(root, ChannelFilter.ApplierMode.DEFAULT.toString());
        buildInPa.addChild(channelFilter);
        SettingGroup pipeline = SettingGroup.of(buildInPa);
        return new Probe(probeName, pipeline, params);
    }

    /**
     * The parameter is the full preset name from createProbe, which is passed unchanged to
     * PipelineConfig.build.
     */
    public ScanPreset buildProfile(String model) {
        PipelineConfig.BaseParams baseParams = new PipelineConfig.BaseParams();

        // Slot i of frequencies goes with slot i of tableSizes, depthLimits and steps, and the
        // rates loop below divides 770000 by each of these four values.
        baseParams.frequencies[0] = 20000000.0F;
        baseParams.frequencies[1] = 10000000.0F;
        baseParams.frequencies[2] = 6.6666665E6F;
        baseParams.frequencies[3] = 4000000.0F;

        baseParams.tableSizes[0] = 502;
        baseParams.tableSizes[1] = 502;
        baseParams.tableSizes[2] = 502;
        baseParams.tableSizes[3] = 502;

        baseParams.range = 100000.0F;
        baseParams.angle = AngleUtils.toAngle(38.4F);
        baseParams.frequency = 38.4F;
        baseParams.lineSamples = 128;
        // lineCount 512 also sets timing halfSamples to 256 and is the first column of every
        // ModeTable row.
        baseParams.lineCount = 512;

        baseParams.depthLimits[0] = 20.0F;
        baseParams.depthLimits[1] = 40.0F;
        baseParams.depthLimits[2] = 60.0F;
        baseParams.depthLimits[3] = 100.0F;

        baseParams.limit = 40000000.0F;
        baseParams.steps[0] = 2;
        baseParams.steps[1] = 4;
        baseParams.steps[2] = 6;
        baseParams.steps[3] = 10;

        baseParams.tables =  new TableBuilder(5).build();
        baseParams.enabled = true;

        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();

        adaptiveParams.startIndex = 0;
        adaptiveParams.endIndex = 2;
        adaptiveParams.nearTable[0][0] = 6.0F;
        adaptiveParams.nearTable[0][1] = 15.0F;
        adaptiveParams.nearTable[1][0] = 9.0F;
        adaptiveParams.nearTable[1][1] = 20.0F;
        adaptiveParams.nearTable[2][0] = 12.0F;
        adaptiveParams.nearTable[2][1] = 25.0F;
        adaptiveParams.nearTable[3][0] = 15.0F;
        adaptiveParams.nearTable[3][1] = 30.0F;

        adaptiveParams.midCount = 2;
        adaptiveParams.farTable[0][0] = 4.0F;
        adaptiveParams.farTable[0][1] = 9.0F;
        adaptiveParams.farTable[1][0] = 9.0F;
        adaptiveParams.farTable[1][1] = 15.0F;
        adaptiveParams.farTable[2][0] = 9.0F;
        adaptiveParams.farTable[2][1] = 20.0F;
        adaptiveParams.farTable[3][0] = 12.0F;
        adaptiveParams.farTable[3][1] = 25.0F;

        adaptiveParams.gainLimit = 7.5F;
        adaptiveParams.gainStep = 10.0F;
        // gainCount equals the three offsets filled next.
        adaptiveParams.gainCount = 3;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = -7;

        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();

        timingParams.startIndex = 0;
        // Each count in this block equals the number of entries filled right after it: 4 delays, 5
        // phases, 4 weights, 8 thresholds, 5 shifts and 3 masks.
        timingParams.count = 4;
        timingParams.delays[0] = 6.0F;
        timingParams.delays[1] = 12.0F;
        timingParams.delays[2] = 20.0F;
        timingParams.delays[3] = 25.0F;

        timingParams.depth = 10;
        timingParams.width = 16;
        // 512 / 2 = 256.
        timingParams.halfSamples = baseParams.lineCount / 2;
        timingParams.rows = 16;
        timingParams.queueSize = 64;
        timingParams.cycles = 4;

        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;

        timingParams.rate = 6.6666665F;
        timingParams.gridSize = 16;
        timingParams.levelCount = 5;

        timingParams.phases[0] = 0;
        timingParams.phases[1] = 7;
        timingParams.phases[2] = 12;
        timingParams.phases[3] = -7;
        timingParams.phases[4] = -12;

        timingParams.rounds = 4;
        timingParams.weights[0] = 6.0F;
        timingParams.weights[1] = 12.0F;
        timingParams.weights[2] = 20.0F;
        timingParams.weights[3] = 25.0F;

        timingParams.bins = 8;
        timingParams.thresholds[0] = 1250;
        timingParams.thresholds[1] = 2000;
        timingParams.thresholds[2] = 3200;
        timingParams.thresholds[3] = 4000;
        // Entries 4 to 7 are each twice entries 0 to 3: 2500, 4000, 6400 and 8000 against 1250,
        // 2000, 3200 and 4000.
        timingParams.thresholds[4] = 2500;
        timingParams.thresholds[5] = 4000;
        timingParams.thresholds[6] = 6400;
        timingParams.thresholds[7] = 8000;

        timingParams.slots = 8;
        timingParams.scale = 8.0F;
        timingParams.decimation = 4;
        timingParams.limits[0] = 5.0F;
        timingParams.limits[1] = 5.0F;
        timingParams.limits[2] = 5.0F;
        timingParams.limits[3] = 4.4444447F;

        timingParams.groups = 5;
        timingParams.shifts[0] = 0;
        timingParams.shifts[1] = 7;
        timingParams.shifts[2] = 12;
        timingParams.shifts[3] = -7;
        timingParams.shifts[4] = -12;

        timingParams.modes = 3;
        timingParams.masks[0] = 255;
        timingParams.masks[1] = 128;
        timingParams.masks[2] = 64;
        timingParams.enabled = true;
        timingParams.active = true;

        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 256;
        bufferParams.outputSize = 128;
        bufferParams.padding = 32;
        bufferParams.capacity = 128;
        bufferParams.stride = 32;

        PipelineConfig pipeline = new PipelineConfig();
        pipeline.baseParams = baseParams;
        // Each block is paired with its has-flag set to true, the flag marking that block as
        // supplied to build.
        pipeline.hasBaseParams = true;
        pipeline.adaptiveParams = adaptiveParams;
        pipeline.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timingParams, timingParams.count, timingParams.delays, timingParams.width,
                timingParams.halfSamples, timingParams.rows, timingParams.queueSize, timingParams.cycles,
                timingParams.frequencies, timingParams.rate, timingParams.levelCount, timingParams.phases,
                timingParams.rounds, timingParams.weights, timingParams.bins, timingParams.thresholds,
                timingParams.slots, timingParams.scale, timingParams.groups, timingParams.shifts);
        pipeline.timingParams = timingParams;
        pipeline.hasTimingParams = true;
        pipeline.sampleParams = bufferParams;
        pipeline.hasSampleParams = true;

        // All four parameter blocks and their flags must be set before this call.
        ScanPreset config = pipeline.build(model);

        SettingGroup chain = config.chain;
        // The compound setting is enabled only when the built chain has a COMPOUND entry with a
        // next node; otherwise this step does nothing.
        ResultNode r = chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if(r != null && r.getNext() != null) {
            ((ImagingSettings.CompoundSetting) r.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor pipe = new ImageFrameProcessor();
        ModeTable builder = new ModeTable();
        // B and BM use 256 lines, the same value as bufferParams.lineSamples, which sizes multi2 for
        // those two modes, so change both together. BC, BP and BD use lineCount, 128.
        builder.put(DeviceBase.ImageMode.MODE_B.toString(), baseParams.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BM.toString(), baseParams.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BC.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BP.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BD.toString(), baseParams.lineCount, baseParams.lineSamples, 32);
        pipe.mapBuilder = builder;

        // One filter instance feeds both sessionInfo and layoutCache, so changes to it reach both.
        ColorFlowFilter chroma = new ColorFlowFilter();
        chroma.mode = 2;
        chroma.averageWeight = 2;
        chroma.setThreshold(false, -1);
        chroma.bypassFilter = false;
        pipe.sessionInfo = ScanStageFactory.forOptions(chroma);
        pipe.layoutCache = ResponseProcessor.of(chroma);

        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ParamPacketBuilder();
        pipe.imageScaler = new Counter(1);
        Aggregator aggregator = new Aggregator();
        float[] rates = new float[4];
        // Worked values: 770000 / 20e6 = 0.0385, / 10e6 = 0.077, / 6.6666665e6 ≈ 0.1155, and / 4e6
        // = 0.1925.
        for(int i = 0; i < 4; ++i) {
            rates[i] = (float) (770000.0 / baseParams.frequencies[i]);
        }
        MultiChannelFilter multi1 = new MultiChannelFilter(baseParams.lineSamples, baseParams.lineCount, baseParams.range, baseParams.angle, 7F, rates, 1F);
        // multi2 differs from multi1 only in taking 256 samples per line from bufferParams instead
        // of 128 from baseParams.
        MultiChannelFilter multi2 = new MultiChannelFilter(bufferParams.lineSamples, baseParams.lineCount, baseParams.range, baseParams.angle, 7F, rates, 1F);
        // Any mode not put below, including BC, BP and BD, falls back to multi1.
        aggregator.setDefault(multi1);
        aggregator.put(multi2, DeviceBase.ImageMode.MODE_B.toString());
        aggregator.put(multi2, DeviceBase.ImageMode.MODE_BM.toString());

        pipe.compoundSteer = aggregator;
        // The processor is attached after build, so it replaces whatever pipeline build placed on
        // the preset.
        config.pipeline = pipe;
        return config;
    }
}
