package app.probe;

import java.util.Arrays;

/**
 * A scan preset's parameters, in blocks a device fills (each with its flag set), and the preset
 * built from them: its settings chain. The base block gives the frame geometry and the zoom
 * levels; the blocks a preset leaves unset add nothing.
 */
public class PipelineConfig {
    /** The modes a preset offers, B first. */
    public static final String[] MODES = {DeviceBase.ImageMode.MODE_B.toString(), DeviceBase.ImageMode.MODE_BM.toString(),
            DeviceBase.ImageMode.MODE_BC.toString(), DeviceBase.ImageMode.MODE_BP.toString(), DeviceBase.ImageMode.MODE_BD.toString()};

    /** The frame geometry and the zoom levels. */
    public static class BaseParams {
        public float fovDegrees, fovRadians;
        public boolean useDynamic;
        /** Lines of a frame, and the samples of each line. */
        public int lineSamples, lineCount;
        /** Per zoom level: the sample rate, the table size, the depth in mm and the rate divider. */
        public float[] frequencies = new float[8];
        public int[] tableSizes = new int[8];
        public float[] depthLimits = new float[8];
        public int[] frameRates = new int[4];
        public float maxFrequency;
        /** The grey map. */
        public int[] tables = new int[256];
        // The other parameters the devices write, each under its device's name; nothing here reads them.
        public int a, offset, rangeLimit;
        public float angle, angleDeg, angleRad, angleStep, aperture, b, baseClock, ceiling, centerFrequency,
                clockFrequency, clockRate, compoundAngle, depth, focus, frameRate, frequency, gain, k, limit,
                maxFreq, maxPower, maxRate, pulse, pulseRate, radius, range, rangeDeg, rate, ratio, sampleClock,
                sampleRate, scale, scanAngle, spacing, span, steerAngle, sweep, txAngle, txAngleDeg, width;
        public boolean active, c, compound, enabled, extendedTable, fixedSoundSpeed, flag, flipEnabled, flipped,
                invert, linear, steerEnabled, steered;
        public int[] clockDividers = new int[4];
        public int[] clockDivisors = new int[4];
        public int[] counts = new int[4];
        public int[] decimation = new int[4];
        public int[] decimations = new int[4];
        public int[] depthLevels = new int[4];
        public int[] depthSteps = new int[4];
        public int[] dividers = new int[4];
        public int[] divisors = new int[4];
        public int[] divs = new int[4];
        public int[] gains = new int[8];
        public int[] l = new int[4];
        public int[] lineCounts = new int[4];
        public int[] multipliers = new int[4];
        public int[] scanTimes = new int[4];
        public int[] shifts = new int[4];
        public int[] steps = new int[4];
        public int[] tapCounts = new int[4];
        public boolean fixedRotation, flip, phaseInversion, scaled;
        public float baseRate, maxAngle, maxClock, maxGain, maxRange, maxValue, rawAngle, rotationRange,
                rotationStep, rxApo, sectorAngle, step, vecFov;
        public int[] decimationFactors = new int[16], depthIndexTable = new int[16],
                filterLengths = new int[16], taps = new int[16];
    }

