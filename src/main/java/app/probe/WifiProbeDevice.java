/*
 * Sets up a probe device: the constructor splits an id into display fields and builds eight
 * channels, each a Probe around one or two scan presets. Each createProfile method fills base,
 * adaptive and timing parameters, plus buffer parameters outside S and U, lets PipelineConfig
 * build a ScanPreset, then attaches a frame processor with a mode table, color-flow stages and,
 * outside S and U, a ProbeMeter fed per-frequency gains. The wrap methods hang a preset under a
 * BuildInPaProperty and ChannelFilter. buildPipeline, createSession and getBeam all read the
 * channel list the constructor fills.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;

/**
 * Keeps its channels in this.probes, which only the constructor fills; buildPipeline,
 * createSession and getBeam read that list. The createProfile and wrap methods work only with
 * locals and return new objects on each call, so calling them again does not change the device's
 * channels.
 */
public class WifiProbeDevice extends ProbeBase {

    /**
     * id must contain a space. Everything before the first space becomes model, the character
     * right after it becomes variant, and the whole rest after that space feeds displayName. With
     * no space, i is -1, so substring(0, -1) on the model line throws
     * StringIndexOutOfBoundsException; with the space as the last character, charAt(i1) throws
     * instead. Only the first space splits, so any later spaces stay inside displayName.
     */
    public WifiProbeDevice(final String id) {
        int i = id.indexOf(" ");
        int i1 = i + 1;

        // Worked example for id "M1 b2": i = 2, i1 = 3, id.substring(3) is "b2", giving "WLPb2"
        // and then "WLPB2" after upper-casing. Only displayName is upper-cased; model and name
        // keep the id's own case.
        String name = "WLP" + id.substring(i1);
        name = name.toUpperCase();
        this.displayName = name;

        // Same example: model is "M1", variant is the single char 'b' even when the suffix is
        // longer, and name keeps the full id "M1 b2".
        this.model = id.substring(0, i);
        this.variant = id.charAt(i1);
        this.name = id;

        // init() runs after label, family, code and id are set, but before this.probes is
        // assigned below. The constructor then replaces channels with a fresh list, whatever it
        // held after init().
        this.init();

        // Each key joins ProbeType.PROBE_WIFI, a fixed middle segment and one transport mode's
        // string with dots, and becomes a channel's Probe name. The wrappers append one more
        // ScanPreset.Preset segment for the preset names, so the key itself stays the channel
        // name.
        String builtInAKey = ProbeType.PROBE_WIFI + ".SS-6C." + TransportConfig.TransportMode.TRANS_A.toString();
        String dKey = ProbeType.PROBE_WIFI + ".SL-6C." + TransportConfig.TransportMode.TRANS_B.toString();
        String wKey = ProbeType.PROBE_WIFI + ".L25." + TransportConfig.TransportMode.TRANS_C.toString();
        String key3 = ProbeType.PROBE_WIFI + ".R10." + TransportConfig.TransportMode.TRANS_D.toString();
        String key2 = ProbeType.PROBE_WIFI + ".P42." + TransportConfig.TransportMode.TRANS_E.toString();
        String key6 = ProbeType.PROBE_WIFI + ".EL84." + TransportConfig.TransportMode.TRANS_F.toString();
        String key5 = ProbeType.PROBE_WIFI + ".R20." + TransportConfig.TransportMode.TRANS_G.toString();
        String key4 = ProbeType.PROBE_WIFI + ".PA." + TransportConfig.TransportMode.TRANS_H.toString();

        // Each key goes to a different wrapper: the first to wrapBuiltInPair (presets U and S),
        // then D, W, Y, X, V, B and finally S on its own. Every wrapper call runs a full
        // createProfile, so each channel is built from its own parameter objects, preset and
        // processor.
        final Probe builtInAChannel = this.wrapBuiltInPair(builtInAKey);
        final Probe dChannel = this.wrapProfileD(dKey);
        final Probe wChannel = this.wrapProfileW(wKey);
        final Probe key3Channel = this.wrapProfileY(key3);
        final Probe key2Channel = this.wrapProfileX(key2);
        final Probe key6Channel = this.wrapProfileV(key6);
        final Probe key5Channel = this.wrapProfileB(key5);
        final Probe key4Channel = this.wrapProfileS(key4);

        // The add order fixes the indexes getBeam answers: 0 built-in pair, 1 D, 2 W, 3 Y, 4 X, 5
        // V, 6 B, 7 S. It is also the order buildPipeline hands to BitTransducer and binds into
        // the selector, so reordering these adds changes both.
        this.probes = new ArrayList<>();

        this.probes.add(builtInAChannel);
        this.probes.add(dChannel);
        this.probes.add(wChannel);
        this.probes.add(key3Channel);
        this.probes.add(key2Channel);
        this.probes.add(key6Channel);
        this.probes.add(key5Channel);
        this.probes.add(key4Channel);
    }

