package app.probe;

import java.util.ArrayList;

import app.imaging.Counter;

public class UsbDevice2 extends ProbeBase {
    public UsbDevice2(String id1) {
        int index = id1.indexOf(" ");
        // The id is parsed the same way as in WifiDevice: a space followed by at least two
        // characters, with the name taken from the third character on. For example, "X K-a1" gives
        // "USCA1".
        name = "USC" + id1.substring(index+3);
        name = name.toUpperCase();
        model = "US-1C";
        code = id1.charAt(index+1);
        id = id1;

        String key = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getKey() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();

        Probe p = createProbe(key);
        probes = new ArrayList<Probe>();
        probes.add(p);

        // This must run after probes is assigned, because buildSettings reads probes.get(0).
        root = buildSettings();
    }

    @Override
    public SettingGroup buildSettings() {
        UsbChannelConfig.TransducerProperty transducer = new UsbChannelConfig.TransducerProperty(false, false, probes, 0);
        TransportConfig transport = new TransportConfig();
        transducer.addChild(transport);
        transport.put(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        UsbChannelConfig.LiveProperty ops =  new UsbChannelConfig.LiveProperty(true, true, false);
        // There is no module config here. The group holds only the live and transducer properties.
        SettingGroup s = SettingGroup.of(ops, transducer);

        return s;
    }

    @Override
    public DefaultSensor createSensor(Source context) {
        ProbeSession session = new ProbeSession(context);
        // The tree is rebuilt rather than reusing root. Unlike the WiFi device, no gain curve is
        // set on the channel.
        session.store = SessionFactory.create(buildSettings());
        SessionConfig channel = BuilderFactory.createConfig();
        session.setChannel(channel);
        session.probe = this;

        return session;
    }

    @Override
    public Source createSource() {
        // Each call creates a new InputSource wrapping a new UsbSource.
        InputSource context = new InputSource();
        UsbSource source = new UsbSource();
        context.setInput(source);
        return context;
    }

    public Probe createProbe(String key) {
        ScanPreset preset = createPreset(key+"."+ScanPreset.Preset.DEFAULT.toString());

        SettingGroup g = preset.chain;

        ArrayList<ScanPreset> items = new ArrayList<ScanPreset>();
        items.add(preset);

        Properties.BuildInPaProperty prop = new Properties.BuildInPaProperty(true, false, items, false);

        ChannelFilter f = new ChannelFilter();
        f.put(g, ChannelFilter.ApplierMode.DEFAULT.toString());
        prop.addChild(f);
        SettingGroup settings = SettingGroup.of(prop);

        return new Probe(key, settings, preset);
    }

    public ScanPreset createPreset(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.scale = 60.0f;
        base.angle = (float)(Math.PI/3);
        base.enabled = false;
        base.width = 128;
        base.depth = 512;
        base.frequencies[0] = 4.4444445e6f;
        base.frequencies[1] = 2.5e6f;
        base.frequencies[2] = 1.8181819e6f;
        base.frequencies[3] = 1.3114754e6f;
        base.counts[0] = 512;
        base.counts[1] = 512;
        base.counts[2] = 512;
        base.counts[3] = 512;
        base.thresholds[0] = 90.0f;
        base.thresholds[1] = 160.0f;
        base.thresholds[2] = 220.0f;
        base.thresholds[3] = 305.0f;
        base.limit = 4e7f;
        base.steps[0] = 9;
        base.steps[1] = 16;
        base.steps[2] = 22;
        base.steps[3] = 31;
        // This copies into the table base already holds. Both that table and the built one need at
        // least 256 entries, or arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0 ,base.table, 0, 256);
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.minLevel = 1;
        adaptive.maxLevel = 1;
        // Only the first column of each bands and limits row is set. minLevel, maxLevel and order
        // are all 1.
        adaptive.bands[0][0] = 40.0f;
        adaptive.bands[1][0] = 60.0f;
        adaptive.bands[2][0] = 80.0f;
        adaptive.bands[3][0] = 100.0f;
        adaptive.order = 1;
        adaptive.limits[0][0] = 40.0f;
        adaptive.limits[1][0] = 60.0f;
        adaptive.limits[2][0] = 80.0f;
        adaptive.limits[3][0] = 100.0f;
        adaptive.shift = 1;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = -7;
        adaptive.offsets[2] = 7;
        adaptive.lowGain = 3.5f;
        adaptive.highGain = 5.0f;
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.start = 1;
        timing.count = 4;
        timing.times[0] = 30.0f;
        timing.times[1] = 60.0f;
        timing.times[2] = 80.0f;
        timing.times[3] = 100.0f;
        timing.minLag = 10;
        timing.maxLag = 16;
        // This uses one third of depth, where the WiFi preset uses half.
        timing.span = base.depth / 3;
        timing.blockSize = 16;
        timing.window = 4 * 16;
        timing.stride = 4;
        timing.intervals[0] = 1000;
        timing.intervals[1] = 1250;
        timing.intervals[2] = 1600;
        timing.intervals[3] = 2000;
        // 5 / 2 = 2.5. gain below uses the same value.
        timing.ratio = 5.0f / 2.0f;
        timing.gridSize = 16;
        // passes and rounds are 1, matching the single offsets and shifts entry filled.
        timing.passes = 1;
        timing.offsets[0] = 0;
        timing.levels = 4;
        timing.weights[0] = 40.0f;
        timing.weights[1] = 60.0f;
        timing.weights[2] = 80.0f;
        timing.weights[3] = 100.0f;
        // taps is 4, matching the four limits filled.
        timing.taps = 4;
        timing.limits[0] = 1250;
        timing.limits[1] = 1600;
        timing.limits[2] = 2000;
        timing.limits[3] = 2500;
        timing.slots = 8;
        timing.gain = 5.0f / 2.0f;
        timing.rounds = 1;
        timing.shifts[0] = 0;
        timing.mode = 3;
        timing.masks[0] = 0xFF;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.fast = true;
        timing.smooth = true;
        ChannelBuilderAlt builder = new ChannelBuilderAlt();
        builder.base = base;
        builder.baseEnabled = true;
        builder.adaptive = adaptive;
        builder.adaptiveEnabled = true;
        builder.timing = timing;
        builder.timingEnabled = true;
        ScanPreset preset = builder.build(key);
        ImageFrameProcessor pipeline = new FrameProcessor2();
        // A single table built from depth, width and 32 replaces the per-mode entries. No compound
        // steer is set for this device.
        ModeTable mapBuilder = ModeTable2.create(base.depth, base.width, 32);
        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter params = new ColorFlowFilter();
        params.maskThreshold = 2;
        params.maskLevel = 2;
        params.setThreshold(false, -1);
        params.bypass = true;
        RxConfig session = ScanStageFactory.forOptions(params);
        pipeline.sessionInfo = session;
        ImageResponseBase pipelineConfig = ResponseProcessor.of(params);
        pipeline.layoutCache = pipelineConfig;
        SectorCodec sectorcodec = new SectorCodec();
        pipeline.rendererState = sectorcodec;
        ByteFilterBase builder1 = new ByteFilterBase();
        pipeline.outputSink = builder1;
        Counter counter = new Counter(1);
        pipeline.imageScaler = counter;

        preset.pipeline = (pipeline);

        return preset;
    }
}
