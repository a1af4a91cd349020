/*
 * Describes a probe model of type PROBE_WIFI with one probe and one default preset, and builds its
 * settings tree, a session with a gain curve, and a DefaultContext transport. Compared with
 * UsbDevice2, the settings tree also carries a module entry whose address is resolved from the
 * probe name. createPreset fills base, adaptive, timing and sample-buffer blocks and lets
 * PipelineConfig.build turn them into a ScanPreset. It then switches on the compound setting when
 * one is present and attaches an image pipeline with a per-mode table and a compound steer for
 * MODE_B and MODE_BM. GainTable supplies the session's gain curve.
 */
package app.probe;

import java.util.ArrayList;

import app.imaging.Counter;

public class WifiDevice extends ProbeBase {
    public WifiDevice(String id1) {
        // The name must contain a space followed by at least two characters. variant is the character
        // right after the space, and the displayName is everything from the third character on,
        // uppercased. For example, "X K-a1" gives variant 'K' and displayName "WLPA1". With no space, index
        // is -1, so the displayName starts at index 2 and variant is the first character.
        int index = id1.indexOf(" ");
        displayName = "WLP" + id1.substring(index+3);
        displayName = displayName.toUpperCase();
        model = "SL-6C";
        variant = id1.charAt(index+1);
        name = id1;

        // Same dot-joined key scheme as UsbDevice2, but under PROBE_WIFI.
        String key = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();

        Probe p = createProbe(key);
        probes = new ArrayList<Probe>();
        probes.add(p);

        // This must run after probes is assigned, because buildPipeline reads probes.get(0).
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        Properties.TransducerProperty transducer = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig transport = new TransportConfig();
        transducer.addChild(transport);
        transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty ops =  new Properties.LiveProperty(true, true, false);

        // The module entry takes the module name and an address that ProbeBase.resolveAddress
        // derives from name, so name must be set before the first buildPipeline call, as the
        // constructor does.
        ChannelConfig.ModuleConfig module = new ChannelConfig.ModuleConfig(true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name));

        SettingGroup s = SettingGroup.of(module, ops, transducer);

