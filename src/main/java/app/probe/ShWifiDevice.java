/*
 * Builds the device model for a Wi-Fi probe. The constructor parses the name, creates one Probe
 * holding one preset, and then assembles the top-level setting tree from it. createDevice wraps
 * the preset from createProfile in a ChannelFilter under a BuildInPaProperty. buildPipeline puts
 * the probe list under a TransducerProperty, next to a module config and a live property.
 * createSession calls buildPipeline again, so each session's store gets newly built property
 * nodes, though they still refer to the same probes list. The probes field must be filled before
 * buildPipeline runs, because it reads the first probe.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Wi-Fi probe with a single transducer and a single default preset. The constructor derives displayName,
 * model and variant from the name.
 */
public class ShWifiDevice extends ProbeBase {

    public ShWifiDevice(String name) {

        // The name is split at its first space. Suffix is the character right after it, and displayName
        // is "WHP" plus everything from three characters past it, upper-cased. For "X Y-42" that
        // gives variant 'Y' and displayName "WHP42". With no space, indexOf gives -1, so variant is the
        // first character and displayName takes the name from index 2. Fewer than two characters after
        // the space makes substring throw.
        int prefix = name.indexOf(" ");
        displayName = "WHP" + name.substring(prefix + 3);
        displayName = displayName.toUpperCase();

        model = "SH-2C";
        variant = name.charAt( prefix + 1);
        this.name = name;

        // The device key joins the probe type, getTypeName() and the default transport mode with
        // dots. createDevice appends the preset name to this key to form the preset key.
        Probe device = createDevice(ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(device);

        // buildPipeline reads probes.get(0), so the probe list must be filled before this call.
        settings = buildPipeline();
    }

    /**
     * Reads probes.get(0), so the list must hold at least one probe; an empty list makes get throw
     * IndexOutOfBoundsException. The transport config is bound to that probe's settings under the
     * default transport mode. The module config carries the address that resolveAddress gives for
     * the full name. The returned group holds the module, live and transducer nodes, in that
     * order.
     */
    @Override
    public SettingGroup buildPipeline() {

        ResultNode tp = new Properties.TransducerProperty(false, false, probes, 0);

        TransportConfig transport = new TransportConfig();
        tp.addChild(transport);

        transport.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty lp = new Properties.LiveProperty(true, true, false);

        return SettingGroup.of(new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name)), lp, tp);
    }

    /**
     * Calls buildPipeline instead of reusing settings, so the store gets new property nodes on
     * every call. s.state points back at this device.
     */
    @Override
    public DefaultSensor createSession(Source source) {

        ProbeSession s = new ProbeSession(source);

        s.setStore(SessionFactory.create(buildPipeline()));

        // The channel config comes from BuilderFactoryB.create, with this device's CorrectionTable
        // as its gain curve.
        SessionConfig pa = BuilderFactoryB.create();
        pa.gainCurve = new CorrectionTable();
        s.setChannel(pa);

        s.state = this;

        return s;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * The preset key is the device key plus the DEFAULT preset name. The preset's chain is bound
     * into a ChannelFilter under the DEFAULT applier mode. That filter becomes the child of a
     * BuildInPaProperty holding the one-preset list. The Probe's settings group wraps only that
     * property, and the preset itself is passed alongside it.
     */
    public Probe createDevice(String key) {

        String profileKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset profile = createProfile(profileKey);
        SettingGroup group = profile.chain;

        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(profile);

        ResultNode tp = new Properties.BuildInPaProperty(false, false, profiles, false);
        ChannelFilter st = new ChannelFilter();
        st.bind(group, ChannelFilter.ApplierMode.DEFAULT.toString());

        tp.addChild(st);

        group = SettingGroup.of(tp);

        return new Probe(key, group, profile);
    }

    /**
     * Fills the base, adaptive, timing and buffer blocks and marks each one present.
     * PipelineConfig.build then turns them into a ScanPreset. The frame processor is attached to
     * the preset afterwards. Each per-frequency base array gets four entries, and the four gain
     * values computed below are derived from them.
     */
    public ScanPreset createProfile(String key) {

        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();

        base.scale = 100000.0f;
        base.angle = AngleUtils.toAngle(19.2f);
        base.enabled =true;
        base.frequency = 19.2f;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 40000000.0F;
        base.frequencies[1] = 20000000.0F;
        base.frequencies[2] = 13333333.0F;
        base.frequencies[3] = 10000000.0F;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 10.0F;
        base.depthLimits[1] = 20.0F;
        base.depthLimits[2] = 30.0F;
        base.depthLimits[3] = 40.0F;
        base.maxFrequency = 80000000.0F;
        base.gains[0] = 2;
        base.gains[1] = 4;
        base.gains[2] = 6;
        base.gains[3] = 8;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.startMode = 0;
        adaptive.endMode = 1;
        adaptive.lowTable[0][0] = 3.0f;
        adaptive.lowTable[1][0] = 6.0f;
        adaptive.lowTable[2][0] = 12.0f;
        adaptive.lowTable[3][0] = 20.0f;
        adaptive.lowCount = 1;
        adaptive.highTable[0][0] = 3.0f;
        adaptive.highTable[1][0] = 6.0f;
        adaptive.highTable[2][0] = 12.0f;
        adaptive.highTable[3][0] = 20.0f;
        adaptive.rangeMin = 16.0f;
        adaptive.rangeMax = 20.0f;
        adaptive.steps = 3;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = 7;
        adaptive.offsets[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.startIndex = 0;
        timing.endIndex = 4;
        timing.thresholds[0] = 3;
        timing.thresholds[1] = 6;
        timing.thresholds[2] = 12;
        timing.thresholds[3] = 20;
        timing.windowSize = 10;
        timing.blockSize = 16;
        // Half the line count: 512 / 2 = 256.
        timing.halfDepth = base.lineCount / 2;
        timing.stride = 16;
        timing.maxBins = 64;
        timing.decimation = 4;
        timing.binFreqs[0] = 1000;
        timing.binFreqs[1] = 1600;
        timing.binFreqs[2] = 2500;
        timing.binFreqs[3] = 4000;
        timing.gainFactor = 10.0F;
        timing.kernelSize = 16;
        // passes and repeats are both 5, the same as the number of offsets and shifts filled in.
        timing.passes = 5;
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.lag = 4;
        timing.weights[0] = 3;
        timing.weights[1] = 6;
        timing.weights[2] = 12;
        timing.weights[3] = 20;
        timing.history = 8;
        timing.limits[0] = 1250;
        timing.limits[1] = 2000;
        timing.limits[2] = 3200;
        timing.limits[3] = 4000;
        timing.limits[4] = 2500;
        timing.limits[5] = 4000;
        timing.limits[6] = 6400;
        timing.limits[7] = 8000;
        timing.minTap = 8;
        timing.scaleFactor = 10.0F;
        timing.repeats = 5;
        timing.shifts[0] = 0;
        timing.shifts[1] = 7;
        timing.shifts[2] = 12;
        timing.shifts[3] = -7;
        timing.shifts[4] = -12;
        timing.shiftCount = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.flagA = true;
        timing.flagB = true;

        PipelineConfig.BufferParams buffers = new PipelineConfig.BufferParams();

        buffers.lineSamples = 256;
        buffers.half = 128;
        buffers.pad = 32;
        buffers.chunk = 128;
        buffers.tail = 32;

        PipelineConfig config  = new PipelineConfig();
        config.baseParams = base;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptive;
        config.hasAdaptiveParams = true;

        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.endIndex, timing.thresholds, timing.blockSize,
                timing.halfDepth, timing.stride, timing.maxBins, timing.decimation, timing.binFreqs,
                timing.gainFactor, timing.passes, timing.offsets, timing.lag, timing.weights, timing.history,
                timing.limits, timing.minTap, timing.scaleFactor, timing.repeats, timing.shifts);
        // joinDoppler runs before config.build, which reads the joined values.
        config.timingParams = timing;
        config.hasTimingParams = true;

        config.sampleParams = buffers;
        config.hasSampleParams = true;

        ScanPreset profile = config.build(key);

        // The next node is enabled only when the COMPOUND feature has a node that is followed by
        // another node. The cast throws ClassCastException if that next node is not a
        // CompoundSetting.
        ResultNode node = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (node != null && node.getNext() != null) {
            ((ImagingSettings.CompoundSetting) node.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor analyzer = new ImageFrameProcessor();

        ModeTable builder = new ModeTable();
        // B and BM use 256 samples per line with a last argument of 0, the same count as
        // buffers.lineSamples. BC, BP and BD use base.lineSamples (128) with 32.
        builder.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        builder.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);

        analyzer.mapBuilder = builder;

        ColorFlowFilter filter = new ColorFlowFilter();

        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;

        analyzer.sessionInfo = ScanStageFactory.forOptions(filter);
        analyzer.layoutCache = ResponseProcessor.of(filter);
        analyzer.rendererState = new SectorCodec();
        analyzer.outputSink = new ParamPacketBuilder();
        analyzer.imageScaler = new Counter(1);

        Aggregator interpolator = new Aggregator();

        float[] gains = new float[4];

        // Each gain is 7.7E5 divided by a frequency. For example, 7.7E5 / 40E6 = 0.01925 for the
        // first entry and 7.7E5 / 10E6 = 0.077 for the last.
        for (int i = 0; i < 4; ++i) {
            gains[i] = (float) (7.7E5 / base.frequencies[i]);
        }

        // The two filters differ only in samples per line. builderA uses 128 and becomes the
        // default. builderB uses 256 and is registered for B and BM, matching the mode table
        // above.
        MultiChannelFilter  builderA = new MultiChannelFilter(base.lineSamples, base.lineCount, base.scale, base.angle, 7, gains, 0.4f);
        MultiChannelFilter  builderB = new MultiChannelFilter(buffers.lineSamples, base.lineCount, base.scale, base.angle, 7, gains, 0.4f);

        interpolator.setDefault(builderA);
        interpolator.put(builderB, DeviceBase.ImageMode.MODE_B.toString());
        interpolator.put(builderB, DeviceBase.ImageMode.MODE_BM.toString());

        analyzer.compoundSteer = interpolator;
        profile.pipeline = analyzer;

        return profile;
    }

    // Correction depends only on the second displayName: +7 for 0x90, -7 for 0xa0.
    public static class CorrectionTable implements GainCurve {
        /**
         * tx is never read, and any rx other than these two codes gives 0.
         */
        @Override
        public float gainAt(int tx, int rx) {
            if (rx == 0x90) {
                return 7;
            }
            if (rx == 0xa0) {
                return -7;
            }

            return 0;
        }
    }

}
