/*
 * Describes one scanning device built from a name string. The constructor derives display fields
 * from the name, builds four probes that each wrap one scan preset, and then wires those probes'
 * setting groups into a top-level settings tree. The constructor's order matters: buildPipeline
 * reads this.name and indexes this.probes 0 to 3. Each preset comes from a buildSensorProfile
 * method, which fills base, adaptive and timing parameter blocks, passes them to
 * PipelineConfig.build, and attaches an ImageFrameProcessor to the result. createSession pairs a
 * backend with a fresh settings tree and a StatusParser that turns four-byte status frames into a
 * nested map. OffsetDecoder maps a level and a slope code to 7, -7 or 0.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;

/**
 * Every field the constructor assigns is inherited, since this class declares none of its own; the
 * state it builds is the probe list and the settings tree that hangs off it.
 */
public class SensorDevice extends ProbeBase {
    public SensorDevice(String fullNameStr) {
        // The name must hold a space followed by at least two characters. The variant is the first
        // character after the space, the next one is skipped, and the rest goes after "XRC" in
        // upper case. Example: "ab c-12x" gives variant 'c' and displayName "XRC12X". With no space,
        // indexOf returns -1, so the variant is charAt(0) and the displayName takes everything from
        // index 2. A name that is too short throws StringIndexOutOfBoundsException.
        int prefixLen = fullNameStr.indexOf(" ");
        this.displayName = "XRC" + fullNameStr.substring(prefixLen + 3);
        // toUpperCase() with no argument uses the JVM default locale, so the displayName casing
        // can depend on where the code runs.
        this.displayName = this.displayName.toUpperCase();
        this.model = "XR-1C";
        this.variant = fullNameStr.charAt(prefixLen + 1);
        // name is assigned before buildPipeline runs, because buildPipeline passes this.name to
        // resolveAddress.
        this.name = fullNameStr;
        // The probes have to exist before settings is built: buildPipeline calls
        // this.probes.get(0) to get(3) and hands the list to TransducerProperty. Swapping these
        // two lines would make it read whatever this.probes held before.
        this.probes = buildProbeList();
        this.settings = buildPipeline();
    }

    /**
     * Builds a new top-level settings tree on each call. It holds a transducer node whose
     * TransportConfig child binds the settings group of probes 0, 1, 2 and 3, each under
     * TransportMode A, B, C and D in list order, plus a live node and a module node. If
     * this.probes has fewer than four entries, get throws IndexOutOfBoundsException. The returned
     * group lists the module, live and transducer nodes in that order.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode transducerProp = new Properties.TransducerProperty(false, true, this.probes, 0);
        TransportConfig transProp = new TransportConfig();
        transducerProp.addChild(transProp);
        SettingGroup groupA = this.probes.get(0).settings;
        SettingGroup groupB = this.probes.get(1).settings;
        SettingGroup groupC = this.probes.get(2).settings;
        SettingGroup groupD = this.probes.get(3).settings;
        transProp.bind(groupA, TransportConfig.TransportMode.TRANS_A.toString());
        transProp.bind(groupB, TransportConfig.TransportMode.TRANS_B.toString());
        transProp.bind(groupC, TransportConfig.TransportMode.TRANS_C.toString());
        transProp.bind(groupD, TransportConfig.TransportMode.TRANS_D.toString());
        Properties.LiveProperty liveProp = new Properties.LiveProperty(true, true, false);
        String moduleType = DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString();
        // The module node gets the WIFI_MODUAL_BM23 type string and the address that
        // resolveAddress computes from the full name, not from displayName.
        ResultNode moduleConfig = new ChannelConfig.ModuleConfig(true, false, moduleType, resolveAddress(this.name));
        return SettingGroup.of(moduleConfig, liveProp, transducerProp);
    }

    /**
     * Each call returns a new ProbeSession over the given backend, with its own store, its own
     * parser and a back-reference to this device.
     */
    @Override
    public DefaultSensor createSession(Source backend) {
        ProbeSession sensor = new ProbeSession(backend);
        // This builds a new pipeline instead of reusing settings. The top-level nodes are
        // new on each call, but the probe chains they bind are the same objects held in
        // this.probes.
        sensor.setStore(SessionFactory.create(buildPipeline()));
        // newDefaultConfig is declared to return BuilderFactoryB, but it constructs a
        // StatusParser, so this downcast succeeds.
        sensor.setChannel((StatusParser) StatusParser.newDefaultConfig());
        // Points the session back at this device, which owns the probes whose setting chains the
        // new store binds.
        sensor.state = this;
        return sensor;
    }

    /**
     * Returns a new DefaultContext on every call; nothing is cached or shared between calls.
     */
    @Override
    public Source createTransport() {
        return new DefaultContext();
    }

