/*
 * Builds a two-sequence wireless probe. The constructor parses the serial string into display
 * fields, creates a forward sequence on the full scan configuration and a reverse sequence on the
 * lite one, and stores them as probes 0 and 1 before buildPipeline binds them under TRANS_A and
 * TRANS_B beneath an image-unit switch. Each scan configuration fills base, adaptive, timing and
 * buffer parameter blocks, builds a ScanPreset from them and attaches a CompoundRawProcessor frame
 * pipeline. createSession and createTransport then give a session on a freshly built settings
 * group and a socket source to the fixed device host.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

import app.imaging.Counter;
import app.probe.ChannelFilter.ApplierMode;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;
import app.probe.DeviceBase.WifiModule;
import app.probe.ImagingSettings.CompoundSetting;
import app.probe.ObservableStates.FlagSetting;
import app.probe.ChannelConfig.ModuleConfig;
import app.probe.TransportConfig.TransportMode;
import app.probe.PipelineConfig.AdaptiveParams;
import app.probe.PipelineConfig.BaseParams;
import app.probe.PipelineConfig.BufferParams;
import app.probe.PipelineConfig.TimingParams;
import app.probe.ScanPreset.Preset;
import app.probe.Properties.BuildInPaProperty;
import ultrasound.DeviceConnection;

public class ProbeSession2
        extends ProbeBase {

    public ProbeSession2(String sn) {
        // The serial is split at its first space: the variant is the character after it and the
        // display name is "UXC" plus everything from three past it, upper-cased. For "P1 a-7b" the
        // space is at 2, so the variant is 'a' and the name is "UXC7B". With no space indexOf
        // gives -1, so the variant is read at 0 and the name from 2; a serial too short for these
        // positions throws StringIndexOutOfBoundsException.
        int index = sn.indexOf(" ");
        this.displayName = "UXC" + sn.substring(index + 3);
        this.displayName = this.displayName.toUpperCase();
        this.model = "UX-2CS";
        this.variant = sn.charAt(index + 1);
        this.name = sn;

        ProbeType type = ProbeType.PROBE_WIFI;
        // Tags join the probe type, this probe's type name and a transport mode with dots; the
        // forward sequence gets TRANS_A and the reverse TRANS_B, the same keys buildPipeline binds
        // them under.
        String forwardTag = type + "." + getTypeName() + "." + TransportMode.TRANS_A.toString();
        String reverseTag = type + "." + getTypeName() + "." + TransportMode.TRANS_B.toString();

        Probe defaultSequence = this.createForwardSequence(forwardTag);
        Probe activeSequence = this.createReverseSequence(reverseTag);

        // Order matters: buildPipeline reads probes 0 and 1, so this list must be filled before
        // settings is built.
        this.probes = new ArrayList<Probe>();
        this.probes.add(defaultSequence);
        this.probes.add(activeSequence);

        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // Unit settings [0, 1] give the image-unit switch both sequence indexes along with the
        // probe list.
        List<Integer> unitSettings = new ArrayList<Integer>();
        unitSettings.add(0);
        unitSettings.add(1);
        ResultNode generalSwitch = new ImageUnitParam(true, true, this.probes, unitSettings);

        // Each call builds a new switch and link but reuses the probes' own settings groups, so
        // the group from the constructor and those from createSession share them.
        ChildLink children = new ChildLink();
        generalSwitch.addChild(children);

        SettingGroup prevSeq = this.probes.get(0).settings;
        SettingGroup nowSeq = this.probes.get(1).settings;
        children.bind(prevSeq, TransportMode.TRANS_A.toString());
        children.bind(nowSeq, TransportMode.TRANS_B.toString());

        FlagSetting interlace = new FlagSetting(true, true, false);
        // The module config carries the Wi-Fi module name and the address ProbeBase.resolveAddress
        // derives from the serial string.
        ModuleConfig moduleItem = new ModuleConfig(
                true, false, WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.resolveAddress(this.name));
        return SettingGroup.of(moduleItem, interlace, generalSwitch, ProbeSerialResult.create(true, false));
    }


    public static class GainCurve implements app.probe.GainCurve {
        /**
         * Gain offset by receive mode only: 0x81 gives +7, 0x83 gives -7 and every other mode 0;
         * tx_mode is not read.
         */
        @Override
        public float gainAt(int tx_mode, int rx_mode) {
            if (rx_mode == 0x81) {
                return 7f;
            }
            if (rx_mode == 0x83) {
                return -7f;
            }
            return 0.0f;
        }
    }

    public Probe createForwardSequence(String idVal) {
        // The module id is the sequence tag followed by a dot and the DEFAULT preset name.
        String configId = idVal + "." + Preset.DEFAULT.toString();
        Preset.BUILD_IN_PA.toString();
        ScanPreset scanSetup = buildFullScanConfig(configId);
        SettingGroup settings = scanSetup.chain;
        List<ScanPreset> beams = new ArrayList<ScanPreset>();
        beams.add(scanSetup);
        // One-beam list holding the full scan setup, with the PA property's first flag true and
        // last flag false; the channel filter ties the setup's chain to the DEFAULT applier mode.
        ResultNode sequenceItem = new BuildInPaProperty(true, false, beams, false);

        ChannelFilter applier = new ChannelFilter();
        applier.bind(settings, ApplierMode.DEFAULT.toString());
        sequenceItem.addChild(applier);
        SettingGroup sequenceGroup = SettingGroup.of(sequenceItem);

        return new Probe(idVal, sequenceGroup, scanSetup);
    }

    public Probe createReverseSequence(String idVal) {
        // Concatenating the enum calls its toString, giving the same id form as the explicit call
        // in createForwardSequence.
        String normalConfigId = idVal + "." + Preset.DEFAULT;
        ScanPreset scanSetup = buildLiteScanConfig(normalConfigId);
        SettingGroup settings = scanSetup.chain;
        List<ScanPreset> beams = new ArrayList<ScanPreset>();
        beams.add(scanSetup);
        // Differs from the forward sequence only in the lite scan setup and a false first flag on
        // the PA property.
        ResultNode sequenceItem = new BuildInPaProperty(false, false, beams, false);

        ChannelFilter applier = new ChannelFilter();
        applier.bind(settings, ApplierMode.DEFAULT.toString());
        sequenceItem.addChild(applier);
        SettingGroup sequenceGroup = SettingGroup.of(sequenceItem);

        return new Probe(idVal, sequenceGroup, scanSetup);
    }


    @Override
    public DefaultSensor createSession(Source source) {
        // Each session gets its own store from a freshly built settings group and a
        // BuilderFactoryB channel config carrying this class's GainCurve; state points back at
        // this probe.
        ImageUnitProbe scanState = new ImageUnitProbe(source);
        SettingGroup settings = buildPipeline();
        SessionFactory configPool = SessionFactory.create(settings);
        scanState.setStore(configPool);
        SessionConfig config = new BuilderFactoryB();
        config.gainCurve = new GainCurve();
        scanState.setChannel(config);
        scanState.state = this;
        return scanState;
    }

    @Override
    public Source createTransport() {
        // A new socket client to the fixed DeviceConnection host, fed by a fresh DefaultSensor.
        SocketClient2 source = new SocketClient2(DeviceConnection.HOST);
        DefaultSensor dataProvider = new DefaultSensor();
        source.setDataProvider(dataProvider);

        return source;
    }

    public ScanPreset buildFullScanConfig(String moduleId) {
        BaseParams paramData = new BaseParams();
        paramData.scale = 100000f;
        paramData.angle = AngleUtils.toAngle(64f);
        paramData.enabled = true;
        paramData.gain = 64f;
        paramData.lineSamples = 128;
        paramData.lineCount = 512;

        // Transmit frequencies step down from the 10 MHz maximum by dividers 1, 1.5, 2 and 2.5,
        // giving 10, about 6.67, 5 and 4 MHz, each with 502-entry tables, depth limits 40 to 100
        // and taps 4 to 10.
        float max_frequency_mhz = 10;
        paramData.frequencies[0] = max_frequency_mhz * 1000000;
        paramData.frequencies[1] = max_frequency_mhz / 1.5f * 1000000;
        paramData.frequencies[2] = max_frequency_mhz / 2.0f * 1000000;
        paramData.frequencies[3] = max_frequency_mhz / 2.5f * 1000000;
        paramData.tableSizes[0] = 502;
        paramData.tableSizes[1] = 502;
        paramData.tableSizes[2] = 502;
        paramData.tableSizes[3] = 502;
        paramData.depthLimits[0] = 40;
        paramData.depthLimits[1] = 60;
        paramData.depthLimits[2] = 80;
        paramData.depthLimits[3] = 100;

        // maxFrequency is four times the top transmit frequency: 4 × 10 MHz = 40 MHz.
        float freq_p = max_frequency_mhz * 1000000;
        paramData.maxFrequency = freq_p * 4;
        paramData.taps[0] = 4;
        paramData.taps[1] = 6;
        paramData.taps[2] = 8;
        paramData.taps[3] = 10;
        TableBuilder tbl = new TableBuilder(5);
        paramData.tables = tbl.build();

        // Adaptive block: two curves of four points each with curveACount 2, and three stages with
        // offsets 0, +7 and -7.
        AdaptiveParams adpParam = new AdaptiveParams();
        adpParam.min = 1;
        adpParam.max = 2;
        adpParam.curveA[0][0] = 10f;
        adpParam.curveA[0][1] = 20f;
        adpParam.curveA[1][0] = 10f;
        adpParam.curveA[1][1] = 30f;
        adpParam.curveA[2][0] = 15f;
        adpParam.curveA[2][1] = 40f;
        adpParam.curveA[3][0] = 15f;
        adpParam.curveA[3][1] = 70f;
        adpParam.curveACount = 2;
        adpParam.curveB[0][0] = 10f;
        adpParam.curveB[0][1] = 20f;
        adpParam.curveB[1][0] = 10f;
        adpParam.curveB[1][1] = 25f;
        adpParam.curveB[2][0] = 15f;
        adpParam.curveB[2][1] = 30f;
        adpParam.curveB[3][0] = 15f;
        adpParam.curveB[3][1] = 40f;
        adpParam.stageCount = 3;
        adpParam.offsets[0] = 0;
        adpParam.offsets[1] = 7;
        adpParam.offsets[2] = -7;
        adpParam.smoothFactor = 6.5f;
        adpParam.decay = 8.0f;

        // Timing block in mode 1 with four stages; sampleStep is half the line count, 512 / 2 =
        // 256, and its shifts and phase shifts repeat the adaptive offsets 0, 7 and -7.
        TimingParams timingParam = new TimingParams();
        timingParam.mode = 1;
        timingParam.stageCount = 4;
        timingParam.delays[0] = 10.0f;
        timingParam.delays[1] = 20.0f;
        timingParam.delays[2] = 30.0f;
        timingParam.delays[3] = 50.0f;
        timingParam.rangeMin = 10;
        timingParam.rangeMax = 16;
        timingParam.sampleStep = paramData.lineCount / 2;
        timingParam.blockSize = 16;
        timingParam.historySize = 64;
        timingParam.filterOrder = 4;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 1600;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.ratio = 5.0f;
        timingParam.windowSize = 16;
        timingParam.passes = 3;
        timingParam.shifts[0] = 0;
        timingParam.shifts[1] = 7;
        timingParam.shifts[2] = -7;
        timingParam.levelCount = 4;
        timingParam.thresholds[0] = 10.0f;
        timingParam.thresholds[1] = 20.0f;
        timingParam.thresholds[2] = 30.0f;
        timingParam.thresholds[3] = 50.0f;
        timingParam.thresholdCount = 4;
        timingParam.secondFrequencies[0] = 1250;
        timingParam.secondFrequencies[1] = 1600;
        timingParam.secondFrequencies[2] = 3200;
        timingParam.secondFrequencies[3] = 4000;
        timingParam.tapCount = 8;
        timingParam.gainScale = 5.0f;
        timingParam.phaseCount = 3;
        timingParam.phaseShifts[0] = 0;
        timingParam.phaseShifts[1] = 7;
        timingParam.phaseShifts[2] = -7;
        timingParam.weightCount = 3;
        timingParam.weights[0] = 255;
        timingParam.weights[1] = 128;
        timingParam.weights[2] = 64;
        timingParam.enabled = true;
        timingParam.active = true;

        // Buffer block, identical in the lite setup: 256 line samples, which the B and BM steering
        // filter below also uses.
        BufferParams bufferParam = new BufferParams();
        bufferParam.lineSamples = 256;
        bufferParam.halfSize = 128;
        bufferParam.chunk = 32;
        bufferParam.capacity = 128;
        bufferParam.chunkSize = 32;

        joinDoppler(timingParam);
        PipelineConfig configBuilder = new PipelineConfig();
        configBuilder.baseParams = paramData;
        configBuilder.hasBaseParams = true;
        configBuilder.adaptiveParams = adpParam;
        configBuilder.hasAdaptiveParams = true;
        configBuilder.timingParams = timingParam;
        configBuilder.hasTimingParams = true;
        configBuilder.sampleParams = bufferParam;
        configBuilder.hasSampleParams = true;

        // The compound feature is switched on only when build produced a COMPOUND node with a
        // following setting; that setting must be a CompoundSetting or the cast throws.
        ScanPreset scanSetup = configBuilder.build(moduleId);
        ResultNode compoundNode = scanSetup.chain.settings.get(ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getNext() != null) {
            CompoundSetting setting = (CompoundSetting) compoundNode.getNext();
            setting.setEnabled2(true);
        }

        ImageFrameProcessor pipe = new CompoundRawProcessor();
        ModeTable tables = new ModeTable();
        // Modes B and BM use 256 lines with 0 as the last argument. 256 is also bufferParam.lineSamples,
        // which the B/BM steering filter below uses as its line count. The other modes use
        // lineCount (128) and 32.
        tables.put(ImageMode.MODE_B.toString(), paramData.lineCount, 256, 0);
        tables.put(ImageMode.MODE_BM.toString(), paramData.lineCount, 256, 0);
        // BC, BP and BD rows pass lineCount 512, lineSamples 128 and 32; the B and BM rows above
        // pass 512, 256 and 0.
        tables.put(ImageMode.MODE_BC.toString(), paramData.lineCount, paramData.lineSamples, 32);
        tables.put(ImageMode.MODE_BP.toString(), paramData.lineCount, paramData.lineSamples, 32);
        tables.put(ImageMode.MODE_BD.toString(), paramData.lineCount, paramData.lineSamples, 32);
        pipe.mapBuilder = tables;

        // One color flow filter instance is handed to both the stage factory and the response
        // processor.
        ColorFlowFilter colorTable = new ColorFlowFilter();
        pipe.sessionInfo = ScanStageFactory.forOptions(colorTable);
        pipe.layoutCache = ResponseProcessor.of(colorTable);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ScanPacketBuilder();
        pipe.imageScaler = new Counter(0);
        Aggregator steering = new Aggregator();

        // One offset per transmit frequency, computed in double precision
        int fs_target = 4 * 192500;
        // With fs_target 770000 the offsets are 770000 / 10 MHz = 0.077, then 0.1155, 0.154 and
        // 0.1925 for the lower frequencies.
        float[] offsets = new float[4];
        for (int i = 0; i < 4; i++) {
            float fs_offset = (float) ((double) fs_target / paramData.frequencies[i]);
            offsets[i] = fs_offset;
        }
        float baseAngle = 7f;
        float startDelayUs = 1;
        // Both steering filters get the same scale, angle, base angle 7, offsets array and start
        // delay 1; they differ only in line samples, 128 for the default filter and 256 for the
        // one registered under B and BM.
        MultiChannelFilter fullScan = new MultiChannelFilter(paramData.lineSamples, paramData.lineCount,
                paramData.scale, paramData.angle, baseAngle, offsets, startDelayUs);
        MultiChannelFilter bScan = new MultiChannelFilter(bufferParam.lineSamples, paramData.lineCount,
                paramData.scale, paramData.angle, baseAngle, offsets, startDelayUs);
        steering.setDefault(fullScan);
        steering.put(bScan, ImageMode.MODE_B.toString());
        steering.put(bScan, ImageMode.MODE_BM.toString());

        pipe.compoundSteer = steering;
        scanSetup.pipeline = pipe;
        return scanSetup;
    }

    public ScanPreset buildLiteScanConfig(String moduleId) {
        // Lite setup: same frequencies, depth limits and taps as the full one, but scale 10, a
        // fixed angle literal, enabled false, no gain value, 512-entry tables and a TableBuilder
        // of 4.
        BaseParams paramData = new BaseParams();
        paramData.scale = 10.0f;
        paramData.angle = 2.6354473f;
        paramData.enabled = false;
        paramData.lineSamples = 128;
        paramData.lineCount = 512;

        float max_freq = 10.0f;
        paramData.frequencies[0] = max_freq * 1000000;
        paramData.frequencies[1] = max_freq / 1.5f * 1000000;
        paramData.frequencies[2] = max_freq / 2.0f * 1000000;
        paramData.frequencies[3] = max_freq / 2.5f * 1000000;
        paramData.tableSizes[0] = 512;
        paramData.tableSizes[1] = 512;
        paramData.tableSizes[2] = 512;
        paramData.tableSizes[3] = 512;
        paramData.depthLimits[0] = 40;
        paramData.depthLimits[1] = 60;
        paramData.depthLimits[2] = 80;
        paramData.depthLimits[3] = 100;

        // Same derivation as the full setup: 4 × 10 MHz = 40 MHz.
        float yield = max_freq * 1000000;
        paramData.maxFrequency = yield * 4;
        paramData.taps[0] = 4;
        paramData.taps[1] = 6;
        paramData.taps[2] = 8;
        paramData.taps[3] = 10;
        TableBuilder tbl = new TableBuilder(4);
        paramData.tables = tbl.build();

        // Single adaptive stage with offset 0; both curves hold identical points here.
        AdaptiveParams adpParam = new AdaptiveParams();
        adpParam.min = 1;
        adpParam.max = 2;
        adpParam.curveA[0][0] = 6f;
        adpParam.curveA[0][1] = 15f;
        adpParam.curveA[1][0] = 12f;
        adpParam.curveA[1][1] = 25f;
        adpParam.curveA[2][0] = 15f;
        adpParam.curveA[2][1] = 30f;
        adpParam.curveA[3][0] = 20f;
        adpParam.curveA[3][1] = 50f;
        adpParam.curveACount = 2;
        adpParam.curveB[0][0] = 6f;
        adpParam.curveB[0][1] = 15f;
        adpParam.curveB[1][0] = 12f;
        adpParam.curveB[1][1] = 25f;
        adpParam.curveB[2][0] = 15f;
        adpParam.curveB[2][1] = 30f;
        adpParam.curveB[3][0] = 20f;
        adpParam.curveB[3][1] = 50f;
        adpParam.stageCount = 1;
        adpParam.offsets[0] = 0;
        adpParam.smoothFactor = 6.5f;
        adpParam.decay = 8.0f;

        // Timing mode 0 with one pass and one phase; sampleStep uses integer division, 512 / 3 =
        // 170, and the first delay and threshold are 12 rather than 10.
        TimingParams timingParam = new TimingParams();
        timingParam.mode = 0;
        timingParam.stageCount = 4;
        timingParam.delays[0] = 12.0f;
        timingParam.delays[1] = 20.0f;
        timingParam.delays[2] = 30.0f;
        timingParam.delays[3] = 50.0f;
        timingParam.rangeMin = 10;
        timingParam.rangeMax = 16;
        timingParam.sampleStep = paramData.lineCount / 3;
        timingParam.blockSize = 16;
        timingParam.historySize = 64;
        timingParam.filterOrder = 4;
        timingParam.frequencies[0] = 1250;
        timingParam.frequencies[1] = 2000;
        timingParam.frequencies[2] = 3200;
        timingParam.frequencies[3] = 4000;
        timingParam.ratio = 8.0f;
        timingParam.windowSize = 16;
        timingParam.passes = 1;
        timingParam.shifts[0] = 0;
        timingParam.levelCount = 4;
        timingParam.thresholds[0] = 12.0f;
        timingParam.thresholds[1] = 20.0f;
        timingParam.thresholds[2] = 30.0f;
        timingParam.thresholds[3] = 50.0f;
        timingParam.thresholdCount = 4;
        timingParam.secondFrequencies[0] = 1250;
        timingParam.secondFrequencies[1] = 2000;
        timingParam.secondFrequencies[2] = 3200;
        timingParam.secondFrequencies[3] = 4000;
        timingParam.tapCount = 8;
        timingParam.gainScale = 8.0f;
        timingParam.phaseCount = 1;
        timingParam.phaseShifts[0] = 0;
        timingParam.weightCount = 3;
        timingParam.weights[0] = 255;
        timingParam.weights[1] = 128;
        timingParam.weights[2] = 64;
        timingParam.enabled = true;
        timingParam.active = true;

        BufferParams bufferParam = new BufferParams();
        bufferParam.lineSamples = 256;
        bufferParam.halfSize = 128;
        bufferParam.chunk = 32;
        bufferParam.capacity = 128;
        bufferParam.chunkSize = 32;

        joinDoppler(timingParam);
        PipelineConfig configBuilder = new PipelineConfig();
        configBuilder.baseParams = paramData;
        configBuilder.hasBaseParams = true;
        configBuilder.adaptiveParams = adpParam;
        configBuilder.hasAdaptiveParams = true;
        configBuilder.timingParams = timingParam;
        configBuilder.hasTimingParams = true;
        configBuilder.sampleParams = bufferParam;
        configBuilder.hasSampleParams = true;

        // Unlike the full setup, no compound setting is enabled and no compound steering is
        // attached to the pipeline.
        ScanPreset scanSetup = configBuilder.build(moduleId);

        // Mode table and pipeline parts are built the same way as in buildFullScanConfig.
        ImageFrameProcessor pipe = new CompoundRawProcessor();
        ModeTable tables = new ModeTable();
        tables.put(ImageMode.MODE_B.toString(), paramData.lineCount, 256, 0);
        tables.put(ImageMode.MODE_BM.toString(), paramData.lineCount, 256, 0);
        tables.put(ImageMode.MODE_BC.toString(), paramData.lineCount, paramData.lineSamples, 32);
        tables.put(ImageMode.MODE_BP.toString(), paramData.lineCount, paramData.lineSamples, 32);
        tables.put(ImageMode.MODE_BD.toString(), paramData.lineCount, paramData.lineSamples, 32);
        pipe.mapBuilder = tables;

        ColorFlowFilter colorTable = new ColorFlowFilter();
        pipe.sessionInfo = ScanStageFactory.forOptions(colorTable);
        pipe.layoutCache = ResponseProcessor.of(colorTable);
        pipe.rendererState = new SectorCodec();
        pipe.outputSink = new ScanPacketBuilder();
        pipe.imageScaler = new Counter(0);

        scanSetup.pipeline = pipe;
        return scanSetup;
    }

    /** A timing block's Doppler values, under the slot names PipelineConfig.build reads. */
    private static void joinDoppler(TimingParams t) {
        // Values are read at call time, so every timing field passed must already be set; mode,
        // rangeMin, windowSize, the weights and the two flags are not passed.
        PipelineConfig.joinDoppler(t, t.stageCount, t.delays, t.rangeMax, t.sampleStep, t.blockSize, t.historySize,
                t.filterOrder, t.frequencies, t.ratio, t.passes, t.shifts, t.levelCount, t.thresholds,
                t.thresholdCount, t.secondFrequencies, t.tapCount, t.gainScale, t.phaseCount, t.phaseShifts);
    }
}
