/*
 * Describes a wireless probe as two channels and builds the setting graphs and scan presets that
 * drive its imaging. The constructor takes a display name and variant from the given name, then
 * builds channel A from the high-profile preset (buildChannel) and channel B from the low-profile
 * preset (buildPassiveChannel). It stores both in probes and last calls buildPipeline, which binds
 * the two channels' settings under one image unit node. createSession builds a fresh graph for
 * each session and wires a dispatcher to a result listener that uses GainOffsets. Each preset
 * builder fills acquisition, adaptive gain, timing and buffer blocks, hands them to
 * PipelineConfig.build and attaches a raw-data processor with per-mode sizes.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * 无线探头实现。
 */
public class WifiProbe extends ProbeBase {

    /**
     * A null s throws NullPointerException at the first indexOf call.
     */
    public WifiProbe(String s) {
        // With no space idx is -1, so the displayName starts at index 2 and the variant is the first
        // character. A name shorter than idx + 3 characters throws
        // StringIndexOutOfBoundsException.
        int idx = s.indexOf(" ");
        // The character right after the space is the variant and the next one is skipped. The rest
        // follows the prefix, so "ABC X-123" gives idx 3, variant 'X' and displayName "UXH123".
        displayName = "UXH" + s.substring((idx + 2) + 1);
        // Uppercasing after the concatenation leaves the prefix as it is and changes only the
        // copied suffix, so "ab c-d1" gives idx 2, suffix "d1" and displayName "UXHD1".
        displayName = displayName.toUpperCase();
        model = "UX-2H";
        // This cannot go out of range once the substring above has succeeded, because that
        // substring already needs a length of at least idx + 3.
        variant = s.charAt(idx + 1);
        // The full original string is kept, and buildPipeline later passes it to resolveAddress.
        name = s;
        ProbeType probeType = ProbeType.PROBE_WIFI;
        // The two channel names differ only in their last segment, the transport mode, and each
        // one becomes the prefix of that channel's preset name.
        String channelAName = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        String channelBName = probeType + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_B.toString();
        // Channel A gets the high-profile preset and channel B the low-profile one.
        Probe channelA = buildChannel(channelAName);
        Probe channelB = buildPassiveChannel(channelBName);
        // Channel A must be added first and channel B second, because buildPipeline reads them by
        // index 0 and 1 and binds them to TRANS_A and TRANS_B.
        probes = new ArrayList<>();
        probes.add(channelA);
        probes.add(channelB);
        // Runs last because buildPipeline reads probes and name, which must already be set.
        settings = this.buildPipeline();
    }

