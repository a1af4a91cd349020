package app.probe;

/**
 * A scan preset's parameters, in blocks a device fills (each with its flag set), and the preset
 * built from them: its settings chain. The base block gives the frame geometry and the zoom
 * levels; the blocks a preset leaves unset add nothing.
 */
public class PipelineConfig {
    /** The modes a preset offers, B first. */
    public static final String[] MODES = {DeviceBase.ImageMode.MODE_B.toString(), DeviceBase.ImageMode.MODE_BM.toString(),
            DeviceBase.ImageMode.MODE_BC.toString(), DeviceBase.ImageMode.MODE_BP.toString(), DeviceBase.ImageMode.MODE_BD.toString()};

    /** The frame geometry and the four zoom levels. */
    public static class BaseParams {
        public float fovDegrees, fovRadians;
        public boolean useDynamic;
        /** Lines of a frame, and the samples of each line. */
        public int lineSamples, lineCount;
        /** Per zoom level: the sample rate, the table size, the depth in mm and the rate divider. */
        public float[] frequencies = new float[4];
        public int[] tableSizes = new int[4];
        public float[] depthLimits = new float[4];
        public int[] frameRates = new int[4];
        public float maxFrequency;
        /** The grey map. */
        public int[] tables = new int[256];
        // Written by the device presets under their own names; build() reads none of these.
        public boolean enabled, extendedTable, fixedRotation, fixedSoundSpeed, flag, flip, invert, linear,
                phaseInversion, scaled;
        public float angle, angleDeg, angleRad, baseRate, centerFrequency, clockFrequency, clockRate,
                compoundAngle, focus, frameRate, frequency, limit, maxAngle, maxClock, maxGain, maxRange,
                maxRate, maxValue, pulseRate, radius, range, rate, rawAngle, rotationRange, rotationStep,
                rxApo, sampleClock, sampleRate, scale, scanAngle, sectorAngle, span, steerAngle, step, sweep,
                txAngle, txAngleDeg, vecFov, width;
        public int[] clockDividers = new int[16], decimationFactors = new int[16], decimations = new int[16],
                depthIndexTable = new int[16], depthLevels = new int[16], dividers = new int[16],
                divisors = new int[16], filterLengths = new int[16], lineCounts = new int[16],
                scanTimes = new int[16], shifts = new int[16], steps = new int[16], tapCounts = new int[16],
                taps = new int[16];
    }

    public static class AdaptiveParams {
        public int mode, count, step, rounds;
        public float[][] thresholds = new float[8][4];
        public float[][] limits = new float[8][4];
        public float gain, decay;
        public int[] offsets = new int[16];
        // Written by the device presets under their own names; build() reads none of these.
        public boolean bypassFilter;
        public float attack, blendTight, blendWide, echoThreshold, firstThreshold, gainA, gainB, gainLimit,
                gainSmoothing, gainStep, highGain, highLevel, highLimit, limit, lowGain, lowLevel, lowLimit,
                maxValue, minValue, ratio, release, releaseRate, rxAperturePitchRatioMax,
                rxAperturePitchRatioMin, scaleA, scaleB, secondThreshold, smoothFactor, triggerThreshold,
                upperLimit;
        public float[][] altGainRanges = new float[8][4], bands = new float[8][4],
                firstDepths = new float[8][4], firstRanges = new float[8][4], focusDepths = new float[16][16],
                fullThresholds = new float[8][4], gainLevels = new float[16][16], gainRanges = new float[8][4],
                gainTable = new float[8][4], gainTableAlt = new float[8][4], gains = new float[8][4],
                highTable = new float[8][4], levels = new float[8][4], limitTable = new float[8][4],
                lowParams = new float[16][16], lowTable = new float[8][4], lowerCurve = new float[8][4],
                maxSenseLimitTable = new float[8][4], midParams = new float[16][16],
                ndgSenseTable = new float[8][4], primary = new float[8][4], primaryValues = new float[8][4],
                secondDepths = new float[8][4], secondRanges = new float[8][4], secondary = new float[8][4],
                secondaryFocusDepths = new float[16][16], secondaryRanges = new float[8][4],
                secondaryValues = new float[8][4], simpleThresholds = new float[8][4],
                thresholdLevels = new float[16][16], thresholdTable = new float[8][4],
                thresholdsA = new float[8][4], thresholdsB = new float[8][4], upperCurve = new float[8][4];
        public int adaptLevel, adaptMode, angleCount, attackRate, averageWeight, countB, depth, dfisSize,
                endIndex, firstCount, firstDepthCount, focusCount, fullCount, gainColumns, gainMode, gridSize,
                highIndex, highMode, kind, levelCount, levelSet, levelSetAlt, levelStep, lowMode, lowerLimit,
                maxCount, maxIndex, maxLevel, maxSenseLimitSize, midMode, minCount, minIndex, minLevel,
                modeIndex, ndgSenseSize, offset, offsetCount, order, primaryColumns, primaryCount, rangeCount,
                rangeWidth, secondCount, secondDepthCount, secondaryColumns, secondaryCount,
                secondaryFocusCount, secondaryRangeWidth, selected, setThreshold, shift, simpleCount,
                smoothing, startIndex, steerCount, stepA, steps, tableSize, thresholdColumns, upperCount,
                window;
        public int[] angles = new int[16], dfisTable = new int[16], indices = new int[16],
                levelOffsets = new int[16], phaseOffsets = new int[16], shifts = new int[16],
                steerAngles = new int[16];
        public int[][] levelsAlt = new int[8][4], primaryRanges = new int[8][4], ranges = new int[8][4];
    }

