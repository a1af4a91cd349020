/*
 * Builds the configuration of a one-probe device: the constructor parses a display name and
 * variant, builds one Probe through createProbe and buildTransducer, then builds its settings
 * group with buildPipeline. buildTransducer fills base, adaptive, timing and buffer parameters,
 * lets PipelineConfig build the preset, and attaches an ImageFrameProcessor with a mode table and
 * per-mode decimation filters. createSession wraps a Source in a ProbeSession that gets its own
 * settings tree and the SteppedGainCurve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Probe with a single channel; its displayName, model and variant come from the name string passed in.
 */
public class WifiProbe3 extends ProbeBase {

    public WifiProbe3(String in) {
        // The name needs at least two characters after its first space, or charAt/substring
        // throws. Example: "Probe a-12cd" gives variant 'a' and displayName "ULC12CD".
        int space = in.indexOf(" ");
        this.displayName = "ULC" + in.substring(space + 3);
        this.displayName = this.displayName.toUpperCase();
        this.model = "UL-1HS";
        // With no space, space is -1, so the name is read from its start: "Probe" gives variant
        // 'P' and displayName "ULCOBE".
        this.variant = in.charAt(space + 1);
        this.name = in;
        // The probe list must be filled before buildPipeline runs, because buildPipeline reads
        // probes.get(0).settings and encodes name.
        Probe channel = createProbe(
                ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(channel);
        this.settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transducer node gets both adaptive flags false and index 0, the only probe in the
        // list.
        ResultNode transNode = new Properties.TransducerProperty
                (false, false, probes, 0);
        TransportConfig transConfig = new TransportConfig();
        // The transport config is a child of the transducer node and is bound to the first probe's
        // settings under TRANS_DEFAULT.
        transNode.addChild(transConfig);
        transConfig.bind(probes.get(0).settings,
                TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        var liveNode = new Properties.LiveProperty(true, true, false);
        // The module address is derived from the full name string through resolveAddress.
        var moduleNode = new ChannelConfig.ModuleConfig(true,false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),  resolveAddress(name));
        // The group holds the module, live and transducer nodes in that order.
        SettingGroup settings = SettingGroup.of(moduleNode,liveNode, transNode);
        return settings;
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession session = new ProbeSession(source);
        // Builds a new setting tree with buildPipeline rather than reusing this.settings, so the
        // session's store does not share those nodes with the probe.
        SessionFactory store = SessionFactory.create(buildPipeline());
        session.setStore(store);
        SessionConfig config = BuilderFactoryB.create();
        // The created config's gain curve is replaced before setChannel hands the config to the
        // session.
        config.gainCurve = new SteppedGainCurve();
        session.setChannel(config);
        // state links the session back to this probe object.
        session.state = this;
        return session;
    }

    public static class SteppedGainCurve implements GainCurve {

        @Override
        public float gainAt(int bit, int seq) {
            if (seq == 0x90)
                return 7;
            if (seq == 0xA0)
                return -7;
            return 0;
        }
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    public Probe createProbe(String channelName) {
        ScanPreset chd = buildTransducer(channelName + "." + ScanPreset.Preset.DEFAULT.toString());
        // The preset's chain is what the ChannelFilter binds to below.
        SettingGroup config = chd.chain;

        List<ScanPreset> pipeline = new ArrayList<>();
        pipeline.add(chd);

        // The drive node holds a one-element preset list and is the only node in the probe's
        // settings group.
        ResultNode driveNode = new Properties.BuildInPaProperty(false, false, pipeline, false);

        ChannelFilter filter = new ChannelFilter();
        filter.bind(config, ChannelFilter.ApplierMode.DEFAULT.toString());

        driveNode.addChild(filter);

        SettingGroup settings = SettingGroup.of(driveNode);

        return new Probe(channelName, settings, chd);
    }

    public ScanPreset buildTransducer(String channelName) {
        PipelineConfig.BaseParams base2DImage = new PipelineConfig.BaseParams();

        // lineSamples 128 and lineCount 512 are reused below for the timing sample span, the mode
        // table and both decimators.
        base2DImage.pulseRate = 100000;
        base2DImage.angle = AngleUtils.toAngle(38.4f);
        base2DImage.enabled = true;
        base2DImage.frequency = 38.4f;
        base2DImage.lineSamples = 128;
        base2DImage.lineCount = 512;
        // The four frequencies, depth limits, table sizes and steps line up by index; rate1 below
        // uses only the four frequencies.
        base2DImage.frequencies[0] = 20e6f;
        base2DImage.frequencies[1] = 10e6f;
        base2DImage.frequencies[2] = 6.6666665e6f;
        base2DImage.frequencies[3] = 4e6f;
        base2DImage.depthLimits[0] = 20f;
        base2DImage.depthLimits[1] = 40f;
        base2DImage.depthLimits[2] = 60f;
        base2DImage.depthLimits[3] = 100.0f;
        base2DImage.tableSizes[0] = 502;
        base2DImage.tableSizes[1] = 502;
        base2DImage.tableSizes[2] = 502;
        base2DImage.tableSizes[3] = 502;
        base2DImage.maxPower = 4e7f;
        base2DImage.steps[0] = 2;
        base2DImage.steps[1] = 4;
        base2DImage.steps[2] = 6;
        base2DImage.steps[3] = 10;
        base2DImage.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams hcc = new PipelineConfig.AdaptiveParams();
        hcc.minLevel = 0;
        hcc.maxLevel = 1;
        // only the first column of each row is set
        hcc.thresholds[0][0] = 6.0f;
        hcc.thresholds[1][0] = 12.0f;
        hcc.thresholds[2][0] = 20.0f;
        hcc.thresholds[3][0] = 25.0f;
        hcc.passes = 1;
        hcc.limits[0][0] = 6.0f;
        hcc.limits[1][0] = 12.0f;
        hcc.limits[2][0] = 20.0f;
        hcc.limits[3][0] = 25.0f;
        hcc.attack = 7.5f;
        hcc.decay = 10;
        hcc.window = 3;
        hcc.offsets[0] = 0;
        hcc.offsets[1] = 7;
        hcc.offsets[2] = -7;

        PipelineConfig.TimingParams pwr = new PipelineConfig.TimingParams();
        pwr.startIndex = 0;
        pwr.endIndex = 4;
        pwr.rates[0] = 6.0f;
        pwr.rates[1] = 12.0f;
        pwr.rates[2] = 20.0f;
        pwr.rates[3] = 25.0f;
        pwr.pulseCount = 10;
        pwr.blockSize = 16;
        // Half the line count: 512 / 2 = 256.
        pwr.sampleSpan = base2DImage.lineCount / 2;
        pwr.overlap = 16;
        pwr.frameSize = 64;
        pwr.channelCount = 4;
        pwr.bandwidths[0] = 1250;
        pwr.bandwidths[1] = 2000;
        pwr.bandwidths[2] = 3200;
        pwr.bandwidths[3] = 4000;
        // 20 / 3f is float division, about 6.667; 20 / 3 without the f would be the integer 6.
        pwr.ratio = 20 / 3f;
        pwr.repeats = 4;
        pwr.weights[0] = 20 / 3f;
        pwr.weights[1] = 20 / 3f;
        pwr.weights[2] = 20 / 3f;
        pwr.weights[3] = 5f;
        pwr.holdCount = 16;
        pwr.holdTime = 5;
        pwr.phases[0] = 0;
        pwr.phases[1] = 7;
        pwr.phases[2] = 12;
        pwr.phases[3] = -7;
        pwr.phases[4] = -12;
        pwr.phaseCount = 4;
        pwr.levels[0] = 6.0f;
        pwr.levels[1] = 12.0f;
        pwr.levels[2] = 20.0f;
        pwr.levels[3] = 25.0f;
        pwr.levelCount = 8;
        pwr.carriers[0] = 1250;
        pwr.carriers[1] = 2000;
        pwr.carriers[2] = 3200;
        pwr.carriers[3] = 4000;
        pwr.carriers[4] = 2500;
        pwr.carriers[5] = 4000;
        pwr.carriers[6] = 6400;
        pwr.carriers[7] = 8000;
        // carrierCount 8 matches the eight carriers filled above.
        pwr.carrierCount = 8;
        pwr.scale = 8.0f;
        pwr.divisor = 4;
        pwr.weights2[0] = 20 / 3f;
        pwr.weights2[1] = 20 / 3f;
        pwr.weights2[2] = 20 / 3f;
        pwr.weights2[3] = 5f;
        pwr.cycles = 5;
        pwr.shifts[0] = 0;
        pwr.shifts[1] = 7;
        pwr.shifts[2] = 12;
        pwr.shifts[3] = -7;
        pwr.shifts[4] = -12;
        pwr.shiftCount = 3;
        pwr.masks[0] = 0xFF;
        pwr.masks[1] = 0x80;
        pwr.masks[2] = 0x40;
        pwr.invertPhase = true;
        pwr.gated = true;

        PipelineConfig.BufferParams color = new PipelineConfig.BufferParams();
        color.lineSamples = 256;
        color.columns = 128;
        color.pageSize = 32;
        color.capacity = 128;
        color.overlap = 32;

        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base2DImage;
        // Each params object is set together with its has flag, and all four flags are true here.
        builder.hasBaseParams = true;
        builder.adaptiveParams = hcc;
        builder.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(pwr, pwr.endIndex, pwr.rates, pwr.blockSize, pwr.sampleSpan, pwr.overlap,
                pwr.frameSize, pwr.channelCount, pwr.bandwidths, pwr.ratio, pwr.holdTime, pwr.phases,
                pwr.phaseCount, pwr.levels, pwr.levelCount, pwr.carriers, pwr.carrierCount, pwr.scale,
                pwr.cycles, pwr.shifts);
        builder.timingParams = pwr;
        builder.hasTimingParams = true;
        builder.sampleParams = color;
        builder.hasSampleParams = true;

        var chd = builder.build(channelName);
        ResultNode tmpNode =
                chd.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Compound is switched on only when the node and its next node both exist; the next node
        // must then be a CompoundSetting or the cast throws ClassCastException.
        if (!(tmpNode == null || tmpNode.getNext() == null)) {
            ((ImagingSettings.CompoundSetting)(tmpNode.getNext())).setEnabled2(true);
        }

        ImageFrameProcessor pipeline = new ImageFrameProcessor();

        ModeTable mapBuilder = new ModeTable();
        // B and BM get 512 and 256; BC, BP and BD get 512, lineSamples 128 and 0x20.
        mapBuilder.put(
                DeviceBase.ImageMode.MODE_B.toString(),
                base2DImage.lineCount, 256, 0);
        mapBuilder.put(
                DeviceBase.ImageMode.MODE_BM.toString(),
                 base2DImage.lineCount, 256, 0);
        mapBuilder.put(
                DeviceBase.ImageMode.MODE_BC.toString(),
                 base2DImage.lineCount, base2DImage.lineSamples, 0x20);
        mapBuilder.put(
                DeviceBase.ImageMode.MODE_BP.toString(),
                 base2DImage.lineCount, base2DImage.lineSamples, 0x20);
        mapBuilder.put(
                DeviceBase.ImageMode.MODE_BD.toString(),
                 base2DImage.lineCount, base2DImage.lineSamples, 0x20);

        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter filter = new ColorFlowFilter();
        // The same ColorFlowFilter object is passed to both the scan-stage factory and the
        // response processor.
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(filter);
        pipeline.layoutCache = ResponseProcessor.of(filter);
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(1);

        Aggregator compoundSteer = new Aggregator();
        float[] rate1 = new float[4];
        for (int i = 0; i < 4; i ++) {
            // Example: 770000 / 20e6 = 0.0385, and the other three frequencies give about 0.077,
            // 0.1155 and 0.1925.
            rate1[i] = (float) (770000.0 / base2DImage.frequencies[i]);
        }
        // decimator1 takes lineSamples 128 as its first argument; every other argument is the same
        // as for decimator2.
        MultiChannelFilter multiChannelDecimator1 =
                new MultiChannelFilter(
                        base2DImage.lineSamples,
                        base2DImage.lineCount,
                        base2DImage.pulseRate,
                        base2DImage.angle,
                        7,
                        rate1,
                        1
                );
        // Uses color.lineSamples (256) lines instead of lineCount (128). This matches the 256 lines given
        // to the B and BM entries in the mode table.
        MultiChannelFilter multiChannelDecimator2 =
                new MultiChannelFilter(
                        color.lineSamples,
                        base2DImage.lineCount,
                        base2DImage.pulseRate,
                        base2DImage.angle,
                        7,
                        rate1,
                        1
                );
        // decimator1 is set as the default, its 128 matching the lineSamples given to BC, BP and
        // BD; only B and BM are put with decimator2.
        compoundSteer.setDefault(multiChannelDecimator1);
        compoundSteer.put(multiChannelDecimator2, DeviceBase.ImageMode.MODE_B.toString());
        compoundSteer.put(multiChannelDecimator2, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = compoundSteer;
        // The processor is attached to the preset before it is returned, so every Probe from
        // createProbe carries it.
        chd.pipeline = pipeline;

        return chd;
    }
}
