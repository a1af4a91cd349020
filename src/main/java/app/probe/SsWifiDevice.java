/*
 * Builds the device model for a Wi-Fi probe whose single Probe carries two presets, a default one
 * and a built-in one, each with its own pipeline parameters and frame processor. The constructor
 * parses the name and calls createDevice, which builds both presets and binds their chains into
 * one ChannelFilter under separate applier modes. It then calls buildPipeline, which reads that
 * probe. createSession rebuilds the setting tree for each session and installs a ZoomStateParser
 * with AltCorrectionTable as the channel config. The nested ZoomFrameFilter and ZoomStateParser
 * add a zoom level to built mode packets and to parsed state.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;

public class SsWifiDevice extends ProbeBase {
    public SsWifiDevice(String name) {

        // Same parsing as ShWifiDevice with a "WAP" prefix. Suffix is the character after the
        // first space, and displayName is the name from three characters past it, upper-cased; "X Y-42"
        // gives "WAP42". At least two characters must follow the space or substring throws.
        int prefix = name.indexOf(" ");
        displayName = "WAP" + name.substring(prefix + 3);
        displayName = displayName.toUpperCase();

        model = "SS-6H";
        variant = name.charAt( prefix + 1);
        this.name = name;

        // The key is the probe type, the type name and the default transport mode joined by dots.
        // Both preset keys in createDevice extend it.
        Probe device = createDevice(ProbeType.PROBE_WIFI.toString() + "." +  getTypeName()   + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        probes = new ArrayList<>();
        probes.add(device);

        // Must run after probes is filled, since buildPipeline reads probes.get(0).
        settings = buildPipeline();
    }

    /**
     * Needs at least one probe in the list, since get(0) throws on an empty one. The transport is
     * bound to that probe's settings under the default transport mode, and the module config gets
     * the address resolved from the full name.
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
     * A fresh buildPipeline result backs each session's store. The channel config is a
     * ZoomStateParser with options.enabled off, so state it parses gains a zoom entry.
     */
    @Override
    public DefaultSensor createSession(Source source) {

        ProbeSession s = new ProbeSession(source);

        s.setStore(SessionFactory.create(buildPipeline()));

        SessionConfig pa = ZoomStateParser.createDefault();
        pa.gainCurve = new AltCorrectionTable();
        s.setChannel(pa);

        s.state = this;

        return s;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Both preset keys share the device key and differ only in the trailing preset name, DEFAULT
     * or BUILD_IN_PA. The list puts the default preset first. The one ChannelFilter keeps each
     * chain under its matching applier mode, so the two presets stay separate under one
     * BuildInPaProperty.
     */
    public Probe createDevice(String key) {

        String profileKey = key + "." + ScanPreset.Preset.DEFAULT.toString();
        String buildKey = key + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        ScanPreset profile = createProfile(profileKey);
        ScanPreset build = createBuildInProfile(buildKey);

        SettingGroup group = profile.chain;
        SettingGroup buildGroup = build.chain;

        List<ScanPreset> profiles = new ArrayList<>();
        profiles.add(profile);
        profiles.add(build);

        ResultNode tp = new Properties.BuildInPaProperty(true, false, profiles, false);
        ChannelFilter st = new ChannelFilter();
        st.bind(group, ChannelFilter.ApplierMode.DEFAULT.toString());
        st.bind(buildGroup, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());

        tp.addChild(st);

        // group now refers to the wrapper around the property, not the default chain it held
        // before.
        group = SettingGroup.of(tp);

        return new Probe(key, group, profile, build);
    }


    /**
     * Fills eight entries in each per-frequency base array, against four in the adaptive and
     * timing tables. Unlike the built-in preset, it enables the compound setting when present and
     * uses Counter(1).
     */
    public ScanPreset createProfile(String key) {

        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();

        base.scale = 60.0f;
        base.angle = 1.0471976F;
        base.enabled =false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4.4444445E06F;
        base.frequencies[1] = 3.3333332E06F;
        base.frequencies[2] = 2.8571428E06F;
        base.frequencies[3] = 2.5E06F;
        base.frequencies[4] = 2E06F;
        base.frequencies[5] = 1.6666666E06F;
        base.frequencies[6] = 1.4285714E06F;
        base.frequencies[7] = 1.2903226E06F;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.tableSizes[4] = 512;
        base.tableSizes[5] = 512;
        base.tableSizes[6] = 512;
        base.tableSizes[7] = 512;
        base.depthLimits[0] = 90.0F;
        base.depthLimits[1] = 120.0F;
        base.depthLimits[2] = 140.0F;
        base.depthLimits[3] = 160.0F;
        base.depthLimits[4] = 200.0F;
        base.depthLimits[5] = 240.0F;
        base.depthLimits[6] = 280.0F;
        base.depthLimits[7] = 310.0F;
        base.maxFrequency = 40000000.0F;
        base.gains[0] = 9;
        base.gains[1] = 12;
        base.gains[2] = 14;
        base.gains[3] = 16;
        base.gains[4] = 20;
        base.gains[5] = 24;
        base.gains[6] = 28;
        base.gains[7] = 31;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.startMode = 1;
        adaptive.endMode = 1;
        adaptive.lowTable[0][0] = 40.0F;
        adaptive.lowTable[1][0] = 60.0F;
        adaptive.lowTable[2][0] = 80.0F;
        adaptive.lowTable[3][0] = 100.0F;
        adaptive.lowCount = 1;
        adaptive.highTable[0][0] = 40.0F;
        adaptive.highTable[1][0] = 60.0F;
        adaptive.highTable[2][0] = 80.0F;
        adaptive.highTable[3][0] = 100.0F;
        adaptive.rangeMin = 3.2F;
        adaptive.rangeMax = 5.0F;
        adaptive.steps = 3;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = -7;
        adaptive.offsets[2] = 7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.startIndex = 1;
        timing.endIndex = 4;
        timing.thresholds[0] = 40F;
        timing.thresholds[1] = 60F;
        timing.thresholds[2] = 80F;
        timing.thresholds[3] = 100F;
        timing.windowSize = 20;
        timing.blockSize = 16;
        // Integer arithmetic: 2 * 512 / 5 = 1024 / 5 = 204, with the fraction dropped.
        timing.halfDepth = 2 * base.lineCount / 5;
        timing.stride = 16;
        timing.maxBins = 64;
        timing.decimation = 4;
        timing.binFreqs[0] = 1250;
        timing.binFreqs[1] = 1600;
        timing.binFreqs[2] = 2000;
        timing.binFreqs[3] = 2500;
        timing.gainFactor = 2.5F;
        timing.kernelSize = 16;
        // Only offsets[0] and shifts[0] are set, matching passes and repeats of 1. limits holds
        // four entries here, against eight in the other Wi-Fi device.
        timing.passes = 1;
        timing.offsets[0] = 0;

        timing.lag = 4;
        timing.weights[0] = 40;
        timing.weights[1] = 60;
        timing.weights[2] = 80;
        timing.weights[3] = 100;

        timing.history = 4;
        timing.limits[0] = 1250;
        timing.limits[1] = 1600;
        timing.limits[2] = 2000;
        timing.limits[3] = 2500;

        timing.minTap = 8;
        timing.scaleFactor = 2.5F;
        timing.repeats = 1;
        timing.shifts[0] = 0;

        timing.shiftCount = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.flagA = false;
        timing.flagB = false;

        PipelineConfig config  = new PipelineConfig();
        config.baseParams = base;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptive;
        config.hasAdaptiveParams = true;

        // The helper packs the timing values before config.build reads them.
        joinDoppler(timing);
        config.timingParams = timing;
        config.hasTimingParams = true;

        ScanPreset profile = config.build(key);

        // Only a COMPOUND node that is followed by another node is touched. That next node must be
        // a CompoundSetting, or the cast throws.
        ResultNode node = profile.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (node != null && node.getNext() != null) {
            ((ImagingSettings.CompoundSetting) node.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor analyzer = new ImageFrameProcessor();

        // A single ModeTable.create call with the line count, 128 samples and 32 covers the mode
        // table, instead of the per-mode put calls the other Wi-Fi device makes.
        analyzer.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter filter = new ColorFlowFilter();

        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;

        analyzer.sessionInfo = ScanStageFactory.forOptions(filter);
        analyzer.layoutCache = ResponseProcessor.of(filter);
        analyzer.rendererState = new SectorCodec();

        analyzer.imageScaler = new Counter(1);
        // With ZoomFrameFilter as the output sink, buildMode returns an eight-byte packet with the
        // zoom level in byte 4.
        analyzer.outputSink = new ZoomFrameFilter();

        profile.pipeline = analyzer;

        return profile;
    }

    /**
     * Builds the BUILD_IN_PA preset in the same shape as createProfile. It differs in scale 0, a
     * different angle, frequencies, depth limits and gains, and higher Doppler bin frequencies. It
     * leaves the compound setting alone. Its ColorFlowFilter runs with bypassFilter set, a
     * threshold of 24, smoothing 1 and an average weight of 3.
     */
    public ScanPreset createBuildInProfile(String key) {

        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();

        base.scale = 0.0f;
        base.angle = 1.3962634F;
        base.enabled =false;
        base.lineSamples = 128;
        base.lineCount = 512;
        base.frequencies[0] = 4.4444445E06F;
        base.frequencies[1] = 4E06F;
        base.frequencies[2] = 3.6363638E06F;
        base.frequencies[3] = 3.3333332E06F;
        base.frequencies[4] = 2.8571428E06F;
        base.frequencies[5] = 2.5E06F;
        base.frequencies[6] = 2.1052632E06F;
        base.frequencies[7] = 2E06F;
        base.tableSizes[0] = 512;
        base.tableSizes[1] = 512;
        base.tableSizes[2] = 512;
        base.tableSizes[3] = 512;
        base.tableSizes[4] = 512;
        base.tableSizes[5] = 512;
        base.tableSizes[6] = 512;
        base.tableSizes[7] = 512;
        base.depthLimits[0] = 90.0F;
        base.depthLimits[1] = 100.0F;
        base.depthLimits[2] = 110.0F;
        base.depthLimits[3] = 120.0F;
        base.depthLimits[4] = 140.0F;
        base.depthLimits[5] = 160.0F;
        base.depthLimits[6] = 190.0F;
        base.depthLimits[7] = 200.0F;
        base.maxFrequency = 40000000.0F;
        base.gains[0] = 9;
        base.gains[1] = 10;
        base.gains[2] = 11;
        base.gains[3] = 12;
        base.gains[4] = 14;
        base.gains[5] = 16;
        base.gains[6] = 19;
        base.gains[7] = 20;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();

        adaptive.startMode = 1;
        adaptive.endMode = 1;

        adaptive.lowTable[0][0] = 50.0F;
        adaptive.lowTable[1][0] = 50.0F;
        adaptive.lowTable[2][0] = 80.0F;
        adaptive.lowTable[3][0] = 80.0F;
        adaptive.lowCount = 1;
        adaptive.highTable[0][0] = 50.0F;
        adaptive.highTable[1][0] = 50.0F;
        adaptive.highTable[2][0] = 80.0F;
        adaptive.highTable[3][0] = 80.0F;
        adaptive.rangeMin = 3.2F;
        adaptive.rangeMax = 5.0F;
        adaptive.steps = 3;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = -7;
        adaptive.offsets[2] = 7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();

        timing.startIndex = 1;
        timing.endIndex = 4;
        timing.thresholds[0] = 50F;
        timing.thresholds[1] = 50F;
        timing.thresholds[2] = 80F;
        timing.thresholds[3] = 80F;
        timing.windowSize = 20;
        timing.blockSize = 16;
        // As in createProfile: 2 * 512 / 5 = 204.
        timing.halfDepth = 2 * base.lineCount / 5;
        timing.stride = 16;
        timing.maxBins = 64;
        timing.decimation = 4;
        timing.binFreqs[0] = 2250;
        timing.binFreqs[1] = 3200;
        timing.binFreqs[2] = 4000;
        timing.binFreqs[3] = 5000;
        timing.gainFactor = 2.5F;
        timing.kernelSize = 16;
        timing.passes = 1;
        timing.offsets[0] = 0;
        timing.lag = 4;
        timing.weights[0] = 50;
        timing.weights[1] = 50;
        timing.weights[2] = 80;
        timing.weights[3] = 80;

        timing.history = 4;
        timing.limits[0] = 2000;
        timing.limits[1] = 2500;
        timing.limits[2] = 3200;
        timing.limits[3] = 4000;

        timing.minTap = 8;
        timing.scaleFactor = 2.5F;
        timing.repeats = 1;

        timing.shifts[0] = 0;

        timing.shiftCount = 3;
        timing.masks[0] = 0xff;
        timing.masks[1] = 0x80;
        timing.masks[2] = 0x40;
        timing.flagA = false;
        timing.flagB = false;

        PipelineConfig config  = new PipelineConfig();
        config.baseParams = base;
        config.hasBaseParams = true;

        config.adaptiveParams = adaptive;
        config.hasAdaptiveParams = true;

        // Packed before config.build, which reads the joined slots.
        joinDoppler(timing);
        config.timingParams = timing;
        config.hasTimingParams = true;

        ScanPreset profile = config.build(key);

        ImageFrameProcessor analyzer = new ImageFrameProcessor();

        analyzer.mapBuilder = ModeTable.create(base.lineCount, base.lineSamples, 32);

        ColorFlowFilter filter = new ColorFlowFilter();

        filter.mode = 2;
        filter.averageWeight = 3;
        filter.setSmoothing(1);
        filter.setThreshold(true, 24);
        filter.bypassFilter = true;

        analyzer.sessionInfo = ScanStageFactory.forOptions(filter);
        analyzer.layoutCache = ResponseProcessor.of(filter);
        analyzer.rendererState = new SectorCodec();

        // Counter(0) here, against Counter(1) in the default preset.
        analyzer.imageScaler = new Counter(0);
        analyzer.outputSink = new SsWifiDevice.ZoomFrameFilter();

        profile.pipeline = analyzer;

        return profile;
    }

    // Correction depends only on the second displayName: +7 for 0x81, -7 for 0x83.
    public static class AltCorrectionTable implements GainCurve {
        /**
         * tx is ignored, and every rx other than 0x81 and 0x83 gives 0.
         */
        @Override
        public float gainAt(int tx, int rx) {
            if (rx == 0x81) {
                return 7;
            }
            if (rx == 0x83) {
                return -7;
            }

            return 0;
        }
    }

    // Extends the 4-byte mode packet to 8 bytes and stores the zoom level in byte 4.
    public static class ZoomFrameFilter extends ParamPacketBuilder {

        /**
         * A null packet from the parent is returned unchanged. Otherwise the first four bytes are
         * copied and four zero bytes follow them. Byte 4 takes the low eight bits of the zoom
         * property's size: size 3 gives 3, and size 300 gives 300 & 0xff = 44. The parent packet
         * needs at least four bytes, and the ZOOM property must be a ZoomProperty or the cast
         * throws.
         */
        @Override
        public byte[] buildMode(ProbeSession pa, boolean header) {
            byte[] buffer = super.buildMode(pa, header);
            if (buffer == null) {
                return null;
            }

            byte[] params = { buffer[0], buffer[1], buffer[2], buffer[3], 0, 0, 0, 0 };
            int zoom = ((Properties.ZoomProperty) pa.getProperty(DeviceBase.SystemItem.ZOOM.toString())).size();
            byte rx = (byte) (zoom & 0xff);

            // OR onto a zero byte, so byte 4 ends up equal to rx.
            params[4] |= rx;
            return params;
        }
    }

    // Adds the zoom level (low 3 bits of byte 2) to the parsed state map.
    public static class ZoomStateParser  extends BuilderFactoryB  {

        /**
         * Returns the parser, typed as its base class, with options.enabled switched off.
         * createSession installs it as the channel config.
         */
        public static BuilderFactoryB createDefault() {
            BuilderFactoryB parser = new ZoomStateParser();
            parser.options.enabled = false;

            return parser;
        }

        /**
         * A null result from the parent is returned as is. Only a result with a "state" entry is
         * changed: that map gets a zoom value from 0 to 7. For example, buffer[2] = 0x2D gives
         * 0x2D & 0x07 = 5. buffer needs at least three bytes. The state map is changed in place
         * and stored back under the same key.
         */
        @Override
        public Map<String, Object> parseState(byte[] buffer) {
            Map<String, Object> result = super.parseState(buffer);
            if (result == null) {
                return null;
            }

            if (result.containsKey("state")) {

                @SuppressWarnings("unchecked") Map<String, Object> state = (Map<String, Object>) result.get("state");
                state.put("zoom", buffer[2] & 0x07);

                result.put("state", state);
            }

            return result;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Of the timing fields, startIndex, windowSize, kernelSize, shiftCount, masks and the two
        // flags are not among the arguments. The arrays are passed as references, not copies.
        PipelineConfig.joinDoppler(t, t.endIndex, t.thresholds, t.blockSize, t.halfDepth, t.stride, t.maxBins,
                t.decimation, t.binFreqs, t.gainFactor, t.passes, t.offsets, t.lag, t.weights, t.history,
                t.limits, t.minTap, t.scaleFactor, t.repeats, t.shifts);
    }
}