    public static class TimingParams {
        public int period, phases, burst, sampleWindow, depth, stride, passes, taps, shift, repeats,
                groups, bins, levels, maxIndex;
        public float scale, ratio, pulseWidth;
        public float[] delays = new float[16];
        public float[] timing = new float[16];
        public int[] pulseFreqs = new int[16];
        public int[] phaseOffsets = new int[16];
        public int[] bands = new int[16];
        public int[] offsets = new int[16];
        public float[] weights = new float[16];
        public boolean fast, smooth;
        // Written by the device presets under their own names; build() reads none of these.
        public boolean active, adaCorner, allChannelsEnabled, colorEnabled, colorSteerEnabled, dcReject,
                distAttnEnabled, distAttnLoadEnabled, dopplerSteerEnabled, echoEnabled, enableBiopsy,
                enableCompound, enableFilter, enableSmooth, enabled, enabledA, enabledB, flagA, flagB, forced,
                gainEnabled, harmonicEnabled, inverted, phaseEnabled, powerEnabled, powerSteerEnabled,
                pwEnabled, useFiltered, useRaw, wideEnabled;
        public float altGain, bandwidth, baseLift, chdMaxCwPulseRatio, colorVelocityScale, decay,
                dopplerVelocityScale, echoFrequency, extraRate, flowScale, frequency, frequencyScale, gain,
                harmonicReferenceFrequency, histLift, periodScale, powerVelocityLimit, prfScale, pulseScale,
                pwPrfScale, pwScale, rate, rateB, referenceFrequency, rxpMaxBeamCwPulseRatio, sampleRate,
                scaleAlt, smoothing, threshold, velocityLimit;
        public float[] colorDepths = new float[16], colorGains = new float[16], depths = new float[16],
                dopplerGains = new float[16], dutyCycles = new float[16], echoDutyCycles = new float[16],
                focusDepths = new float[16], gains = new float[16], gainsAlt = new float[16],
                harmonicTable = new float[16], hiThresholds = new float[16], levelsAlt = new float[16],
                limits = new float[16], patternRatioTable = new float[16], powerLimits = new float[16],
                pwFocusDepths = new float[16], pwRanges = new float[16], pwScales = new float[16],
                ranges = new float[16], rates = new float[16], ratios = new float[16],
                rxPulseModeTable = new float[16], scales = new float[16], scalesAlt = new float[16],
                steps = new float[16], subGains = new float[16], thresholds = new float[16],
                times = new float[16], txPulseModeTable = new float[16];
        public int altCount, altMode, altOrder, altStride, angleCount, averageWeight, bandCount, bias,
                blendMax, block, blockCount, blockLimit, blockSize, bstartAddrTxpCbfdc, bufferSize,
                channelCount, channels, clearTime, colorCount, colorDepthCount, colorFrameCount,
                colorGainCount, colorLineCount, colorPrfCount, colorSteerCount, contrastMode, count, countAlt,
                cwDeadLength, cycleCount, cycles, decayRate, decimation, delay, delayCount, depthCount,
                depthStep, dopplerGainCount, dopplerGateSize, dopplerPrfCount, dopplerSteerCount,
                echoDelayCount, echoDepthCount, echoIntervalCount, echoOffset, edgeCount, edgeMode, edgeWindow,
                endIndex, ensemble, ensembleSize, extraCount, extraDepth, extraTaps, fillMode, fillParam,
                filterLength, filterOrder, filterSize, filterType, first, flowRateCount, focusCount,
                frameCount, frameSize, frames, frequencyCount, fxtcTableSize, gainCount, gateDepth, gateSize,
                gateWidth, gridSize, groupSize, halfLineSize, halfSampleCount, halfSamples, halfWidth,
                harmonicBandCount, harmonicBins, harmonicCount, harmonicDepth, harmonicRateCount,
                harmonicShiftCount, harmonicShiftRange, harmonicTableSize, histBins, historyLength, interval,
                lanes, last, latencyStages, length, levelCount, limit, lineCount, lineDensity, lineLength,
                lineSpacing, lineStep, lineWidth, lines, linesPerPatternMap, lowerLimit, maxDepth, maxFill,
                maxFueltubeTrdz, maxIterations, maxLag, maxRate, maxSize, maxWindow, method, minBlock,
                minDepth, minFill, minGateDepth, minGateWidth, minLag, minRate, minSpan, mode, modeIndex,
                noTxmPrePost, offset, order, overlap, packetSize, patternMulSize, peakStages, phaseCount,
                powerLimitCount, powerPacketSize, powerSteerCount, prfCount, pulseCount, pulseRateCount,
                pulseTableSize, pwFilterCount, pwFocusCount, pwGateSize, pwPrfCount, pwRangeCount,
                pwScaleCount, pwSteerCount, radius, rangeCount, rateCount, rateCountB, rateDivisor, rateRepeat,
                ratioCount, repeat, rounds, rowCount, rxPulseModeSize, sampleCount, sampleDepth, sampleLimit,
                sampleOffset, samples, scaleCount, selectTxSize, selectedBand, sets, shiftAmount, shiftCount,
                shiftRange, size, slots, smoothOrder, smoothPasses, spacing, span, stages, start, startDepth,
                startIndex, steerCount, stepCount, stepSize, sub, subGainCount, sweepCount, sweepOrder,
                switchDelay, switchSamples, tapCount, tapsAlt, triggerInterval, txMode, txPhaseTableSize,
                txPulseHalfwave, txPulseModeSize, txPulseTableSize, txlTableShift, upperLimit, voltage,
                wallFilter, weightCount, width, widthAlt, window, windowA, windowB, windowC, windowD, windowE,
                windowSize;
        public int[] altFrequencies = new int[16], altOffsets = new int[16], angles = new int[16],
                bandsAlt = new int[16], bandwidths = new int[16], centerFrequencies = new int[16],
                coeffs = new int[16], colorLevels = new int[16], colorPrfValues = new int[16],
                colorPrfs = new int[16], colorSteerAngles = new int[16], denStarts = new int[16],
                dopplerPrfValues = new int[16], dopplerSteerAngles = new int[16], echoDelays = new int[16],
                echoIntervals = new int[16], edgeIntervals = new int[16], edges = new int[16],
                extraAngles = new int[16], extraCodes = new int[16], extraFrequencies = new int[16],
                flags = new int[16], flowRates = new int[16], freqs = new int[16], frequencies = new int[16],
                fxtcTable = new int[16], harmonicBands = new int[16], harmonicRates = new int[16],
                harmonicShifts = new int[16], harmonics = new int[16], intervals = new int[16],
                latStarts = new int[16], latencyMasks = new int[16], masks = new int[16],
                offsets2 = new int[16], offsetsAlt = new int[16], peakCoeffs = new int[16],
                periods = new int[16], phaseSteps = new int[16], phasesAlt = new int[16],
                powerSteerAngles = new int[16], prfs = new int[16], pulseFrequencies = new int[16],
                pulseRates = new int[16], pulseTable = new int[16], pulses = new int[16],
                pwFilters = new int[16], pwPrfs = new int[16], pwSteerAngles = new int[16],
                rateSteps = new int[16], rateTable = new int[16], selectTxTable = new int[16],
                shifts = new int[16], steerAngles = new int[16], steerOffsets = new int[16],
                steerOffsets2 = new int[16], steerTable = new int[16], strengths = new int[16],
                sweepOffsets = new int[16], txPhaseTable = new int[16], txPulseTable = new int[16];
    }

