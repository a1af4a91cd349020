/*
 * Describes a Wi-Fi probe as setting nodes plus a scan preset whose frame pipeline includes its
 * own raw-frame splitter. The constructor derives display fields from the name, and createProbe
 * runs buildConfig to fill and join the parameter groups and attach a processor. The single
 * resulting Probe seeds probes before buildPipeline wraps it with transport, live and module
 * nodes. createSession pairs a fresh setting tree with a gain curve and a steer flag decoder,
 * while WifiFrameParser checks the block count of each raw buffer and splits it into image data
 * and a needle or suffix block.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imaging.Counter;

public class WifiProbe2 extends ProbeBase {
    public WifiProbe2(String name) {
        // The name needs a space followed by at least two more characters. For "X Y-42", displayName
        // becomes "WHP42" and variant 'Y'. With no space, the name starts at index 2 and variant
        // is index 0.
        int midLeft = name.indexOf(" ");
        this.displayName = "WHP".concat(name.substring(midLeft + 3)).toUpperCase();
        this.model = "SH-2P";
        this.variant = name.charAt(midLeft + 1);
        this.name = name;
        // The key joins the Wi-Fi probe type, getTypeName() and the default transport mode with
        // dots; createProbe adds the preset suffix after it.
        Probe mainProbe = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(mainProbe);
        // buildPipeline reads this.probes.get(0), so the main probe must be added first.
        this.settings = this.buildPipeline();
    }

    /**
     * Builds new nodes on each call: a transducer property over the shared probes list with a
     * transport config child, a live freeze property, and a module config whose address is
     * resolved from name.
     */
    @Override
    public SettingGroup buildPipeline() {
        // Node holding the probe list
        ResultNode streamNode = new Properties.TransducerProperty(
                false,
                false,
                this.probes,
                0
        );

        // Transport config chained after the probe node
        TransportConfig transportConfig = new TransportConfig();
        streamNode.addChild(transportConfig);
        // Only the first probe's settings are bound to the transport config.
        transportConfig.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty freeze = new Properties.LiveProperty(
                true,
                true,
                false
        );

        return SettingGroup.of(new ChannelConfig.ModuleConfig(true,
                        false,
                        DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(),
                        ProbeBase.resolveAddress(this.name)),
                freeze,
                streamNode
        );
    }

    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession session = new ProbeSession(source);
        // The session store receives its own freshly built settings, separate from this.settings.
        session.setStore(SessionFactory.create(this.buildPipeline()));

        // Config with gain curve and steer flag decoder
        SessionConfig config = BuilderFactoryB.create();

        // Both the gain curve and the steer flag decoder are new per session and travel together
        // in the channel config.
        config.gainCurve = new WifiGainCurve();
        config.metricSource = new ProbeDevice.SteerFlagDecoder();
        session.setChannel(config);
        session.state = this;
        return session;
    }

    @Override
    public Source createTransport() {
        // Returns a new DefaultContext with no further setup.
        DefaultContext source = new DefaultContext();
        return source;
    }

    /**
     * Builds one probe: the preset from buildConfig becomes the single entry of a preset node, a
     * ChannelFilter bound to the preset's chain is added under it, and the Probe carries the key,
     * that setting group and the preset.
     */
    public Probe createProbe(String probeKey) {
        ScanPreset preset = this.buildConfig(probeKey + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup chain = preset.chain;

        List<ScanPreset> presets = new ArrayList<>();
        presets.add(preset);
        ResultNode presetNode = new Properties.BuildInPaProperty(false, false, presets, false);

        ChannelFilter filter = new ChannelFilter();
        filter.bind(chain, ChannelFilter.ApplierMode.DEFAULT.toString());
        presetNode.addChild(filter);

        SettingGroup configCache = SettingGroup.of(presetNode);
        return new Probe(probeKey, configCache, preset);
    }

    /**
     * Fills four parameter groups, joins the Doppler values into timing, and builds the preset. It
     * then enables compound imaging if present and attaches a processor whose mode table is a
     * WifiFrameParser. Every call produces an equivalent new preset.
     */
    public ScanPreset buildConfig(String presetName) {
        // Base params
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.sampleRate = 100000.0F;
        base.txAngle = AngleUtils.toAngle(19.2F);
        base.extendedTable = true;
        base.txAngleDeg = 19.2F;
        base.lineSamples = 128;
        base.lineCount = 512;
        // Frequencies stay index-parallel with tableSizes, depthLimits and clockDividers. Each
        // equals sampleClock over its divider: 80e6 / 2 = 40e6, 80e6 / 6 = 13.333333e6, 80e6 / 8 =
        // 10e6.
        base.frequencies[0] = 40e6F; base.frequencies[1] = 20e6F; base.frequencies[2] = 13.333333e6F; base.frequencies[3] = 10e6F;
        base.tableSizes[0] = 502;          base.tableSizes[1] = 502;          base.tableSizes[2] = 502;          base.tableSizes[3] = 502;
        base.depthLimits[0] = 10.0F; base.depthLimits[1] = 20.0F; base.depthLimits[2] = 30.0F; base.depthLimits[3] = 40.0F;
        base.sampleClock = 80e6F;
        base.clockDividers[0] = 2; base.clockDividers[1] = 4; base.clockDividers[2] = 6; base.clockDividers[3] = 8;
        base.tables = new TableBuilder(5).build();

        // Adaptive params
        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.modeIndex = 0;
        // With firstDepthCount 1, only column 0 of each of the four rows is filled; secondDepths
        // uses the same four values.
        adaptive.firstDepthCount = 1;
        adaptive.firstDepths[0][0] = 3.0F;  adaptive.firstDepths[1][0] = 6.0F;
        adaptive.firstDepths[2][0] = 12.0F; adaptive.firstDepths[3][0] = 20.0F;
        adaptive.secondDepthCount = 1;
        adaptive.secondDepths[0][0] = 3.0F;  adaptive.secondDepths[1][0] = 6.0F;
        adaptive.secondDepths[2][0] = 12.0F; adaptive.secondDepths[3][0] = 20.0F;
        adaptive.firstThreshold = 16.0F;
        adaptive.secondThreshold = 20.0F;
        adaptive.steerCount = 3;
        adaptive.steerAngles[0] = 0; adaptive.steerAngles[1] = 7; adaptive.steerAngles[2] = -7;

        // Timing params
        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.modeIndex = 0;
        timing.depthCount = 4;
        timing.depths[0] = 3.0F; timing.depths[1] = 6.0F; timing.depths[2] = 12.0F; timing.depths[3] = 20.0F;
        timing.frameCount = 10;
        timing.colorFrameCount = 16;
        timing.halfLineSize = base.lineCount / 2;
        timing.packetSize = 16;
        timing.colorLineCount = 64;
        // prfCount 4 matches the four values set on the next line.
        timing.prfCount = 4;
        timing.prfs[0] = 1000; timing.prfs[1] = 1600; timing.prfs[2] = 2500; timing.prfs[3] = 4000;
        timing.velocityLimit = 10.0F;
        timing.filterSize = 16;
        timing.steerCount = 5;
        timing.steerAngles[0] = 0; timing.steerAngles[1] = 7; timing.steerAngles[2] = 12; timing.steerAngles[3] = -7; timing.steerAngles[4] = -12;
        timing.colorDepthCount = 4;
        timing.colorDepths[0] = 3.0F; timing.colorDepths[1] = 6.0F; timing.colorDepths[2] = 12.0F; timing.colorDepths[3] = 20.0F;
        // colorPrfCount 8 spans both rows of four color PRF values.
        timing.colorPrfCount = 8;
        timing.colorPrfs[0] = 1250; timing.colorPrfs[1] = 2000; timing.colorPrfs[2] = 3200; timing.colorPrfs[3] = 4000;
        timing.colorPrfs[4] = 2500; timing.colorPrfs[5] = 4000; timing.colorPrfs[6] = 6400; timing.colorPrfs[7] = 8000;
        timing.powerPacketSize = 8;
        timing.powerVelocityLimit = 10.0F;
        timing.powerSteerCount = 5;
        timing.powerSteerAngles[0] = 0; timing.powerSteerAngles[1] = 7; timing.powerSteerAngles[2] = 12; timing.powerSteerAngles[3] = -7; timing.powerSteerAngles[4] = -12;
        timing.levelCount = 3;
        timing.levels[0] = 0xFF; timing.levels[1] = 0x80; timing.levels[2] = 0x40;
        timing.colorSteerEnabled = true;
        timing.powerSteerEnabled = true;

        // Buffer params
        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 0x100;
        buffer.colorLineCount = 0x80;
        buffer.colorSampleCount = 0x20;
        buffer.dopplerLineCount = 0x80;
        buffer.dopplerSampleCount = 0x20;

        // Build preset
        PipelineConfig instance = new PipelineConfig();
        instance.baseParams = base; instance.hasBaseParams = true;
        instance.adaptiveParams = adaptive; instance.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.depthCount, timing.depths, timing.colorFrameCount,
                timing.halfLineSize, timing.packetSize, timing.colorLineCount, timing.prfCount, timing.prfs,
                timing.velocityLimit, timing.steerCount, timing.steerAngles, timing.colorDepthCount,
                timing.colorDepths, timing.colorPrfCount, timing.colorPrfs, timing.powerPacketSize,
                timing.powerVelocityLimit, timing.powerSteerCount, timing.powerSteerAngles);
        instance.timingParams = timing; instance.hasTimingParams = true;
        instance.sampleParams = buffer; instance.hasSampleParams = true;
        // presetName is the probe key plus the default preset suffix added by createProbe.
        ScanPreset preset = instance.build(presetName);

        // Enable the compound setting, if the preset has one
        ResultNode compound = preset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // Skipped when there is no COMPOUND entry or it has no next node; otherwise the next node
        // must be a CompoundSetting or the cast throws ClassCastException.
        if (compound != null && compound.getNext() != null) {
            ImagingSettings.CompoundSetting compoundSetting = (ImagingSettings.CompoundSetting) compound.getNext();
            compoundSetting.setEnabled2(true);
        }

        // Frame processor
        ImageFrameProcessor processor = new ImageFrameProcessor();

        // The sizes put here match the block counts WifiFrameParser.parse expects: 256 image lines
        // for B and BM, and 128 lines plus 32 suffix blocks (160 in all) for the other modes.
        ModeTable table = new WifiFrameParser();
        table.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        table.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        table.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 32);
        table.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 32);
        table.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 32);
        processor.mapBuilder = table;

        ColorFlowFilter options = new ColorFlowFilter();
        options.mode = 2;
        options.averageWeight = 2;
        options.setThreshold(false, -1);
        options.bypassFilter = false;
        processor.sessionInfo = ScanStageFactory.forOptions(options);
        processor.layoutCache = ResponseProcessor.of(options);
        processor.rendererState = new SectorCodec();
        processor.outputSink = new ParamPacketBuilder();
        processor.imageScaler = new Counter(1);

        Aggregator aggregator = new Aggregator();
        // With lambdaFactor 770000, the four ratios are 0.01925, 0.0385, 0.05775 and 0.077 for 40,
        // 20, 13.33 and 10 MHz.
        float lambdaFactor = 0.77f * 1000000.0f;
        float[] frameRates = new float[4];
        for (int i = 0; i < frameRates.length; i++) {
            frameRates[i] = lambdaFactor / base.frequencies[i];
        }
        MultiChannelFilter baseFilter = new MultiChannelFilter(base.lineSamples, base.lineCount, base.sampleRate, base.txAngle, 7.0F, frameRates,0.4f);
        // Same as baseFilter except the line count, which is buffer.lineSamples = 0x100 = 256
        // instead of 128.
        MultiChannelFilter modeFilter = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.sampleRate, base.txAngle, 7.0F, frameRates,0.4f);
        // Modes without an entry fall back to baseFilter; B and BM share one modeFilter built with
        // 256 lines.
        aggregator.setDefault(baseFilter);
        aggregator.put(modeFilter, DeviceBase.ImageMode.MODE_B.toString());
        aggregator.put(modeFilter, DeviceBase.ImageMode.MODE_BM.toString());
        processor.compoundSteer = aggregator;
        preset.pipeline = processor;
        return preset;
    }

    /**
     * gainAt depends only on markerType; channelCount does not affect the result.
     */
    public static class WifiGainCurve implements GainCurve {
        @Override
        public float gainAt(int channelCount, int markerType) {
            // 0x90 => +7, 0xA0 => -7, else 0
            if (markerType == 0x90) return 7f;
            if (markerType == 0xA0) return -7f;
            return 0f;
        }
    }

    /**
     * Returns null whenever the 512-byte block count does not fit the display mode, so callers
     * must check for null before reading keys.
     */
    public static class WifiFrameParser extends ModeTable
    {
        // B/BM: 256 blocks of 512 bytes image data plus one needle block;
        // other modes: 128 blocks image data plus 32 suffix blocks
        @Override
        public Map<String, Object> parse(byte[] raw, String displayMode) {
            Map<String, Object> result = new HashMap<String, Object>();
            if (displayMode.equals(DeviceBase.ImageMode.MODE_B.toString()) || displayMode.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
                // Integer division drops a trailing partial block, so any length from 131584 to
                // 132095 bytes counts as 257 blocks and passes.
                int frameCount = raw.length / 512;
                if(frameCount != 257)
                    return null;
                // 131072 is 256 blocks of 512 bytes; the needle block is the 512 bytes right
                // after, starting at offset 131072.
                byte[] image_data = new byte[131072];
                byte[] extra_data = new byte[512];
                System.arraycopy(raw, 0, image_data, 0, 131072);
                System.arraycopy(raw, 131072, extra_data, 0, 512);
                // b_data sits at the top level, while the needle block is nested one level down
                // under miscs as needle_data.
                result.put("b_data", image_data);
                Map<String, Object> misc = new HashMap<String, Object>();
                misc.put("needle_data", extra_data);
                result.put("miscs", misc);
            } else {
                int frameCount = raw.length / 512;
                // 160 or 161 blocks are accepted (81920 to 82943 bytes); only the first 160 blocks
                // are copied, so a 161st block is ignored.
                if(frameCount == 160 || frameCount == 161)
                {
                    byte[] b_data = new byte[65536];
                    byte[] suffix_data = new byte[16384];
                    // 65536 is 128 blocks of image data, and the 16384 suffix bytes are the 32
                    // blocks after them, ending at byte 81920.
                    System.arraycopy(raw, 0, b_data, 0, 65536);
                    System.arraycopy(raw, 65536, suffix_data, 0, 16384);
                    result.put("b_data", b_data);
                    result.put("suffix_data", suffix_data);
                } else {
                    return null;
                }
            }
            return result;
        }

        /**
         * Adds nothing; the result comes from ModeTable's own buildParams.
         */
        @Override
        public Map<String, Object> buildParams(String[] fields) {
            return super.buildParams(fields);
        }

        /**
         * Also delegates directly, so the required keys are those ModeTable defines.
         */
        @Override
        public String[] getRequiredKeys() {
            return super.getRequiredKeys();
        }
    }
}
