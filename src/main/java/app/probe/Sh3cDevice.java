/*
 * Describes the SH-3C probe device. The constructor parses the address and builds one probe
 * channel from a fixed scan preset. It then builds the device settings from that channel.
 * buildChannelConfig fills four parameter blocks with constant values, builds a preset from them
 * and attaches a frame processor that holds per-mode sizes, a colour-flow filter and steering
 * filters. createSession gives each session its own freshly built settings pipeline and a gain
 * curve.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;

public class Sh3cDevice extends ProbeBase {
    /**
     * Returns a fixed offset chosen by mode alone and ignores the first argument: mode 1 gives 7,
     * mode 3 gives -7, and every other mode gives 0.
     */
    public static class OffsetProvider implements GainCurve{
        @Override
        public float gainAt(int bu, int mode) {
            if (mode == 1) {
                return 7.0F;
            } else if (mode == 3) {
                return -7.0F;
            }
            return 0.0F;
        }
    }
    /**
     * Adds no behaviour of its own; every call is delegated to ByteFilterBase. It is installed as
     * the processor's output sink.
     */
    public static class PassThroughReader extends ByteFilterBase {
        @Override
        public byte[] filterBytes(ProbeSession proc, int it) {
            return super.filterBytes(proc, it);
        }
    }
    public Sh3cDevice(String address) {
        // Everything below is measured from the first space. If the address has no space, p1 is
        // -1, so variant becomes the first character and the display suffix starts at index 2.
        int p1 = address.indexOf(" ");
        // For example, "ab cdef" gives p1 = 2, so the suffix is substring(5) = "ef" and
        // displayName is "WHPEF".
        this.displayName = ("WHP" + address.substring(p1 + 3)).toUpperCase();
        this.model = "SH-3C";
        this.variant = address.charAt(p1 + 1);
        this.name = address;
        // This runs before this.probes exists, so nothing reached from buildChannelConfig may
        // read the channel list; createStream is called only after the list holds this probe.
        Probe ch = openSession(ProbeBase.ProbeType.PROBE_USB +
                "." + this.getTypeName() + "." + TransportConfig.TransportMode.TRANS_DEFAULT);
        this.probes = new ArrayList<>();
        this.probes.add(ch);
        this.settings = buildPipeline();
    }
    @Override
    public SettingGroup buildPipeline(){
        // Reads this.probes.get(0), so the list must be non-empty; calling this earlier in the
        // constructor would throw.
        ResultNode ch = new ObservableStates.ObservableNode(false, false, this.probes, 0);
        // The transport config is a child of the channel node and is bound to the first probe's
        // settings under the default transport mode.
        TransportConfig me = new TransportConfig();
        ch.addChild(me);
        me.bind(this.probes.get(0).settings, TransportConfig.TransportMode.TRANS_DEFAULT.toString());
        ObservableStates.FlagSetting flag = new ObservableStates.FlagSetting(true, true, false);
        // The module config carries the BM23 module name and the address resolved from this.name,
        // so name must already be set.
        ChannelConfig.ModuleConfig ch5 = new ChannelConfig.ModuleConfig(true, false,
                DeviceBase.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name));

        // The group holds the module config, the flag and the channel node, in that order.
        return SettingGroup.of(ch5, flag, ch);
    }
    @Override
    public DefaultSensor createSession(Source req){
        ProbeSession ss = new ProbeSession(req);
        // buildPipeline is called anew here, so each session gets its own settings nodes rather
        // than sharing this.settings.
        ss.setStore(SessionFactory.create(buildPipeline()));
        SessionConfig config = BuilderFactory.create();
        config.gainCurve = new OffsetProvider();
        ss.setChannel(config);
        // The session keeps a back-reference to this device.
        ss.state = this;
        return ss;
    }
    @Override
    public Source createTransport(){
        InputSource spec = new InputSource();
        spec.setTable(new ProfileTable());
        return spec;
    }
    public ScanPreset buildChannelConfig(String a){
        // These base values feed later steps: lineCount (512) sets the mode table heights and
        // halfSamples, and frequencies[] drives the steering adjustments below. Each of
        // frequencies, tableSizes, depthLimits and divisors fills slots 0 to 3.
        PipelineConfig.BaseParams set1 = new PipelineConfig.BaseParams();
        set1.sampleRate = 100_000;
        set1.angle = AngleUtils.toAngle(19.2F);
        set1.enabled = true;
        set1.frequency = 19.2F;
        set1.lineSamples = 192;
        set1.lineCount = 512;
        set1.frequencies[0] = 50_000_000;
        set1.frequencies[1] = 3.3333334E7F;
        set1.frequencies[2] = 2.0E7F;
        set1.frequencies[3] = 1.6666667E7F;
        set1.tableSizes[0] = 502;
        set1.tableSizes[1] = 502;
        set1.tableSizes[2] = 502;
        set1.tableSizes[3] = 502;
        set1.depthLimits[0] = 7.88F;
        set1.depthLimits[1] = 11.8F;
        set1.depthLimits[2] = 19.7F;
        set1.depthLimits[3] = 23.64F;
        set1.maxValue = 1.0E8F;
        set1.divisors[0] = 2;
        set1.divisors[1] = 3;
        set1.divisors[2] = 5;
        set1.divisors[3] = 6;
        set1.tables = new TableBuilder(5).build();

        // Only slot 0 of each of the four level rows is set, and both level tables hold the same
        // values.
        PipelineConfig.AdaptiveParams set3 = new PipelineConfig.AdaptiveParams();
        set3.startIndex = 0;
        set3.endIndex = 1;
        set3.levels[0][0] = 4;
        set3.levels[1][0] = 6;
        set3.levels[2][0] = 9;
        set3.levels[3][0] = 15;
        set3.levelStep = 1;
        set3.levelsAlt[0][0] = 4;
        set3.levelsAlt[1][0] = 6;
        set3.levelsAlt[2][0] = 9;
        set3.levelsAlt[3][0] = 15;
        set3.highLimit = 18;
        set3.lowLimit = 22;
        set3.count = 3;
        set3.shifts[0] = 0;
        set3.shifts[1] = 7;
        set3.shifts[2] = -7;

        PipelineConfig.TimingParams set2 = new PipelineConfig.TimingParams();
        set2.startDepth = 0;
        set2.depthStep = 4;
        set2.pulses[0] = 4;
        set2.pulses[1] = 6;
        set2.pulses[2] = 12;
        set2.pulses[3] = 18;
        set2.delay = 10;
        set2.window = 16;
        // This is derived from the base block: 512 / 2 = 256. Changing lineCount changes it too.
        set2.halfSamples = set1.lineCount / 2;
        set2.block = 16;
        set2.frameSize = 64;
        set2.sub = 4;
        set2.bands[0] = 1000;
        set2.bands[1] = 1600;
        set2.bands[2] = 2500;
        set2.bands[3] = 4000;
        set2.scale = 16.6F;
        set2.rowCount = 4;
        set2.scales[0] = 16.6F;
        set2.scales[1] = 14.2F;
        set2.scales[2] = 14.2F;
        set2.scales[3] = 14.2F;
        set2.ratio = 16;
        set2.taps = 5;
        set2.phases[0] = 0;
        set2.phases[1] = 7;
        set2.phases[2] = 12;
        set2.phases[3] = -7;
        set2.phases[4] = -12;
        set2.stages = 4;
        set2.weights[0] = 4;
        set2.weights[1] = 6;
        set2.weights[2] = 12;
        set2.weights[3] = 18;
        set2.width = 8;
        set2.bandsAlt[0] = 1600;
        set2.bandsAlt[1] = 2500;
        set2.bandsAlt[2] = 3200;
        set2.bandsAlt[3] = 4000;
        set2.bandsAlt[4] = 3200;
        set2.bandsAlt[5] = 5000;
        set2.bandsAlt[6] = 6400;
        set2.bandsAlt[7] = 8000;
        set2.widthAlt = 8;
        set2.scaleAlt = 16.6F;
        set2.countAlt = 4;
        set2.scalesAlt[0] = 16.6F;
        set2.scalesAlt[1] = 14.2F;
        set2.scalesAlt[2] = 14.2F;
        set2.scalesAlt[3] = 14.2F;
        set2.tapsAlt = 5;
        set2.phasesAlt[0] = 0;
        set2.phasesAlt[1] = 7;
        set2.phasesAlt[2] = 12;
        set2.phasesAlt[3] = -7;
        set2.phasesAlt[4] = -12;
        set2.cycles = 3;
        set2.masks[0] = 255;
        set2.masks[1] = 128;
        set2.masks[2] =  64;
        set2.flagA = true;
        set2.flagB = true;
        // Slot 0 uses lineSamples (384), which is twice the base lineSamples of 192. The other two
        // modes use 192 plus a pad of 32.
        PipelineConfig.BufferParams set4 = new PipelineConfig.BufferParams();
        set4.lineSamples = 384;
        set4.secondary = 192;
        set4.pad = 32;
        set4.tertiary = 192;
        set4.padAlt = 32;

        PipelineConfig builder = new PipelineConfig();
        builder.baseParams = set1;
        // Each params block is paired with its has-flag, so a block assigned without its flag set
        // to true would sit beside a false flag.
        builder.hasBaseParams = true;
        builder.adaptiveParams = set3;
        builder.hasAdaptiveParams = true;
        builder.timingParams = set2;
        builder.hasTimingParams = true;
        builder.sampleParams = set4;
        builder.hasSampleParams = true;
        // The preset is built under the key passed in; openSession passes the channel name plus
        // the default preset suffix.
        ScanPreset ch = builder.build(a);
        ResultNode node5 = ch.chain.settings.get(DeviceBase.ImageFeature.COMPOUND.toString());
        // The compound feature may be missing, or may have no next node, so the cast and enable
        // run only when both exist.
        if (null != node5 && null != node5.getNext()) {
            ((ImagingSettings.CompoundSetting) node5.getNext()).setEnabled2(true);
        }

        ImageFrameProcessor proc = new FrameProcessor2();
        ModeTable bindings = new ModeTable();
        // B and BM map to 512 lines × 384 samples with offset 0. BC and BP use the 192-sample
        // secondary size with 32, and BD uses the tertiary size with 32.
        bindings.put(DeviceBase.ImageMode.MODE_B.toString(), set1.lineCount, set4.lineSamples, 0);
        bindings.put(DeviceBase.ImageMode.MODE_BM.toString(), set1.lineCount, set4.lineSamples, 0);
        bindings.put(DeviceBase.ImageMode.MODE_BC.toString(), set1.lineCount, set4.secondary, 32);
        bindings.put(DeviceBase.ImageMode.MODE_BP.toString(), set1.lineCount, set4.secondary, 32);
        bindings.put(DeviceBase.ImageMode.MODE_BD.toString(), set1.lineCount, set4.tertiary, 32);
        proc.mapBuilder = bindings;

        ColorFlowFilter builder2 = new ColorFlowFilter();
        builder2.mode = 2;
        builder2.averageWeight = 2;
        // The threshold is set through the setter with false and -1 rather than through a field.
        builder2.setThreshold(false, -1);
        builder2.bypassFilter = false;
        proc.sessionInfo = ScanStageFactory.forOptions(builder2);
        proc.layoutCache = ResponseProcessor.of(builder2);
        proc.rendererState = new SectorCodec();
        proc.outputSink = new PassThroughReader();
        proc.imageScaler = new Counter(1);

        Aggregator steerCalc = new Aggregator();
        // There is one adjustment per frequency slot, computed as 770000 / frequency. For example,
        // 50,000,000 gives 0.0154 and 20,000,000 gives 0.0385.
        float[] adjustments = new float[4];
        float frequency;
        int index;
        for(index=0; index<4;index++){
            frequency = set1.frequencies[index];
            adjustments[index] = (float) (770_000.0 / frequency);
        }
        // shift1 uses the base line size of 192 samples, while shift2 uses the buffer line size of
        // 384. Both share the same angle, constants and adjustments.
        MultiChannelFilter shift1 = new MultiChannelFilter(set1.lineSamples, set1.lineCount, set1.sampleRate, set1.angle,
                7.0F, adjustments, 0.7F);
        MultiChannelFilter shift2 = new MultiChannelFilter(set4.lineSamples, set1.lineCount, set1.sampleRate, set1.angle,
                7.0F, adjustments, 0.7F);
        // Modes not registered below fall back to shift1. Only B and BM, whose mode table entries
        // use 384 samples, are mapped to shift2.
        steerCalc.setDefault(shift1);
        steerCalc.put(shift2, DeviceBase.ImageMode.MODE_B.toString()); //384
        steerCalc.put(shift2, DeviceBase.ImageMode.MODE_BM.toString()); //384
        proc.compoundSteer = steerCalc;

        // The preset is returned only after the processor has been attached, so callers receive a
        // complete pipeline.
        ch.pipeline = proc;

        return ch;
    }
    public Probe openSession(String for3){
        // The default preset name is appended to the channel name to form the preset key, while
        // the Probe itself is named with the plain channel name.
        String fix = "." + ScanPreset.Preset.DEFAULT;
        ScanPreset.Preset.BUILD_IN_PA.toString();
        // This is reached from the constructor before this.probes is assigned, and it needs only
        // the string argument.
        ScanPreset a = buildChannelConfig(for3+fix);
        SettingGroup group = a.chain;

        List<ScanPreset> list = new ArrayList<>();
        list.add(a);
        // The property wraps a one-element list holding the single preset built above.
        ResultNode node5 = new Properties.BuildInPaProperty(true, false, list, false);

        ChannelFilter tramp = new ChannelFilter();
        // The filter is bound to the preset's own settings chain in default mode and hung under
        // the property node. The probe's settings group then holds just that property.
        tramp.bind(group, ChannelFilter.ApplierMode.DEFAULT.toString());
        node5.addChild(tramp);

        SettingGroup node6 = SettingGroup.of(node5);
        return new Probe(for3, node6, a);
    }
}