    /**
     * Builds a preset whose four frequency slots run from 20,000,000 down to 4,000,000, with
     * two-column adaptive ranges, five timing phases and 128-sample buffers. The steps run in a
     * fixed order: fill the parameter objects, build the preset from them, then attach a
     * processor. baseParam is read both by build and, afterwards, by the mode table and the gain
     * loop, so its values must be final before build.
     */
    public ScanPreset createProfileA(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        // limit 1E5f is the largest limit among the profiles (B 20, U 60, Y 10, S and X 0) and is
        // passed again to both ProbeMeter calls below. angle comes from AngleUtils.toAngle of the
        // same 38.4 stored in sweep; profiles with a literal angle leave sweep unset.
        baseParam.limit = 1E5f;
        baseParam.flag = false;
        baseParam.angle = AngleUtils.toAngle( 38.4f);
        baseParam.sweep = 38.4f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        // 20000000f / 3f is evaluated in float arithmetic, so slot 2 holds the float nearest
        // 6,666,666.67 rather than an exact third. The four slots descend and each later becomes
        // one gain, 770000 / frequency.
        baseParam.frequencies[0] = 20000000f;
        baseParam.frequencies[1] = 10000000f;
        baseParam.frequencies[2] = 20000000f / 3f;
        baseParam.frequencies[3] = 4000000f;
        // tableSizes, depthLimits and steps each carry four entries, one per frequency slot. Here
        // depth limits 20, 40, 60, 100 pair with steps 2, 4, 6, 8.
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        baseParam.depthLimits[0] = 20f;
        baseParam.depthLimits[1] = 40f;
        baseParam.depthLimits[2] = 60f;
        baseParam.depthLimits[3] = 100f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        baseParam.steps[3] = 8;
        {
            // A fresh TableBuilder per call fills baseParam.tables; every profile in this class
            // passes the same argument 5.
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        // Each range row gets two columns, [i][0] and [i][1], in step with endIndex 2 and
        // secondaryCount 2; profiles with endIndex 1 fill only column 0. startIndex is 0 here,
        // while S and U start at 1.
        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 2;
        adaptiveParam.primaryRanges[0][0] = 6;
        adaptiveParam.primaryRanges[0][1] = 15;
        adaptiveParam.primaryRanges[1][0] = 9;
        adaptiveParam.primaryRanges[1][1] = 20;
        adaptiveParam.primaryRanges[2][0] = 12;
        adaptiveParam.primaryRanges[2][1] = 25;
        adaptiveParam.primaryRanges[3][0] = 15;
        adaptiveParam.primaryRanges[3][1] = 30;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 4;
        adaptiveParam.secondaryRanges[0][1] = 9;
        adaptiveParam.secondaryRanges[1][0] = 9;
        adaptiveParam.secondaryRanges[1][1] = 15;
        adaptiveParam.secondaryRanges[2][0] = 9;
        adaptiveParam.secondaryRanges[2][1] = 20;
        adaptiveParam.secondaryRanges[3][0] = 12;
        adaptiveParam.secondaryRanges[3][1] = 25;
        // gridSize 3 matches the three shifts filled below (0, 7, -7); every profile that sets
        // gridSize fills exactly that many shifts, and S and U set neither.
        adaptiveParam.scaleA = 7.5f;
        adaptiveParam.scaleB = 10f;
        adaptiveParam.gridSize = 3;
        adaptiveParam.shifts[0] = 0;
        adaptiveParam.shifts[1] = 7;
        adaptiveParam.shifts[2] = -7;

        // first is 0 and last 4 here; S and U use first = 1, matching their adaptive startIndex of
        // 1. The four levels reappear unchanged as weights further down, as they do in every
        // profile.
        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
		timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 6;
        timingParam.levels[1] = 12;
        timingParam.levels[2] = 20;
        timingParam.levels[3] = 25;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
		// halfWidth reads baseParam.lineCount, so samples must already be set: 512 / 2 = 256. S and
		// U use samples * 2 / 5 instead.
		timingParam.halfWidth = baseParam.lineCount / 2;
		timingParam.blockSize = 16;
		timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        // The four periods equal frequencies[0..3] below, and stepCount 4 equals the number of
        // periods filled; V, W and Y fill eight periods with stepCount 8.
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
		timingParam.periodScale = 20f / 3f;
		timingParam.sampleCount = 16;
		timingParam.decimation = 5;
		// Five phases 0, 7, 12, -7, -12; the same five values are repeated in rateSteps, and
		// decimation and rateCount are both 5. In every profile decimation, rateCount and the
		// number of phases filled are equal (5 here and in W, 3 in B, U and V, 1 in S, X and Y).
		timingParam.phases[0] = 0;
		timingParam.phases[1] = 7;
		timingParam.phases[2] = 12;
		timingParam.phases[3] = -7;
		timingParam.phases[4] = -12;
        timingParam.phaseCount = 4;
		timingParam.weights[0] = 6;
		timingParam.weights[1] = 12;
        timingParam.weights[2] = 20;
        timingParam.weights[3] = 25;
        timingParam.weightCount = 8;
        // Entries 4 to 7 are entries 0 to 3 doubled: 1250→2500, 2000→4000, 3200→6400, 4000→8000.
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
		// frequencyScale repeats periodScale (20/3 computed in float); each profile sets these two
		// to the same value.
		timingParam.frequencyScale = 20f / 3f;
		timingParam.rateCount = 5;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = 12;
        timingParam.rateSteps[3] = -7;
        timingParam.rateSteps[4] = -12;
		// rateDivisor 3 and the rateTable values 255, 128, 64 are the same in every profile.
		timingParam.rateDivisor = 3;
		timingParam.rateTable[0] = 255;
		timingParam.rateTable[1] = 128;
		timingParam.rateTable[2] = 64;
		// enabled and inverted are both true here; B and S set both false, every other profile
		// sets both true.
		timingParam.enabled = true;
		timingParam.inverted = true;

        // lineSamples here equals baseParam.lineSamples (128); D, V, W, Y and Z raise it to 256,
        // which then also reaches configureMode and the B/BM rows. outputSize, headSize, tailSize
        // and padSize (128, 32, 128, 32) are identical wherever a profile sets buffer parameters.
        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        bufferParam.lineSamples = 128;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;

        // Each params object is paired with its has-flag set to true; S and U skip the
        // sampleParams pair and leave both unassigned.
        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        // build consumes the four parameter objects and returns the preset whose chain the
        // wrappers later bind and, in B, X and Y, the compound lookup edits. No processor exists
        // yet when build runs; it is attached afterwards.
        final ScanPreset preset = builder.build(preName);

        {
            // A fresh processor per preset; its fields are assigned directly, and it becomes
            // reachable only through preset.pipeline at the end of this block, so a throw midway
            // leaves the returned preset never handed out.
            ImageFrameProcessor processor = new FrameProcessor2();
            ModeTable mapBuilder = new ModeTable();
            // Five modes get rows, each with baseParam.lineCount and baseParam.lineSamples (512 by
            // 128): B and BM with last argument 0, BC, BP and BD with last argument 32.
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, baseParam.lineSamples, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, baseParam.lineSamples, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            // mode 2, averageWeight 2, smoothing 2, threshold (false, -1) and bypassFilter false
            // are used by all profiles except S (averageWeight 3, smoothing 1, threshold (true,
            // 48), bypass on), X (threshold (true, 48), bypass on) and U (smoothing left unset).
            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
			// The same filter instance goes to ScanStageFactory.forOptions and
			// ResponseProcessor.of, so its fields are all set in the block above before either
			// call.
			processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            // Counter(1) here and in every profile that builds a ProbeMeter; S and U pass 0.
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                // One gain per frequency slot, 770000 / frequency, computed in double and cast
                // back to float. Here 770000 / 20,000,000 = 0.0385, then 0.077, 0.1155 and 0.1925
                // for 4,000,000. The loop reads slots 0 to 3; a zero frequency would give Infinity
                // rather than an exception.
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                // configure and configureMode take the same limit, angle, gains and the constants
                // 7 and 1. configureMode adds MODE_B and bufferParam.lineSamples, which every
                // profile keeps equal to the MODE_B row count in mapBuilder.
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            // The processor is attached only after its ProbeMeter is configured and assigned, so
            // the returned preset carries a complete pipeline.
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Builds a preset with limit 20, a literal angle and no sweep, deeper depth limits,
     * single-column adaptive ranges and timing switched off. After build it turns the compound
     * setting off, then attaches the same kind of processor and ProbeMeter as A.
     */
    public ScanPreset createProfileB(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 20f;
        baseParam.flag = false;
        baseParam.angle = 1.7627825f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        // Slot values: 4444444.5, 10,000,000 / 3.5 ≈ 2,857,142.9, 20,000,000 / 9.5 ≈ 2,105,263.2
        // and 5,000,000 / 3 ≈ 1,666,666.7, all computed in float.
        baseParam.frequencies[0] = 4444444.5f;
        baseParam.frequencies[1] = 10000000f / 3.5f;
        baseParam.frequencies[2] = 20000000f / 9.5f;
        baseParam.frequencies[3] = 5000000f / 3f;
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        // Each step is its depth limit divided by ten here: 90→9, 140→14, 190→19, 240→24.
        baseParam.depthLimits[0] = 90f;
        baseParam.depthLimits[1] = 140f;
        baseParam.depthLimits[2] = 190f;
        baseParam.depthLimits[3] = 240f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 9;
        baseParam.steps[1] = 14;
        baseParam.steps[2] = 19;
        baseParam.steps[3] = 24;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        // endIndex 1 and secondaryCount 1 go with only column 0 of each range row, and gridSize 1
        // matches the single shift 0.
        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 1;
        adaptiveParam.primaryRanges[0][0] = 20;
        adaptiveParam.primaryRanges[1][0] = 60;
        adaptiveParam.primaryRanges[2][0] = 100;
        adaptiveParam.primaryRanges[3][0] = 140;
        adaptiveParam.secondaryCount = 1;
        adaptiveParam.secondaryRanges[0][0] = 20;
        adaptiveParam.secondaryRanges[1][0] = 60;
        adaptiveParam.secondaryRanges[2][0] = 100;
        adaptiveParam.secondaryRanges[3][0] = 140;
        adaptiveParam.scaleA = 3.3f;
        adaptiveParam.scaleB = 4.0f;
        adaptiveParam.gridSize = 1;
        adaptiveParam.shifts[0] = 0;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
		timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 20;
        timingParam.levels[1] = 60;
        timingParam.levels[2] = 100;
        timingParam.levels[3] = 140;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
		// 512 / 2 = 256, as in A; lineCount is already set above, so the value is read after
		// assignment.
		timingParam.halfWidth = baseParam.lineCount / 2;
		timingParam.blockSize = 16;
		timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 800;
        timingParam.periods[1] = 1250;
        timingParam.periods[2] = 1600;
        timingParam.periods[3] = 2500;
		timingParam.periodScale = 2.5f;
		timingParam.sampleCount = 16;
		// decimation 3 pairs with rateCount 3 and the three phases 0, 12, -12.
		timingParam.decimation = 3;
		timingParam.phases[0] = 0;
		timingParam.phases[1] = 12;
		timingParam.phases[2] = -12;
        timingParam.phaseCount = 4;
		timingParam.weights[0] = 20;
		timingParam.weights[1] = 60;
        timingParam.weights[2] = 100;
        timingParam.weights[3] = 140;
        timingParam.weightCount = 4;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 1600;
        timingParam.frequencies[2] = 2000;
        timingParam.frequencies[3] = 2500;
        timingParam.frequencyCount = 8;
		timingParam.frequencyScale = 2.5f;
		timingParam.rateCount = 3;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 12;
        timingParam.rateSteps[2] = -12;
		timingParam.rateDivisor = 3;
		timingParam.rateTable[0] = 255;
		timingParam.rateTable[1] = 128;
		timingParam.rateTable[2] = 64;
		// Timing is switched off here with inverted false, unlike A; S is the only other profile
		// that does so.
		timingParam.enabled = false;
		timingParam.inverted = false;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        bufferParam.lineSamples = 128;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            // The compound entry is looked up by ImageFeature.COMPOUND's string in the built
            // chain's settings. The instanceof test also covers a missing entry: null fails it, so
            // the disable call is skipped without error. X and Y repeat this step; the other
            // profiles leave compound as build made it.
            final ResultNode section = preset.chain.settings.get(ImageFeature.COMPOUND.toString());
            if (section instanceof ImagingSettings.CompoundSetting) {
                final ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) section;
                compound.setEnabled2(false);
            }
        }

        {
            ImageFrameProcessor processor = new FrameProcessor2();
            {
                ModeTable mapBuilder = new ModeTable();
                // The literal 128 rows for B and BM equal bufferParam.lineSamples in this profile.
                mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 128, 0);
                mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 128, 0);
                mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                processor.mapBuilder = mapBuilder;
            }
            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    // Gains here: 770000 / 4444444.5 ≈ 0.17325, 770000 × 3.5 / 10,000,000 =
                    // 0.2695, 770000 × 9.5 / 20,000,000 = 0.36575 and 770000 × 3 / 5,000,000 =
                    // 0.462; lower frequencies give larger gains.
                    for (int i = 0; i < 4; i++) {
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                // This profile's limit 20 and literal angle go into both configure calls, so the
                // meter follows baseParam rather than A's values.
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Same values as createProfileA except that flag is true. The literal 128 rows for B and BM
     * equal the baseParam.lineSamples that A passes.
     */
    public ScanPreset createProfileC(final String preName) {
		final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
		baseParam.limit = 1E5f;
		baseParam.flag = true;
		baseParam.angle = AngleUtils.toAngle( 38.4f);
		baseParam.sweep = 38.4f;
		baseParam.lineSamples = 128;
		baseParam.lineCount = 512;
		baseParam.frequencies[0] = 20000000f;
		baseParam.frequencies[1] = 10000000f;
		baseParam.frequencies[2] = 20000000f / 3f;
		baseParam.frequencies[3] = 4000000f;
		baseParam.tableSizes[0] = 502;
		baseParam.tableSizes[1] = 502;
		baseParam.tableSizes[2] = 502;
		baseParam.tableSizes[3] = 502;
		baseParam.depthLimits[0] = 20f;
		baseParam.depthLimits[1] = 40f;
		baseParam.depthLimits[2] = 60f;
		baseParam.depthLimits[3] = 100f;
		baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        baseParam.steps[3] = 8;
		// The same TableBuilder(5) call the other profiles make inside a block, written inline.
		baseParam.tables = new TableBuilder(5).build();

		final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
		adaptiveParam.startIndex = 0;
		adaptiveParam.endIndex = 2;
		adaptiveParam.primaryRanges[0][0] = 6;
		adaptiveParam.primaryRanges[0][1] = 15;
		adaptiveParam.primaryRanges[1][0] = 9;
		adaptiveParam.primaryRanges[1][1] = 20;
		adaptiveParam.primaryRanges[2][0] = 12;
		adaptiveParam.primaryRanges[2][1] = 25;
		adaptiveParam.primaryRanges[3][0] = 15;
		adaptiveParam.primaryRanges[3][1] = 30;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 4;
        adaptiveParam.secondaryRanges[0][1] = 9;
        adaptiveParam.secondaryRanges[1][0] = 9;
        adaptiveParam.secondaryRanges[1][1] = 15;
        adaptiveParam.secondaryRanges[2][0] = 9;
        adaptiveParam.secondaryRanges[2][1] = 20;
        adaptiveParam.secondaryRanges[3][0] = 12;
        adaptiveParam.secondaryRanges[3][1] = 25;
        adaptiveParam.scaleA = 7.5f;
		adaptiveParam.scaleB = 10f;
		adaptiveParam.gridSize = 3;
		adaptiveParam.shifts[0] = 0;
		adaptiveParam.shifts[1] = 7;
		adaptiveParam.shifts[2] = -7;

		final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
		timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 6;
        timingParam.levels[1] = 12;
        timingParam.levels[2] = 20;
        timingParam.levels[3] = 25;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
		timingParam.periodScale = 20f / 3f;
		timingParam.sampleCount = 16;
		timingParam.decimation = 5;
		timingParam.phases[0] = 0;
		timingParam.phases[1] = 7;
		timingParam.phases[2] = 12;
		timingParam.phases[3] = -7;
		timingParam.phases[4] = -12;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 6;
        timingParam.weights[1] = 12;
        timingParam.weights[2] = 20;
        timingParam.weights[3] = 25;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 20f / 3f;
        timingParam.rateCount = 5;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = 12;
        timingParam.rateSteps[3] = -7;
        timingParam.rateSteps[4] = -12;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
		timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        bufferParam.lineSamples = 128;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
		builder.baseParams = baseParam;
		builder.hasBaseParams = true;
		builder.adaptiveParams = adaptiveParam;
		builder.hasAdaptiveParams = true;
		builder.timingParams = timingParam;
		builder.hasTimingParams = true;
		builder.sampleParams = bufferParam;
		builder.hasSampleParams = true;

		final ScanPreset preset = builder.build(preName);

        {
			ImageFrameProcessor processor = new FrameProcessor2();
			ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 128, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 128, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
			mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
			processor.mapBuilder = mapBuilder;

			final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
			{
				colorFlowFilter.mode = 2;
				colorFlowFilter.averageWeight = 2;
				colorFlowFilter.smoothing = 2;
				colorFlowFilter.setThreshold(false, -0x01);
				colorFlowFilter.bypassFilter = false;
			}
			processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
			processor.imageScaler = new Counter(1);
			{
				final ProbeMeter compoundFactory = new ProbeMeter();
				float[] gains = new float[4];
                {
					// Same frequencies as A, so the gains are again 0.0385, 0.077, 0.1155 and
					// 0.1925.
					for (int i = 0; i < 4; i++) {
						gains[i] = (float) (770000d / baseParam.frequencies[i]);
					}
				}
				compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
				compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
				processor.compoundFactory = compoundFactory;
			}
			preset.pipeline = processor;
		}
        return preset;
    }

	/**
	 * Same values as createProfileC apart from bufferParam.lineSamples 256 and the 256 rows for B
	 * and BM. createProfileZ builds identical values.
	 */
	public ScanPreset createProfileD(final String preName) {
		final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
		baseParam.limit = 1E5f;
		baseParam.flag = true;
		baseParam.angle = AngleUtils.toAngle( 38.4f);
		baseParam.sweep = 38.4f;
		baseParam.lineSamples = 128;
		baseParam.lineCount = 512;
		baseParam.frequencies[0] = 20000000f;
		baseParam.frequencies[1] = 10000000f;
		baseParam.frequencies[2] = 20000000f / 3f;
		baseParam.frequencies[3] = 4000000f;
		baseParam.tableSizes[0] = 502;
		baseParam.tableSizes[1] = 502;
		baseParam.tableSizes[2] = 502;
		baseParam.tableSizes[3] = 502;
		baseParam.depthLimits[0] = 20f;
		baseParam.depthLimits[1] = 40f;
		baseParam.depthLimits[2] = 60f;
		baseParam.depthLimits[3] = 100f;
		baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        baseParam.steps[3] = 8;
		baseParam.tables = new TableBuilder(5).build();

		final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
		adaptiveParam.startIndex = 0;
		adaptiveParam.endIndex = 2;
		adaptiveParam.primaryRanges[0][0] = 6;
		adaptiveParam.primaryRanges[0][1] = 15;
		adaptiveParam.primaryRanges[1][0] = 9;
		adaptiveParam.primaryRanges[1][1] = 20;
		adaptiveParam.primaryRanges[2][0] = 12;
		adaptiveParam.primaryRanges[2][1] = 25;
		adaptiveParam.primaryRanges[3][0] = 15;
		adaptiveParam.primaryRanges[3][1] = 30;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 4;
        adaptiveParam.secondaryRanges[0][1] = 9;
        adaptiveParam.secondaryRanges[1][0] = 9;
        adaptiveParam.secondaryRanges[1][1] = 15;
        adaptiveParam.secondaryRanges[2][0] = 9;
        adaptiveParam.secondaryRanges[2][1] = 20;
        adaptiveParam.secondaryRanges[3][0] = 12;
        adaptiveParam.secondaryRanges[3][1] = 25;
        adaptiveParam.scaleA = 7.5f;
		adaptiveParam.scaleB = 10f;
		adaptiveParam.gridSize = 3;
		adaptiveParam.shifts[0] = 0;
		adaptiveParam.shifts[1] = 7;
		adaptiveParam.shifts[2] = -7;

		final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
		timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 6;
        timingParam.levels[1] = 12;
        timingParam.levels[2] = 20;
        timingParam.levels[3] = 25;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
		timingParam.periodScale = 20f / 3f;
		timingParam.sampleCount = 16;
		timingParam.decimation = 5;
		timingParam.phases[0] = 0;
		timingParam.phases[1] = 7;
		timingParam.phases[2] = 12;
		timingParam.phases[3] = -7;
		timingParam.phases[4] = -12;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 6;
        timingParam.weights[1] = 12;
        timingParam.weights[2] = 20;
        timingParam.weights[3] = 25;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 20f / 3f;
        timingParam.rateCount = 5;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = 12;
        timingParam.rateSteps[3] = -7;
        timingParam.rateSteps[4] = -12;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
		timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        // 256 here, twice baseParam.lineSamples; it flows into configureMode below, while
        // configure still receives 128.
        bufferParam.lineSamples = 256;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
		builder.baseParams = baseParam;
		builder.hasBaseParams = true;
		builder.adaptiveParams = adaptiveParam;
		builder.hasAdaptiveParams = true;
		builder.timingParams = timingParam;
		builder.hasTimingParams = true;
		builder.sampleParams = bufferParam;
		builder.hasSampleParams = true;

		final ScanPreset preset = builder.build(preName);

        {
			ImageFrameProcessor processor = new FrameProcessor2();
			ModeTable mapBuilder = new ModeTable();
			mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 256, 0);
			mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 256, 0);
			mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
			mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
			mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
			processor.mapBuilder = mapBuilder;

			final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
			{
				colorFlowFilter.mode = 2;
				colorFlowFilter.averageWeight = 2;
				colorFlowFilter.smoothing = 2;
				colorFlowFilter.setThreshold(false, -0x01);
				colorFlowFilter.bypassFilter = false;
			}
			processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
			processor.imageScaler = new Counter(1);
			{
				final ProbeMeter compoundFactory = new ProbeMeter();
				float[] gains = new float[4];
                {
					for (int i = 0; i < 4; i++) {
						gains[i] = (float) (770000d / baseParam.frequencies[i]);
					}
				}
				compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
				// configureMode receives 256 from bufferParam while configure on the line above
				// receives baseParam's 128, so the MODE_B setup and the general setup differ in
				// line samples for this profile.
				compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
				processor.compoundFactory = compoundFactory;
			}
			preset.pipeline = processor;
		}
        return preset;
    }

