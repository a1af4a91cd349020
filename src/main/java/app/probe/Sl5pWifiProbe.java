/*
 * Describes the SL-5P Wi-Fi probe. The constructor builds one Probe whose settings wrap a scan
 * preset, then a setting group whose transducer node is bound to that probe's settings. buildProbe
 * calls buildScanSequence, which fills the base, adaptive, timing and buffer parameter blocks and
 * has PipelineConfig build the preset. It then enables the preset's compound setting and attaches
 * an image pipeline of parser, filters and per-mode multi-channel filters. createSession pairs a
 * fresh setting chain with a session config that uses the nested SteerDegreeTable for steering
 * codes and CompoundSettings for the flags packed in a steering byte. ScanDataParser splits raw
 * frame bytes into named arrays by scan mode.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.imaging.Counter;

/**
 * SL-5P Wi-Fi probe: builds its scan preset, setting chain and image pipeline.
 */
public class Sl5pWifiProbe extends ProbeBase {

    /**
     * Expects a space followed by at least two characters. For example, "X AB12" gives pos 1,
     * variant 'A' and short name "WLP12". With no space, pos is -1, so the short name takes the
     * name from index 2 and the variant is its first character. A name shorter than pos + 3 throws
     * StringIndexOutOfBoundsException.
     */
    public Sl5pWifiProbe(String name) {
        int pos = name.indexOf(" ");
        this.displayName = ("WLP" + name.substring(pos + 3)).toUpperCase();
        this.model = "SL-5P";
        this.variant = name.charAt(pos + 1);
        this.name = name;

        // The probe path joins the Wi-Fi probe type, getTypeName() and the default transport mode
        // with dots; buildProbe then appends the default preset name to form the preset's path.
        Probe probe = buildProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        // probes holds only this one probe, and buildPipeline binds its transport config to
        // probes.get(0), so an empty list would fail there.
        this.probes = new ArrayList<>();
        this.probes.add(probe);

        // Must stay after probes is filled and name is set, because buildPipeline
        // reads probes.get(0) and name.
        this.settings = buildPipeline();
    }

