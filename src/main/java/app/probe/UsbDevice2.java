/*
 * Describes a probe model of type PROBE_USB with one probe and one default preset, and builds the
 * settings tree, session and transport used with it. The constructor derives the display name and
 * variant from the id, creates the probe through createProbe and createPreset, then calls
 * buildPipeline. buildPipeline reads probes.get(0), so it can only run after probes is set.
 * createSession builds the same tree again for the session store, and createTransport wraps a
 * UsbDataConnection in an InputSource.
 */
package app.probe;

import java.util.ArrayList;

import app.imaging.Counter;

public class UsbDevice2 extends ProbeBase {
    public UsbDevice2(String id1) {
        // Example: "P B-c7" has its space at index 1, so variant is 'B' and displayName is "USC"
        // plus "c7" uppercased, giving "USCC7". The id needs at least two characters after the
        // space, or substring throws.
        int index = id1.indexOf(" ");
        displayName = "USC" + id1.substring(index+3);
        displayName = displayName.toUpperCase();
        model = "US-1C";
        variant = id1.charAt(index+1);
        name = id1;

        // The key joins the probe type, the type name and TRANS_DEFAULT with dots. The same key
        // names the Probe, and createPreset receives it with the DEFAULT preset name appended.
        String key = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString();

        Probe p = createProbe(key);
        probes = new ArrayList<Probe>();
        probes.add(p);

        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // The transducer lists the probes starting at index 0 and holds a TransportConfig bound to
        // the first probe's settings under TRANS_DEFAULT. The tree has only the live and
        // transducer properties, with no module entry.
        Properties.TransducerProperty transducer = new Properties.TransducerProperty(false, false, probes, 0);
        TransportConfig transport = new TransportConfig();
        transducer.addChild(transport);
        transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty ops =  new Properties.LiveProperty(true, true, false);
        SettingGroup s = SettingGroup.of(ops, transducer);

        return s;
    }

    @Override
    public DefaultSensor createSession(Source context) {
        ProbeSession session = new ProbeSession(context);
        // buildPipeline runs again here, so the store gets a new tree instead of the one held in
        // settings.
        session.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig channel = BuilderFactory.create();
        session.setChannel(channel);
        session.state = this;

        return session;
    }

    @Override
    public Source createTransport() {
        InputSource context = new InputSource();
        UsbDataConnection source = new UsbDataConnection();
        context.setInput(source);
        return context;
    }

    public Probe createProbe(String key) {
        ScanPreset preset = createPreset(key+"."+ScanPreset.Preset.DEFAULT.toString());

        SettingGroup g = preset.chain;

        ArrayList<ScanPreset> items = new ArrayList<ScanPreset>();
        items.add(preset);

        // The preset list has one entry. The ChannelFilter binds that preset's chain under the
        // DEFAULT applier mode and becomes the property's child.
        Properties.BuildInPaProperty prop = new Properties.BuildInPaProperty(true, false, items, false);

        ChannelFilter f = new ChannelFilter();
        f.bind(g, ChannelFilter.ApplierMode.DEFAULT.toString());
        prop.addChild(f);
        SettingGroup settings = SettingGroup.of(prop);

        return new Probe(key, settings, preset);
    }

    public ScanPreset createPreset(String key) {
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.scale = 60.0f;
        base.angle = (float)(Math.PI/3);
        base.enabled = false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4.4444445e6f;
        base.frequencies[1] = 2.5e6f;
        base.frequencies[2] = 1.8181819e6f;
        base.frequencies[3] = 1.3114754e6f;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.depthLimits[0] = 90.0f;
        base.depthLimits[1] = 160.0f;
        base.depthLimits[2] = 220.0f;
        base.depthLimits[3] = 305.0f;
        base.limit = 4e7f;
        base.steps[0] = 9;
        base.steps[1] = 16;
        base.steps[2] = 22;
        base.steps[3] = 31;
        // Copies exactly 256 entries into the existing base.tables array. Both that array and the
        // built table must hold at least 256 values, or arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0 ,base.tables, 0, 256);
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.minLevel = 1;
        adaptive.maxLevel = 1;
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
        // Integer division: 512 / 3 gives a span of 170.
        timing.span = base.lineCount / 3;
        timing.blockSize = 16;
        timing.window = 4 * 16;
        timing.stride = 4;
        timing.intervals[0] = 1000;
        timing.intervals[1] = 1250;
        timing.intervals[2] = 1600;
        timing.intervals[3] = 2000;
        timing.ratio = 5.0f / 2.0f;
        timing.gridSize = 16;
        timing.passes = 1;
        timing.offsets[0] = 0;
        timing.levelCount = 4;
        timing.weights[0] = 40.0f;
        timing.weights[1] = 60.0f;
        timing.weights[2] = 80.0f;
        timing.weights[3] = 100.0f;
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
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptive;
        builder.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads, as WifiDevice's block
        // of the same names.
        PipelineConfig.joinDoppler(timing, timing.count, timing.times, timing.maxLag, timing.span,
                timing.blockSize, timing.window, timing.stride, timing.intervals, timing.ratio, timing.passes,
                timing.offsets, timing.levelCount, timing.weights, timing.taps, timing.limits, timing.slots,
                timing.gain, timing.rounds, timing.shifts);
        builder.timingParams = timing;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(key);
        ImageFrameProcessor pipeline = new FrameProcessor2();
        // One map serves every mode, built from 512 lines, 128 samples and 32, rather than a
        // per-mode table.
        ModeTable mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);
        pipeline.mapBuilder = mapBuilder;
        ColorFlowFilter params = new ColorFlowFilter();
        params.mode = 2;
        params.averageWeight = 2;
        params.setThreshold(false, -1);
        // bypassFilter is true here. The same params object feeds both the stage factory and the
        // response processor, so both see the same options.
        params.bypassFilter = true;
        ScanStageFactory session = ScanStageFactory.forOptions(params);
        pipeline.sessionInfo = session;
        ResponseProcessor pipelineConfig = ResponseProcessor.of(params);
        pipeline.layoutCache = pipelineConfig;
        SectorCodec sectorcodec = new SectorCodec();
        pipeline.rendererState = sectorcodec;
        ByteFilterBase builder1 = new ByteFilterBase();
        pipeline.outputSink = builder1;
        Counter counter = new Counter(1);
        pipeline.imageScaler = counter;

        // The pipeline is attached after builder.build, because build creates the preset that
        // receives it.
        preset.pipeline = (pipeline);

        return preset;
    }
}