    /**
     * Wraps createProfileV in a one-preset channel. ScanPreset.Preset.DEFAULT is concatenated
     * directly; string concatenation calls its toString, so the preset name matches the wrappers
     * that call toString explicitly.
     */
    public Probe wrapProfileV(final String name) {
        final String fullName = name + "." + ScanPreset.Preset.DEFAULT;
        final ScanPreset profileV = createProfileV(fullName);

        final SettingGroup root;
        {
            final SettingGroup targetChain = profileV.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(profileV);
                // The preset list holds only this preset. The first flag is false here, while
                // wrapBuiltInPair and wrapProfileS, the two wrappers that use createProfileS, pass
                // true.
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    final ChannelFilter channelFilter = new ChannelFilter();
                    // The filter is bound to the preset's own chain under the DEFAULT applier mode
                    // and becomes the property's child before SettingGroup.of wraps the property,
                    // so the root already contains the binding.
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        // The Probe is named with the bare key, while the preset carries the longer fullName.
        return new Probe(name, root, profileV);
    }

    public Probe wrapProfileW(final String name) {
        // W's preset is built first with its 25.6 toAngle input and 256-sample buffers; the
        // channel wiring that follows is the same as for V.
        ScanPreset preset = createProfileW(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

    public Probe wrapProfileX(final String name) {
        final String fullName = name + "." + ScanPreset.Preset.DEFAULT;
        // fullName is the key plus the DEFAULT segment. X's compound setting is already disabled
        // inside createProfileX before its chain is bound here.
        final ScanPreset profileX = createProfileX(fullName);

        final SettingGroup root;
        {
            final SettingGroup targetChain = profileX.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(profileX);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    final ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, profileX);
    }

    public Probe wrapProfileY(final String name) {
        // As with X, Y's compound setting is turned off inside createProfileY before this wrapper
        // binds the chain.
        ScanPreset preset = createProfileY(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

    public Probe wrapProfileA(final String name) {
        // A's preset, with flag false and 128-sample buffers, wired into a one-preset channel
        // exactly like the other single wrappers.
        final ScanPreset preset = createProfileA(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

    public Probe wrapProfileB(final String name) {
        // B's preset arrives with timing disabled and compound turned off; the wrapper adds
        // nothing on top of that.
        ScanPreset preset = createProfileB(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

    public Probe wrapProfileD(final String name) {
        // D's preset carries 256-sample buffers; the channel otherwise wraps it the same way as
        // the others.
        final ScanPreset preset = createProfileD(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(false, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

	/**
	 * Builds the one channel that carries two presets: createProfileU under the DEFAULT name and
	 * createProfileS under the BUILD_IN_PA name, both derived from the same key.
	 */
	public Probe wrapBuiltInPair(final String name) {
        final String defaultName = name + "." + ScanPreset.Preset.DEFAULT.toString();
        final String buildInPaName = name + "." + ScanPreset.Preset.BUILD_IN_PA.toString();

        // Both presets are fully built, pipelines included, before any settings are wired
        // together.
        final ScanPreset defaultPreset = createProfileU(defaultName);
		final ScanPreset buildInPaPreset = createProfileS(buildInPaName);

		SettingGroup targetChain = defaultPreset.chain;
		SettingGroup indexChain = buildInPaPreset.chain;

		SettingGroup root;
		{
			final List<ScanPreset> presets = new ArrayList<>();
			presets.add(defaultPreset);
			// Only the default preset goes into the property's list; the S preset reaches the
			// channel through the filter binding and the Probe constructor. The first flag is
			// true, as in wrapProfileS.
			final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(true, false, presets, false);
			// one filter carries both the default and the built-in PA chain
			final ChannelFilter channelFilter = new ChannelFilter();
			channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
			channelFilter.bind(indexChain, ChannelFilter.ApplierMode.BUILD_IN_PA.toString());
			buildInPaProperty.addChild(channelFilter);
			root = SettingGroup.of(buildInPaProperty);
        }
        // Four-argument Probe constructor: the default preset first, then the BUILD_IN_PA one.
        final Probe channel = new Probe(name, root, defaultPreset, buildInPaPreset);
        return channel;
    }

    /**
     * Returns null when channels is null or empty. createRenderer passes the result straight to
     * SessionFactory.create. The root receives the whole channel list, and the selector gets one
     * entry per channel.
     */
    @Override
    public SettingGroup buildPipeline() {
        if (this.probes == null || this.probes.size() <= 0) {
            return null;
        }
        // BitTransducer receives this.probes itself, with flags true, true and -1; the selector
        // added next is the only child this method gives it.
        final ResultNode root = new BitTransducer(true, true, this.probes, -1);
        final TransducerSelector selector = new TransducerSelector();
        root.addChild(selector);
        {
            // each channel is keyed by the last segment of its name
            for (final Probe channel : this.probes) {
                // If a label has no dot, lastIndexOf returns -1 and the key becomes the whole
                // label; for "a.b.c" the key is "c".
                selector.bind(channel.settings, channel.getLabel().substring(channel.getLabel().lastIndexOf(".") + 1));
            }
        }
        // The returned group pairs a FlagSetting(true, true, false) with the transducer root, in
        // that order.
        return SettingGroup.of(new ObservableStates.FlagSetting(true, true, false), root);
    }

    /**
     * Every call builds a new graph, but the channel roots in it are the same objects from
     * this.probes each time, so renderers from one device share them. A new GainTable is made
     * per renderer. owner is set last, after root and config are in place.
     */
    @Override
    public DefaultSensor createSession(final Source input) {
        // A new TransducerProbe on the given source for each call.
        final TransducerProbe instance = new TransducerProbe(input);
        {
            final SettingGroup graph = buildPipeline();
            // With an empty channel list, buildPipeline returns null and that null is what
            // SessionFactory.create receives.
            instance.setStore(SessionFactory.create(graph));
            final SessionConfig config = BuilderFactory.create();
            // config comes from BuilderFactory.create and gets its gain curve before setChannel
            // hands it over.
            config.gainCurve = new WifiDevice.GainTable();
            instance.setChannel(config);
        }
        instance.state = this;
        return instance;
    }

    /**
     * Each call creates a new ProbeBinder with its own UsbRadioDriver attached before the binder
     * is returned; the device keeps no reference to either.
     */
    @Override
    public Source createTransport() {
        final ProbeBinder source = new ProbeBinder();
        {
            final UsbRadioDriver listener = new UsbRadioDriver();
            source.attachConnection(listener);
        }
        return source;
    }

    @Override
    public Probe getBeam(final int index) {
        // Both bounds are checked, so negative or too-large indexes return null instead of
        // throwing; with the constructor's eight channels, index 8 returns null.
        if (index < this.probes.size() && index >= 0) {
            return this.probes.get(index);
        }
        return null;
    }

    /**
     * Builds the preset used by wrapProfileS and as the BUILD_IN_PA half of the built-in pair.
     * Unlike most profiles it sets no buffer parameters, no ProbeMeter and no sweep; limit is 0,
     * tableSizes are 512, adaptive and timing start at index 1, and halfWidth uses the 2/5 rule.
     */
    public ScanPreset createProfileS(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 0f;
        baseParam.flag = false;
        baseParam.angle = 1.3962634f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        baseParam.frequencies[0] = 4444444.5f;
        // Frequencies: 4444444.5, then 10,000,000 divided by 3.25, 4 and 5, about 3,076,923,
        // 2,500,000 and 2,000,000; no gain loop reads them here, since S builds no ProbeMeter.
        baseParam.frequencies[1] = 10000000f / 3.25f;
        baseParam.frequencies[2] = 10000000f / 4f;
        baseParam.frequencies[3] = 10000000f / 5f;
        baseParam.tableSizes[0] = 512;
        baseParam.tableSizes[1] = 512;
        baseParam.tableSizes[2] = 512;
        baseParam.tableSizes[3] = 512;
        // Steps equal depth limits divided by ten: 90→9, 130→13, 160→16, 200→20.
        baseParam.depthLimits[0] = 90f;
        baseParam.depthLimits[1] = 130f;
        baseParam.depthLimits[2] = 160f;
        baseParam.depthLimits[3] = 200f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 9;
        baseParam.steps[1] = 13;
        baseParam.steps[2] = 16;
        baseParam.steps[3] = 20;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        // startIndex 1 and endIndex 1 with only column 0 of each range row; gridSize and shifts
        // are left unset.
        adaptiveParam.startIndex = 1;
        adaptiveParam.endIndex = 1;
        adaptiveParam.primaryRanges[0][0] = 50;
        adaptiveParam.primaryRanges[1][0] = 50;
        adaptiveParam.primaryRanges[2][0] = 80;
        adaptiveParam.primaryRanges[3][0] = 80;
        adaptiveParam.secondaryCount = 1;
        adaptiveParam.secondaryRanges[0][0] = 50;
        adaptiveParam.secondaryRanges[1][0] = 50;
        adaptiveParam.secondaryRanges[2][0] = 80;
        adaptiveParam.secondaryRanges[3][0] = 80;
        adaptiveParam.scaleA = 3.3f;
        adaptiveParam.scaleB = 4.0f;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        // first 1 and minBlock 20 differ from the profiles with first 0, which use 10; U shares
        // both values.
        timingParam.first = 1;
        timingParam.last = 4;
        timingParam.levels[0] = 50;
        timingParam.levels[1] = 50;
        timingParam.levels[2] = 80;
        timingParam.levels[3] = 80;
        timingParam.minBlock = 20;
        timingParam.minSpan = 16;
        // 512 * 2 / 5 evaluates left to right: 1024 / 5 = 204 in integer division, dropping the
        // .8. Writing lineCount * (2 / 5) would give 0, because 2 / 5 is 0 in int arithmetic.
        timingParam.halfWidth = baseParam.lineCount * 2 / 5;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 1600;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periodScale = 2.5f;
        timingParam.sampleCount = 16;
        // decimation 1 goes with rateCount 1 and the single phase 0.
        timingParam.decimation = 1;
        timingParam.phases[0] = 0;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 50;
        timingParam.weights[1] = 50;
        timingParam.weights[2] = 80;
        timingParam.weights[3] = 80;
        timingParam.weightCount = 4;
        timingParam.frequencies[0] = 1600;
        timingParam.frequencies[1] = 2500;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 2.5f;
        timingParam.rateCount = 1;
        timingParam.rateSteps[0] = 0;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = false;
        timingParam.inverted = false;

        // Only three params pairs are set; sampleParams and hasSampleParams are left unassigned.
        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            final ImageFrameProcessor processor = new FrameProcessor2();
            {
                final ModeTable mapBuilder = new ModeTable();
                // The literal 128 rows equal baseParam.lineSamples, since this profile has no
                // bufferParam to follow.
                mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 128, 0);
                mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 128, 0);
                mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
                processor.mapBuilder = mapBuilder;
            }
            // averageWeight 3, smoothing 1, threshold (true, 48) and bypassFilter true; X shares
            // the threshold and bypass values but keeps averageWeight and smoothing at 2.
            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 3;
                colorFlowFilter.smoothing = 1;
                colorFlowFilter.setThreshold(true, 48);
                colorFlowFilter.bypassFilter = true;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            // Counter gets 0 and no compoundFactory is assigned, so the processor keeps whatever
            // compoundFactory FrameProcessor2 starts with.
            processor.imageScaler = new Counter( 0);
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Wraps createProfileS alone under the DEFAULT preset name; wrapBuiltInPair builds another S
     * preset under BUILD_IN_PA, so the device holds two separately built S presets.
     */
    public Probe wrapProfileS(final String name) {
        final ScanPreset preset = createProfileS(name + "." + ScanPreset.Preset.DEFAULT.toString());

        SettingGroup root;
        {
            final SettingGroup targetChain = preset.chain;
            {
                final List<ScanPreset> presets = new ArrayList<>();
                presets.add(preset);
                // The first flag is true, the value wrapBuiltInPair also passes.
                final ResultNode buildInPaProperty = new Properties.BuildInPaProperty(true, false, presets, false);
                {
                    ChannelFilter channelFilter = new ChannelFilter();
                    channelFilter.bind(targetChain, ChannelFilter.ApplierMode.DEFAULT.toString());
                    buildInPaProperty.addChild(channelFilter);
                }
                root = SettingGroup.of(buildInPaProperty);
            }
        }
        return new Probe(name, root, preset);
    }

    /**
     * Builds the DEFAULT half of the built-in pair. Like S it has no buffer parameters, no
     * ProbeMeter, Counter(0), first and startIndex of 1 and a halfWidth of 204; unlike S it keeps
     * timing enabled and inverted, uses limit 60 and builds its mode table with ModeTable.create.
     */
    public ScanPreset createProfileU(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 60f;
        baseParam.flag = false;
        baseParam.angle = 1.0471976f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        // Frequencies 4444444.5, 2,500,000, 5,000,000 / 3 and 4,000,000 / 3; the last slot, about
        // 1,333,333, is the lowest of any profile, and depth limits reach 300 with steps 30.
        baseParam.frequencies[0] = 4444444.5f;
        baseParam.frequencies[1] = 2500000f;
        baseParam.frequencies[2] = 5000000f / 3f;
        baseParam.frequencies[3] = 4000000f / 3f;
        baseParam.tableSizes[0] = 512;
        baseParam.tableSizes[1] = 512;
        baseParam.tableSizes[2] = 512;
        baseParam.tableSizes[3] = 512;
        baseParam.depthLimits[0] = 90f;
        baseParam.depthLimits[1] = 160f;
        baseParam.depthLimits[2] = 240f;
        baseParam.depthLimits[3] = 300f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 9;
        baseParam.steps[1] = 16;
        baseParam.steps[2] = 24;
        baseParam.steps[3] = 30;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        // endIndex 1, one column per range row and no gridSize or shifts; levels and weights reuse
        // the column-0 values 20, 60, 100, 140.
        adaptiveParam.startIndex = 1;
        adaptiveParam.endIndex = 1;
        adaptiveParam.primaryRanges[0][0] = 20;
        adaptiveParam.primaryRanges[1][0] = 60;
        adaptiveParam.primaryRanges[2][0] = 100;
        adaptiveParam.primaryRanges[3][0] = 140;
        adaptiveParam.secondaryCount = 1;
        adaptiveParam.secondaryRanges[0][0] = 20;
        adaptiveParam.secondaryRanges[1][0] = 60;
        adaptiveParam.secondaryRanges[2][0] = 100;
        adaptiveParam.secondaryRanges[3][0] = 140;
        adaptiveParam.scaleA = 3.2f;
        adaptiveParam.scaleB = 5.0f;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 1;
        timingParam.last = 4;
        timingParam.levels[0] = 20;
        timingParam.levels[1] = 60;
        timingParam.levels[2] = 100;
        timingParam.levels[3] = 140;
        timingParam.minBlock = 20;
        timingParam.minSpan = 16;
        // Same 2/5 rule as S: 512 * 2 / 5 = 204.
        timingParam.halfWidth = baseParam.lineCount * 2 / 5;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        // periods 800, 1250, 1600, 2500 with stepCount 4 are the same as B's.
        timingParam.periods[0] = 800;
        timingParam.periods[1] = 1250;
        timingParam.periods[2] = 1600;
        timingParam.periods[3] = 2500;
        timingParam.periodScale = 2.5f;
        timingParam.sampleCount = 16;
        timingParam.decimation = 3;
        timingParam.phases[0] = 0;
        timingParam.phases[1] = 12;
        timingParam.phases[2] = -12;
        timingParam.enabled = true;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 20;
        timingParam.weights[1] = 60;
        timingParam.weights[2] = 100;
        timingParam.weights[3] = 140;
        timingParam.weightCount = 4;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 1600;
        timingParam.frequencies[2] = 2000;
        timingParam.frequencies[3] = 2500;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 2.5f;
        timingParam.rateCount = 3;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 12;
        timingParam.rateSteps[2] = -12;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
        timingParam.inverted = true;

        // No sampleParams are set, so the mode table below works from baseParam alone.
        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            final ImageFrameProcessor processor = new FrameProcessor2();
            // A single ModeTable.create call with 512, 128 and 32 takes the place of the five put
            // calls the other profiles make.
            final ModeTable mapBuilder = ModeTable.create( baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;
            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                // smoothing is never set here, unlike every other profile, so it keeps
                // ColorFlowFilter's initial value.
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            // Counter(0) and no ProbeMeter, as in S.
            processor.imageScaler = new Counter( 0);
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Builds a preset with the widest toAngle input (64), frequencies starting at 10,000,000,
     * 256-sample buffers and eight timing periods, then attaches a processor and ProbeMeter like
     * A's.
     */
    public ScanPreset createProfileV(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 1E5f;
        baseParam.flag = true;
        baseParam.angle = AngleUtils.toAngle( 64f);
        baseParam.sweep = 64f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        // Gains from the loop below: 770000 / 10,000,000 = 0.077, / (20,000,000 / 3) ≈ 0.1155, /
        // 5,000,000 = 0.154, / 4,000,000 = 0.1925.
        baseParam.frequencies[0] = 10000000f;
        baseParam.frequencies[1] = 20000000f / 3f;
        baseParam.frequencies[2] = 5000000f;
        baseParam.frequencies[3] = 4000000f;
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        // Steps are depth limits divided by ten: 40→4, 60→6, 80→8, 100→10.
        baseParam.depthLimits[0] = 40f;
        baseParam.depthLimits[1] = 60f;
        baseParam.depthLimits[2] = 80f;
        baseParam.depthLimits[3] = 100f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 4;
        baseParam.steps[1] = 6;
        baseParam.steps[2] = 8;
        baseParam.steps[3] = 10;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 2;
        // Primary and secondary ranges hold the same pairs: (10, 20), (10, 30), (15, 40), (15,
        // 50).
        adaptiveParam.primaryRanges[0][0] = 10;
        adaptiveParam.primaryRanges[0][1] = 20;
        adaptiveParam.primaryRanges[1][0] = 10;
        adaptiveParam.primaryRanges[1][1] = 30;
        adaptiveParam.primaryRanges[2][0] = 15;
        adaptiveParam.primaryRanges[2][1] = 40;
        adaptiveParam.primaryRanges[3][0] = 15;
        adaptiveParam.primaryRanges[3][1] = 50;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 10;
        adaptiveParam.secondaryRanges[0][1] = 20;
        adaptiveParam.secondaryRanges[1][0] = 10;
        adaptiveParam.secondaryRanges[1][1] = 30;
        adaptiveParam.secondaryRanges[2][0] = 15;
        adaptiveParam.secondaryRanges[2][1] = 40;
        adaptiveParam.secondaryRanges[3][0] = 15;
        adaptiveParam.secondaryRanges[3][1] = 50;
        adaptiveParam.scaleA = 6.5f;
        adaptiveParam.scaleB = 8.0f;
        adaptiveParam.gridSize = 3;
        adaptiveParam.shifts[0] = 0;
        adaptiveParam.shifts[1] = 7;
        adaptiveParam.shifts[2] = -7;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 10;
        timingParam.levels[1] = 20;
        timingParam.levels[2] = 30;
        timingParam.levels[3] = 50;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        // stepCount 8 matches the eight periods filled below.
        timingParam.stepCount = 8;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 1600;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periods[4] = 2500;
        timingParam.periods[5] = 3200;
        timingParam.periods[6] = 4000;
        timingParam.periods[7] = 6400;
        // periodScale and frequencyScale are both 5.0.
        timingParam.periodScale = 5.0f;
        timingParam.sampleCount = 16;
        timingParam.decimation = 3;
        // phases 0, 7, -7 mirror rateSteps and the adaptive shifts; rateCount and decimation are
        // both 3.
        timingParam.phases[0] = 0;
        timingParam.phases[1] = 7;
        timingParam.phases[2] = -7;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 10;
        timingParam.weights[1] = 20;
        timingParam.weights[2] = 30;
        timingParam.weights[3] = 50;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 5.0f;
        timingParam.rateCount = 3;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = -7;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
        timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        // 256 here also becomes configureMode's line samples and the B/BM row count below.
        bufferParam.lineSamples = 256;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;

        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            final ImageFrameProcessor processor = new FrameProcessor2();
            final ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Base values match A except flag true and a toAngle/sweep of 25.6; adaptive, timing and
     * buffer values differ.
     */
    public ScanPreset createProfileW(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 1E5f;
        baseParam.flag = true;
        baseParam.angle = AngleUtils.toAngle( 25.6f);
        baseParam.sweep = 25.6f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        baseParam.frequencies[0] = 20000000f;
        baseParam.frequencies[1] = 10000000f;
        baseParam.frequencies[2] = 20000000f / 3f;
        baseParam.frequencies[3] = 4000000f;
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        baseParam.depthLimits[0] = 20f;
        baseParam.depthLimits[1] = 40f;
        baseParam.depthLimits[2] = 60f;
        baseParam.depthLimits[3] = 100f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        baseParam.steps[3] = 8;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 2;
        // Primary and secondary ranges are the same pairs: (6, 12), (12, 20), (12, 25), (15, 30).
        adaptiveParam.primaryRanges[0][0] = 6;
        adaptiveParam.primaryRanges[0][1] = 12;
        adaptiveParam.primaryRanges[1][0] = 12;
        adaptiveParam.primaryRanges[1][1] = 20;
        adaptiveParam.primaryRanges[2][0] = 12;
        adaptiveParam.primaryRanges[2][1] = 25;
        adaptiveParam.primaryRanges[3][0] = 15;
        adaptiveParam.primaryRanges[3][1] = 30;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 6;
        adaptiveParam.secondaryRanges[0][1] = 12;
        adaptiveParam.secondaryRanges[1][0] = 12;
        adaptiveParam.secondaryRanges[1][1] = 20;
        adaptiveParam.secondaryRanges[2][0] = 12;
        adaptiveParam.secondaryRanges[2][1] = 25;
        adaptiveParam.secondaryRanges[3][0] = 15;
        adaptiveParam.secondaryRanges[3][1] = 30;
        // scaleA 10 and scaleB 13.2 are the highest scales of any profile.
        adaptiveParam.scaleA = 10f;
        adaptiveParam.scaleB = 13.2f;
        adaptiveParam.gridSize = 3;
        adaptiveParam.shifts[0] = 0;
        adaptiveParam.shifts[1] = 7;
        adaptiveParam.shifts[2] = -7;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 9;
        timingParam.levels[1] = 15;
        timingParam.levels[2] = 25;
        timingParam.levels[3] = 30;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 8;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 1600;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periods[4] = 2500;
        timingParam.periods[5] = 3200;
        timingParam.periods[6] = 4000;
        timingParam.periods[7] = 6400;
        // periodScale 8.0, matched by frequencyScale further down.
        timingParam.periodScale = 8.0f;
        timingParam.sampleCount = 16;
        timingParam.decimation = 5;
        timingParam.phases[0] = 0;
        timingParam.phases[1] = 7;
        timingParam.phases[2] = 12;
        timingParam.phases[3] = -7;
        timingParam.phases[4] = -12;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 9;
        timingParam.weights[1] = 15;
        timingParam.weights[2] = 25;
        timingParam.weights[3] = 30;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 8.0f;
        timingParam.rateCount = 5;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = 12;
        timingParam.rateSteps[3] = -7;
        timingParam.rateSteps[4] = -12;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
        timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        // 256 here; the B/BM rows and configureMode follow it.
        bufferParam.lineSamples = 256;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;

        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            final ImageFrameProcessor processor = new FrameProcessor2();
            final ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        // Same frequencies as A, so the gains are again 0.0385, 0.077, 0.1155 and
                        // 0.1925.
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Builds a preset with limit 0, a literal angle, single-column ranges and one phase; compound
     * is disabled after build, and the color filter bypasses with threshold (true, 48). Unlike S
     * it still gets a ProbeMeter and Counter(1).
     */
    public ScanPreset createProfileX(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 0f;
        baseParam.flag = false;
        baseParam.angle = 1.3962634f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        baseParam.frequencies[0] = 4444444.5f;
        // 10,000,000 divided by 3.5, 4 and 5 gives about 2,857,142.9, 2,500,000 and 2,000,000.
        baseParam.frequencies[1] = 10000000f / 3.5f;
        baseParam.frequencies[2] = 10000000f / 4f;
        baseParam.frequencies[3] = 10000000f / 5f;
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        baseParam.depthLimits[0] = 90f;
        // Steps equal depth limits divided by ten: 90→9, 140→14, 160→16, 200→20.
        baseParam.depthLimits[1] = 140f;
        baseParam.depthLimits[2] = 160f;
        baseParam.depthLimits[3] = 200f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 9;
        baseParam.steps[1] = 14;
        baseParam.steps[2] = 16;
        baseParam.steps[3] = 20;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 1;
        adaptiveParam.primaryRanges[0][0] = 50;
        adaptiveParam.primaryRanges[1][0] = 50;
        adaptiveParam.primaryRanges[2][0] = 80;
        adaptiveParam.primaryRanges[3][0] = 80;
        adaptiveParam.secondaryCount = 1;
        adaptiveParam.secondaryRanges[0][0] = 50;
        adaptiveParam.secondaryRanges[1][0] = 50;
        adaptiveParam.secondaryRanges[2][0] = 80;
        adaptiveParam.secondaryRanges[3][0] = 80;
        adaptiveParam.scaleA = 3.3f;
        adaptiveParam.scaleB = 3.6f;
        // gridSize 1 with the single shift 0.
        adaptiveParam.gridSize = 1;
        adaptiveParam.shifts[0] = 0;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 50;
        timingParam.levels[1] = 50;
        timingParam.levels[2] = 80;
        timingParam.levels[3] = 80;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 800;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periodScale = 2.5f;
        timingParam.sampleCount = 16;
        timingParam.decimation = 1;
        timingParam.phases[0] = 0;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 50;
        timingParam.weights[1] = 50;
        timingParam.weights[2] = 80;
        timingParam.weights[3] = 80;
        timingParam.weightCount = 4;
        timingParam.frequencies[0] = 1600;
        timingParam.frequencies[1] = 2500;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 2.5f;
        timingParam.rateCount = 1;
        timingParam.rateSteps[0] = 0;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        // Timing stays enabled and inverted even though only phase 0 and one rate step are set.
        timingParam.enabled = true;
        timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        bufferParam.lineSamples = 128;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            // Same lookup as in B; it runs after build because the chain it edits belongs to the
            // built preset.
            final ResultNode section = preset.chain.settings.get(ImageFeature.COMPOUND.toString());
            if (section instanceof ImagingSettings.CompoundSetting) {
                final ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) section;
                compound.setEnabled2(false);
            }
        }

        {
            ImageFrameProcessor processor = new FrameProcessor2();
            ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 128, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 128, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                // Threshold (true, 48) and bypass on, as in S, while averageWeight and smoothing
                // stay at 2.
                colorFlowFilter.setThreshold(true, 48);
                colorFlowFilter.bypassFilter = true;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        // Gains: 0.17325, 770000 × 3.5 / 10,000,000 = 0.2695, 770000 / 2,500,000 =
                        // 0.308 and 770000 / 2,000,000 = 0.385.
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                // configure gets limit 0 here, since baseParam.limit was set to 0f.
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            preset.pipeline = processor;
        }
        return preset;
    }

    /**
     * Same frequencies as A but tableSizes 512, limit 10, a literal angle, a last step of 10,
     * 256-sample buffers and a single phase, with compound disabled after build.
     */
    public ScanPreset createProfileY(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 10f;
        baseParam.flag = false;
        baseParam.angle = 2.6354473f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        baseParam.frequencies[0] = 20000000f;
        baseParam.frequencies[1] = 10000000f;
        baseParam.frequencies[2] = 20000000f / 3f;
        baseParam.frequencies[3] = 4000000f;
        baseParam.tableSizes[0] = 512;
        baseParam.tableSizes[1] = 512;
        baseParam.tableSizes[2] = 512;
        baseParam.tableSizes[3] = 512;
        baseParam.depthLimits[0] = 20f;
        baseParam.depthLimits[1] = 40f;
        baseParam.depthLimits[2] = 60f;
        baseParam.depthLimits[3] = 100f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        // The step for depth 100 is 10 here, where A, C, D, W and Z use 8 for the same depth.
        baseParam.steps[3] = 10;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 2;
        adaptiveParam.primaryRanges[0][0] = 6;
        // Primary and secondary ranges hold the same pairs: (6, 12), (12, 20), (15, 25), (20, 40).
        adaptiveParam.primaryRanges[0][1] = 12;
        adaptiveParam.primaryRanges[1][0] = 12;
        adaptiveParam.primaryRanges[1][1] = 20;
        adaptiveParam.primaryRanges[2][0] = 15;
        adaptiveParam.primaryRanges[2][1] = 25;
        adaptiveParam.primaryRanges[3][0] = 20;
        adaptiveParam.primaryRanges[3][1] = 40;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 6;
        adaptiveParam.secondaryRanges[0][1] = 12;
        adaptiveParam.secondaryRanges[1][0] = 12;
        adaptiveParam.secondaryRanges[1][1] = 20;
        adaptiveParam.secondaryRanges[2][0] = 15;
        adaptiveParam.secondaryRanges[2][1] = 25;
        adaptiveParam.secondaryRanges[3][0] = 20;
        adaptiveParam.secondaryRanges[3][1] = 40;
        adaptiveParam.scaleA = 6.5f;
        adaptiveParam.scaleB = 8.0f;
        adaptiveParam.gridSize = 1;
        adaptiveParam.shifts[0] = 0;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 12;
        timingParam.levels[1] = 20;
        timingParam.levels[2] = 30;
        timingParam.levels[3] = 40;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        // stepCount 8 with eight periods filled, as in V and W.
        timingParam.stepCount = 8;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 1600;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periods[4] = 2500;
        timingParam.periods[5] = 3200;
        timingParam.periods[6] = 4000;
        timingParam.periods[7] = 6400;
        timingParam.periodScale = 5.0f;
        timingParam.sampleCount = 16;
        // decimation 1 goes with rateCount 1 and the single phase 0.
        timingParam.decimation = 1;
        timingParam.phases[0] = 0;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 12;
        timingParam.weights[1] = 20;
        timingParam.weights[2] = 30;
        timingParam.weights[3] = 40;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 5.0f;
        timingParam.rateCount = 1;
        timingParam.rateSteps[0] = 0;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
        timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        bufferParam.lineSamples = 256;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            // Disables compound exactly as B and X do; the instanceof test skips the call when the
            // entry is absent or of another type.
            final ResultNode section = preset.chain.settings.get(ImageFeature.COMPOUND.toString());
            if (section instanceof ImagingSettings.CompoundSetting) {
                final ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) section;
                compound.setEnabled2(false);
            }
        }

        {
            ImageFrameProcessor processor = new FrameProcessor2();
            ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        // Same frequencies as A, so the gains are 0.0385, 0.077, 0.1155 and
                        // 0.1925.
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            preset.pipeline = processor;
        }
        return preset;
    }

    public ScanPreset createProfileZ(final String preName) {
        final PipelineConfig.BaseParams baseParam = new PipelineConfig.BaseParams();
        baseParam.limit = 1E5f;
        // flag true together with toAngle(38.4) and sweep 38.4, the same pairing C and D use.
        baseParam.flag = true;
        baseParam.angle = AngleUtils.toAngle( 38.4f);
        baseParam.sweep = 38.4f;
        baseParam.lineSamples = 128;
        baseParam.lineCount = 512;
        baseParam.frequencies[0] = 20000000f;
        baseParam.frequencies[1] = 10000000f;
        baseParam.frequencies[2] = 20000000f / 3f;
        baseParam.frequencies[3] = 4000000f;
        baseParam.tableSizes[0] = 502;
        baseParam.tableSizes[1] = 502;
        baseParam.tableSizes[2] = 502;
        baseParam.tableSizes[3] = 502;
        baseParam.depthLimits[0] = 20f;
        baseParam.depthLimits[1] = 40f;
        baseParam.depthLimits[2] = 60f;
        baseParam.depthLimits[3] = 100f;
        baseParam.maxGain = 40000000f;
        baseParam.steps[0] = 2;
        baseParam.steps[1] = 4;
        baseParam.steps[2] = 6;
        baseParam.steps[3] = 8;
        {
            TableBuilder gen = new TableBuilder(5);
            baseParam.tables = gen.build();
        }

        final PipelineConfig.AdaptiveParams adaptiveParam = new PipelineConfig.AdaptiveParams();
        adaptiveParam.startIndex = 0;
        adaptiveParam.endIndex = 2;
        adaptiveParam.primaryRanges[0][0] = 6;
        adaptiveParam.primaryRanges[0][1] = 15;
        adaptiveParam.primaryRanges[1][0] = 9;
        adaptiveParam.primaryRanges[1][1] = 20;
        adaptiveParam.primaryRanges[2][0] = 12;
        adaptiveParam.primaryRanges[2][1] = 25;
        adaptiveParam.primaryRanges[3][0] = 15;
        adaptiveParam.primaryRanges[3][1] = 30;
        adaptiveParam.secondaryCount = 2;
        adaptiveParam.secondaryRanges[0][0] = 4;
        adaptiveParam.secondaryRanges[0][1] = 9;
        adaptiveParam.secondaryRanges[1][0] = 9;
        adaptiveParam.secondaryRanges[1][1] = 15;
        adaptiveParam.secondaryRanges[2][0] = 9;
        adaptiveParam.secondaryRanges[2][1] = 20;
        adaptiveParam.secondaryRanges[3][0] = 12;
        adaptiveParam.secondaryRanges[3][1] = 25;
        adaptiveParam.scaleA = 7.5f;
        adaptiveParam.scaleB = 10f;
        adaptiveParam.gridSize = 3;
        adaptiveParam.shifts[0] = 0;
        adaptiveParam.shifts[1] = 7;
        adaptiveParam.shifts[2] = -7;

        final PipelineConfig.TimingParams timingParam = new PipelineConfig.TimingParams();
        timingParam.first = 0;
        timingParam.last = 4;
        timingParam.levels[0] = 6;
        timingParam.levels[1] = 12;
        timingParam.levels[2] = 20;
        timingParam.levels[3] = 25;
        timingParam.minBlock = 10;
        timingParam.minSpan = 16;
        // 512 / 2 = 256, read after lineCount is set.
        timingParam.halfWidth = baseParam.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.maxSize = 64;
        timingParam.stepCount = 4;
        timingParam.periods[0] = 1250;
        timingParam.periods[1] = 2000;
        timingParam.periods[2] = 3200;
        timingParam.periods[3] = 4000;
        timingParam.periodScale = 20f / 3f;
        timingParam.sampleCount = 16;
        timingParam.decimation = 5;
        timingParam.phases[0] = 0;
        timingParam.phases[1] = 7;
        timingParam.phases[2] = 12;
        timingParam.phases[3] = -7;
        timingParam.phases[4] = -12;
        timingParam.phaseCount = 4;
        timingParam.weights[0] = 6;
        timingParam.weights[1] = 12;
        timingParam.weights[2] = 20;
        timingParam.weights[3] = 25;
        timingParam.weightCount = 8;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.frequencies[4] = 2500;
        timingParam.frequencies[5] = 4000;
        timingParam.frequencies[6] = 6400;
        timingParam.frequencies[7] = 8000;
        timingParam.frequencyCount = 8;
        timingParam.frequencyScale = 20f / 3f;
        timingParam.rateCount = 5;
        timingParam.rateSteps[0] = 0;
        timingParam.rateSteps[1] = 7;
        timingParam.rateSteps[2] = 12;
        timingParam.rateSteps[3] = -7;
        timingParam.rateSteps[4] = -12;
        timingParam.rateDivisor = 3;
        timingParam.rateTable[0] = 255;
        timingParam.rateTable[1] = 128;
        timingParam.rateTable[2] = 64;
        timingParam.enabled = true;
        timingParam.inverted = true;

        final PipelineConfig.BufferParams bufferParam = new PipelineConfig.BufferParams();
        // 256 buffer samples, reaching configureMode and the literal 256 B/BM rows below.
        bufferParam.lineSamples = 256;
        bufferParam.outputSize = 128;
        bufferParam.headSize = 32;
        bufferParam.tailSize = 128;
        bufferParam.padSize = 32;


        final PipelineConfig builder = new PipelineConfig();
        builder.baseParams = baseParam;
        builder.hasBaseParams = true;
        builder.adaptiveParams = adaptiveParam;
        builder.hasAdaptiveParams = true;
        builder.timingParams = timingParam;
        builder.hasTimingParams = true;
        builder.sampleParams = bufferParam;
        builder.hasSampleParams = true;

        final ScanPreset preset = builder.build(preName);

        {
            ImageFrameProcessor processor = new FrameProcessor2();
            ModeTable mapBuilder = new ModeTable();
            mapBuilder.put(ImageMode.MODE_B.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BM.toString(), baseParam.lineCount, 256, 0);
            mapBuilder.put(ImageMode.MODE_BC.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BP.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            mapBuilder.put(ImageMode.MODE_BD.toString(), baseParam.lineCount, baseParam.lineSamples, 32);
            processor.mapBuilder = mapBuilder;

            final ColorFlowFilter colorFlowFilter = new ColorFlowFilter();
            {
                colorFlowFilter.mode = 2;
                colorFlowFilter.averageWeight = 2;
                colorFlowFilter.smoothing = 2;
                colorFlowFilter.setThreshold(false, -0x01);
                colorFlowFilter.bypassFilter = false;
            }
            processor.sessionInfo = ScanStageFactory.forOptions(colorFlowFilter);
            processor.layoutCache = ResponseProcessor.of(colorFlowFilter);
            processor.rendererState = new SectorCodec();
            processor.outputSink = new ByteFilterBase();
            processor.imageScaler = new Counter(1);
            {
                final ProbeMeter compoundFactory = new ProbeMeter();
                float[] gains = new float[4];
                {
                    for (int i = 0; i < 4; i++) {
                        gains[i] = (float) (770000d / baseParam.frequencies[i]);
                    }
                }
                // configure is called before configureMode in every profile that builds a
                // ProbeMeter, and the meter is assigned to the processor only after both calls.
                compoundFactory.configure( baseParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                compoundFactory.configureMode( ImageMode.MODE_B.toString(), bufferParam.lineSamples, baseParam.lineCount, baseParam.limit, baseParam.angle, 7f, gains, 1f);
                processor.compoundFactory = compoundFactory;
            }
            // The pipeline is attached last, once the meter is in place, as in every other
            // profile.
            preset.pipeline = processor;
        }
        return preset;
    }
}