    /**
     * The imaging block: count columns of B focus depths per focus position (thresholds), step
     * columns of a second table (limits), the centre frequencies without and with harmonic
     * imaging in MHz (gain, decay), and rounds compound steer angles (offsets).
     */
    public static class AdaptiveParams {
        public int mode, count, rounds;
        /** A float: some devices write a frequency under this name. */
        public float step;
        public float[][] thresholds = new float[8][4];
        public float[][] limits = new float[8][4];
        public float gain, decay;
        public int[] offsets = new int[16];
        // The other parameters the devices write, each under its device's name; nothing here reads them.
        public int angleCount, b, baseMode, countA, countB, countC, d, enabled, endIndex, endMode, filterType,
                firstColumns, firstDepthCount, fullCount, g, gainCount, gainMode, h, indexCount, level, levelCount,
                lowCount, maxIndex, maxLevel, midCount, minIndex, minLevel, minStep, modeB, modeIndex,
                offsetCount, order, passes, pointsStep, primaryColumns, primaryCount, rangeCount, refMode,
                secondColumns, secondDepthCount, secondMode, secondaryColumns, secondaryCount, shift, shiftMode,
                simpleCount, smoothLevels, smoothing, stageCount, startIndex, startLevel, startMode, steerCount,
                stepCount, steps, thresholdCount, type, upperCount, window, windowSize;
        public float attack, limit, echoThreshold, f, factor, firstThreshold, gainHigh, gainLimit, gainLow, gainStep,
                highGain, highLimit, highRatio, highThreshold, lowGain, lowLimit, lowRatio, lowThreshold, lowerLimit,
                maxDb, maxGain, maxScale, minDb, minGain, minScale, primaryFactor, rangeMax, rangeMin, rateA, rateB,
                release, secondThreshold, secondaryFactor, stepA, stepB, triggerThreshold, upperLimit;
        public float[][] altGainTable = new float[4][2];
        public int[] angles = new int[9];
        public float[][] bands = new float[4][2];
        public float[][] c = new float[4][2];
        public float[][] e = new float[4][2];
        public float[][] farTable = new float[4][2];
        public float[][] firstDepths = new float[4][2];
        public float[][] firstTable = new float[4][2];
        public float[][] fullThresholds = new float[4][2];
        public float[][] gainPoints = new float[4][1];
        public float[][] gainPointsAlt = new float[4][1];
        public float[][] gainTable = new float[4][2];
        public float[][] highTable = new float[4][2];
        public float[][] highThresholds = new float[4][1];
        public int[] i = new int[3];
        public int[] indices = new int[3];
        public float[][] levels = new float[4][3];
        public float[][] lowTable = new float[4][2];
        public float[][] lowThresholds = new float[4][1];
        public float[][] lowerCurve = new float[4][2];
        public float[][] nearTable = new float[4][2];
        public float[][] primaryLevels = new float[4][2];
        public float[][] primaryTable = new float[4][2];
        public float[][] primaryValues = new float[4][2];
        public float[][] rangesHigh = new float[4][2];
        public float[][] rangesLow = new float[4][2];
        public float[][] refThresholds = new float[4][2];
        public float[][] secondDepths = new float[4][2];
        public float[][] secondTable = new float[4][2];
        public float[][] secondaryLevels = new float[4][2];
        public float[][] secondaryTable = new float[4][2];
        public float[][] secondaryValues = new float[4][2];
        public int[] shifts = new int[3];
        public float[][] simpleThresholds = new float[4][2];
        public int[] steerAngles = new int[3];
        public int[] stepOffsets = new int[3];
        public int[][] tableA = new int[4][1];
        public int[][] tableB = new int[4][1];
        public float[][] thresholdsA = new float[4][1];
        public float[][] thresholdsB = new float[4][2];
        public float[][] upperCurve = new float[4][2];
        public float[][] gainLevels = new float[8][4], thresholdLevels = new float[8][4];
        public boolean bypassFilter;
        public float blendTight, blendWide, gainA, gainB, gainSmoothing, highLevel, lowLevel, maxValue,
                minValue, ratio, releaseRate, rxAperturePitchRatioMax, rxAperturePitchRatioMin, scaleA, scaleB,
                smoothFactor;
        public float[][] altGainRanges = new float[8][4], curveA = new float[8][4], curveB = new float[8][4],
                firstRanges = new float[8][4], focusDepths = new float[16][16], gainRanges = new float[8][4],
                gainTableAlt = new float[8][4], gains = new float[8][4], limitTable = new float[8][4],
                lowParams = new float[16][16], maxSenseLimitTable = new float[8][4],
                midParams = new float[16][16], ndgSenseTable = new float[8][4], primary = new float[8][4],
                secondRanges = new float[8][4], secondary = new float[8][4],
                secondaryFocusDepths = new float[16][16], secondaryRanges = new float[8][4],
                thresholdTable = new float[8][4];
        public int adaptLevel, adaptMode, attackRate, averageWeight, curveACount, depth, dfisSize, firstCount,
                focusCount, gainColumns, gridSize, highIndex, highMode, kind, levelSet, levelSetAlt, levelStep,
                lowMode, max, maxCount, maxSenseLimitSize, midMode, min, minCount, ndgSenseSize, offset,
                rangeWidth, secondCount, secondaryFocusCount, secondaryRangeWidth, selected, setThreshold,
                tableSize, thresholdColumns;
        public int[] dfisTable = new int[16], levelOffsets = new int[16], phaseOffsets = new int[16];
        public int[][] levelsAlt = new int[8][4], primaryRanges = new int[8][4], ranges = new int[8][4];
    }

