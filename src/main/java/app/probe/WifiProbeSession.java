/*
 * Describes one wireless probe. The constructor derives names from the serial string, gives the
 * two config objects a slope classifier and a gain offset table, then builds the probe list and
 * the setting group. buildProbe gets its ScanPreset from buildProbeSession, which fills
 * acquisition, gain, timing and buffer blocks with fixed values and adds a raw-data processor. The
 * preset is then wrapped in a BuildInPa property. createSession gives a dispatcher a store built
 * from a fresh pipeline and the shared sensorConfig, and createTransport returns a new
 * SocketClient2.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

/**
 * Session for one wireless probe. The constructor fills probes before settings because
 * buildPipeline reads probes.get(0).
 */
public class WifiProbeSession
        extends ProbeBase
{

    /**
     * The constructor sets its sink to a SlopeClassifier, and every preset built here uses this
     * same object as its frameFilter.
     */
    public CommandBuilder radioConfig = new CommandBuilder();
    /**
     * The constructor gives it a StepOffsetTable, and every dispatcher from createSession receives
     * this same object.
     */
    public ResultListener sensorConfig = new ResultListener();

    /**
     * Returns +7 for index 0 when the low four bits of flags are 1, -7 when they are 2, and 0
     * otherwise; e.g. flags 0x21 masks to 1 and yields 7.0.
     */
    public static class StepOffsetTable implements GainCurve
    {
        @Override
        public float gainAt(int index, int flags)
        {
            flags &= 0x0F;
            if (index == 0)
            {
                if (flags == 1) return 7.0f;
                if (flags == 2) return -7.0f;
            }
            return 0.0f;
        }
    }

    // Maps a slope of about +-7 or +-12 to a mode index, anything else to 0
    public static class SlopeClassifier implements ModeMapper
    {
        @Override
        public int map(float slope, int mode)
        {
            // Checks run in the order 7, 12, -7, -12 with an inclusive 0.1 tolerance, giving 1 to
            // 4; e.g. 6.95 gives 1 and 7.2 gives 0.
            if (Math.abs(slope - 7.0f) <= 0.1) return 1;
            if (Math.abs(slope - 12.0f) <= 0.1) return 2;
            if (Math.abs(slope + 7.0f) <= 0.1) return 3;
            if (Math.abs(slope + 12.0f) <= 0.1) return 4;
            return 0;
        }
    }

    /**
     * sn must contain a space with at least two characters after it, e.g. "X R-123" gives variant
     * 'R' and displayName "UXL123". With no space, idx is -1 and both reads start near the front.
     */
    public WifiProbeSession(String sn)
    {
        // The character at idx + 2 is skipped; with no space, "ABCD" gives variant 'A' and
        // displayName "UXLCD".
        int idx = sn.indexOf(" ");
        this.model = "UX-2L";
        this.displayName = ("UXL" + sn.substring(idx + 3)).toUpperCase();
        this.variant = sn.charAt(idx + 1);
        this.name = sn;
        this.radioConfig.sink = new SlopeClassifier();
        this.sensorConfig.gainCurve = new StepOffsetTable();
        this.probes = buildProbes();
        this.settings = buildPipeline();
    }


    /**
     * Builds a fresh setting group from the probes field and returns the registry lookup for it;
     * each call constructs new presets along the way.
     */
    @Override
    public ModuleLookup getInfo()
    {
        buildProbes();
        SettingGroup container = buildPipeline();
        return PrinterRegistry.create(container);
    }


    /**
     * Single channel 0 bound to the first probe's source; an empty probes makes get(0) throw.
     */
    @Override
    public SettingGroup buildPipeline()
    {
        // Channel 0 is the only channel; the unit holds the whole probes list plus a ChildLink
        // bound under the TRANS_A name.
        List<Integer> channels = new ArrayList<>();
        channels.add(0);
        ImageUnitParam unit = new ImageUnitParam(true, false, probes, channels);
        ChildLink chain = new ChildLink();
        unit.addChild(chain);
        chain.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_A.toString());
        Properties.LiveProperty params = new Properties.LiveProperty(true, true, false);
        // The address comes from ProbeBase.resolveAddress applied to the full serial string.
        ChannelConfig.ModuleConfig module = new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.resolveAddress(this.name));
        ProbeSerialResult serialReader = ProbeSerialResult.create(true, false);
        return SettingGroup.of(module, params, unit, serialReader);
    }


    @Override
    public DefaultSensor createSession(Source address)
    {
        // Each call builds a new pipeline and store, and the dispatcher keeps this session in its
        // state field.
        ImageDispatcher dispatcher = new ImageDispatcher(address);
        dispatcher.setStore(SessionFactory.create(buildPipeline()));
        dispatcher.setChannel(sensorConfig);
        dispatcher.state = this;
        return dispatcher;
    }
    public List<Probe> buildProbes()
    {
        // Joins the wifi probe type, the type name and TRANS_A with dots; buildProbe appends the
        // DEFAULT preset name. The list always holds one probe.
        String mode = ProbeBase.ProbeType.PROBE_WIFI + "." + getTypeName() + "." + TransportConfig.TransportMode.TRANS_A.toString();
        List<Probe> result = new ArrayList<Probe>();
        Probe probe = buildProbe(mode);
        result.add(probe);
        return result;
    }

    @Override
    public Source createTransport()
    {
        return new SocketClient2();
    }


    /**
     * Fills four parameter blocks with fixed values, builds the preset under name, then attaches a
     * RawDataProcessor whose decode, response, post-processing and filter stages are chosen here.
     */
    public ScanPreset buildProbeSession(String name)
    {

        // routerId, 256, is the sample count used for base params and every buffer count;
        // streamCount scales depth limits and clock divisors; dataWindow / 32 gives the 16-value
        // windows below.
        int routerId = 256;
        int streamCount = 1;
        int dataWindow = 512;

        // ---- Acquisition parameters ----
        PipelineConfig.BaseParams channelProc = new PipelineConfig.BaseParams();
        channelProc.scale = 1e5f;
        channelProc.angle = AngleUtils.toAngle(51.2f);
        channelProc.active = true;
        channelProc.span = 51.2f;
        channelProc.lineSamples = routerId;
        channelProc.lineCount = 512;
        // clock rates: base clock divided by the divisors below
        channelProc.frequencies[0] = 2E07F;
        channelProc.frequencies[1] = 1.3333333E07F;
        channelProc.frequencies[2] = 1E07F;
        channelProc.frequencies[3] = 6.6666665E06F;
        channelProc.tableSizes[0] = 502;
        channelProc.tableSizes[1] = 502;
        channelProc.tableSizes[2] = 502;
        channelProc.tableSizes[3] = 502;
        // Scaled by streamCount, giving 20, 30, 40 and 60 here.
        channelProc.depthLimits[0] = 20f * streamCount;
        channelProc.depthLimits[1] = 30f * streamCount;
        channelProc.depthLimits[2] = 40f * streamCount;
        channelProc.depthLimits[3] = 60f * streamCount;
        channelProc.baseClock = 4e7f;
        // These divisors reproduce the literal frequencies only while streamCount is 1: 4e7 / 2 =
        // 2e7, / 3 ≈ 1.3333333e7, / 4 = 1e7, / 6 ≈ 6.6666665e6; the literals do not follow
        // streamCount.
        channelProc.clockDivisors[0] = 2 * streamCount;
        channelProc.clockDivisors[1] = 3 * streamCount;
        channelProc.clockDivisors[2] = 4 * streamCount;
        channelProc.clockDivisors[3] = 6 * streamCount;

        channelProc.tables = new TableBuilder(5).build();

        // ---- Gain tables ----
        PipelineConfig.AdaptiveParams gainSettings = new PipelineConfig.AdaptiveParams();
        gainSettings.type = 1;
        // Both gain tables fill four rows of two columns, matching the column counts of 2.
        gainSettings.firstColumns = 2;
        gainSettings.firstTable[0][0] = 10f;
        gainSettings.firstTable[0][1] = 20f;
        gainSettings.firstTable[1][0] = 10f;
        gainSettings.firstTable[1][1] = 30f;
        gainSettings.firstTable[2][0] = 15f;
        gainSettings.firstTable[2][1] = 40f;
        gainSettings.firstTable[3][0] = 15f;
        gainSettings.firstTable[3][1] = 70f;
        gainSettings.secondColumns = 2;
        gainSettings.secondTable[0][0] = 10f;
        gainSettings.secondTable[0][1] = 20f;
        gainSettings.secondTable[1][0] = 10f;
        gainSettings.secondTable[1][1] = 25f;
        gainSettings.secondTable[2][0] = 15f;
        gainSettings.secondTable[2][1] = 30f;
        gainSettings.secondTable[3][0] = 15f;
        gainSettings.secondTable[3][1] = 40f;
        gainSettings.step = 6.5f;
        gainSettings.factor = 8.0f;
        gainSettings.offsetCount = 3;
        gainSettings.offsets[0] = 0;
        gainSettings.offsets[1] = 7;
        gainSettings.offsets[2] = -7;

        // ---- Timing parameters ----
        PipelineConfig.TimingParams extSettings = new PipelineConfig.TimingParams();
        extSettings.type = 1;
        extSettings.levelCount = 4;
        extSettings.levels[0] = 10f;
        extSettings.levels[1] = 20f;
        extSettings.levels[2] = 30f;
        extSettings.levels[3] = 50f;
        extSettings.interval = 10;
        extSettings.windowSize = dataWindow / 32;  // 16 (0x10)
        extSettings.halfSamples = channelProc.lineCount / 2;  // 256 (0x100)
        extSettings.blockSize = dataWindow / 32;
        extSettings.sampleWindow = 64;
        extSettings.rateCount = 4;
        extSettings.rates[0] = 1250;
        extSettings.rates[1] = 2000;
        extSettings.rates[2] = 3200;
        extSettings.rates[3] = 4000;
        extSettings.scale = 5f;
        extSettings.scalerWindow = dataWindow / 32;
        // The nonzero slopes are the values SlopeClassifier maps: 7 to 1, 12 to 2, -7 to 3, -12 to
        // 4.
        extSettings.slopeCount = 5;
        extSettings.slopes[0] = 0;
        extSettings.slopes[1] = 7;
        extSettings.slopes[2] = 12;
        extSettings.slopes[3] = -7;
        extSettings.slopes[4] = -12;
        extSettings.autoAdjust = true;
        extSettings.autoExposure = true;
        // The second level, rate and slope lists repeat the first ones.
        extSettings.secondLevelCount = 4;
        extSettings.secondLevels[0] = 10f;
        extSettings.secondLevels[1] = 20f;
        extSettings.secondLevels[2] = 30f;
        extSettings.secondLevels[3] = 50f;
        extSettings.secondRateCount = 4;
        extSettings.secondRates[0] = 1250;
        extSettings.secondRates[1] = 2000;
        extSettings.secondRates[2] = 3200;
        extSettings.secondRates[3] = 4000;
        extSettings.confirmWindow = 8;
        extSettings.threshold = 8.0f;
        extSettings.secondSlopeCount = 5;
        extSettings.secondSlopes[0] = 0;
        extSettings.secondSlopes[1] = 7;
        extSettings.secondSlopes[2] = 12;
        extSettings.secondSlopes[3] = -7;
        extSettings.secondSlopes[4] = -12;
        extSettings.maskCount = 3;
        extSettings.masks[0] = 0xFF;
        extSettings.masks[1] = 0x80;
        extSettings.masks[2] = 0x40;

        // ---- Buffer sizes ----
        PipelineConfig.BufferParams scanBuffers = new PipelineConfig.BufferParams();
        scanBuffers.lineSamples = routerId;
        scanBuffers.colorLines = routerId;
        // Both steps are 256 / 8 = 32.
        scanBuffers.colorStep = routerId / 8;
        scanBuffers.dopplerLines = routerId;
        scanBuffers.dopplerStep = routerId / 8;

        // ---- Build the scan preset pipeline ----
        PipelineConfig pipelineProc = new PipelineConfig();
        pipelineProc.baseParams = channelProc;
        pipelineProc.hasBaseParams = true;
        pipelineProc.adaptiveParams = gainSettings;
        pipelineProc.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(extSettings, extSettings.levelCount, extSettings.levels,
                extSettings.windowSize, extSettings.halfSamples, extSettings.blockSize,
                extSettings.sampleWindow, extSettings.rateCount, extSettings.rates, extSettings.scale,
                extSettings.slopeCount, extSettings.slopes, extSettings.secondLevelCount,
                extSettings.secondLevels, extSettings.secondRateCount, extSettings.secondRates,
                extSettings.confirmWindow, extSettings.threshold, extSettings.secondSlopeCount,
                extSettings.secondSlopes);
        pipelineProc.timingParams = extSettings;
        pipelineProc.hasTimingParams = true;
        pipelineProc.sampleParams = scanBuffers;
        pipelineProc.hasSampleParams = true;

        ScanPreset preset = pipelineProc.build(name);

        // If a COMPOUND feature has a following node, that node is cast to CompoundSetting and
        // enabled; any other node type throws ClassCastException.
        ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getNext() != null)
        {
            ((ImagingSettings.CompoundSetting) compound.getNext()).setEnabled2(true);
        }

        RawDataProcessor processor = new RawDataProcessor();

        // Every mode gets 512 lines and 256 samples; B and BM pass 0, the color and Doppler modes
        // 0x20.
        ModeTable semantic = new ModeTable();
        semantic.put(DeviceBase.ImageMode.MODE_B.toString(), channelProc.lineCount, scanBuffers.lineSamples, 0);
        semantic.put(DeviceBase.ImageMode.MODE_BM.toString(), channelProc.lineCount, scanBuffers.lineSamples, 0);
        semantic.put(DeviceBase.ImageMode.MODE_BC.toString(), channelProc.lineCount, scanBuffers.colorLines, 0x20);
        semantic.put(DeviceBase.ImageMode.MODE_BP.toString(), channelProc.lineCount, scanBuffers.colorLines, 0x20);
        semantic.put(DeviceBase.ImageMode.MODE_BD.toString(), channelProc.lineCount, scanBuffers.dopplerLines, 0x20);
        processor.systemInfo = semantic;

        ColorFlowFilter imagingProps = new ColorFlowFilter();
        // Decoder and response processor share one ColorFlowFilter instance.
        ScanStageFactory decoder = ScanStageFactory.forOptions(imagingProps);
        processor.decoder = decoder;

        ResponseProcessor responseProcessor= ResponseProcessor.of(imagingProps);
        processor.scanBuffer = responseProcessor;


        processor.postProcessor = new SectorCodec();
        // This is the session's radioConfig field, so every preset built by this session shares
        // one frame filter.
        processor.frameFilter = radioConfig;
        processor.imageEnhancer = new Counter(0);
        Aggregator multiModeChain = new Aggregator();
       {
            float[] chP = new float[4];
            for (int i = 0; i < 4; i++)
            {
                // 7.7e5 divided by each clock rate: 0.0385, 0.05775, 0.077 and 0.1155.
                chP[i] = (float) (7.7e5 / channelProc.frequencies[i]);
            }
            // chain1 and chain2 differ only in their first argument, channelProc.lineSamples
            // versus scanBuffers.lineSamples, both 256 here.
            MultiChannelFilter chain1 = new MultiChannelFilter(channelProc.lineSamples, channelProc.lineCount, channelProc.scale, channelProc.angle, 7.f, chP, 1.0f);

            MultiChannelFilter chain2 = new MultiChannelFilter(scanBuffers.lineSamples, channelProc.lineCount, channelProc.scale, channelProc.angle, 7.f, chP, 1.0f);

            // chain1 serves every mode not listed; B and BM use chain2.
            multiModeChain.setDefault(chain1);
            multiModeChain.put(chain2, DeviceBase.ImageMode.MODE_B.toString());
            multiModeChain.put(chain2, DeviceBase.ImageMode.MODE_BM.toString());

            processor.compoundFilter = multiModeChain;
        }



        preset.pipeline = processor;
        return preset;
    }


    /**
     * Names the preset as mode, a dot and the DEFAULT preset name. It wraps the preset in a
     * BuildInPa property with a ChannelFilter child bound to the preset's chain and returns a
     * Probe keyed by mode.
     */
    public Probe buildProbe(String mode)
    {
        String index = mode + "." + ScanPreset.Preset.DEFAULT.toString();
        ScanPreset.Preset.BUILD_IN_PA.toString();
        ScanPreset preset = buildProbeSession(index);
        SettingGroup casts = preset.chain;
        List<ScanPreset> manifestPresets = new ArrayList<>();
        manifestPresets.add(preset);
        Properties.BuildInPaProperty manifest = new Properties.BuildInPaProperty(true, false, manifestPresets, false);
        ChannelFilter applier = new ChannelFilter();
        applier.bind(casts, ChannelFilter.ApplierMode.DEFAULT.toString());
        manifest.addChild(applier);
        SettingGroup container = SettingGroup.of(manifest);
        return new Probe(mode, container, preset);
    }

}