    /**
     * The transducer node holds the probes list and a TransportConfig child bound to the first
     * probe's settings, and those settings hold the build-in-PA node from buildProbe. The group
     * returned lists the Wi-Fi module config, addressed through resolveAddress(name), then the
     * live node, then the transducer node. Every call makes new node objects.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode transducerNode = new Properties.TransducerProperty(false, false, this.probes, 0);

        TransportConfig transportConfig = new TransportConfig();
        transducerNode.addChild(transportConfig);
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty liveNode = new Properties.LiveProperty(true, true, false);

        return SettingGroup.of(
                new ChannelConfig.ModuleConfig((true), (false), DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                liveNode,
                transducerNode);
    }

    /**
     * Each call builds a fresh setting chain instead of reusing this.settings, so each session
     * gets its own setting nodes while the probes list is shared.
     */
    @Override
    public DefaultSensor createSession(Source controller) {
        ProbeSession session = new ProbeSession(controller);
        SessionFactory model = SessionFactory.create(this.buildPipeline());
        session.setStore(model);

        // This config comes from BuilderFactoryB and gets both a gain curve and a metric source;
        // the UL-1HS probe sets only a gain curve.
        SessionConfig setting = BuilderFactoryB.create();
        setting.gainCurve = new SteerDegreeTable();
        setting.metricSource = new CompoundSettings();
        session.setChannel(setting);

        session.state = this;

        return session;
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Wraps one preset in a BuildInPaProperty whose ChannelFilter child is bound to the preset's
     * chain, so the returned Probe's settings lead down to the preset's own setting nodes. For a
     * channelPath P, the preset is built under P plus "." plus the default preset name.
     */
    public Probe buildProbe(String channelPath) {
        ScanPreset preset = buildScanSequence(channelPath + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup chain = preset.chain;

        List<ScanPreset> presetList = new ArrayList<>();
        presetList.add(preset);
        ResultNode buildInPaNode = new Properties.BuildInPaProperty(false, false, presetList, (false));
        ChannelFilter channelFilter = new ChannelFilter();
        channelFilter.bind(chain, (ChannelFilter.ApplierMode.DEFAULT.toString()));
        buildInPaNode.addChild(channelFilter);

        SettingGroup probeSettings = SettingGroup.of(buildInPaNode);

        return new Probe(channelPath, probeSettings, preset);
    }

    /**
     * Builds the SL-5P Wi-Fi probe scan preset together with its image pipeline.
     * @param nextPath path of the preset node
     */
    public ScanPreset buildScanSequence(String nextPath) {
        // 1. Create basic settings
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.pulseRate = 100000f;
        base.steerAngle = AngleUtils.toAngle(38.4f);
        base.enabled = true;
        base.frequency = 38.4f;
        base.lineSamples = 128;
        base.lineCount = 512;

        // Four entries per table, index 0 to 3; the channel gain loop further down divides by each
        // of these four frequencies, so they must be set before it.
        base.frequencies[0] = 20000000f;
        base.frequencies[1] = 10000000f;
        base.frequencies[2] = 6666666.5f;
        base.frequencies[3] = 4000000f;

        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;

        base.depthLimits[0] = 20.0f;
        base.depthLimits[1] = 40.0f;
        base.depthLimits[2] = 60.0f;
        base.depthLimits[3] = 100.0f;

        base.maxRate = 40000000f;

        // Scan times rise 2, 4, 6, 8 across the four entries; the UL-1HS probe uses 10 for the
        // last one.
        base.scanTimes[0] = 2;
        base.scanTimes[1] = 4;
        base.scanTimes[2] = 6;
        base.scanTimes[3] = 8;

        base.tables = new TableBuilder(5).build();

        // 2. Create adaptive parameter settings
        PipelineConfig.AdaptiveParams adaptiveParams = new PipelineConfig.AdaptiveParams();
        // Both curves fill two columns in each of four rows and upperCount is 2; the UL-1HS probe
        // fills one column and sets upperCount to 1.
        adaptiveParams.minIndex = 0;
        adaptiveParams.maxIndex = 2;

        adaptiveParams.upperCurve[0][0] = 6.0f;
        adaptiveParams.upperCurve[0][1] = 15.0f;
        adaptiveParams.upperCurve[1][0] = 9.0f;
        adaptiveParams.upperCurve[1][1] = 20.0f;
        adaptiveParams.upperCurve[2][0] = 12.0f;
        adaptiveParams.upperCurve[2][1] = 25.0f;
        adaptiveParams.upperCurve[3][0] = 15.0f;
        adaptiveParams.upperCurve[3][1] = 30.0f;

        adaptiveParams.upperCount = 2;

        adaptiveParams.lowerCurve[0][0] = 4.0f;
        adaptiveParams.lowerCurve[0][1] = 9.0f;
        adaptiveParams.lowerCurve[1][0] = 9.0f;
        adaptiveParams.lowerCurve[1][1] = 15.0f;
        adaptiveParams.lowerCurve[2][0] = 9.0f;
        adaptiveParams.lowerCurve[2][1] = 20.0f;
        adaptiveParams.lowerCurve[3][0] = 12.0f;
        adaptiveParams.lowerCurve[3][1] = 25.0f;

        adaptiveParams.gainLimit = 7.5f;
        adaptiveParams.gainStep = 10.0f;

        // offsetCount equals the nine entries written below: 0, then plus and minus 7, 12, 18 and
        // 24.
        adaptiveParams.offsetCount = 9;
        adaptiveParams.offsets[0] = 0;
        adaptiveParams.offsets[1] = 7;
        adaptiveParams.offsets[2] = 12;
        adaptiveParams.offsets[3] = -7;
        adaptiveParams.offsets[4] = -12;
        adaptiveParams.offsets[5] = 18;
        adaptiveParams.offsets[6] = -18;
        adaptiveParams.offsets[7] = 24;
        adaptiveParams.offsets[8] = -24;

        // 3. Create timing and processing parameter settings
        PipelineConfig.TimingParams timingParams = new PipelineConfig.TimingParams();

        timingParams.startIndex = 0;
        timingParams.endIndex = 4;

        timingParams.weights[0] = 6.0f;
        timingParams.weights[1] = 12.0f;
        timingParams.weights[2] = 20.0f;
        timingParams.weights[3] = 25.0f;

        timingParams.weightCount = 10;

        timingParams.sampleDepth = 16;
        // Derived from the base block with integer division: 512 / 2 = 256, so changing
        // base.lineCount changes this too.
        timingParams.halfWidth = base.lineCount / 2;

        timingParams.bufferSize = 16;

        timingParams.lineLength = 64;

        timingParams.lineCount = 4;

        timingParams.frequencies[0] = 1250;
        timingParams.frequencies[1] = 2000;
        timingParams.frequencies[2] = 3200;
        timingParams.frequencies[3] = 4000;

        timingParams.rate = 6.6666665f;

        // steerCount 5 matches the five steer offsets written next (0, 7, 12, -7, -12);
        // steerCount2 pairs the same way with steerOffsets2.
        timingParams.pulseCount = 16;
        timingParams.steerCount = 5;

        timingParams.steerOffsets[0] = 0;
        timingParams.steerOffsets[1] = 7;
        timingParams.steerOffsets[2] = 12;
        timingParams.steerOffsets[3] = -7;
        timingParams.steerOffsets[4] = -12;

        timingParams.subGainCount = 4;

        timingParams.subGains[0] = 6.0f;
        timingParams.subGains[1] = 12.0f;
        timingParams.subGains[2] = 20.0f;
        timingParams.subGains[3] = 25.0f;

        // The first four harmonics repeat the frequencies above and the last four are each of
        // those doubled, for example 3200 * 2 = 6400.
        timingParams.harmonicCount = 8;
        timingParams.harmonics[0] = 1250;
        timingParams.harmonics[1] = 2000;
        timingParams.harmonics[2] = 3200;
        timingParams.harmonics[3] = 4000;
        timingParams.harmonics[4] = 2500;
        timingParams.harmonics[5] = 4000;
        timingParams.harmonics[6] = 6400;
        timingParams.harmonics[7] = 8000;

        timingParams.harmonicBins = 8;

        timingParams.rate2 = 6.6666665f;

        timingParams.steerCount2 = 5;

        timingParams.steerOffsets2[0] = 0;
        timingParams.steerOffsets2[1] = 7;
        timingParams.steerOffsets2[2] = 12;
        timingParams.steerOffsets2[3] = -7;
        timingParams.steerOffsets2[4] = -12;

        // Color scheme
        timingParams.colorCount = 3;
        timingParams.colorLevels[0] = 255;
        timingParams.colorLevels[1] = 128;
        timingParams.colorLevels[2] = 64;

        timingParams.enableCompound = true;
        timingParams.enableBiopsy = true;

        // 4. Create buffer settings
        PipelineConfig.BufferParams bufferParams = new PipelineConfig.BufferParams();
        bufferParams.lineSamples = 256;
        bufferParams.rawHeight = 128;
        bufferParams.pixelStep = 32;
        bufferParams.bufferHeight = 128;
        bufferParams.bufferStep = 32;

        // 5. Create ChannelBuilder
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = base;
        builder.hasBaseParams = (true);
        builder.adaptiveParams = adaptiveParams;
        builder.hasAdaptiveParams = (true);
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timingParams, timingParams.endIndex, timingParams.weights,
                timingParams.sampleDepth, timingParams.halfWidth, timingParams.bufferSize,
                timingParams.lineLength, timingParams.lineCount, timingParams.frequencies, timingParams.rate,
                timingParams.steerCount, timingParams.steerOffsets, timingParams.subGainCount,
                timingParams.subGains, timingParams.harmonicCount, timingParams.harmonics,
                timingParams.harmonicBins, timingParams.rate2, timingParams.steerCount2,
                timingParams.steerOffsets2);
        // These assignments and the joinDoppler call all come before builder.build below, so build
        // sees every block filled and flagged.
        builder.timingParams = timingParams;
        builder.hasTimingParams = (true);
        builder.sampleParams = bufferParams;
        builder.hasSampleParams = (true);

        // 6. Build scan sequence
        ScanPreset preset = builder.build(nextPath);

        // When the COMPOUND entry exists and has a following node, that node is cast to
        // CompoundSetting and switched on; any other type there throws ClassCastException.
        ResultNode compoundNode = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());

        if (compoundNode != null && compoundNode.getNext() != null) {
            ImagingSettings.CompoundSetting compoundSetting = (ImagingSettings.CompoundSetting) compoundNode.getNext();
            compoundSetting.setEnabled2(true);
        }

        // 7. Create and set pipeline
        ImageFrameProcessor frame = new ImageFrameProcessor();

        // Scan data parser
        ScanDataParser dataParser = new ScanDataParser();

        // The parser is the nested ScanDataParser with fixed byte sizes per mode, where the UL-1HS
        // probe fills a ModeTable with put calls.
        frame.mapBuilder = dataParser;

        ColorFlowFilter filter = new ColorFlowFilter();
        filter.mode = 2;
        filter.averageWeight = 2;
        filter.setThreshold(false, -1);
        filter.bypassFilter = false;

        // The same ColorFlowFilter object is passed to both the stage factory and the response
        // processor.
        ScanStageFactory stageFactory = ScanStageFactory.forOptions(filter);

        frame.sessionInfo = stageFactory;

        ResponseProcessor processor = ResponseProcessor.of(filter);

        frame.layoutCache = processor;

        SectorCodec filter2 = new SectorCodec();

        frame.rendererState = filter2;

        ParamPacketBuilder packetBuilder = new ParamPacketBuilder();

        frame.outputSink = packetBuilder;
        frame.imageScaler = (new Counter(1));

        Aggregator compoundSteer = new Aggregator();

        float[] channelGain = new float[4];

        for (int i = 0; i < 4; i++) {
            // Computed in double and narrowed to float: 770000 / 20000000 = 0.0385, then 0.077,
            // about 0.1155 and 0.1925 for the other three frequencies.
            channelGain[i] = (float)(770000.0 / base.frequencies[i]);
        }
        // filterB takes base.lineSamples (128) as its width.
        MultiChannelFilter filterB = new MultiChannelFilter(base.lineSamples,
                                                                                base.lineCount,
                                                                                base.pulseRate,
                                                                                base.steerAngle,
                                                                                7f,
                                                                                channelGain,
                                                                                1.0f);

        // filterBM takes bufferParams.lineSamples (256) instead, plus two extra arguments that
        // filterB does not get.
        MultiChannelFilter filterBM = new MultiChannelFilter(bufferParams.lineSamples,
                                                                                    base.lineCount,
                                                                                    base.pulseRate,
                                                                                    base.steerAngle,
                                                                                    7f,
                                                                                    channelGain,
                                                                                    1.0f,
                                                                                    0.15f,
                                                                                    false);

        // filterB is the default, and the 256-sample filterBM is registered under both the B and
        // BM mode keys; both filters were given the same channelGain array object.
        compoundSteer.setDefault(filterB);
        compoundSteer.put(filterBM, DeviceBase.ImageMode.MODE_B.toString());
        compoundSteer.put(filterBM, DeviceBase.ImageMode.MODE_BM.toString());

        frame.compoundSteer = compoundSteer;

        preset.pipeline = frame;

        return preset;
    }