    /**
     * Builds a new setting graph. Both probes are read by index, so probes must hold at least
     * two entries before this is called.
     */
    @Override
    public SettingGroup buildPipeline() {
        // These are indices into probes passed to ImageUnitParam, and they must match the two
        // probes bound below.
        List<Integer> idx = new ArrayList<>();
        idx.add(0);
        idx.add(1);
        // The two index lists and the probes list travel together into this node, and the
        // ChildLink added under it carries both channel graphs.
        ResultNode param = new ImageUnitParam(true, true, probes, idx);
        ChildLink imageUnit = new ChildLink();
        param.addChild(imageUnit);
        // Each probe's own settings group is bound as is; if probes held fewer than two entries,
        // get(1) would throw IndexOutOfBoundsException.
        SettingGroup channelARoot = probes.get(0).settings;
        SettingGroup channelBRoot = probes.get(1).settings;
        // The binding keys are the same transport-mode strings that end the channel names built in
        // the constructor.
        imageUnit.bind(channelARoot, TransportConfig.TransportMode.TRANS_A.toString());
        imageUnit.bind(channelBRoot, TransportConfig.TransportMode.TRANS_B.toString());
        Properties.LiveProperty liveProp = new Properties.LiveProperty(true, true, false);
        // The returned group joins the module config, which carries the address resolved from
        // name, with the live property, the image unit node holding both channel graphs, and the
        // serial result.
        SettingGroup settings = SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), resolveAddress(name)),
                liveProp, param,
                ProbeSerialResult.create(true, false)
        );
        // Every call returns a newly built graph, so the constructor's settings and each session's
        // graph are separate instances.
        return settings;
    }

    /**
     * Each session builds its own graph for its store instead of reusing settings.
     */
    @Override
    public DefaultSensor createSession(Source target){
        ImageDispatcher dispatcher = new ImageDispatcher(target);
        // The store is built from a new graph rather than from settings, so changes made in one
        // session do not go through the probe's own settings object.
        dispatcher.setStore(SessionFactory.create(buildPipeline()));
        ResultListener channel = new ResultListener();
        // GainOffsets gives channel 0 the values 7 and -7 at indices 1 and 2, the same values as
        // the high profile's adaptive gain offsets and phase offsets.
        channel.gainCurve = new GainOffsets();
        dispatcher.setChannel(channel);
        // The dispatcher keeps a back-reference to this probe.
        dispatcher.state = this;
        return dispatcher;
    }

    @Override
    public Source createTransport(){
        // A new SocketClient2 is made on every call, so each caller owns its own instance.
        SocketClient2 target = new SocketClient2();
        return target;
    }

    /**
     * Build high-profile scan preset.
     * Configures acquisition, adaptive gain, timing, and output buffer parameters.
     */
    public ScanPreset buildHighProfile(String name) {
        PipelineConfig.BaseParams acquisition = new PipelineConfig.BaseParams();
        acquisition.scale = 100000.0f;
        // The angle goes through AngleUtils.toAngle here, while buildLowProfile assigns a literal
        // angle.
        acquisition.angle = AngleUtils.toAngle(64.0f);
        acquisition.enabled = true;
        acquisition.frameRate = 64.0f;
        acquisition.lineSamples = 128;
        acquisition.lineCount = 512;
        // Index i of frequencies, tableSizes, depthLimits and lineCounts describes the same slot.
        // Writing index 3 needs each array to hold at least four elements, or
        // ArrayIndexOutOfBoundsException is thrown.
        acquisition.frequencies[0] = 10000000.0f;
        acquisition.frequencies[1] = 6666666.5f;
        acquisition.frequencies[2] = 5000000.0f;
        acquisition.frequencies[3] = 4000000.0f;
        acquisition.tableSizes[0] = 502;
        acquisition.tableSizes[1] = 502;
        acquisition.tableSizes[2] = 502;
        acquisition.tableSizes[3] = 502;
        acquisition.depthLimits[0] = 40.0f;
        acquisition.depthLimits[1] = 60.0f;
        acquisition.depthLimits[2] = 80.0f;
        acquisition.depthLimits[3] = 100.0f;
        acquisition.maxFrequency = 40000000.0f;
        acquisition.lineCounts[0] = 4;
        acquisition.lineCounts[1] = 6;
        acquisition.lineCounts[2] = 8;
        acquisition.lineCounts[3] = 10;
        // The high profile builds its tables with 5 and the low profile with 4.
        acquisition.tables = new TableBuilder(5).build();
        // Configure adaptive gain processing
        PipelineConfig.AdaptiveParams adaptiveGain = new PipelineConfig.AdaptiveParams();
        adaptiveGain.mode = 1;
        adaptiveGain.count = 2;
        // Each of the four slots gets a pair of thresholds, and thresholdCount 2 matches the two
        // columns written per slot.
        adaptiveGain.thresholds[0][0] = 10.0f;
        adaptiveGain.thresholds[0][1] = 20.0f;
        adaptiveGain.thresholds[1][0] = 10.0f;
        adaptiveGain.thresholds[1][1] = 30.0f;
        adaptiveGain.thresholds[2][0] = 15.0f;
        adaptiveGain.thresholds[2][1] = 40.0f;
        adaptiveGain.thresholds[3][0] = 15.0f;
        adaptiveGain.thresholds[3][1] = 70.0f;
        adaptiveGain.thresholdCount = 2;
        // Gain correction levels
        adaptiveGain.levels[0][0] = 10.0f;
        adaptiveGain.levels[0][1] = 20.0f;
        adaptiveGain.levels[1][0] = 10.0f;
        adaptiveGain.levels[1][1] = 25.0f;
        adaptiveGain.levels[2][0] = 15.0f;
        adaptiveGain.levels[2][1] = 30.0f;
        adaptiveGain.levels[3][0] = 15.0f;
        adaptiveGain.levels[3][1] = 40.0f;
        // A window of 3 goes with the three offsets 0, 7 and -7 set below; the low profile pairs a
        // window of 1 with its single offset.
        adaptiveGain.windowSize = 3;
        adaptiveGain.offsets[0] = 0;
        adaptiveGain.offsets[1] = 7;
        adaptiveGain.offsets[2] = -7;
        adaptiveGain.gainLow = 6.5f;
        adaptiveGain.gainHigh = 8.0f;
        // Configure timing
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.mode = 1;
        timing.count = 4;
        timing.times[0] = 10.0f;
        timing.times[1] = 20.0f;
        timing.times[2] = 30.0f;
        timing.times[3] = 50.0f;
        timing.depth = 10;
        timing.windowA = 16;
        // The window is derived from the acquisition line count with integer division: 512 / 2 =
        // 256.
        timing.windowB = acquisition.lineCount / 2;
        timing.windowC = 16;
        timing.sampleSize = 64;
        timing.channels = 4;
        // The frequencies and rates arrays get the same four values, and times and delays also
        // match, each with a count of 4.
        timing.frequencies[0] = 1250;
        timing.frequencies[1] = 1600;
        timing.frequencies[2] = 3200;
        timing.frequencies[3] = 4000;
        timing.sampleRate = 5.0f;
        timing.ratio = 16;
        // A shiftCount of 3 matches the three phase offsets written next.
        timing.shiftCount = 3;
        timing.phaseOffsets[0] = 0;
        timing.phaseOffsets[1] = 7;
        timing.phaseOffsets[2] = -7;
        timing.count2 = 4;
        timing.delays[0] = 10.0f;
        timing.delays[1] = 20.0f;
        timing.delays[2] = 30.0f;
        timing.delays[3] = 50.0f;
        timing.count3 = 4;
        timing.rates[0] = 1250;
        timing.rates[1] = 1600;
        timing.rates[2] = 3200;
        timing.rates[3] = 4000;
        timing.count4 = 8;
        timing.rate2 = 5.0f;
        // A mode2 of 3 goes with the three shifts set below, where the low profile uses 1 with a
        // single shift.
        timing.mode2 = 3;
        timing.shifts[0] = 0;
        timing.shifts[1] = 7;
        timing.shifts[2] = -7;
        // A count5 of 3 matches the three band levels 255, 128 and 64.
        timing.count5 = 3;
        timing.bandLevels[0] = 255;
        timing.bandLevels[1] = 128;
        timing.bandLevels[2] = 64;
        timing.useFirst = true;
        timing.useSecond = true;
        // Configure output buffer
        PipelineConfig.BufferParams outputBuffer = new PipelineConfig.BufferParams();
        // The 256 samples per line here are the column width that the mode table gives modes B and
        // BM and that cineFilter uses.
        outputBuffer.lineSamples = 256;
        outputBuffer.capacity = 128;
        outputBuffer.blockSize = 32;
        outputBuffer.maxSize = 128;
        outputBuffer.minSize = 32;
        // Build the scan preset
        PipelineConfig pipelineConfig = new PipelineConfig();
        pipelineConfig.baseParams = acquisition;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveGain;
        pipelineConfig.hasAdaptiveParams = true;
        // This is placed after every timing field is written and before build.
        joinDoppler(timing);
        pipelineConfig.timingParams = timing;
        pipelineConfig.hasTimingParams = true;
        pipelineConfig.sampleParams = outputBuffer;
        pipelineConfig.hasSampleParams = true;
        ScanPreset result = pipelineConfig.build(name);
        // The compound node is looked up by feature name. When it is absent or has no next node,
        // nothing is enabled; if the next node is not a CompoundSetting, the cast throws
        // ClassCastException.
        ResultNode sn = result.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (sn!=null && sn.getNext()!=null){
            ImagingSettings.CompoundSetting cs = (ImagingSettings.CompoundSetting)sn.getNext();
            cs.setEnabled2(true);
        }
        RawDataProcessor pipeline = new RawDataProcessor();
        ModeTable modeResolver = new ModeTable();
        // B and BM use 256 columns, the same as outputBuffer.lineSamples, which cineFilter uses for these
        // two modes below. The other modes use the acquisition width with 32.
        modeResolver.put(DeviceBase.ImageMode.MODE_B.toString(), acquisition.lineCount, 256, 0);
        modeResolver.put(DeviceBase.ImageMode.MODE_BM.toString(), acquisition.lineCount, 256, 0);
        modeResolver.put(DeviceBase.ImageMode.MODE_BC.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        modeResolver.put(DeviceBase.ImageMode.MODE_BP.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        modeResolver.put(DeviceBase.ImageMode.MODE_BD.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        pipeline.systemInfo = modeResolver;

        // One ColorFlowFilter instance feeds both the decoder and the scan buffer, so the two
        // share its state.
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        pipeline.decoder = ScanStageFactory.forOptions(colorFilter);
        pipeline.scanBuffer = ResponseProcessor.of(colorFilter);
        pipeline.postProcessor = new SectorCodec();
        pipeline.frameFilter = new CommandBuilder();
        pipeline.imageEnhancer = new Counter(0);

        Aggregator compoundFilter = new Aggregator();
        float[] gainTable = new float[4];

        // Each gain entry is 770000 divided by the matching acquisition frequency, computed in
        // double and cast to float: 10000000 gives 0.077, 6666666.5 about 0.1155, 5000000 gives
        // 0.154 and 4000000 gives 0.1925.
        for (int idx = 0; idx < gainTable.length; idx++) {
            gainTable[idx] = (float) (770000.0 / acquisition.frequencies[idx]);
        }

        // defaultFilter uses the acquisition's 128 samples per line, while cineFilter uses the
        // buffer's 256; all other arguments are equal, and both receive the same gainTable array
        // reference.
        MultiChannelFilter defaultFilter = new MultiChannelFilter(
                acquisition.lineSamples,
                acquisition.lineCount,
                acquisition.scale,
                acquisition.angle,
                7.0f,
                gainTable,
                1.0f);
        MultiChannelFilter cineFilter = new MultiChannelFilter(
                outputBuffer.lineSamples,
                acquisition.lineCount,
                acquisition.scale,
                acquisition.angle,
                7.0f,
                gainTable,
                1.0f);
        // Modes without an entry of their own fall back to defaultFilter, while B and BM map to a
        // single shared cineFilter instance.
        compoundFilter.setDefault(defaultFilter);
        compoundFilter.put(cineFilter, DeviceBase.ImageMode.MODE_B.toString());
        compoundFilter.put(cineFilter, DeviceBase.ImageMode.MODE_BM.toString());
        pipeline.compoundFilter = compoundFilter;
        result.pipeline = pipeline;
        return result;
    }

    /**
     * Build low-profile scan preset.
     */
    public ScanPreset buildLowProfile(String name) {
        // Configure signal acquisition
        PipelineConfig.BaseParams acquisition = new PipelineConfig.BaseParams();
        // Compared with the high profile, the scale is 10 instead of 100000, enabled is false and
        // no frameRate is set.
        acquisition.scale = 10.0f;
        acquisition.angle = 2.6354473f;
        acquisition.enabled = false;
        acquisition.lineSamples = 128;
        acquisition.lineCount = 512;
        acquisition.frequencies[0] = 10000000.0f;
        acquisition.frequencies[1] = 6666666.5f;
        acquisition.frequencies[2] = 5000000.0f;
        acquisition.frequencies[3] = 4000000.0f;
        // The table sizes are 512 here against 502 in the high profile, and the tables are built
        // with 4.
        acquisition.tableSizes[0] = 512;
        acquisition.tableSizes[1] = 512;
        acquisition.tableSizes[2] = 512;
        acquisition.tableSizes[3] = 512;
        acquisition.depthLimits[0] = 40.0f;
        acquisition.depthLimits[1] = 60.0f;
        acquisition.depthLimits[2] = 80.0f;
        acquisition.depthLimits[3] = 100.0f;
        acquisition.maxFrequency = 40000000.0f;
        acquisition.lineCounts[0] = 4;
        acquisition.lineCounts[1] = 6;
        acquisition.lineCounts[2] = 8;
        acquisition.lineCounts[3] = 10;
        acquisition.tables = new TableBuilder(4).build();

        // Configure adaptive gain for low-profile
        PipelineConfig.AdaptiveParams adaptiveGain = new PipelineConfig.AdaptiveParams();
        adaptiveGain.mode = 1;
        adaptiveGain.count = 2;
        // The thresholds and the levels get identical values per slot here, unlike the high
        // profile.
        adaptiveGain.thresholds[0][0] = 6.0f;
        adaptiveGain.thresholds[0][1] = 15.0f;
        adaptiveGain.thresholds[1][0] = 12.0f;
        adaptiveGain.thresholds[1][1] = 25.0f;
        adaptiveGain.thresholds[2][0] = 15.0f;
        adaptiveGain.thresholds[2][1] = 30.0f;
        adaptiveGain.thresholds[3][0] = 20.0f;
        adaptiveGain.thresholds[3][1] = 50.0f;
        adaptiveGain.thresholdCount = 2;
        adaptiveGain.levels[0][0] = 6.0f;
        adaptiveGain.levels[0][1] = 15.0f;
        adaptiveGain.levels[1][0] = 12.0f;
        adaptiveGain.levels[1][1] = 25.0f;
        adaptiveGain.levels[2][0] = 15.0f;
        adaptiveGain.levels[2][1] = 30.0f;
        adaptiveGain.levels[3][0] = 20.0f;
        adaptiveGain.levels[3][1] = 50.0f;
        // A window of 1 goes with the single offset set below.
        adaptiveGain.windowSize = 1;
        adaptiveGain.offsets[0] = 0;
        adaptiveGain.gainLow = 6.5f;
        adaptiveGain.gainHigh = 8.0f;

        // Configure timing for low-profile
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        // The timing mode is 0 here, where the high profile uses 1.
        timing.mode = 0;
        timing.count = 4;
        timing.times[0] = 12.0f;
        timing.times[1] = 20.0f;
        timing.times[2] = 30.0f;
        timing.times[3] = 50.0f;
        timing.depth = 10;
        timing.windowA = 16;
        // The integer division truncates: 512 / 3 = 170.
        timing.windowB = acquisition.lineCount / 3;
        timing.windowC = 16;
        timing.sampleSize = 64;
        timing.channels = 4;
        timing.frequencies[0] = 1250;
        // The second frequency and rate are 2000 here against 1600 in the high profile, and the
        // sample rate and rate2 are 8 instead of 5.
        timing.frequencies[1] = 2000;
        timing.frequencies[2] = 3200;
        timing.frequencies[3] = 4000;
        timing.sampleRate = 8.0f;
        timing.ratio = 16;
        timing.shiftCount = 1;
        timing.phaseOffsets[0] = 0;
        timing.count2 = 4;
        timing.delays[0] = 12.0f;
        timing.delays[1] = 20.0f;
        timing.delays[2] = 30.0f;
        timing.delays[3] = 50.0f;
        timing.count3 = 4;
        timing.rates[0] = 1250;
        timing.rates[1] = 2000;
        timing.rates[2] = 3200;
        timing.rates[3] = 4000;
        timing.count4 = 8;
        timing.rate2 = 8.0f;
        timing.mode2 = 1;
        timing.shifts[0] = 0;
        timing.count5 = 3;
        timing.bandLevels[0] = 255;
        timing.bandLevels[1] = 128;
        timing.bandLevels[2] = 64;
        timing.useFirst = true;
        timing.useSecond = true;

        // Configure output buffer
        PipelineConfig.BufferParams outputBuffer = new PipelineConfig.BufferParams();
        outputBuffer.lineSamples = 256;
        outputBuffer.capacity = 128;
        outputBuffer.blockSize = 32;
        outputBuffer.maxSize = 128;
        outputBuffer.minSize = 32;

        // Build the scan preset
        PipelineConfig pipelineConfig = new PipelineConfig();
        pipelineConfig.baseParams = acquisition;
        pipelineConfig.hasBaseParams = true;
        pipelineConfig.adaptiveParams = adaptiveGain;
        pipelineConfig.hasAdaptiveParams = true;
        // As in the high profile, this runs after all timing fields are set and before build.
        joinDoppler(timing);
        pipelineConfig.timingParams = timing;
        pipelineConfig.hasTimingParams = true;
        pipelineConfig.sampleParams = outputBuffer;
        pipelineConfig.hasSampleParams = true;
        // This preset gets no compound adjustment and no compoundFilter; the mode table and the
        // other processor stages match the high profile.
        ScanPreset result = pipelineConfig.build(name);
        RawDataProcessor pipeline = new RawDataProcessor();
        ModeTable modeResolver = new ModeTable();
        modeResolver.put(DeviceBase.ImageMode.MODE_B.toString(), acquisition.lineCount, 256, 0);
        modeResolver.put(DeviceBase.ImageMode.MODE_BM.toString(), acquisition.lineCount, 256, 0);
        modeResolver.put(DeviceBase.ImageMode.MODE_BC.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        modeResolver.put(DeviceBase.ImageMode.MODE_BP.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        modeResolver.put(DeviceBase.ImageMode.MODE_BD.toString(), acquisition.lineCount, acquisition.lineSamples, 32);
        pipeline.systemInfo = modeResolver;
        ColorFlowFilter colorFilter = new ColorFlowFilter();
        pipeline.decoder = ScanStageFactory.forOptions(colorFilter);
        pipeline.scanBuffer = ResponseProcessor.of(colorFilter);
        pipeline.postProcessor = new SectorCodec();
        pipeline.frameFilter = new CommandBuilder();
        pipeline.imageEnhancer = new Counter(0);
        result.pipeline = pipeline;
        return result;
    }

    /**
     * Builds channel A: the high-profile preset is named after the channel plus the DEFAULT preset
     * name, and its chain is bound under the DEFAULT applier mode.
     */
    public Probe buildChannel(String name) {
        String probeProfileName = name + "." + ScanPreset.Preset.DEFAULT.toString();
        String probeProfileBuild = ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset defaultPreset = this.buildHighProfile(probeProfileName);
        SettingGroup prset = defaultPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(defaultPreset);
        // The preset list holds only the one default preset. The first flag is true here and false
        // in buildPassiveChannel, which is the only difference between the two builders apart from
        // the profile used.
        ResultNode channelProfile = new Properties.BuildInPaProperty(true, false, presets, false);
        ChannelFilter appierType = new ChannelFilter();
        appierType.bind(prset, ChannelFilter.ApplierMode.DEFAULT.toString());
        channelProfile.addChild(appierType);
        SettingGroup channel = SettingGroup.of(channelProfile);
        // The Probe keeps the channel's settings group, which is what buildPipeline later reads
        // through probes.get(i).settings.
        Probe result = new Probe(name, channel, defaultPreset);
        return result;
    }

    public Probe buildPassiveChannel(String name) {
        // The enum is concatenated directly, which calls its toString, so the name has the same
        // form as in buildChannel.
        String buildInProfileName = name + "." + ScanPreset.Preset.DEFAULT;
        ScanPreset defaultPreset = this.buildLowProfile(buildInProfileName);
        SettingGroup prset = defaultPreset.chain;
        List<ScanPreset> presets = new ArrayList<>();
        presets.add(defaultPreset);
        // The first flag is false here, where channel A passes true.
        ResultNode channelProfile = new Properties.BuildInPaProperty(false, false, presets, false);
        ChannelFilter appierType = new ChannelFilter();
        appierType.bind(prset, ChannelFilter.ApplierMode.DEFAULT.toString());
        channelProfile.addChild(appierType);
        SettingGroup channel = SettingGroup.of(channelProfile);
        Probe result = new Probe(name, channel, defaultPreset);
        return result;
    }

    /**
     * Returns 7 for channel 0 at index 1, -7 for channel 0 at index 2, and 0 for everything else,
     * so gainAt(0, 0) and gainAt(1, 1) are both 0.
     */
    public static class GainOffsets implements GainCurve {
        @Override
        public float gainAt(int channel, int index) {
            if (channel == 0) {
                if (index == 1)
                    return 7.0f;
                else if (index == 2)
                    return -7.0f;
            }
            return 0;
        }
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(PipelineConfig.TimingParams t) {
        // The arguments are positional and many share a type, so reordering them would compile
        // without complaint but pass values into the wrong slots.
        PipelineConfig.joinDoppler(t, t.count, t.times, t.windowA, t.windowB, t.windowC, t.sampleSize,
                t.channels, t.frequencies, t.sampleRate, t.shiftCount, t.phaseOffsets, t.count2, t.delays,
                t.count3, t.rates, t.count4, t.rate2, t.mode2, t.shifts);
    }
}