    /**
     * The colour and PW block. Colour: phaseCount focus depths (delays), packet size (pulseWidth),
     * the box's half width in lines (burst), its middle and half height in samples (sampleWindow,
     * stride), its least width (depth), passes PRFs in Hz (pulseFreqs), the centre frequency in
     * MHz (scale), the wall filter's taps and shift steer angles (phaseOffsets). PW: repeats focus
     * depths (timing), groups PRFs (bands), the gate's length in samples (bins), the centre
     * frequency (ratio) and levelCount steer angles (offsets). Then maxIndex weights, and whether the
     * colour and PW beams steer (fast, smooth).
     */
    public static class TimingParams {
        public int period, pulseWidth, burst, sampleWindow, depth, stride, passes, taps, shift, repeats,
                groups, bins, maxIndex;
        public float[] levels = new float[16];
        public int[] phases = new int[16];
        public float scale, ratio;
        public float[] delays = new float[16];
        public float[] timing = new float[16];
        public int[] pulseFreqs = new int[16];
        public int[] phaseOffsets = new int[16];
        public int[] bands = new int[16];
        public int[] offsets = new int[16];
        public float[] weights = new float[16];
        public boolean fast, smooth;
        // The other parameters the devices write, each under its device's name; nothing here reads them.
        public int A, C, a, angleCount, aperture, apertureCount, b, bandCount, bankSize, baseGain, block,
                blockSize, bufferSize, carrierCount, channelCount, channels, channelsPerBlock, chunks, clearTime,
                coefficientCount, colorCount, colorDepthCount, colorFrameCount, colorLineCount, colorPrfCount,
                confirmWindow, count, count2, count3, count4, count5, countA, countB, countC, countD, countE, countF,
                countG, countH, cycles, d, decimation, delay, delayCount, depthA, depthB, depthCount, divisor, e,
                echoDelayCount, echoDepthCount, echoFrequencyCount, echoIntervalCount, echoOffset, edgeCount,
                endDepth, endIndex, ensembleSize, extra, extra2, extraBandCount, extraLines, extraRateCount,
                extraSteerCount, f, factor, filterLength, filterSize, flowRateCount, focusCount, frameCount,
                frameSize, frames, frequencyCount, g, gainA, gainB, gainC, gainCount, gainStep, gateSize, gridSize,
                groupSize, groups2, h, halfDepth, halfLineSize, halfSamples, halfWidth, harmonicBins, harmonicCount,
                history, historyLen, holdCount, holdTime, i, indexCount, interval, iterations, kernelSize, l, lag,
                lanes, levelCount, limit, lineCount, lineLength, lineOffset, lineStep, lines, maskCount, maxBins,
                maxLag, maxLines, maxSize, minLag, minTap, mode, mode2, modeAlt, modeIndex, modes, n, o, offsetCount,
                order, order2, overlap, packetSize, pairs, phase, phaseCount, postCount, postInterval,
                powerPacketSize, powerSteerCount, preCount, preInterval, prfCount, primaryGap, primaryLevelCount,
                primaryOffsetCount, primaryRateCount, primaryWeightCount, pulseCount, pulseRateCount, queueSize,
                rateCount, rateMode, repeat, repeatAlt, rounds, rows, s, sampleCount, sampleDepth, sampleLimit,
                sampleOffset, sampleSize, sampleSpan, sampleWidth, scalerWindow, secondAngleCount,
                secondEnsembleSize, secondFocusCount, secondFrequencyCount, secondGainCount, secondIndexCount,
                secondLevelCount, secondRateCount, secondSlopeCount, secondaryDepthCount, secondaryFilterSize,
                secondaryFrequencyCount, secondaryGainCount, secondaryGap, secondaryLevelCount, secondaryOffsetCount,
                secondaryRateCount, secondarySteerCount, secondaryWeightCount, select, shiftAmount, shiftCount,
                slopeCount, slots, spacing, span, stageCount, stages, start, startDepth, startIndex, steerCount,
                steerCount2, steerLines, step, stepAlt, stepCount, stepSize, subGainCount, sweepCount, sweepSize,
                switchDelay, switchSamples, tail, tailCount, tapCount, taps2, triggerInterval, type, u, voltage, w,
                weightCount, width, window, windowA, windowB, windowC, windowLength, windowSize, windows, x;
        public float bandwidth, echoFrequency, extraRateScale, flowScale, frequency, frequencyScale, gain, gain2, gainDb,
                gainFactor, gainScale, k, powerVelocityLimit, primaryScale, pulseRatio, pulseScale, rate, rate2,
                rateScale, ratio2, sampleRate, scaleFactor, secondFrequencyScale, secondScale, secondaryGain,
                secondaryScale, sweepRatio, threshold, velocityLimit, y;
        public boolean active, allChannelsEnabled, autoAdjust, autoExposure, colorSteerEnabled, compoundEnabled,
                echoEnabled, enableBiopsy, enableCompound, enabled, extraEnabled, filtered, firstEnabled, flagA,
                flagB, gainEnabled, gated, invertPhase, phaseEnabled, powerSteerEnabled, primaryEnabled, q, r,
                secondEnabled, secondaryEnabled, useA, useB, useFirst, useMask, useSecond, useShift;
        public int[] B = new int[5];
        public int[] D = new int[3];
        public int[] altOffsets = new int[5];
        public int[] angles = new int[5];
        public float[] apertureFrequencies = new float[4];
        public int[] bandLevels = new int[3];
        public float[] bandValues = new float[4];
        public int[] bandwidths = new int[8];
        public int[] binFreqs = new int[4];
        public float[] c = new float[4];
        public int[] carriers = new int[8];
        public int[] centerFreqs = new int[4];
        public float[] colorDepths = new float[4];
        public int[] colorLevels = new int[3];
        public int[] colorPrfs = new int[8];
        public float[] curve = new float[4];
        public float[] deltas = new float[4];
        public float[] depths = new float[4];
        public float[] dutyCycles = new float[4];
        public int[] echoDelays = new int[5];
        public float[] echoDutyCycles = new float[4];
        public float[] echoFrequencies = new float[4];
        public int[] echoIntervals = new int[8];
        public int[] edgeIntervals = new int[4];
        public float[] extraBandValues = new float[4];
        public float[] extraLevels = new float[4];
        public float[] extraLevels2 = new float[4];
        public int[] extraRates = new int[8];
        public int[] extraSteerAngles = new int[5];
        public int[] flowRates = new int[8];
        public float[] focusDepths = new float[4];
        public float[] frameRates = new float[4];
        public int[] freqs = new int[8];
        public int[] freqs2 = new int[8];
        public int[] freqsAlt = new int[8];
        public int[] frequencies = new int[8];
        public float[] gainTable = new float[4];
        public float[] gains = new float[4];
        public int[] harmonics = new int[8];
        public int[] indices = new int[1];
        public int[] intervals = new int[4];
        public int[] j = new int[8];
        public int[] lags = new int[5];
        public float[] levels2 = new float[4];
        public float[] levelsAlt = new float[4];
        public float[] limits = new float[8];
        public float[] m = new float[4];
        public int[] masks = new int[3];
        public int[] offsets2 = new int[5];
        public int[] offsetsAlt = new int[5];
        public int[] p = new int[5];
        public int[] powerSteerAngles = new int[5];
        public int[] prfs = new int[8];
        public float[] primaryLevels = new float[4];
        public int[] primaryOffsets = new int[5];
        public int[] primaryRates = new int[8];
        public float[] primaryWeights = new float[4];
        public int[] pulseFrequencies = new int[4];
        public int[] pulseRates = new int[4];
        public int[] pulses = new int[8];
        public float[] rates = new float[8];
        public int[] sampleRates = new int[8];
        public float[] scales = new float[4];
        public int[] secondAngles = new int[5];
        public float[] secondFocusDepths = new float[4];
        public int[] secondFrequencies = new int[8];
        public int[] secondGains = new int[4];
        public int[] secondIndices = new int[1];
        public float[] secondLevels = new float[4];
        public int[] secondRates = new int[4];
        public int[] secondSlopes = new int[5];
        public float[] secondaryDepths = new float[4];
        public int[] secondaryFrequencies = new int[8];
        public float[] secondaryGains = new float[4];
        public float[] secondaryLevels = new float[4];
        public int[] secondaryOffsets = new int[5];
        public int[] secondaryRates = new int[8];
        public int[] secondarySteerAngles = new int[5];
        public float[] secondaryWeights = new float[4];
        public int[] shifts = new int[5];
        public int[] shiftsAlt = new int[5];
        public int[] slopes = new int[5];
        public int[] steerAngles = new int[5];
        public int[] steerOffsets = new int[5];
        public int[] steerOffsets2 = new int[5];
        public float[] steps = new float[5];
        public float[] subGains = new float[4];
        public int[] sweepFreqs = new int[4];
        public float[] sweepRates = new float[4];
        public float[] t = new float[4];
        public int[] tailOffsets = new int[1];
        public float[] thresholds = new float[8];
        public float[] times = new float[4];
        public int[] v = new int[8];
        public float[] weights2 = new float[4];
        public float[] z = new float[4];
        public boolean adaCorner, colorEnabled, dcReject, distAttnEnabled, distAttnLoadEnabled,
                dopplerSteerEnabled, enableFilter, enableSmooth, enabledA, enabledB, forced, harmonicEnabled,
                inverted, powerEnabled, pwEnabled, useFiltered, useRaw, wideEnabled;
        public float altGain, baseLift, chdMaxCwPulseRatio, colorVelocityScale, decay, dopplerVelocityScale,
                extraRate, harmonicReferenceFrequency, histLift, periodScale, prfScale, pwPrfScale, pwScale,
                rateB, referenceFrequency, rxpMaxBeamCwPulseRatio, scaleAlt, smoothing;
        public float[] colorGains = new float[16], dopplerGains = new float[16], gainsAlt = new float[16],
                harmonicTable = new float[16], hiThresholds = new float[16], patternRatioTable = new float[16],
                powerLimits = new float[16], pwFocusDepths = new float[16], pwRanges = new float[16],
                pwScales = new float[16], ranges = new float[16], ratios = new float[16],
                rxPulseModeTable = new float[16], scalesAlt = new float[16], txPulseModeTable = new float[16];
        public int altCount, altMode, altOrder, altStride, averageWeight, bias, blendMax, blockCount,
                blockLimit, bstartAddrTxpCbfdc, colorGainCount, colorSteerCount, contrastMode, countAlt,
                cwDeadLength, cycleCount, decayRate, depthStep, dopplerGainCount, dopplerGateSize,
                dopplerPrfCount, dopplerSteerCount, edgeMode, edgeWindow, ensemble, extraCount, extraDepth,
                extraTaps, fillMode, fillParam, filterOrder, filterType, first, fxtcTableSize, gateDepth,
                gateWidth, halfSampleCount, harmonicBandCount, harmonicDepth, harmonicRateCount,
                harmonicShiftCount, harmonicShiftRange, harmonicTableSize, histBins, historyLength,
                historySize, last, latencyStages, length, lineDensity, lineSpacing, lineWidth,
                linesPerPatternMap, lowerLimit, maxDepth, maxFill, maxFueltubeTrdz, maxIterations, maxRate,
                maxWindow, method, minBlock, minDepth, minFill, minGateDepth, minGateWidth, minRate, minSpan,
                noTxmPrePost, offset, patternMulSize, peakStages, powerLimitCount, pulseTableSize,
                pwFilterCount, pwFocusCount, pwGateSize, pwPrfCount, pwRangeCount, pwScaleCount, pwSteerCount,
                radius, rangeCount, rangeMax, rangeMin, rateCountB, rateDivisor, rateRepeat, ratioCount,
                rowCount, rxPulseModeSize, sampleStep, samples, scaleCount, selectTxSize, selectedBand, sets,
                shiftRange, size, smoothOrder, smoothPasses, sub, sweepOrder, tapsAlt, thresholdCount, txMode,
                txPhaseTableSize, txPulseHalfwave, txPulseModeSize, txPulseTableSize, txlTableShift,
                upperLimit, wallFilter, widthAlt, windowD, windowE;
        public int[] altFrequencies = new int[16], bandsAlt = new int[16], centerFrequencies = new int[16],
                coeffs = new int[16], colorPrfValues = new int[16], colorSteerAngles = new int[16],
                denStarts = new int[16], dopplerPrfValues = new int[16], dopplerSteerAngles = new int[16],
                edges = new int[16], extraAngles = new int[16], extraCodes = new int[16],
                extraFrequencies = new int[16], flags = new int[16], fxtcTable = new int[16],
                harmonicBands = new int[16], harmonicRates = new int[16], harmonicShifts = new int[16],
                latStarts = new int[16], latencyMasks = new int[16], peakCoeffs = new int[16],
                periods = new int[16], phaseShifts = new int[16], phaseSteps = new int[16],
                phasesAlt = new int[16], pulseTable = new int[16], pwFilters = new int[16],
                pwPrfs = new int[16], pwSteerAngles = new int[16], rateSteps = new int[16],
                rateTable = new int[16], selectTxTable = new int[16], steerTable = new int[16],
                strengths = new int[16], sweepOffsets = new int[16], txPhaseTable = new int[16],
                txPulseTable = new int[16];
    }