    /**
     * Splits one raw frame into byte arrays keyed by name, choosing the layout by scan mode;
     * buildParams and getRequiredKeys pass straight to ModeTable.
     */
    public static class ScanDataParser extends ModeTable {

        @Override
        public Map<String, Object> parse(byte[] scanData, String scanMode) {
            Map<String, Object> result = new HashMap<>();

            // A null scanMode throws NullPointerException here. B and BM frames must come to 257
            // blocks of 512 bytes after integer division, so lengths from 131584 to 132095 pass
            // and bytes past 131584 are not copied. The first 256 blocks (131072 bytes) become
            // b_data, and the next block goes into a nested miscs map as needle_data.
            if (scanMode.equals(DeviceBase.ImageMode.MODE_B.toString()) || scanMode.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
                int dataLen = scanData.length / 512;
                if (!(dataLen == 257)) {
                    // A wrong length gives null rather than an empty map, so callers must check
                    // for null.
                    return null;
                }

                byte[] bData = new byte[131072];
                byte[] miscData = new byte[512];

                System.arraycopy(scanData, 0, bData, 0, 131072);
                System.arraycopy(scanData, 131072, miscData, 0, 512);

                result.put("b_data", bData);
                Map<String, Object> miscs = new HashMap<>();
                miscs.put("needle_data", miscData);
                result.put("miscs", miscs);
            } else {
                // Other modes: 160 or 161 blocks of 512 bytes
                int dataLen = scanData.length / 512;
                // 160 * 512 = 81920 bytes are used: 128 blocks (65536 bytes) of b_data, then 32
                // blocks (16384 bytes) of suffix_data. A 161st block passes the check but is not
                // copied.
                if (!(dataLen == 160 || dataLen == 161)) {
                    return null;
                }

                byte[] bData = new byte[65536];
                byte[] miscData = new byte[16384];

                System.arraycopy(scanData, 0, bData, 0, 65536);
                System.arraycopy(scanData, 65536, miscData, 0, 16384);
                result.put("b_data", bData);
                result.put("suffix_data", miscData);
            }

            return result;
        }

