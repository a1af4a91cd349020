/*
 * Turns the probe's pending parameter changes into a stream of binary control frames. resolve
 * hands off to buildAllPackets, which first calls selectModeParams so that activeParams points at
 * the parameter map for the current mode, then asks each builder in turn for its frame and joins
 * the results. The parameter-driven builders read from activeParams and usually build a frame only
 * when at least one of their params reports flag(). They release() what they consumed, copy the
 * values into the shared state objects, and lay them out after a common prefix in which index 5
 * holds the frame length and index 6 the checksum written by finishFrameAt. The live and mode
 * frames also repeat for several calls after a change. setOrientation supplies the reversed flag
 * and height used to mirror positions in the color and power frames.
 */
package app.probe;

import java.util.Map;

import app.probe.ChannelConfig.ModuleConfig;

/**
 * Builds binary control command packets sent to the probe.
 *
 * <p>Each build* method constructs a fixed-size int[] frame (header + code byte + payload),
 * delegates checksum computation to finishFrameAt(), and returns null when there is
 * nothing to send for that group. The packets are concatenated in this order:
 * init, live, image-unit, gain, zoom, mode, dynamic-range, vgain, color-Doppler, power,
 * wifi-channel, probe-sn.</p>
 */
public class CommandBuilder extends PathResolver {
    /**
     * Resolve the final byte[] for the given symbolic name: the name is compared with
     * HEART_BEAT and all pending packets are built.
     */
    @Override
    public byte[] resolve(ProbeSession session, String name) {
        // Objects.equals makes a null name compare as false instead of throwing.
        boolean heartBeat = java.util.Objects.equals(name, Source.Command.HEART_BEAT.toString());
        return buildAllPackets(session, heartBeat);
    }

    /**
     * CODE_HEARTBEAT and CODE_INIT share the value 0xFF. Most builders write their command byte at
     * index 7 as a literal equal to one of these constants, for example 0x21 in the gain frame and
     * 0x30 in the color frame. The power and wifi frames use CODE_POWER and CODE_WIFI_CHANNEL
     * directly.
     */
    public static final byte CODE_HEARTBEAT = (byte) 0xFF;
    public static final byte CODE_INIT = (byte) 0xFF;
    public static final byte CODE_RESET = 0x00;
    public static final byte CODE_LIVE = 0x10;
    public static final byte CODE_IMAGE_UNIT = 0x11;
    public static final byte CODE_MODE = 0x12;
    public static final byte CODE_GAIN = 0x21;
    public static final byte CODE_ZOOM = 0x22;
    public static final byte CODE_DYNAMIC_RANGE = 0x28;
    public static final byte CODE_VGAIN = 0x29;
    public static final byte CODE_COLOR_POWER = 0x30;
    public static final byte CODE_POWER = 0x40;
    public static final byte CODE_WIFI_CHANNEL = 0x60;
    public static final byte CODE_PROBE_SN = 0x61;
    /**
     * rangeState is written by the dynamic-range frame, colorState by the color frame and
     * powerState by the power frame. Each holds the values last copied in by its builder.
     */
    public ProbeCommandBuilder.ControlState state = new ProbeCommandBuilder.ControlState();
    public ProbeCommandBuilder.ImagingState rangeState = new ProbeCommandBuilder.ImagingState();
    public ProbeCommandBuilder.VgainState wbState = new ProbeCommandBuilder.VgainState();
    public ProbeCommandBuilder.PowerState colorState = new ProbeCommandBuilder.PowerState();
    public ProbeCommandBuilder.VolumeState powerState = new ProbeCommandBuilder.VolumeState();
    /**
     * activeParams is reassigned by every selectModeParams call and is null when the mode count is
     * neither 0 nor 1. modeZeroParams and modeOneParams keep the most recently loaded map for each
     * mode.
     */
    public Map<String, DeviceBase> activeParams;
    public Map<String, DeviceBase> modeZeroParams;
    public Map<String, DeviceBase> modeOneParams;
    /**
     * When reversed is true, the color and power frames mirror positions as height - 1 - value.
     */
    public boolean reversed;
    public int height;