    /** The wide geometry of B and BM: their frames have lineSamples lines. */
    public static class SampleParams {
        public int lineSamples, blockWidth, blockHeight, gateWidth, gateHeight;
        // Written by the device presets under their own names; build() reads none of these.
        public int bModeOffsetLines, blockSize, bufferHeight, bufferStep, capacity, cfmBeamPerLine, chunk,
                chunkSize, colorBlockSize, colorLineCount, colorLines, colorSampleCount, colorSamples,
                colorWidth, depth, dopplerLineCount, dopplerSampleCount, gates, groupStep, guard, headSize,
                height, historyChunk, historySize, ipmBeamPerLine, ipmOffsetLines, lineStep, lineWidth, margin,
                maxHeight, maxWidth, outputSize, overlap, pad, padAlt, padSize, pixelStep, powerLines,
                powerSamples, pwGates, pwSamples, rawHeight, samples, secondary, stepSize, stepX, stride,
                tailSize, tertiary, width;
    }

    /** The same block under the name most devices give it. */
    public static class BufferParams extends SampleParams {
    }

    public BaseParams baseParams;
    public boolean hasBaseParams;
    public AdaptiveParams adaptiveParams;
    public boolean hasAdaptiveParams;
    public TimingParams timingParams;
    public boolean hasTimingParams;
    public SampleParams sampleParams;
    public boolean hasSampleParams;
    // Written by the device presets under their own names; build() reads none of these.
    public AdaptiveParams adaptive, adaptiveConfig, steer;
    public TimingParams image, reconConfig, timing, timingConfig;
    public boolean adaptiveEnabled, adaptiveSet, gainEnabled, hasAdaptive, hasTiming, imageEnabled,
            reconEnabled, steerEnabled, timingEnabled, timingSet;