        @Override
        public Map<String, Object> buildParams(String[] keys) {
            return super.buildParams(keys);
        }

        @Override
        public String[] getRequiredKeys() {
            return super.getRequiredKeys();
        }
    }

    /**
     * Examples: code 0x80 gives 0.0f, 0x98 gives -18.0f, 0xB0 gives 24.0f, and any code not listed
     * gives 0.0f.
     */
    public static class SteerDegreeTable implements GainCurve {
        @Override
        public float gainAt(int transducerCount, int steerDegree) {
            // Maps a steering code to its angle in degrees
            if (steerDegree == 0x80) {
                return 0.0f;
            } else if (steerDegree == 0x88) {
                return -7.0f;
            } else if (steerDegree == 0x90) {
                return -12.0f;
            } else if (steerDegree == 0x88) {
                return 7.0f;
            } else if (steerDegree == 0x90) {
                return 12.0f;
            } else if (steerDegree == 0x98) {
                return -18.0f;
            } else if (steerDegree == 0xA0) {
                return 18.0f;
            } else if (steerDegree == 0xA8) {
                return -24.0f;
            } else if (steerDegree == 0xB0) {
                return 24.0f;
            } else {
                return 0.0f;
            }
        }
    }

    /**
     * Bit 0x80 turns on compound and bit 0x40 turns on biopsy enhance, and the steering code is
     * read only when at least one is set. Flag keys appear only when true, while
     * compound_steer_degree is always put, as 0 with no flag or an unlisted code. Example: 0xC8
     * sets both flags, and (0xC8 & 0x3C) >> 2 = 2 gives 12 degrees.
     */
    public static class CompoundSettings implements MetricSource {
        @Override
        public Map<String, Object> sample(int picSteerValue, int samplePoints) {
            // Convert steering value to degrees
            float steerDegree = 0f;
            boolean compound_steer_degree_enabled = false;
            boolean biopsy_enhance_enabled = false;

            Map<String, Object> scanImageParams = new HashMap<>();

            if ((picSteerValue & 0x80) > 0) {
                //compound Settings
                compound_steer_degree_enabled = true;
                scanImageParams.put("compound_enabled", true);
            }

            if ((picSteerValue & 0x40) > 0) {
                //enhance Settings
                biopsy_enhance_enabled = true;
                scanImageParams.put("biopsy_enhance_enabled", true);
            }

            if (compound_steer_degree_enabled || biopsy_enhance_enabled) {
                // Bits 2-5 hold the steering code
                switch ((picSteerValue & 0x3C) >> 2) {
                    case 1:
                        steerDegree = 7f;
                        break;
                    case 2:
                        steerDegree = 12f;
                        break;
                    case 3:
                        steerDegree = -7f;
                        break;
                    case 4:
                        steerDegree = -12f;
                        break;
                    case 5:
                        steerDegree = 18f;
                        break;
                    case 6:
                        steerDegree = -18f;
                        break;
                    case 7:
                        steerDegree = 24f;
                        break;
                    case 8:
                        steerDegree = -24f;
                        break;
                }
            }

            scanImageParams.put("compound_steer_degree", steerDegree);

            return scanImageParams;
        }
    }
}