    /** The wide geometry of B and BM: their frames have lineSamples lines. */
    public static class SampleParams {
        public int lineSamples, blockWidth, blockHeight, gateWidth, gateHeight;
    }

    /** The sample block under the name most devices give it, with their other buffer sizes. */
    public static class BufferParams extends SampleParams {
        // The other parameters the devices write, each under its device's name; nothing here reads them.
        public int blockSize, bufferHeight, bufferStep, capacity, chunk, colorLineCount, colorLines, colorOffset,
                colorSampleCount, colorStep, columns, depth, dopplerLineCount, dopplerLines, dopplerOffset,
                dopplerSampleCount, dopplerStep, fullWidth, half, halfDepth, halfSize, halfWidth, height, history,
                imageOffset, imageWidth, limit, margin, margin2, maxSize, minSize, outputSize, overlap, pad, padding,
                pageSize, partialOffset, partialWidth, pitch, pixelStep, pool, quarterDepth, quarterSize, rawHeight,
                sizeB, sizeC, step, stepA, stepB, stride, tail;
        public int bModeOffsetLines, cfmBeamPerLine, chunkSize, colorBlockSize, colorSamples, colorWidth,
                gates, groupStep, guard, headSize, historyChunk, historySize, ipmBeamPerLine, ipmOffsetLines,
                lineStep, lineWidth, maxHeight, maxWidth, padAlt, padSize, powerLines, powerSamples, pwGates,
                pwSamples, samples, secondary, stepSize, stepX, tailSize, tertiary, width;
    }