    /**
     * Returns a new mutable list of exactly four probes. Each call builds four new presets and
     * chains, so a second call shares no presets with the list already in this.probes.
     */
    public List<Probe> buildProbeList() {
        ProbeType wifi = ProbeType.PROBE_WIFI;
        // Probe names take the form wifi type, displayName key, then mode. The list order A to D is the
        // index order buildPipeline binds to transport modes.
        String pA = wifi.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String pB = wifi.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        String pC = wifi.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_C.toString();
        String pD = wifi.toString() + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_D.toString();
        // The probe letters do not line up with the profile letters after the first: probeA uses
        // profile A, probeB uses C, probeC uses D and probeD uses E. Profile B is not reached from
        // here.
        Probe probeA = probeA(pA);
        Probe probeB = probeB(pB);
        Probe probeC = probeC(pC);
        Probe probeD = probeD(pD);
        List<Probe> probeList = new ArrayList<>();
        probeList.add(probeA);
        probeList.add(probeB);
        probeList.add(probeC);
        probeList.add(probeD);
        return probeList;
    }

    /**
     * Wraps one preset in a probe. The preset's own chain is bound into a ChannelFilter under the
     * DEFAULT applier mode, that filter becomes the only child of a BuildInPaProperty root that
     * lists this single preset, and the root alone forms the probe's SettingGroup. The preset is
     * named probeName + "." + the DEFAULT preset's string.
     */
    public Probe probeA(String probeName) {
        ScanPreset builder = buildSensorProfileA(probeName + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup confGroup = builder.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(builder);
        // probeA is the only one of the four probe builders that passes true as the first
        // BuildInPaProperty argument; probeB, probeC and probeD all pass false.
        ResultNode rootSetting = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter presetFilter = new ChannelFilter();
        presetFilter.bind(confGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(presetFilter);
        SettingGroup group = SettingGroup.of(rootSetting);
        return new Probe(probeName, group, builder);
    }

    /**
     * Uses the same wiring as probeA, but builds on buildSensorProfileC and passes false first.
     * Concatenating Preset.DEFAULT without an explicit toString() still calls toString(), so the
     * preset name has the same form probeA produces.
     */
    public Probe probeB(String probeName) {
        ScanPreset builder = buildSensorProfileC(probeName + "." + ScanPreset.Preset.DEFAULT);
        SettingGroup confGroup = builder.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(builder);
        ResultNode rootSetting = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetFilter = new ChannelFilter();
        presetFilter.bind(confGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(presetFilter);
        SettingGroup group = SettingGroup.of(rootSetting);
        return new Probe(probeName, group, builder);
    }

    /**
     * Uses the same wiring as probeB, built on buildSensorProfileD.
     */
    public Probe probeC(String probeName) {
        ScanPreset builder = buildSensorProfileD(probeName + "." + ScanPreset.Preset.DEFAULT);
        SettingGroup confGroup = builder.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(builder);
        ResultNode rootSetting = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetFilter = new ChannelFilter();
        presetFilter.bind(confGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(presetFilter);
        SettingGroup group = SettingGroup.of(rootSetting);
        return new Probe(probeName, group, builder);
    }

    /**
     * Uses the same wiring as probeB, built on buildSensorProfileE.
     */
    public Probe probeD(String probeName) {
        ScanPreset builder = buildSensorProfileE(probeName + "." + ScanPreset.Preset.DEFAULT);

        SettingGroup confGroup = builder.chain;

        List<ScanPreset> presets = new ArrayList<>();
        presets.add(builder);
        ResultNode rootSetting = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter presetFilter = new ChannelFilter();
        presetFilter.bind(confGroup, ChannelFilter.ApplierMode.DEFAULT.toString());
        rootSetting.addChild(presetFilter);
        SettingGroup group = SettingGroup.of(rootSetting);
        return new Probe(probeName, group, builder);
    }



    /**
     * Decodes status frames into a map of map entries. It carries no state between calls, so one
     * instance can parse any number of frames.
     */
    public static class StatusParser extends BuilderFactoryB {
        /**
         * Returns a new parser on every call, with options.enabled set to false. The return type
         * is the base class, which is why createSession casts the result.
         */
        public static BuilderFactoryB newDefaultConfig() {
            BuilderFactoryB parser = new StatusParser();
            parser.options.enabled = false;
            return parser;
        }

        /**
         * Always returns a new outer map. It is empty unless the array has at least four bytes and
         * starts with the header checked below, in which case the single key "state" holds the
         * decoded fields.
         */
        @Override
        public Map<String, Object> parseState(byte[] data) {
            Map<String, Object> ret = new HashMap<>();
            // An array of fewer than four bytes returns the empty map. A null array throws
            // NullPointerException at data.length.
            if (data.length < 4) {
                return ret;
            }
            // Each byte is masked with 0xFF so that values above 127 come out as 128 to 255
            // instead of negative numbers. Without this, the comparison with 165 in the header
            // check could never succeed.
            int[] bytes = new int[data.length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = data[i] & 0xFF;
            }
            // Status frames start with the header bytes 0x5A 0xA5
            if (bytes[0] == 90 && bytes[1] == 165) {
                // If the header does not match, nothing is put in ret, so the caller gets the same
                // empty map as for a short frame.
                Map<String, Object> state = new HashMap<>();
                // The live flag is bit 7 of byte 2 (mask 128).
                state.put("live", Boolean.valueOf((bytes[2] & 128) > 0));
                // Bits 4 to 6 of byte 2 (mask 112, or 0x70) give a value from 0 to 7. Values 1 to
                // 4 map to transport ids 0 to 3, while 0, 5, 6 and 7 fall through to id 0, the
                // same id as 1. For example, byte 2 = 0xA2 gives live true, (0x20 >> 4) = 2, trans
                // 1 and zoom 2.
                int transIndex = (bytes[2] & 112) >> 4;
                int transId = 0;
                if (transIndex == 1) {
                    transId = 0;
                } else if (transIndex == 2) {
                    transId = 1;
                } else if (transIndex == 3) {
                    transId = 2;
                } else if (transIndex == 4) {
                    transId = 3;
                }
                state.put("trans", Integer.valueOf(transId));
                // Zoom is the low two bits of byte 2, a value from 0 to 3. Bits 2 and 3 of that
                // byte are never read.
                state.put("zoom", Integer.valueOf(bytes[2] & 3));
                // Gain is the low seven bits of byte 3, a value from 0 to 127; a byte of 200 gives
                // 200 & 127 = 72. Bytes after index 3 are ignored.
                state.put("gain", Integer.valueOf(bytes[3] & 127));
                ret.put("state", state);
            }
            return ret;
        }
    }

    /**
     * Maps an irLevel and a slope code to 7.0, -7.0 or 0.0, and reads slope differently depending
     * on the level.
     */
    public static class OffsetDecoder implements GainCurve {
        @Override // app.probe.GainCurve
        public float gainAt(int irLevel, int slope) {
            // At level 0, only bits 4 to 6 of slope count. Slope 21 (0x15) gives 16 >> 4 = 1 and
            // returns 7.0, slope 37 (0x25) gives 2 and returns -7.0, and any other field value
            // returns 0.
            if (irLevel == 0) {
                // The shifted value is always between 0 and 7, so the cast to byte cannot change
                // it.
                byte slopeByte = (byte) ((slope & 112) >> 4);
                if (slopeByte == 1) {
                    return 7.0f;
                }
                if (slopeByte == 2) {
                    return -7.0f;
                }
                return 0.0f;
            } else if (irLevel != 1) {
                return 0.0f;
            } else {
                // Level 1 compares the whole slope value, so only exactly 129 or 131 give a
                // nonzero result; 130 or 133, for example, return 0.
                if (slope == 129) {
                    return 7.0f;
                }
                if (slope == 131) {
                    return -7.0f;
                }
                return 0.0f;
            }
        }
    }

    /**
     * Fills base, adaptive and timing blocks and sets each has flag. PipelineConfig.build then
     * turns them into a named ScanPreset, and an ImageFrameProcessor is attached to that preset.
     * The other four profile methods follow the same sequence with different numbers.
     */
    public ScanPreset buildSensorProfileA(String name) {
        PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();

        params.range = 60.0f;
        // 1.0471976 is pi/3 written in radians.
        params.angleRad = 1.0471976f;
        params.linear = false;
        params.lineSamples = 160;
        params.lineCount = 512;
        // Each frequencies[i] equals maxFrequency / lineCounts[i]: 40e6/9 is about 4444444.5,
        // 40e6/16 = 2500000, 40e6/20 = 2000000 and 40e6/24 is about 1666666.6. The four-slot
        // arrays are filled at the same indices, so a change to one of these values breaks the
        // relation unless its partner changes too.
        params.frequencies[0] = 4444444.5f;
        params.frequencies[1] = 2500000.0f;
        params.frequencies[2] = 2000000.0f;
        params.frequencies[3] = 1666666.6f;
        params.tableSizes[0] = 512;
        params.tableSizes[1] = 512;
        params.tableSizes[2] = 512;
        params.tableSizes[3] = 512;
        params.depthLimits[0] = 90.0f;
        params.depthLimits[1] = 160.0f;
        params.depthLimits[2] = 200.0f;
        params.depthLimits[3] = 240.0f;
        params.maxFrequency = 40000000.0f;
        params.lineCounts[0] = 9;
        params.lineCounts[1] = 16;
        params.lineCounts[2] = 20;
        params.lineCounts[3] = 24;
        params.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams gainConfig = new PipelineConfig.AdaptiveParams();
        // A levelCount of 1 goes with only column 0 of each gainTable row being filled. The
        // profiles with levelCount 2 fill columns 0 and 1.
        gainConfig.levelCount = 1;
        gainConfig.gainTable[0][0] = 40.0f;
        gainConfig.gainTable[1][0] = 60.0f;
        gainConfig.gainTable[2][0] = 80.0f;
        gainConfig.gainTable[3][0] = 100.0f;
        gainConfig.count = 1;
        // altGainTable matches gainTable except in row 0, where it holds 20 against 40.
        gainConfig.altGainTable[0][0] = 20.0f;
        gainConfig.altGainTable[1][0] = 60.0f;
        gainConfig.altGainTable[2][0] = 80.0f;
        gainConfig.altGainTable[3][0] = 100.0f;
        // steps = 1 agrees with the single entry set in indices.
        gainConfig.steps = 1;
        gainConfig.indices[0] = 0;
        gainConfig.stepA = 3.2f;
        gainConfig.stepB = 4.0f;
        PipelineConfig.TimingParams imageFilter = new PipelineConfig.TimingParams();
        imageFilter.rateMode = 1;
        imageFilter.lanes = 4;
        imageFilter.frameRates[0] = 40.0f;
        imageFilter.frameRates[1] = 60.0f;
        imageFilter.frameRates[2] = 80.0f;
        imageFilter.frameRates[3] = 100.0f;
        imageFilter.burst = 10;
        imageFilter.groupSize = 16;
        // This is integer division, so 512 / 3 = 170 with the remainder dropped. The value is
        // derived from lineCount, so it has to come after lineCount is set.
        int windowSize = params.lineCount / 3;
        imageFilter.windowSize = windowSize;
        imageFilter.blockSize = 16;
        imageFilter.pulseCount = 48;
        imageFilter.channelsPerBlock = 4;
        imageFilter.pulseFrequencies[0] = 800;
        imageFilter.pulseFrequencies[1] = 1250;
        imageFilter.pulseFrequencies[2] = 1600;
        imageFilter.pulseFrequencies[3] = 2000;
        imageFilter.pulseRatio = 2.5f;
        imageFilter.holdCount = 16;
        imageFilter.phase = 1;
        imageFilter.offsets[0] = 0;
        imageFilter.repeat = 4;
        imageFilter.sweepRates[0] = 40.0f;
        imageFilter.sweepRates[1] = 60.0f;
        imageFilter.sweepRates[2] = 80.0f;
        imageFilter.sweepRates[3] = 100.0f;
        imageFilter.sweepCount = 4;
        imageFilter.sweepFreqs[0] = 1250;
        imageFilter.sweepFreqs[1] = 1600;
        imageFilter.sweepFreqs[2] = 2000;
        imageFilter.sweepFreqs[3] = 2500;
        imageFilter.sweepSize = 8;
        imageFilter.sweepRatio = 2.5f;
        imageFilter.tail = 1;
        imageFilter.tailOffsets[0] = 0;
        imageFilter.tailCount = 3;
        // tailCount = 3 agrees with the three weights filled here.
        imageFilter.weights[0] = 255;
        imageFilter.weights[1] = 128;
        imageFilter.weights[2] = 64;
        imageFilter.flagA = true;
        imageFilter.flagB = true;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = params;
        builder.hasBaseParams = true;
        builder.adaptiveParams = gainConfig;
        builder.hasAdaptiveParams = true;
        // joinDoppler reads the timing fields at the moment it is called, so it runs after all of
        // them are set and before the block is attached to the builder.
        joinDoppler(imageFilter);
        builder.timingParams = imageFilter;
        builder.hasTimingParams = true;
        // build(name) is called only once all three blocks and their has flags are in place. The
        // pipeline is attached to the returned preset afterwards, not passed through build.
        ScanPreset preset = builder.build(name);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        // The mode table is sized from this profile's own lineCount and lineSamples, here 512 and
        // 160, with a fixed third argument of 32.
        pipeline.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);
        // One filter instance is fully configured and then passed to both
        // ScanStageFactory.forOptions and ResponseProcessor.of, so both stages receive the same
        // object.
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        colorFilter.mode = 2;
        colorFilter.averageWeight = 2;
        // Profile A is the only profile that sets the expand options.
        colorFilter.setExpandHeight(false);
        colorFilter.setExpandWidth(true);
        colorFilter.setThreshold(false, -1);
        colorFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFilter);
        ResponseProcessor curve = ResponseProcessor.of(colorFilter);
        pipeline.layoutCache = curve;
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Follows the sequence of buildSensorProfileA, but with range 0, 128 samples per line, three
     * adaptive index steps, and a filter with a threshold enabled.
     */
    public ScanPreset buildSensorProfileB(String name) {
        PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();

        params.range = 0.0f;
        // 1.3962634 is 4*pi/9 written in radians.
        params.angleRad = 1.3962634f;
        params.linear = false;
        params.lineSamples = 128;
        params.lineCount = 512;
        // The relation frequencies[i] = maxFrequency / lineCounts[i] holds here too: 40e6/13 is
        // about 3076923, and 40e6/16 and 40e6/20 give the next two values.
        params.frequencies[0] = 4444444.5f;
        params.frequencies[1] = 3076923.0f;
        params.frequencies[2] = 2500000.0f;
        params.frequencies[3] = 2000000.0f;
        params.tableSizes[0] = 512;
        params.tableSizes[1] = 512;
        params.tableSizes[2] = 512;
        params.tableSizes[3] = 512;
        params.depthLimits[0] = 90.0f;
        params.depthLimits[1] = 130.0f;
        params.depthLimits[2] = 160.0f;
        params.depthLimits[3] = 200.0f;
        params.maxFrequency = 40000000.0f;
        params.lineCounts[0] = 9;
        params.lineCounts[1] = 13;
        params.lineCounts[2] = 16;
        params.lineCounts[3] = 20;
        params.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams gainConfig = new PipelineConfig.AdaptiveParams();
        // Unlike A and D, this profile sets startLevel explicitly, to 1.
        gainConfig.startLevel = 1;
        gainConfig.levelCount = 1;
        gainConfig.gainTable[0][0] = 50.0f;
        gainConfig.gainTable[1][0] = 50.0f;
        gainConfig.gainTable[2][0] = 80.0f;
        gainConfig.gainTable[3][0] = 80.0f;
        gainConfig.count = 1;
        gainConfig.altGainTable[0][0] = 50.0f;
        gainConfig.altGainTable[1][0] = 50.0f;
        gainConfig.altGainTable[2][0] = 80.0f;
        gainConfig.altGainTable[3][0] = 80.0f;
        // steps = 3 agrees with the three indices 0, -7 and 7 filled below.
        gainConfig.steps = 3;
        gainConfig.indices[0] = 0;
        gainConfig.indices[1] = -7;
        gainConfig.indices[2] = 7;
        gainConfig.stepA = 3.2f;
        gainConfig.stepB = 4.0f;
        PipelineConfig.TimingParams imageFilter = new PipelineConfig.TimingParams();
        imageFilter.rateMode = 1;
        imageFilter.lanes = 4;
        imageFilter.frameRates[0] = 50.0f;
        imageFilter.frameRates[1] = 50.0f;
        imageFilter.frameRates[2] = 80.0f;
        imageFilter.frameRates[3] = 80.0f;
        imageFilter.burst = 20;
        imageFilter.groupSize = 16;
        // Multiplying before dividing keeps the fraction: (512 * 2) / 5 = 1024 / 5 = 204. Writing
        // 512 * (2 / 5) would give 0 in integer math.
        imageFilter.windowSize = (params.lineCount * 2) / 5;
        imageFilter.blockSize = 16;
        imageFilter.pulseCount = 64;
        imageFilter.channelsPerBlock = 4;
        imageFilter.pulseFrequencies[0] = 1600;
        imageFilter.pulseFrequencies[1] = 2000;
        imageFilter.pulseFrequencies[2] = 3200;
        imageFilter.pulseFrequencies[3] = 4000;
        imageFilter.pulseRatio = 2.5f;
        imageFilter.holdCount = 16;
        imageFilter.phase = 1;
        imageFilter.offsets[0] = 0;
        imageFilter.repeat = 4;
        imageFilter.sweepRates[0] = 50.0f;
        imageFilter.sweepRates[1] = 50.0f;
        imageFilter.sweepRates[2] = 80.0f;
        imageFilter.sweepRates[3] = 80.0f;
        imageFilter.sweepCount = 4;
        imageFilter.sweepFreqs[0] = 1600;
        imageFilter.sweepFreqs[1] = 2000;
        imageFilter.sweepFreqs[2] = 3200;
        imageFilter.sweepFreqs[3] = 4000;
        imageFilter.sweepSize = 8;
        imageFilter.sweepRatio = 2.5f;
        imageFilter.tail = 1;
        imageFilter.tailOffsets[0] = 0;
        imageFilter.tailCount = 3;
        imageFilter.weights[0] = 255;
        imageFilter.weights[1] = 128;
        imageFilter.weights[2] = 64;
        // This is the only profile that sets both flags to false.
        imageFilter.flagA = false;
        imageFilter.flagB = false;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = params;
        builder.hasBaseParams = true;
        builder.adaptiveParams = gainConfig;
        builder.hasAdaptiveParams = true;
        joinDoppler(imageFilter);
        builder.timingParams = imageFilter;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(name);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        colorFilter.mode = 2;
        colorFilter.averageWeight = 3;
        // This profile adds smoothing 1, turns the threshold on at 24 and sets bypassFilter to
        // true. The other profiles call setThreshold(false, -1) and leave bypass off.
        colorFilter.smoothing = 1;
        colorFilter.setThreshold(true, 24);
        colorFilter.bypassFilter = true;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFilter);
        ResponseProcessor curve = ResponseProcessor.of(colorFilter);
        pipeline.layoutCache = curve;
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * A linear profile. Its angle is passed through AngleUtils.toAngle(33.6f) and is also stored
     * as angleDeg 33.6, so both fields come from the same literal.
     */
    public ScanPreset buildSensorProfileC(String name) {
        PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();
        params.range = 100000.0f;
        params.angleRad = AngleUtils.toAngle(33.6f);
        params.linear = true;
        params.angleDeg = 33.6f;
        params.lineSamples = 160;
        params.lineCount = 512;
        // With lineCounts 2, 4, 6 and 8, maxFrequency / lineCounts[i] gives 20e6, 10e6, about
        // 6666666.5, and 5e6.
        params.frequencies[0] = 20000000.0f;
        params.frequencies[1] = 10000000.0f;
        params.frequencies[2] = 6666666.5f;
        params.frequencies[3] = 5000000.0f;
        // The linear profiles C and E use 502 in all four tableSizes slots, while the other
        // profiles use 512.
        params.tableSizes[0] = 502;
        params.tableSizes[1] = 502;
        params.tableSizes[2] = 502;
        params.tableSizes[3] = 502;
        params.depthLimits[0] = 20.0f;
        params.depthLimits[1] = 40.0f;
        params.depthLimits[2] = 60.0f;
        params.depthLimits[3] = 80.0f;
        params.maxFrequency = 40000000.0f;
        params.lineCounts[0] = 2;
        params.lineCounts[1] = 4;
        params.lineCounts[2] = 6;
        params.lineCounts[3] = 8;
        params.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams gainConfig = new PipelineConfig.AdaptiveParams();
        gainConfig.startLevel = 0;
        // levelCount 2 and count 2 agree with the two columns filled in every row of both gain
        // tables.
        gainConfig.levelCount = 2;
        gainConfig.gainTable[0][0] = 6.0f;
        gainConfig.gainTable[0][1] = 15.0f;
        gainConfig.gainTable[1][0] = 9.0f;
        gainConfig.gainTable[1][1] = 20.0f;
        gainConfig.gainTable[2][0] = 9.0f;
        gainConfig.gainTable[2][1] = 25.0f;
        gainConfig.gainTable[3][0] = 9.0f;
        gainConfig.gainTable[3][1] = 30.0f;
        gainConfig.count = 2;
        gainConfig.altGainTable[0][0] = 6.0f;
        gainConfig.altGainTable[0][1] = 15.0f;
        gainConfig.altGainTable[1][0] = 9.0f;
        gainConfig.altGainTable[1][1] = 20.0f;
        gainConfig.altGainTable[2][0] = 9.0f;
        gainConfig.altGainTable[2][1] = 25.0f;
        gainConfig.altGainTable[3][0] = 9.0f;
        gainConfig.altGainTable[3][1] = 30.0f;
        gainConfig.stepA = 7.5f;
        gainConfig.stepB = 10.0f;
        gainConfig.steps = 1;
        gainConfig.indices[0] = 0;
        PipelineConfig.TimingParams imageFilter = new PipelineConfig.TimingParams();
        imageFilter.rateMode = 0;
        imageFilter.lanes = 4;
        imageFilter.frameRates[0] = 9.0f;
        imageFilter.frameRates[1] = 15.0f;
        imageFilter.frameRates[2] = 20.0f;
        imageFilter.frameRates[3] = 30.0f;
        imageFilter.burst = 10;
        imageFilter.groupSize = 16;
        // 512 / 2 = 256.
        int windowSize = params.lineCount / 2;
        imageFilter.windowSize = windowSize;
        imageFilter.blockSize = 16;
        imageFilter.pulseCount = 64;
        imageFilter.channelsPerBlock = 4;
        imageFilter.pulseFrequencies[0] = 1250;
        imageFilter.pulseFrequencies[1] = 2000;
        imageFilter.pulseFrequencies[2] = 3200;
        imageFilter.pulseFrequencies[3] = 4000;
        // 6.6666665f is the float nearest to 20/3, and sweepRatio below uses the same value.
        imageFilter.pulseRatio = 6.6666665f;
        imageFilter.holdCount = 16;
        imageFilter.phase = 1;
        imageFilter.offsets[0] = 0;
        imageFilter.repeat = 4;
        imageFilter.sweepRates[0] = 9.0f;
        imageFilter.sweepRates[1] = 15.0f;
        imageFilter.sweepRates[2] = 20.0f;
        imageFilter.sweepRates[3] = 30.0f;
        imageFilter.sweepCount = 4;
        imageFilter.sweepFreqs[0] = 1600;
        imageFilter.sweepFreqs[1] = 2500;
        imageFilter.sweepFreqs[2] = 4000;
        imageFilter.sweepFreqs[3] = 6000;
        imageFilter.sweepSize = 8;
        imageFilter.sweepRatio = 6.6666665f;
        imageFilter.tail = 1;
        imageFilter.tailOffsets[0] = 0;
        imageFilter.tailCount = 3;
        imageFilter.weights[0] = 255;
        imageFilter.weights[1] = 128;
        imageFilter.weights[2] = 64;
        imageFilter.flagA = true;
        imageFilter.flagB = true;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = params;
        builder.hasBaseParams = true;
        builder.adaptiveParams = gainConfig;
        builder.hasAdaptiveParams = true;
        joinDoppler(imageFilter);
        builder.timingParams = imageFilter;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(name);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        colorFilter.mode = 2;
        colorFilter.averageWeight = 2;
        colorFilter.setThreshold(false, -1);
        colorFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFilter);
        ResponseProcessor curve = ResponseProcessor.of(colorFilter);
        pipeline.layoutCache = curve;
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Uses the same frequencies, depth limits and lineCounts as C, but is non-linear, gives
     * angleRad directly and has no angleDeg.
     */
    public ScanPreset buildSensorProfileD(String name) {
        PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();
        params.range = 10.0f;
        // 2.1293015 is 122 degrees written in radians.
        params.angleRad = 2.1293015f;
        params.linear = false;
        params.lineSamples = 160;
        params.lineCount = 512;
        params.frequencies[0] = 20000000.0f;
        params.frequencies[1] = 10000000.0f;
        params.frequencies[2] = 6666666.5f;
        params.frequencies[3] = 5000000.0f;
        params.tableSizes[0] = 512;
        params.tableSizes[1] = 512;
        params.tableSizes[2] = 512;
        params.tableSizes[3] = 512;
        params.depthLimits[0] = 20.0f;
        params.depthLimits[1] = 40.0f;
        params.depthLimits[2] = 60.0f;
        params.depthLimits[3] = 80.0f;
        params.maxFrequency = 40000000.0f;
        params.lineCounts[0] = 2;
        params.lineCounts[1] = 4;
        params.lineCounts[2] = 6;
        params.lineCounts[3] = 8;
        params.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams gainConfig = new PipelineConfig.AdaptiveParams();
        // levelCount 2 with both columns filled. Unlike C and E, startLevel is not set here.
        gainConfig.levelCount = 2;
        gainConfig.gainTable[0][0] = 6.0f;
        gainConfig.gainTable[0][1] = 15.0f;
        gainConfig.gainTable[1][0] = 12.0f;
        gainConfig.gainTable[1][1] = 20.0f;
        gainConfig.gainTable[2][0] = 12.0f;
        gainConfig.gainTable[2][1] = 30.0f;
        gainConfig.gainTable[3][0] = 15.0f;
        gainConfig.gainTable[3][1] = 40.0f;
        gainConfig.count = 2;
        gainConfig.altGainTable[0][0] = 6.0f;
        gainConfig.altGainTable[0][1] = 15.0f;
        gainConfig.altGainTable[1][0] = 12.0f;
        gainConfig.altGainTable[1][1] = 20.0f;
        gainConfig.altGainTable[2][0] = 12.0f;
        gainConfig.altGainTable[2][1] = 30.0f;
        gainConfig.altGainTable[3][0] = 15.0f;
        gainConfig.altGainTable[3][1] = 40.0f;
        gainConfig.steps = 1;
        gainConfig.indices[0] = 0;
        gainConfig.stepA = 6.6f;
        gainConfig.stepB = 8.0f;
        PipelineConfig.TimingParams imageFilter = new PipelineConfig.TimingParams();
        imageFilter.rateMode = 1;
        imageFilter.lanes = 4;
        imageFilter.frameRates[0] = 12.0f;
        imageFilter.frameRates[1] = 20.0f;
        imageFilter.frameRates[2] = 30.0f;
        imageFilter.frameRates[3] = 40.0f;
        imageFilter.burst = 10;
        imageFilter.groupSize = 16;
        // 512 / 3 = 170 with integer division.
        int windowSize = params.lineCount / 3;
        imageFilter.windowSize = windowSize;
        imageFilter.blockSize = 16;
        // D and E use 80 pulses, while A uses 48 and B and C use 64.
        imageFilter.pulseCount = 80;
        imageFilter.channelsPerBlock = 4;
        imageFilter.pulseFrequencies[0] = 1250;
        imageFilter.pulseFrequencies[1] = 2000;
        imageFilter.pulseFrequencies[2] = 3200;
        imageFilter.pulseFrequencies[3] = 4000;
        imageFilter.pulseRatio = 5.0f;
        imageFilter.holdCount = 16;
        imageFilter.phase = 1;
        imageFilter.offsets[0] = 0;
        imageFilter.repeat = 4;
        imageFilter.sweepRates[0] = 12.0f;
        imageFilter.sweepRates[1] = 20.0f;
        imageFilter.sweepRates[2] = 30.0f;
        imageFilter.sweepRates[3] = 40.0f;
        imageFilter.sweepCount = 4;
        imageFilter.sweepFreqs[0] = 1600;
        imageFilter.sweepFreqs[1] = 2500;
        imageFilter.sweepFreqs[2] = 4000;
        imageFilter.sweepFreqs[3] = 6000;
        imageFilter.sweepSize = 8;
        imageFilter.sweepRatio = 5.0f;
        imageFilter.tail = 1;
        imageFilter.tailOffsets[0] = 0;
        imageFilter.tailCount = 3;
        imageFilter.weights[0] = 255;
        imageFilter.weights[1] = 128;
        imageFilter.weights[2] = 64;
        imageFilter.flagA = true;
        imageFilter.flagB = true;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = params;
        builder.hasBaseParams = true;
        builder.adaptiveParams = gainConfig;
        builder.hasAdaptiveParams = true;
        joinDoppler(imageFilter);
        builder.timingParams = imageFilter;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(name);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        colorFilter.mode = 2;
        colorFilter.averageWeight = 2;
        colorFilter.setThreshold(false, -1);
        colorFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFilter);
        ResponseProcessor curve = ResponseProcessor.of(colorFilter);
        pipeline.layoutCache = curve;
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * A linear profile like C, with angle 21.28 and lineCounts 2, 3, 4 and 6.
     */
    public ScanPreset buildSensorProfileE(String name) {
        PipelineConfig.BaseParams params = new PipelineConfig.BaseParams();

        params.range = 100000.0f;
        params.angleRad = AngleUtils.toAngle(21.28f);
        params.linear = true;
        params.angleDeg = 21.28f;
        params.lineSamples = 160;
        params.lineCount = 512;
        params.frequencies[0] = 20000000.0f;
        // 40e6 / 3 is about 13333333, which matches lineCounts[1] = 3. The other slots give 20e6,
        // 10e6 and about 6666666.5.
        params.frequencies[1] = 13333333.0f;
        params.frequencies[2] = 10000000.0f;
        params.frequencies[3] = 6666666.5f;
        params.tableSizes[0] = 502;
        params.tableSizes[1] = 502;
        params.tableSizes[2] = 502;
        params.tableSizes[3] = 502;
        params.depthLimits[0] = 20.0f;
        params.depthLimits[1] = 30.0f;
        params.depthLimits[2] = 40.0f;
        params.depthLimits[3] = 60.0f;
        params.maxFrequency = 40000000.0f;
        params.lineCounts[0] = 2;
        params.lineCounts[1] = 3;
        params.lineCounts[2] = 4;
        params.lineCounts[3] = 6;
        params.tables = new TableBuilder(5).build();
        PipelineConfig.AdaptiveParams gainConfig = new PipelineConfig.AdaptiveParams();
        gainConfig.startLevel = 0;
        gainConfig.levelCount = 2;
        gainConfig.gainTable[0][0] = 6.0f;
        gainConfig.gainTable[0][1] = 15.0f;
        gainConfig.gainTable[1][0] = 9.0f;
        gainConfig.gainTable[1][1] = 20.0f;
        gainConfig.gainTable[2][0] = 12.0f;
        gainConfig.gainTable[2][1] = 25.0f;
        gainConfig.gainTable[3][0] = 15.0f;
        gainConfig.gainTable[3][1] = 30.0f;
        gainConfig.count = 2;
        gainConfig.altGainTable[0][0] = 6.0f;
        gainConfig.altGainTable[0][1] = 15.0f;
        gainConfig.altGainTable[1][0] = 9.0f;
        gainConfig.altGainTable[1][1] = 20.0f;
        gainConfig.altGainTable[2][0] = 12.0f;
        gainConfig.altGainTable[2][1] = 25.0f;
        gainConfig.altGainTable[3][0] = 15.0f;
        gainConfig.altGainTable[3][1] = 30.0f;
        gainConfig.stepA = 10.0f;
        gainConfig.stepB = 13.2f;
        gainConfig.steps = 1;
        gainConfig.indices[0] = 0;
        PipelineConfig.TimingParams imageFilter = new PipelineConfig.TimingParams();
        imageFilter.rateMode = 0;
        imageFilter.lanes = 4;
        imageFilter.frameRates[0] = 9.0f;
        imageFilter.frameRates[1] = 15.0f;
        imageFilter.frameRates[2] = 20.0f;
        imageFilter.frameRates[3] = 30.0f;
        imageFilter.burst = 10;
        imageFilter.groupSize = 16;
        // 512 / 2 = 256.
        int windowSize = params.lineCount / 2;
        imageFilter.windowSize = windowSize;
        imageFilter.blockSize = 16;
        imageFilter.pulseCount = 80;
        imageFilter.channelsPerBlock = 4;
        imageFilter.pulseFrequencies[0] = 1250;
        imageFilter.pulseFrequencies[1] = 2000;
        imageFilter.pulseFrequencies[2] = 3200;
        imageFilter.pulseFrequencies[3] = 4000;
        imageFilter.pulseRatio = 6.6666665f;
        imageFilter.holdCount = 16;
        imageFilter.phase = 1;
        imageFilter.offsets[0] = 0;
        imageFilter.repeat = 4;
        imageFilter.sweepRates[0] = 9.0f;
        imageFilter.sweepRates[1] = 15.0f;
        imageFilter.sweepRates[2] = 20.0f;
        imageFilter.sweepRates[3] = 30.0f;
        imageFilter.sweepCount = 4;
        imageFilter.sweepFreqs[0] = 1600;
        imageFilter.sweepFreqs[1] = 2500;
        imageFilter.sweepFreqs[2] = 4000;
        imageFilter.sweepFreqs[3] = 6000;
        imageFilter.sweepSize = 8;
        imageFilter.sweepRatio = 6.6666665f;
        imageFilter.tail = 1;
        imageFilter.tailOffsets[0] = 0;
        imageFilter.tailCount = 3;
        imageFilter.weights[0] = 255;
        imageFilter.weights[1] = 128;
        imageFilter.weights[2] = 64;
        imageFilter.flagA = true;
        imageFilter.flagB = true;
        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = params;
        builder.hasBaseParams = true;
        builder.adaptiveParams = gainConfig;
        builder.hasAdaptiveParams = true;
        joinDoppler(imageFilter);
        builder.timingParams = imageFilter;
        builder.hasTimingParams = true;
        ScanPreset preset = builder.build(name);
        ImageFrameProcessor pipeline = new ImageFrameProcessor();
        pipeline.mapBuilder = ModeTable.create(params.lineCount, params.lineSamples, 32);
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        colorFilter.mode = 2;
        colorFilter.averageWeight = 2;
        colorFilter.setThreshold(false, -1);
        colorFilter.bypassFilter = false;
        pipeline.sessionInfo = ScanStageFactory.forOptions(colorFilter);
        ResponseProcessor curve = ResponseProcessor.of(colorFilter);
        pipeline.layoutCache = curve;
        pipeline.rendererState = new SectorCodec();
        pipeline.outputSink = new ParamPacketBuilder();
        pipeline.imageScaler = new Counter(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // Passes t together with 19 of its own fields, read at call time; the arrays are passed by
        // reference. rateMode, burst, holdCount, tailCount, weights and the two flags are not
        // passed.
        PipelineConfig.joinDoppler(t, t.lanes, t.frameRates, t.groupSize, t.windowSize, t.blockSize,
                t.pulseCount, t.channelsPerBlock, t.pulseFrequencies, t.pulseRatio, t.phase, t.offsets,
                t.repeat, t.sweepRates, t.sweepCount, t.sweepFreqs, t.sweepSize, t.sweepRatio, t.tail,
                t.tailOffsets);
    }
}
