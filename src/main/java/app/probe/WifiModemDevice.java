/*
 * Describes one wifi probe device and builds the configuration trees it uses. The constructor
 * derives display fields from the device name and creates a single probe through createProbe.
 * createProbe calls buildConfig to assemble a ScanPreset with its pipeline parameters, mode table
 * and image processor. The constructor then stores the setting group from buildPipeline.
 * createSession wraps a fresh buildPipeline result in a SessionFactory for a ProbeSession with a
 * fixed gain curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class WifiModemDevice extends ProbeBase {

    /**
     * The name must contain a space followed by at least two more characters, or the substring
     * throws. For "X Q-77": index 1, variant 'Q', displayName "WHP77". With no space, index is -1, so
     * the variant is the first character.
     */
    public WifiModemDevice(String name) {
            // displayName and variant are derived from the text after the first space of the device name
            int index = name.indexOf(" ");
            displayName = ("WHP" + name.substring(index + 3)).toUpperCase();
            model = "SH-2S";
            variant = name.charAt(index + 1);
            this.name = name;
            // The probe key joins the wifi probe type, this device's type name and the default
            // transport mode with dots; createProbe appends the DEFAULT preset name before
            // buildConfig sees it.
            Probe insideProbe = createProbe(ProbeType.PROBE_WIFI.toString() + "." + getTypeName() + "." +  TransportConfig.TransportMode.TRANS_DEFAULT.toString());
            probes = new ArrayList<>();
            probes.add(insideProbe);
            // probes and name must be set before this call, because buildPipeline reads
            // probes.get(0) and name.
            settings = buildPipeline();
    }

    /**
     * Builds three nodes: a module config for the BM23 wifi module at the address resolved from
     * name, a live property, and a transducer property over probes. The transducer's
     * TransportConfig is bound to the first probe's settings in the default transport mode, so
     * probes must hold at least one probe.
     */
    @Override
    public SettingGroup buildPipeline() {
        ResultNode transducerProperty = new Properties.TransducerProperty(false, false, probes, 0);
            TransportConfig conf = new TransportConfig();
            transducerProperty.addChild(conf);
            conf.bind(probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());

        Properties.LiveProperty liveProperty = new Properties.LiveProperty(true, true, false);

        return SettingGroup.of(
                new ChannelConfig.ModuleConfig(true, false, DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(name)),
                liveProperty,
                transducerProperty);
    }

    /**
     * Wires a ProbeSession. Its store is a SessionFactory, its channel is a session config whose
     * gain curve is OffsetSource, and its state points back to this device.
     */
    @Override
    public DefaultSensor createSession(Source source) {
        ProbeSession session = new ProbeSession(source);
        // buildPipeline runs again here, so the factory's modules come from a new group, separate
        // from the one the constructor stored in settings.
        SessionFactory factory = SessionFactory.create(buildPipeline());
        session.setStore(factory);
        SessionConfig session1 = BuilderFactoryB.create();
        OffsetSource offsetSource = new OffsetSource();
        session1.gainCurve = offsetSource;
        session.setChannel(session1);
        session.state = this;
        return session;
    }

    // fixed gain offsets for two specific mode codes
    public static class OffsetSource implements GainCurve {
        /**
         * The mode argument is ignored and only modeBits picks the result: 144 gives 7, 160 gives
         * -7 and any other value gives 0, the same offsets as adaptive.offsets[1] and [2].
         */
        @Override
        public float gainAt(int mode, int modeBits) {
            if (modeBits == 144) {
                return 7.0f;
            }
            if (modeBits == 160) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    @Override
    public Source createTransport() {
        return new DefaultContext();
    }
    /**
     * Builds one probe for key. Its preset comes from buildConfig, and that preset's chain is
     * bound to a ChannelFilter in default mode under a built-in property holding only that preset.
     * The probe carries the key, that one-node group and the preset.
     */
    public Probe createProbe(String key){
        ScanPreset preset = buildConfig(key + "." + ScanPreset.Preset.DEFAULT.toString());
        SettingGroup tchart = preset.chain;
        List<ScanPreset> insotpresets = new ArrayList<ScanPreset>();
        insotpresets.add(preset);
        ResultNode transd = new Properties.BuildInPaProperty(false, false, insotpresets,false);
        ChannelFilter filter = new ChannelFilter();
        filter.bind(tchart, ChannelFilter.ApplierMode.DEFAULT.toString());
        transd.addChild(filter);
        SettingGroup settings = SettingGroup.of(transd);
        return new Probe(key, settings, preset);
    }

    public ScanPreset buildConfig(String key) {
        // The four frequencies are 40000000 divided by 1, 2, 3 and 4, the third truncated to
        // 13333333. They are read again at the end to derive colorSpeeds.
        PipelineConfig.BaseParams base = new PipelineConfig.BaseParams();
        base.rate = 100000.0f;
        base.angle = AngleUtils.toAngle(19.2f);
        base.enabled = true;
        base.frequency = 19.2f;
        base.lineSamples = 128;
        // lineCount feeds timing.halfSamples and every mode-table row, and both filters take it.
        // lineSamples feeds the BC, BP and BD rows and cFilter.
        base.lineCount = 512;
        base.frequencies[0] = 40000000.0f;
        base.frequencies[1] = 20000000.0f;
        base.frequencies[2] = 13333333.0f;
        base.frequencies[3] = 10000000.0f;
        base.tableSizes[0] = 502;
        base.tableSizes[1] = 502;
        base.tableSizes[2] = 502;
        base.tableSizes[3] = 502;
        base.depthLimits[0] = 10.0f;
        base.depthLimits[1] = 20.0f;
        base.depthLimits[2] = 30.0f;
        base.depthLimits[3] = 40.0f;
        base.maxRate = 80000000.0f;
        base.shifts[0] = 2;
        base.shifts[1] = 4;
        base.shifts[2] = 6;
        base.shifts[3] = 8;
        base.tables = new TableBuilder(5).build();

        PipelineConfig.AdaptiveParams adaptive = new PipelineConfig.AdaptiveParams();
        adaptive.minLevel = 0;
        adaptive.maxLevel = 1;
        // The low and high thresholds repeat the same four values, which timing.thresholds and
        // timing.weights also use.
        adaptive.lowThresholds[0][0] = 3.0f;
        adaptive.lowThresholds[1][0] = 6.0f;
        adaptive.lowThresholds[2][0] = 12.0f;
        adaptive.lowThresholds[3][0] = 20.0f;
        adaptive.minStep = 1;
        adaptive.highThresholds[0][0] = 3.0f;
        adaptive.highThresholds[1][0] = 6.0f;
        adaptive.highThresholds[2][0] = 12.0f;
        adaptive.highThresholds[3][0] = 20.0f;
        adaptive.upperLimit = 16.0f;
        adaptive.lowerLimit = 20.0f;
        adaptive.smoothLevels = 3;
        adaptive.offsets[0] = 0;
        adaptive.offsets[1] = 7;
        adaptive.offsets[2] = -7;

        PipelineConfig.TimingParams timing = new PipelineConfig.TimingParams();
        timing.startDepth = 0;
        timing.endDepth = 4;
        timing.thresholds[0] = 3.0f;
        timing.thresholds[1] = 6.0f;
        timing.thresholds[2] = 12.0f;
        timing.thresholds[3] = 20.0f;
        timing.decimation = 10;
        timing.window = 16;
        // Derived from base.lineCount, so it must follow the base block; with 512 lines it is 256,
        // the same figure as buffer.lineSamples.
        timing.halfSamples = base.lineCount / 2;
        timing.block = 16;
        timing.maxSize = 64;
        timing.stride = 4;
        timing.frequencies[0] = 1000;
        timing.frequencies[1] = 1600;
        timing.frequencies[2] = 2500;
        timing.frequencies[3] = 4000;
        timing.scale = 10.0f;
        timing.blockSize = 16;
        timing.order = 5;
        // offsets and shifts hold the same five values, 0, 7, 12, -7 and -12.
        timing.offsets[0] = 0;
        timing.offsets[1] = 7;
        timing.offsets[2] = 12;
        timing.offsets[3] = -7;
        timing.offsets[4] = -12;
        timing.passes = 4;
        timing.weights[0] = 3.0f;
        timing.weights[1] = 6.0f;
        timing.weights[2] = 12.0f;
        timing.weights[3] = 20.0f;
        timing.stepCount = 8;
        timing.bands[0] = 1250;
        timing.bands[1] = 2000;
        timing.bands[2] = 3200;
        timing.bands[3] = 4000;
        timing.bands[4] = 2500;
        timing.bands[5] = 4000;
        timing.bands[6] = 6400;
        timing.bands[7] = 8000;
        timing.rate = 8;
        timing.gain = 10.0f;
        timing.repeat = 5;
        timing.shifts[0] = 0;
        timing.shifts[1] = 7;
        timing.shifts[2] = 12;
        timing.shifts[3] = -7;
        timing.shifts[4] = -12;
        timing.count = 3;
        timing.masks[0] = 255;
        timing.masks[1] = 128;
        timing.masks[2] = 64;
        timing.enabled = true;
        timing.active = true;

        PipelineConfig.BufferParams buffer = new PipelineConfig.BufferParams();
        buffer.lineSamples = 256;
        buffer.capacity = 128;
        buffer.chunk = 32;
        buffer.limit = 128;
        buffer.pageSize = 32;

        PipelineConfig pipe = new PipelineConfig();
        pipe.baseParams = base;
        // Each params object is paired with its has flag set to true, and all four are in place
        // before build is called.
        pipe.hasBaseParams = true;
        pipe.adaptiveParams = adaptive;
        pipe.hasAdaptiveParams = true;
        // The Doppler values under the slot names PipelineConfig.build reads.
        PipelineConfig.joinDoppler(timing, timing.endDepth, timing.thresholds, timing.window,
                timing.halfSamples, timing.block, timing.maxSize, timing.stride, timing.frequencies,
                timing.scale, timing.order, timing.offsets, timing.passes, timing.weights, timing.stepCount,
                timing.bands, timing.rate, timing.gain, timing.repeat, timing.shifts);
        pipe.timingParams = timing;
        pipe.hasTimingParams = true;
        pipe.sampleParams = buffer;
        pipe.hasSampleParams = true;

        ScanPreset instanceOfPreset = pipe.build(key);
        // Compound is enabled only when the COMPOUND entry exists and has a next node; that next
        // node is cast to CompoundSetting, and the cast throws if it is another type.
        ResultNode node = instanceOfPreset.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        if (node != null && node.getNext() != null) {
            ImagingSettings.CompoundSetting cs = (ImagingSettings.CompoundSetting) node.getNext();
            cs.setEnabled2(true);
        }

        ImageFrameProcessor proc = new ImageFrameProcessor();
        ModeTable builder = new ModeTable();
        // B and BM use 256 lines, the same figure as buffer.lineSamples. The other modes use base.lineSamples,
        // which is 128.
        builder.put(DeviceBase.ImageMode.MODE_B.toString(), base.lineCount, 256, 0);
        builder.put(DeviceBase.ImageMode.MODE_BM.toString(), base.lineCount, 256, 0);
        // BC, BP and BD pass 0x20 as the last argument, where B and BM pass 0.
        builder.put(DeviceBase.ImageMode.MODE_BC.toString(), base.lineCount, base.lineSamples, 0x20);
        builder.put(DeviceBase.ImageMode.MODE_BP.toString(), base.lineCount, base.lineSamples, 0x20);
        builder.put(DeviceBase.ImageMode.MODE_BD.toString(), base.lineCount, base.lineSamples, 0x20);
        proc.mapBuilder = builder;

        ColorFlowFilter fc = new ColorFlowFilter();
        fc.mode = 2;
        fc.averageWeight = 2;
        fc.setThreshold(
                false, -1);
        fc.bypassFilter = false;

        // The same fc instance is handed to both ScanStageFactory.forOptions and
        // ResponseProcessor.of.
        proc.sessionInfo = ScanStageFactory.forOptions(fc);
        proc.layoutCache = ResponseProcessor.of(fc);
        proc.rendererState = new SectorCodec();
        proc.outputSink = new ParamPacketBuilder();
        proc.imageScaler = new Counter(1);

        Aggregator steeringFilters = new Aggregator();
        // per-clock speed factors for the steering filters
        float[] colorSpeeds = new float[4];
        for (int i = 0; i < 4; i++) {
            // The computation runs in double and is then narrowed to float. Worked: 770000 /
            // 40000000 gives 0.01925 for slot 0, and 770000 / 10000000 gives 0.077 for slot 3.
            colorSpeeds[i] = (float) (77e4 / base.frequencies[i]);
        }
        MultiChannelFilter cFilter = new MultiChannelFilter(base.lineSamples, base.lineCount, base.rate, base.angle, 7.0f, colorSpeeds, 0.4f);

        // This filter takes buffer.lineSamples (256) as its first argument, where cFilter takes beams
        // (128). It is registered only for B and BM, while cFilter is added without a mode.
        MultiChannelFilter bFilter = new MultiChannelFilter(buffer.lineSamples, base.lineCount, base.rate, base.angle, 7.0f, colorSpeeds, 0.4f);
        // cFilter is set as the default entry, while the single bFilter instance is registered
        // twice, once under B and once under BM.
        steeringFilters.setDefault(cFilter);
        steeringFilters.put(bFilter, DeviceBase.ImageMode.MODE_B.toString());
        steeringFilters.put(bFilter, DeviceBase.ImageMode.MODE_BM.toString());
        proc.compoundSteer = steeringFilters;

        // The processor is attached after the compound setting has been adjusted, and the same
        // preset goes back to createProbe.
        instanceOfPreset.pipeline = proc;
        return instanceOfPreset;
    }
}