    public BaseParams baseParams;
    public boolean hasBaseParams;
    public AdaptiveParams adaptiveParams;
    public boolean hasAdaptiveParams;
    public TimingParams timingParams;
    public boolean hasTimingParams;
    public SampleParams sampleParams;
    public boolean hasSampleParams;

    /**
     * The preset's chain: mode (the frame geometry of each mode below it), zoom, gain, grey map and
     * M line, the colour and PW nodes of the Doppler block, and the imaging nodes (dynamic range,
     * harmonic, focus, compound, VGAIN, enhancement). The probe reports zoom and gain, so their B
     * values are in use; the mode is the app's.
     */
    public ScanPreset build(String name) {
        SettingGroup chain = new SettingGroup();
        if (hasBaseParams) {
            BaseParams base = baseParams;
            // The zoom levels are the depths the device sets, from the first (four or eight).
            int levels = 0;
            while (levels < base.depthLimits.length && base.depthLimits[levels] > 0) {
                levels++;
            }
            float[] depths = Arrays.copyOf(base.depthLimits, levels);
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
            // The probe's access-point setting, which ProbeCommandBuilder sends when it changes.
            chain.add(new Properties.ApProperty(false, 0));
            if (hasTimingParams) {
                addDoppler(chain, timingParams, base.lineSamples, base.lineCount, base.depthLimits[0]);
            }
        }
        if (hasAdaptiveParams) {
            AdaptiveParams a = adaptiveParams;
            chain.add(new ImagingSettings.DynamicRangeSetting(30, 90, true, true, 60));
            chain.add(new ImagingSettings.HarmonicSetting(a.gain, a.decay, true, true, false));
            chain.add(new ImagingSettings.FocusSetting(rows(a.thresholds, 4, a.count), 4, a.count, true, true, 0));
            chain.add(new ImagingSettings.CompoundSetting(Arrays.copyOf(a.offsets, a.rounds), true, true, false));
            int[] vgain = new int[8];
            Arrays.fill(vgain, 128);
            chain.add(new ImagingSettings.GainSetting(128, 0, 255, 1, true, true, vgain));
            chain.add(new ImagingSettings.ImageEnhanceSetting(0, 3, true, true, 0));
        }
        return new ScanPreset(name, chain);
    }