    /**
     * Compute and write the checksum byte (2's-complement of sum of first len bytes)
     * at index 5 of the packet, then encode it.
     */
    public byte[] finishFrame(int[] pkt, int len) {
        // The sum includes whatever index 5 held before it is overwritten. Every builder here
        // instead keeps the frame length at index 5 and calls finishFrameAt with index 6.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = sum + pkt[i];
        }
        pkt[5] = (0 - sum) & 0xFF;
        return PacketEncoder.encode(pkt);
    }

    /**
     * Same as finishFrame but places the checksum byte at a custom index.
     */
    public byte[] finishFrameAt(int[] pkt, int len, int checkIdx) {
        // The checksum slot is summed too, so it must be 0 beforehand; every builder here sets
        // index 6 to 0x00, after which the first len entries add up to 0 modulo 256. Example for
        // the ping frame: 0x5A + 0xA5 + 0xFF + 0x08 = 518, and (0 - 518) & 0xFF = 0xFA (250),
        // giving 768 = 3 * 256. Entries stored as negative ints, which come from byte casts of
        // values at or above 0x80, shift the sum only by multiples of 256, so the checksum byte is
        // unchanged.
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = sum + pkt[i];
        }
        pkt[checkIdx] = (0 - sum) & 0xFF;
        return PacketEncoder.encode(pkt);
    }

    /**
     * Select which parameter set (mode 0 or mode 1) is currently active, based on
     * the mode checker count; the parameters are loaded from the session each time.
     */
    public byte selectModeParams(ProbeSession s) {
        // The session must be an ImageDispatcher or the cast throws ClassCastException. The
        // returned byte becomes the cmdHint at index 8 of the gain, zoom, mode, dynamic-range,
        // vgain, color and power frames. The builders called after this need a count of 0 or 1,
        // since any other count leaves activeParams null.
        int count = ((ImageDispatcher) s).getCount();
        if (count == 0) {
            modeZeroParams = s.loadParams(0);
            activeParams = modeZeroParams;
            return 0;
        } else if (count == 1) {
            modeOneParams = s.loadParams(1);
            activeParams = modeOneParams;
            return 1;
        } else {
            activeParams = null;
            return 0;
        }
    }

    /**
     * Build the color-Doppler (color power) command packet.
     */
    public byte[] buildColorPacket(byte cmdHint) {
        // All five color params must be present under these keys with these types; a missing one
        // is null and its flag() call throws.
        PulseWaveParams.ColorPowerGain colorGain = (PulseWaveParams.ColorPowerGain) activeParams.get(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString());
        PulseWaveParams.ColorPowerFocus colorFocus = (PulseWaveParams.ColorPowerFocus) activeParams.get(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
        PulseWaveParams.ColorPowerPrf colorPrf = (PulseWaveParams.ColorPowerPrf) activeParams.get(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
        PulseWaveParams.ColorPowerWf colorWf = (PulseWaveParams.ColorPowerWf) activeParams.get(DeviceBase.ColorParam.COLOR_POWER_WF.toString());
        PulseWaveParams.ColorPowerQuadrangle colorRoi = (PulseWaveParams.ColorPowerQuadrangle) activeParams.get(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());

        // The frame is sent when any single param is dirty, and it then carries the current value
        // of all five, not only the changed one.
        if (!colorGain.flag() && !colorFocus.flag() && !colorPrf.flag() &&
                !colorWf.flag() && !colorRoi.flag()) {
            return null;
        }

        // Only the dirty params are released; clean ones are read but left as they are.
        colorState.colorGain = colorGain.getPrimaryValue();
        if (colorGain.flag()) {
            colorGain.release();
        }
        colorState.colorFocus = colorFocus.getPrimaryValue();
        if (colorFocus.flag()) {
            colorFocus.release();
        }
        colorState.colorPrf = colorPrf.getPrimaryValue();
        if (colorPrf.flag()) {
            colorPrf.release();
        }
        colorState.colorWf = colorWf.getPrimaryValue();
        if (colorWf.flag()) {
            colorWf.release();
        }

        colorState.quadrangleStart = colorRoi.getLowerLimit();
        colorState.quadrangleEnd = colorRoi.getUpperLimit();
        colorState.rangeStart = colorRoi.getStartLine();
        // The start and end lines are inclusive: start 10 and end 49 give a width of 40.
        colorState.rangeWidth = colorRoi.getEndLine() - colorRoi.getStartLine() + 1;
        colorState.quadrangleDepth = colorRoi.getTransducer();
        if (colorRoi.flag()) {
            colorRoi.release();
        }

        Properties.ModeProperty patternProp = (Properties.ModeProperty) activeParams.get(DeviceBase.SystemItem.MODE.toString());
        String pattern = patternProp.getMode();
        // Only BC and BP set the mode, with BC as 0 and BP as 1, which differs from the mode
        // frame's numbering (BC 1, BP 2). Any other mode string leaves colorState.mode at its
        // previous value.
        if (java.util.Objects.equals(pattern, DeviceBase.ImageMode.MODE_BC.toString())) {
            colorState.mode = 0;
        } else if (java.util.Objects.equals(pattern, DeviceBase.ImageMode.MODE_BP.toString())) {
            colorState.mode = 1;
        }

        // Layout: the fixed bytes 0x5A 0xA5 0xFF 0x00 0x00, then the length 0x18 (24) at index 5
        // and the checksum slot at 6. Command 0x30 sits at 7 and the mode hint at 8, single-byte
        // values fill 9 to 14, index 15 is zero, and three big-endian 16-bit fields follow.
        int[] pkt = new int[24];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x18;
        pkt[6] = 0x00;
        pkt[7] = 0x30;
        pkt[8] = cmdHint;
        pkt[9] = (byte) colorState.colorFocus;
        pkt[10] = (byte) colorState.colorGain;
        pkt[11] = (byte) colorState.mode;
        pkt[12] = (byte) colorState.colorPrf;
        pkt[13] = (byte) colorState.quadrangleDepth;
        pkt[14] = (byte) colorState.colorWf;
        pkt[15] = 0;
        // When reversed, the two quadrangle limits are mirrored and swapped so the smaller
        // mirrored value still comes first. With height 128, start 20 and end 60, indices 16-17
        // carry 67 and indices 18-19 carry 107.
        if (reversed) {
            pkt[16] = (byte) ((
                (((height - 1 - colorState.quadrangleEnd) & 0xFF00) >> 8) & 0xFF));
            pkt[17] = (byte) ((height - 1 - colorState.quadrangleEnd) & 0xFF);
            pkt[18] = (byte) ((
                (((height - 1 - colorState.quadrangleStart) & 0xFF00) >> 8) & 0xFF));
            pkt[19] = (byte) ((height - 1 - colorState.quadrangleStart) & 0xFF);
        } else {
            pkt[16] = (byte) (
                (((colorState.quadrangleStart & 0xFF00) >> 8) & 0xFF));
            pkt[17] = (byte) (colorState.quadrangleStart & 0xFF);
            pkt[18] = (byte) (
                (((colorState.quadrangleEnd & 0xFF00) >> 8) & 0xFF));
            pkt[19] = (byte) (colorState.quadrangleEnd & 0xFF);
        }
        // rangeStart and rangeWidth are never mirrored and are sent high byte first. Masking with
        // 0xFF00 keeps only bits 8 to 15, so values above 65535 lose their upper bits.
        pkt[20] = (byte) (((colorState.rangeStart & 0xFF00) >> 8) & 0xFF);
        pkt[21] = (byte) (colorState.rangeStart & 0xFF);
        pkt[22] = (byte) ((colorState.rangeWidth & 0xFF00) >> 8);
        pkt[23] = (byte) (colorState.rangeWidth & 0xFF);

        return finishFrameAt(pkt, 24, 6);
    }

    /**
     * Build the pulsed-wave (power) command packet.
     */
    public byte[] buildPowerPacket(byte cmdHint) {
        // All six power params must be present under these keys with these types, as with the
        // color frame.
        PulseWaveParams.Volume volumeParam = (PulseWaveParams.Volume) activeParams.get(DeviceBase.PowerParam.PW_VOLUME.toString());
        PulseWaveParams.Steer steerParam = (PulseWaveParams.Steer) activeParams.get(DeviceBase.PowerParam.PW_STEER.toString());
        PulseWaveParams.Gain gainParam = (PulseWaveParams.Gain) activeParams.get(DeviceBase.PowerParam.PW_GAIN.toString());
        PulseWaveParams.Prf prfParam = (PulseWaveParams.Prf) activeParams.get(DeviceBase.PowerParam.PW_PRF.toString());
        PulseWaveParams.DynamicRange dynamicRangeParam = (PulseWaveParams.DynamicRange) activeParams.get(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString());
        PulseWaveParams.Focus focusParam = (PulseWaveParams.Focus) activeParams.get(DeviceBase.PowerParam.PW_FOCUS.toString());

        // A single dirty param sends the whole frame with the current values of all six.
        if (!volumeParam.flag() && !steerParam.flag() && !gainParam.flag() &&
                !prfParam.flag() && !dynamicRangeParam.flag() && !focusParam.flag()) {
            return null;
        }

        // The steer index is mirrored like the color frame's limits: reversed, with height 128 and
        // position 30, gives 97.
        int steerIdx;
        if (reversed) {
            steerIdx = height - 1 - volumeParam.getPosition();
        } else {
            steerIdx = volumeParam.getPosition();
        }
        // powerState.pwSteerIndex and pwDepth keep only the low byte, so a steerIdx of 300 is
        // stored as 44.
        powerState.pwSteerIndex = (byte) steerIdx;
        // The depth is looked up through scaleAt with the volume's own index instead of being read
        // directly.
        int depth = volumeParam.scaleAt(volumeParam.getIndex());
        powerState.pwDepth = (byte) depth;
        powerState.pwRange = volumeParam.getRange();
        if (volumeParam.flag()) {
            volumeParam.release();
        }

        powerState.pwSteer = (byte) steerParam.getPrimaryValue();
        if (steerParam.flag()) {
            steerParam.release();
        }

        // The dynamic range comes from getCode and the PRF from getPrimary, while the other fields
        // use getPrimaryValue.
        powerState.pwDynamicRange = (byte) dynamicRangeParam.getCode();
        if (dynamicRangeParam.flag()) {
            dynamicRangeParam.release();
        }

        powerState.pwGain = (byte) gainParam.getPrimaryValue();
        if (gainParam.flag()) {
            gainParam.release();
        }

        powerState.pwPrf = (byte) prfParam.getPrimary();
        if (prfParam.flag()) {
            prfParam.release();
        }

        powerState.pwFocus = (byte) focusParam.getPrimaryValue();
        if (focusParam.flag()) {
            focusParam.release();
        }

        int[] pkt = new int[24];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x18;
        pkt[6] = 0x00;
        // The byte order differs from the order the fields are read in: dynamic range at 9, focus
        // at 10, gain at 11, PRF at 12 and steer at 13. Indices 20 to 23 are zero padding up to
        // the 24-byte length.
        pkt[7] = CODE_POWER;
        pkt[8] = cmdHint;
        pkt[9] = (byte) powerState.pwDynamicRange;
        pkt[10] = (byte) powerState.pwFocus;
        pkt[11] = (byte) powerState.pwGain;
        pkt[12] = (byte) powerState.pwPrf;
        pkt[13] = (byte) powerState.pwSteer;
        int range = powerState.pwRange;
        // The steer index and depth are sent from their full int values, so the high bytes at 14
        // and 18 carry bits 8..15.
        pkt[14] = (byte) ((steerIdx & 0xFF00) >> 8);
        pkt[15] = (byte) (steerIdx & 0xFF);
        pkt[16] = (byte) ((range & 0xFF00) >> 8);
        pkt[17] = (byte) (range & 0xFF);
        pkt[18] = (byte) ((depth & 0xFF00) >> 8);
        pkt[19] = (byte) (depth & 0xFF);
        pkt[20] = 0;
        pkt[21] = 0;
        pkt[22] = 0;
        pkt[23] = 0;

        return finishFrameAt(pkt, 24, 6);
    }

    /**
     * Assemble all pending packets and concatenate them in send order.
     */
    public byte[] buildAllPackets(ProbeSession s, boolean heartBeat) {
        // This call has to run first because every parameter-driven builder below reads
        // activeParams, and its result is passed to them as the cmdHint byte. Each builder clears
        // the flags it consumes, so a second call with no new changes gets null from them, except
        // for the init frame and any live or mode frame still repeating.
        byte mod = selectModeParams(s);

        // The init frame leads on every call, whatever else is pending.
        byte[] out = buildInitPacket();

        byte[] liveBytes = buildLivePacket();
        out = concat(out, liveBytes);

        byte[] imgUnitBytes = buildImageUnitPacket();
        out = concat(out, imgUnitBytes);

        byte[] gainBytes = buildGainPacket(mod);
        out = concat(out, gainBytes);

        byte[] zoomBytes = buildZoomPacket(mod);
        out = concat(out, zoomBytes);

        byte[] modeBytes = buildModePacket(mod);
        out = concat(out, modeBytes);

        byte[] drBytes = buildDynamicRangePacket(mod);
        out = concat(out, drBytes);

        byte[] vgainBytes = buildVgainPacket(mod);
        out = concat(out, vgainBytes);

        byte[] colorBytes = buildColorPacket(mod);
        out = concat(out, colorBytes);

        byte[] powerBytes = buildPowerPacket(mod);
        out = concat(out, powerBytes);

        byte[] wifiBytes = buildWifiChannelPacket(s);
        out = concat(out, wifiBytes);

        byte[] snBytes = buildProbeSnPacket(s);
        out = concat(out, snBytes);

        return out;
    }

    /**
     * Build a bare 8-byte frame with command code 0.
     */
    public byte[] buildPingPacket(ProbeSession s) {
        // An 8-byte frame with CODE_RESET (0x00) at index 7 and no payload; its checksum is 0xFA,
        // as traced in finishFrameAt. It is not part of the buildAllPackets sequence.
        int[] pkt = new int[8];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x08;
        pkt[6] = 0x00;
        pkt[7] = 0x00;
        return finishFrameAt(pkt, 8, 6);
    }

    /**
     * Build the dynamic-range command packet; returns null when no relevant params are dirty.
     */
    public byte[] buildDynamicRangePacket(byte cmdHint) {
        // All four params must be present; any one dirty sends the full frame.
        ImagingSettings.DynamicRangeSetting dynamicWidth = (ImagingSettings.DynamicRangeSetting) activeParams.get(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString());
        ImagingSettings.HarmonicSetting hd = (ImagingSettings.HarmonicSetting) activeParams.get(DeviceBase.ImageFeature.HARMONIC.toString());
        ImagingSettings.FocusSetting initdb = (ImagingSettings.FocusSetting) activeParams.get(DeviceBase.ImageFeature.FOCUS.toString());
        ImagingSettings.CompoundSetting cf = (ImagingSettings.CompoundSetting) activeParams.get(DeviceBase.ImageFeature.COMPOUND.toString());

        if (!dynamicWidth.flag() && !hd.flag() && !initdb.flag() && !cf.flag()) {
            return null;
        }

        rangeState.dynamicRange = dynamicWidth.getCodeB();
        if (dynamicWidth.flag()) {
            dynamicWidth.release();
        }

        rangeState.harmonicOn = hd.isActive();
        if (hd.flag()) {
            hd.release();
        }

        rangeState.focus = initdb.getRows();
        if (initdb.flag()) {
            initdb.release();
        }

        rangeState.compoundOn = cf.isSet();
        if (cf.flag()) {
            cf.release();
        }

        // Booleans are encoded as 1 or 0 at indices 9 (compound) and 12 (harmonic), the focus
        // value from getRows sits at 11, and indices 13 to 15 pad to the 16-byte length (0x10).
        int[] pkt = new int[16];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x10;
        pkt[6] = 0x00;
        pkt[7] = 0x28;
        pkt[8] = cmdHint;
        pkt[9] = (byte) (rangeState.compoundOn ? 1 : 0);
        pkt[10] = (byte) rangeState.dynamicRange;
        pkt[11] = (byte) rangeState.focus;
        pkt[12] = (byte) (rangeState.harmonicOn ? 1 : 0);
        pkt[13] = 0;
        pkt[14] = 0;
        pkt[15] = 0;

        return finishFrameAt(pkt, 16, 6);
    }

    /**
     * Build the gain command packet; returns null when no relevant params are dirty.
     */
    public byte[] buildGainPacket(byte cmdHint) {
        // The gain frame depends on one param, so its flag() alone decides. getCount is cut to a
        // byte at index 9, so 300 would be sent as 44.
        DeviceBase raw = activeParams.get(DeviceBase.SystemItem.GAIN.toString());
        Properties.GainProperty gp = (Properties.GainProperty) raw;
        if (!gp.flag()) {
            return null;
        }
        state.gainLevel = gp.getCount();
        gp.release();
        int[] pkt = new int[10];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x0A;
        pkt[6] = 0x00;
        pkt[7] = 0x21;
        pkt[8] = cmdHint;
        pkt[9] = (byte) state.gainLevel;
        return finishFrameAt(pkt, 10, 6);
    }

    /**
     * Build the leading packet with command code 0xFF.
     */
    public byte[] buildInitPacket() {
        // The signed literals -91 and -1 are the same bytes as 0xA5 and 0xFF in the other frames,
        // and the -1 at index 7 matches CODE_INIT. Their int sum is 5, so the checksum is (0 - 5)
        // & 0xFF = 251, the same as the unsigned values give (773 is 5 modulo 256).
        int[] pkt = new int[8];
        pkt[0] = 0x5A;
        pkt[1] = -91;
        pkt[2] = -1;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x08;
        pkt[6] = 0x00;
        pkt[7] = -1;
        return finishFrameAt(pkt, 8, 6);
    }

    /**
     * Build image-unit commands, one frame per listed unit index.
     */
    public byte[] buildImageUnitPacket() {
        ImageUnitParam imageUnitParam = (ImageUnitParam) activeParams.get(DeviceBase.SystemItem.IMAGEUNITCHECKER.toString());
        // release() runs before the loop, so an empty index list clears the flag and returns null
        // without sending anything.
        if (!imageUnitParam.flag()) {
            return null;
        }
        imageUnitParam.release();

        byte[] out = null;
        // Each listed index gets its own 10-byte frame, in list order. Index 8 carries the unit
        // index instead of the mode byte, and index 9 carries the enabled state as 1 or 0. The
        // first frame starts the result and later ones are appended to it.
        for (int i = 0; i < imageUnitParam.getUnitIndices().size(); i++) {
            int unitIndex = imageUnitParam.getUnitIndices().get(i);
            int enabled = imageUnitParam.isEnabledAt(unitIndex) ? 1 : 0;

            int[] pkt = new int[10];
            pkt[0] = 0x5A;
            pkt[1] = 0xA5;
            pkt[2] = 0xFF;
            pkt[3] = 0x00;
            pkt[4] = 0x00;
            pkt[5] = 0x0A;
            pkt[6] = 0x00;
            pkt[7] = 0x11;
            pkt[8] = (byte) unitIndex;
            pkt[9] = (byte) enabled;
            byte[] one = finishFrameAt(pkt, 10, 6);
            if (one != null) {
                if (out == null) {
                    out = one;
                } else {
                    out = concat(out, one);
                }
            }
        }
        return out;
    }

    /**
     * Build the live-streaming enable/disable command.
     */
    public byte[] buildLivePacket() {
        DeviceBase raw = activeParams.get(DeviceBase.SystemItem.LIVE.toString());
        Properties.LiveProperty lp = (Properties.LiveProperty) raw;

        // The requested live flag is refreshed on every call, even when nothing is being sent.
        state.liveActive = lp.isEnabled3();
        // A change arms a repeat counter of 8 that is decremented in the same call. The live frame
        // therefore goes out on this call and the next six (counter values 7 down to 1), seven
        // frames in all, and a new change inside that window restarts the counter at 8.
        if (lp.flag()) {
            lp.release();
            state.liveHold = 8;
        }
        if (state.liveHold > 0) {
            state.liveHold = state.liveHold - 1;
        }
        if (state.liveHold > 0) {
            int[] pkt = new int[10];
            pkt[0] = 0x5A;
            pkt[1] = 0xA5;
            pkt[2] = 0xFF;
            pkt[3] = 0x00;
            pkt[4] = 0x00;
            pkt[5] = 0x0A;
            pkt[6] = 0x00;
            pkt[7] = 0x10;
            // Index 8 holds the live state instead of the mode byte; index 9 is zero.
            pkt[8] = (byte) (state.liveActive ? 1 : 0);
            pkt[9] = 0;
            return finishFrameAt(pkt, 10, 6);
        }
        return null;
    }

    /**
     * Build the imaging-mode command (B/BC/BP/BD).
     */
    public byte[] buildModePacket(byte cmdHint) {
        DeviceBase raw = activeParams.get(DeviceBase.SystemItem.MODE.toString());
        Properties.ModeProperty mp = (Properties.ModeProperty) raw;

        // This uses the same seven-call repeat as the live frame, driven by modeHold.
        if (mp.flag()) {
            mp.release();
            state.modeHold = 8;
        }
        if (state.modeHold > 0) {
            state.modeHold = state.modeHold - 1;
        }
        if (state.modeHold > 0) {
            // B, BC, BP and BD map to 0, 1, 2 and 3. Any other string leaves modeValue as last
            // set, so the frame repeats the previous mode value.
            String raw2 = mp.getMode();
            if (java.util.Objects.equals(raw2, DeviceBase.ImageMode.MODE_B.toString())) {
                state.modeValue = 0;
            } else if (java.util.Objects.equals(raw2, DeviceBase.ImageMode.MODE_BC.toString())) {
                state.modeValue = 1;
            } else if (java.util.Objects.equals(raw2, DeviceBase.ImageMode.MODE_BP.toString())) {
                state.modeValue = 2;
            } else if (java.util.Objects.equals(raw2, DeviceBase.ImageMode.MODE_BD.toString())) {
                state.modeValue = 3;
            }
            int[] pkt = new int[10];
            pkt[0] = 0x5A;
            pkt[1] = 0xA5;
            pkt[2] = 0xFF;
            pkt[3] = 0x00;
            pkt[4] = 0x00;
            pkt[5] = 0x0A;
            pkt[6] = 0x00;
            pkt[7] = 0x12;
            pkt[8] = cmdHint;
            pkt[9] = (byte) state.modeValue;
            return finishFrameAt(pkt, 10, 6);
        }
        return null;
    }

    /**
     * Build the probe serial-number command; returns null when the serial string is absent.
     */
    public byte[] buildProbeSnPacket(ProbeSession s) {
        ProbeSerialResult snResult = (ProbeSerialResult) activeParams.get(DeviceBase.WifiSetting.PROBE_SN.toString());
        if (!snResult.flag()) {
            return null;
        }
        // The hint byte comes from snResult.kind, not from the mode selection.
        byte cmdHint = snResult.kind;
        String snString = snResult.getSerialValue();
        // release() runs before the null and empty check, so an absent serial clears the pending
        // flag and sends nothing.
        snResult.release();
        if (snString == null || snString.isEmpty()) {
            return null;
        }

        // The frame is 42 bytes: 10 fixed and command bytes plus a 32-byte serial field, with 42
        // also written at index 5.
        int[] pkt = new int[32 + 10];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = (byte) (10 + 32);
        pkt[6] = 0x00;
        pkt[7] = 0x61;
        pkt[8] = cmdHint;
        pkt[9] = 0x00;

        // The serial is trimmed and upper-cased, and each char's low 8 bits are stored from index
        // 10 on, so " ab12 " fills indices 10 to 13 with A, B, 1 and 2. Unused trailing bytes stay
        // 0. A trimmed serial longer than 32 characters indexes past the array and throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = snString.toString().trim().toUpperCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            pkt[10 + i] = (byte) (chars[i] & 0xFF);
        }

        return finishFrameAt(pkt, 10 + 32, 6);
    }

    /**
     * Build the vgain (gain table) command; returns null when vgain params are not dirty.
     */
    public byte[] buildVgainPacket(byte cmdHint) {
        ImagingSettings.GainSetting wbSet = (ImagingSettings.GainSetting) activeParams.get(DeviceBase.ImageFeature.VGAIN.toString());
        if (!wbSet.flag()) {
            return null;
        }
        wbSet.release();

        // The count table must hold at least 8 entries. Entries 0 to 7 go to indices 9 to 16 as
        // plain ints with no byte cast, and indices 17 to 23 are zero.
        int[] c = wbSet.getCountTable();
        int[] pkt = new int[16 + 8];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x18;
        pkt[6] = 0x00;
        pkt[7] = 0x29;

        pkt[8] = cmdHint;
        pkt[9] = c[0];
        pkt[10] = c[1];
        pkt[11] = c[2];
        pkt[12] = c[3];
        pkt[13] = c[4];
        pkt[14] = c[5];
        pkt[15] = c[6];
        pkt[16] = c[7];
        pkt[17] = 0;
        pkt[18] = 0;
        pkt[19] = 0;
        pkt[20] = 0;
        pkt[21] = 0;
        pkt[22] = 0;
        pkt[23] = 0;

        return finishFrameAt(pkt, 16 + 8, 6);
    }

    /**
     * Build the WiFi channel command; returns null when wi-fi channel params are not dirty.
     */
    public byte[] buildWifiChannelPacket(ProbeSession s) {
        ModuleConfig wc = (ModuleConfig) activeParams.get(DeviceBase.WifiSetting.WIFI_CHANNEL.toString());
        if (!wc.flag()) {
            return null;
        }
        int[] pkt = new int[10];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;

        // The channel comes from getDepth and goes to index 8 in place of the mode byte; index 9
        // is zero.
        int channel = wc.getDepth();
        wc.release();

        pkt[4] = 0x00;
        pkt[5] = 0x0A;
        pkt[6] = 0x00;
        pkt[7] = CODE_WIFI_CHANNEL;
        pkt[8] = (byte) channel;
        pkt[9] = 0x00;

        return finishFrameAt(pkt, 10, 6);
    }

    /**
     * Build the zoom command; returns null when no relevant params are dirty.
     */
    public byte[] buildZoomPacket(byte cmdHint) {
        DeviceBase raw = activeParams.get(DeviceBase.SystemItem.ZOOM.toString());
        Properties.ZoomProperty zp = (Properties.ZoomProperty) raw;
        if (!zp.flag()) {
            return null;
        }
        // The zoom level is zp.size(), cut to a byte at index 9.
        state.zoomLevel = zp.size();
        zp.release();
        int[] pkt = new int[10];
        pkt[0] = 0x5A;
        pkt[1] = 0xA5;
        pkt[2] = 0xFF;
        pkt[3] = 0x00;
        pkt[4] = 0x00;
        pkt[5] = 0x0A;
        pkt[6] = 0x00;
        pkt[7] = 0x22;
        pkt[8] = cmdHint;
        pkt[9] = (byte) state.zoomLevel;
        return finishFrameAt(pkt, 10, 6);
    }

    /**
     * Call this before buildAllPackets for a new orientation to take effect, since the color and
     * power builders read reversed and height at build time.
     */
    public void setOrientation(boolean rev, int h) {
        reversed = rev;
        height = h;
    }
}