    /**
     * The preset's chain: mode (the frame geometry of each mode below it), zoom, gain, grey map and
     * M line. The probe reports zoom and gain, so their B values are in use; the mode is the app's.
     */
    public ScanPreset build(String name) {
        SettingGroup chain = new SettingGroup();
        if (hasBaseParams) {
            BaseParams base = baseParams;
            float[] depths = new float[base.depthLimits.length];
            for (int i = 0; i < depths.length; i++) {
                depths[i] = base.depthLimits[i];
            }
            int bLines = hasSampleParams ? sampleParams.lineSamples : base.lineSamples;
            Properties.ModeProperty mode = new Properties.ModeProperty(MODES, true, false, MODES[0]);
            Child geometry = new Child();
            mode.addChild(geometry);
            for (String m : MODES) {
                boolean wide = m.equals(MODES[0]) || m.equals(MODES[1]);
                geometry.bind(SettingGroup.of(new Properties.BaseProperty(wide ? bLines : base.lineSamples, base.lineCount, 0, 0)), m);
            }
            chain.add(mode);
            chain.add(new Properties.ZoomProperty(depths.length, base.frequencies, base.tableSizes, depths, true, true, 0));
            chain.add(new Properties.GainProperty(0, 100, true, true, 50));
            chain.add(new Properties.GrayMapProperty(base.tables));
            chain.add(new Properties.BmLineProperty(bLines / 2));
        }
        return new ScanPreset(name, chain);
    }
}