    /** Most lines a colour box spans: its rows of 256 half samples fill the frame's 32 extra lines. */
    public static final int BOX_LINES = 64;

    /**
     * The colour, power and PW nodes of the Doppler block, for frames of the given lines and
     * samples whose full depth is depth mm. The colour box starts in the middle (lines and depth),
     * the PW gate on the middle line, its start one of every 8th sample.
     */
    public static void addDoppler(SettingGroup chain, TimingParams t, int lines, int samples, float depth) {
        chain.add(new PulseWaveParams.ColorF0Samples(t.scale));
        chain.add(new PulseWaveParams.ColorPowerGain(0, 100, true, true, 50));
        chain.add(new PulseWaveParams.ColorPowerFocus(rows(t.delays, t.phaseCount), 0, t.phaseCount - 1, true, true, t.phaseCount / 2));
        chain.add(new PulseWaveParams.ColorPowerPrf(Arrays.copyOf(t.pulseFreqs, t.passes), 0, t.passes - 1, true, true, t.passes / 2));
        chain.add(new PulseWaveParams.ColorPowerWf(0, 3, true, true, 1));
        float[] steers = new float[t.shift];
        for (int i = 0; i < steers.length; i++) {
            steers[i] = t.phaseOffsets[i];
        }
        // Depth (x) in samples, lines (y): top, bottom, first and last line.
        chain.add(new PulseWaveParams.ColorPowerQuadrangle(steers, 0, t.shift - 1, 0, lines - 1, 0, samples - 1,
                t.depth, BOX_LINES - 1, t.stride, samples + 2, true, true, 0,
                t.sampleWindow - t.stride, t.sampleWindow + t.stride, lines / 2 - t.burst, lines / 2 + t.burst - 1));

        chain.add(new PulseWaveParams.F0Samples(t.ratio));
        int[] prfs = Arrays.copyOf(t.bands, t.groups);
        chain.add(new PulseWaveParams.Prf(prfs, 0, t.groups - 1, prfs, prfs, true, true, t.groups / 2));
        chain.add(new PulseWaveParams.Focus(rows(t.timing, t.repeats), 0, t.repeats - 1, true, true, t.repeats / 2));
        chain.add(new PulseWaveParams.Steer(Arrays.copyOf(t.offsets, t.levelCount), 0, t.levelCount - 1, true, true, 0));
        chain.add(new PulseWaveParams.Gain(0, 100, true, true, 50));
        chain.add(new PulseWaveParams.DynamicRange(30, 90, true, true, 60));
        // Gate starts every 8 samples, sent in half samples, and their depths in mm.
        int[] starts = new int[samples / 8];
        float[] depths = new float[starts.length];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = i * 4;
            depths[i] = i * 8 * depth / samples;
        }
        chain.add(new PulseWaveParams.Volume(starts, depths, 0, starts.length - 1, t.bins / 2, t.bins * 4, 0, samples,
                true, true, depth / samples, starts.length / 2, t.bins * 2, lines / 2));
        chain.add(new PulseWaveParams.Angle(0));
        chain.add(new PulseWaveParams.SingleTask());
    }

    /** The first n rows of a table, each cut to columns entries. */
    public static float[][] rows(float[][] table, int n, int columns) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = Arrays.copyOf(table[i], columns);
        }
        return rows;
    }

    /** n one-entry rows of a list of values. */
    public static float[][] rows(float[] values, int n) {
        float[][] rows = new float[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = new float[]{values[i]};
        }
        return rows;
    }

    /**
     * Puts a timing block's Doppler values, each under its device's own name, in the slots
     * addDoppler reads (see TimingParams), in their order: colour focus depths, the box (half
     * width in lines, middle, least width and half height in samples), PRFs, centre frequency and
     * steer angles, then the PW focus depths, PRFs, gate length, centre frequency and steer angles.
     * A device calls it once its block is written. Every value is read before a slot is set, so a
     * device name that is another slot's name still gives its own value. The lists become the
     * slots' storage (one of the other element type is copied); counts and sizes may be int or
     * float, the lists int[] or float[].
     */
    public static void joinDoppler(TimingParams t, float phaseCount, Object delays, float burst, float sampleWindow,
            float depth, float stride, float passes, Object pulseFreqs, float scale, float shift, Object phaseOffsets,
            float repeats, Object timing, float groups, Object bands, float bins, float ratio, float levelCount,
            Object offsets) {
        t.phaseCount = (int) phaseCount;
        t.delays = floats(delays);
        t.burst = (int) burst;
        t.sampleWindow = (int) sampleWindow;
        t.depth = (int) depth;
        t.stride = (int) stride;
        t.passes = (int) passes;
        t.pulseFreqs = ints(pulseFreqs);
        t.scale = scale;
        t.shift = (int) shift;
        t.phaseOffsets = ints(phaseOffsets);
        t.repeats = (int) repeats;
        t.timing = floats(timing);
        t.groups = (int) groups;
        t.bands = ints(bands);
        t.bins = (int) bins;
        t.ratio = ratio;
        t.levelCount = (int) levelCount;
        t.offsets = ints(offsets);
    }

    /** A float[] as it is, an int[] as floats. */
    static float[] floats(Object list) {
        if (list instanceof float[]) {
            return (float[]) list;
        }
        int[] values = (int[]) list;
        float[] floats = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            floats[i] = values[i];
        }
        return floats;
    }

    /** An int[] as it is, a float[] as ints. */
    static int[] ints(Object list) {
        if (list instanceof int[]) {
            return (int[]) list;
        }
        float[] values = (float[]) list;
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ints[i] = (int) values[i];
        }
        return ints;
    }
}