        return s;
    }

    @Override
    public DefaultSensor createSession(Source context) {
        ProbeSession session = new ProbeSession(context);
        // The tree is rebuilt so the session store gets its own copy, separate from the settings made
        // in the constructor.
        session.setStore(SessionFactory.create(buildPipeline()));
        // The channel comes from BuilderFactoryB and gets a fresh GainTable as its gain curve.
        SessionConfig channel = BuilderFactoryB.create();
        channel.gainCurve = new GainTable();
        session.setChannel(channel);
        session.state = this;

        return session;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    public Probe createProbe(String key) {
        ScanPreset preset = createPreset(key+"."+ScanPreset.Preset.DEFAULT.toString());

        SettingGroup g = preset.chain;

        ArrayList<ScanPreset> items = new ArrayList<ScanPreset>();
        items.add(preset);

        // The first flag is false here, where UsbDevice2 passes true.
        Properties.BuildInPaProperty prop = new Properties.BuildInPaProperty(false, false, items, false);

        ChannelFilter f = new ChannelFilter();
        f.bind(g, ChannelFilter.ApplierMode.DEFAULT.toString());
        prop.addChild(f);
        SettingGroup settings = SettingGroup.of(prop);

        return new Probe(key, settings, preset);
    }

    public ScanPreset createPreset(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.scale = 100000;
        base.angle = AngleUtils.toAngle(38.4f);
        base.enabled = true;
        base.rate = 38.4f;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 20.00e6f;
        // The other three frequencies derive from the first: 20e6, 10e6, about 6.667e6 and 4e6.
        base.frequencies[1] = base.frequencies[0]/2;
        base.frequencies[2] = base.frequencies[0]/3;
        base.frequencies[3] = base.frequencies[0]/5;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 20;
        base.depthLimits[1] = 40;
        base.depthLimits[2] = 60;
        base.depthLimits[3] = 100;
        base.limit = 4E7f;
        base.steps[0] = 2;
        base.steps[1] = 4;
        base.steps[2] = 6;
        base.steps[3] = 8;
        // tables takes the built array itself instead of copying into the existing one.
        base.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.minLevel = 0;
        adaptive.maxLevel = 2;
        adaptive.bands[0][0] = 6.0f;
        adaptive.bands[0][1] = 15.0f;
        adaptive.bands[1][0] = 9.0f;
        adaptive.bands[1][1] = 20.0f;
        adaptive.bands[2][0] = 12.0f;
        adaptive.bands[2][1] = 25.0f;
        adaptive.bands[3][0] = 15.0f;
        adaptive.bands[3][1] = 30.0f;
        adaptive.order = 2;
        adaptive.limits[0][0] = 4.0f;
        adaptive.limits[0][1] = 9.0f;
        adaptive.limits[1][0] = 9.0f;
        adaptive.limits[1][1] = 15.0f;
        adaptive.limits[2][0] = 9.0f;
        adaptive.limits[2][1] = 20.0f;
        adaptive.limits[3][0] = 12.0f;
        adaptive.limits[3][1] = 25.0f;
        adaptive.lowGain = 7.5f;
        adaptive.highGain = 10.0f;
        adaptive.shift = 3;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = 7;
        adaptive.offsets[2] = -7;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.start = 0;
        timing.count = 4;
        timing.times[0] = 6.0f;
        timing.times[1] = 12.0f;
        timing.times[2] = 20.0f;
        timing.times[3] = 25.0f;
        timing.minLag = 10;
        timing.maxLag = 16;
        // 512 / 2 gives a span of 256.
        timing.span = base.lineCount / 2;
        timing.blockSize = 16;
        timing.window = 4 * 16;
        timing.stride = 4;
        timing.intervals[0] = 1250;
        timing.intervals[1] = 2000;
        timing.intervals[2] = 3200;
        timing.intervals[3] = 4000;
        timing.ratio = 20.0f / 3.0f;
        timing.gridSize = 16;
        timing.passes = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.levelCount = 4;
        timing.weights[0] = 6.0f;
        timing.weights[1] = 12.0f;
        timing.weights[2] = 20.0f;
        timing.weights[3] = 25.0f;
        timing.taps = 8;
        // limits holds eight entries. The first four equal intervals, and the last four are twice
        // those values: 2500, 4000, 6400 and 8000.
        timing.limits[0] = 1250;
        timing.limits[1] = 2000;
        timing.limits[2] = 3200;
        timing.limits[3] = 4000;
        timing.limits[4] = 2500;
        timing.limits[5] = 4000;
        timing.limits[6] = 6400;
        timing.limits[7] = 8000;
        timing.slots = 8;
        timing.gain = 20.0f / 3.0f;
        timing.lanes = 4;
        timing.deltas[0] = 5.0f;
        timing.deltas[1] = 5.0f;
        timing.deltas[2] = 5.0f;
        timing.deltas[3] = 4.4444447f;
        timing.rounds = 5;
        timing.shifts[0] = 0;
        timing.shifts[1] = 7;
        timing.shifts[2] = 12;
        timing.shifts[3] = -7;
        timing.shifts[4] = -12;
        timing.mode = 3;
        timing.masks[0] = 0xFF;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.fast = true;
        timing.smooth = true;
        // Only this class supplies a sample-buffer block. Its lineSamples of 256 also sizes the
        // compound filter below.
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 256;
        buffer.chunk = 128;
        buffer.pool = 32;
        buffer.history = 128;
        buffer.step = 32;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptive;
        builder.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.count, timing.times, timing.maxLag, timing.span,
                timing.blockSize, timing.window, timing.stride, timing.intervals, timing.ratio, timing.passes,
                timing.offsets, timing.levelCount, timing.weights, timing.taps, timing.limits, timing.slots,
                timing.gain, timing.rounds, timing.shifts);
        builder.timingParams = timing;
        builder.hasTimingParams = true;
        builder.sampleParams = buffer;
        builder.hasSampleParams = true;
        ScanPreset preset = builder.build(key);
        // After build, the compound setting in the chain is switched on when it exists and has a
        // following node. The cast assumes that following node is a CompoundSetting.
        ResultNode si = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if(si != null && si.getNext() != null) {
            ImagingSettings.CompoundSetting cs = (ImagingSettings.CompoundSetting)si.getNext();
            cs.setEnabled2(true);
        }

        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        ModeTable mapBuilder = new ModeTable();
        // MODE_B and MODE_BM use 256 samples with 0 as the last argument, while MODE_BC, MODE_BP
        // and MODE_BD use base.lineSamples (128) with 32.
        mapBuilder.put(DeviceBase.ImageMode.MODE_B.toString(),  base.lineCount, 256, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BM.toString(),  base.lineCount, 256, 0);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BC.toString(),  base.lineCount, base.lineSamples, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BP.toString(),  base.lineCount, base.lineSamples, 32);
        mapBuilder.put(DeviceBase.ImageMode.MODE_BD.toString(),  base.lineCount, base.lineSamples, 32);
        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter params = new ColorFlowFilter();
        params.mode = 2;
        params.averageWeight = 2;
        params.setThreshold(false, -1);
        params.bypassFilter = false;
        ScanStageFactory session = ScanStageFactory.forOptions(params);
        pipeline.sessionInfo = session;
        ResponseProcessor pipelineConfig = ResponseProcessor.of(params);
        pipeline.layoutCache = pipelineConfig;
        SectorCodec sectorcodec = new SectorCodec();
        pipeline.rendererState = sectorcodec;
        ParamPacketBuilder builder1 = new ParamPacketBuilder();
        pipeline.outputSink = builder1;
        Counter counter = new Counter(1);
        pipeline.imageScaler = counter;
        Aggregator steer = new Aggregator();
        float weights[] = new float[4];
        // Each weight is 770000 divided by one frequency: 0.0385, 0.077, 0.1155 and 0.1925 for the
        // four values above.
        for(int i=0; i<4; i++)
            weights[i] = (float)(770000.0/base.frequencies[i]);
        MultiChannelFilter target = new MultiChannelFilter(base.lineSamples, base.lineCount, base.scale, base.angle, 7f, weights, 1f);
        // The compound filter is sized by buffer.lineSamples (256), not base.lineSamples (128). This matches
        // the 256 columns given to MODE_B and MODE_BM above. Both filters receive the same weights
        // array.
        MultiChannelFilter compound = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.scale, base.angle, 7f, weights, 1f);
        // target serves every mode that is not put explicitly; only MODE_B and MODE_BM get the
        // compound filter.
        steer.setDefault(target);
        steer.put(compound, DeviceBase.ImageMode.MODE_B.toString());
        steer.put(compound, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundSteer = steer;
        preset.pipeline = (pipeline);

        return preset;
    }

    /**
     * Ignores mode and returns 7 for 0x90, -7 for 0xA0 and 0 for any other value.
     */
    static public class GainTable implements GainCurve {
        @Override
        public float gainAt(int mode, int value) {
            if(value == 0x90)
                return 7;
            else if(value == 0xA0)
                return -7;
            else
                return 0;
        }
    }
}
