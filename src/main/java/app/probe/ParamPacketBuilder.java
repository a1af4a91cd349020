/*
 * Turns flagged session properties into probe command packets. resolve sends the magnetic path to
 * buildMagneticParams and the heartbeat path to buildAll, which concatenates the mode packet with
 * the dynamic-range, VGAIN, colour-power, PW and WiFi packets. Each builder reads its properties
 * and calls release on the flagged ones it consumes. The builders other than buildMode return null
 * when nothing changed or, for the counted ones, when it is not their turn, so the heartbeat call
 * rate sets each packet's cadence. The 16-byte packets end in a checksum byte that makes all 16
 * bytes sum to zero modulo 256, and setOrientation's values mirror row-based fields.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数指令打包：从会话中读取各参数值，按协议打成带校验的 byte[]。
 *
 * 指令：
 * - 0xA5 0x5A: 磁编参数长包（MAGNETIC_READ / MAGNETIC_CALIBRATION_SET）
 * - 0x5A 0xA5: MODE、LIVE、ZOOM、GAIN，BUILD_IN_PA 为 byte[2] 的 bit[6]
 * - 0x5F 0xF5: 动态范围、聚焦、复合、谐波、穿刺增强
 * - 0x5E 0xE5: VGAIN
 * - 0x58 0x85: 彩色功率
 * - 0x59 0x95: PW
 * - 0x5C 0xC5: WiFi 信道
 */
public class ParamPacketBuilder extends PathResolver {

    // 每种参数指令的发送间隔（每 N 次调用打一次）
    public int dynamicCounter = 0, vgainCounter = 0, colorCounter = 0, pwCounter = 0, wifiCounter = 0;

    // GAIN/LIVE/ZOOM 打包到 0x5A 0xA5 imaging_ctrl 中
    public static class ImagingState {
        public int mode;
        public boolean live;
        /**
         * Set to 8 on a LIVE change. While it is above zero, bit 0x20 of the mode byte is left
         * clear, and the bit is set again once the count reaches zero.
         */
        public int liveCountdown;
        public int gain;
        public int gainCountdown;
        public int zoom;
        public int zoomCountdown;
    }
    public ImagingState imagingState = new ImagingState();

    // ── Dynamic Range (0x5F 0xF5) ──
    public static class DynamicState {
        public int level; public boolean reserved, compoundEnabled; public int focusIndex; public int biopsy; public boolean forward;
    }
    public DynamicState dynamicState = new DynamicState();

    // ── Color Power (0x58 0x85) ──
    public static class ColorPowerState {
        public int gain, focus, transducer, mode, prf, wallFilter;
        public int startLine, lineSpan, lowerLimit, upperLimit;
    }
    public ColorPowerState colorState = new ColorPowerState();

    // ── PW (0x59 0x95) ──
    public static class PwState {
        /**
         * Within this class reserved and reserved2 are never assigned, so byte 9 of the PW packet
         * carries the default 0.
         */
        public int volume, steer, range, offset, gain, prf, dynamicRange, reserved, reserved2;
    }
    public PwState pwState = new PwState();

    // ── VGAIN (0x5E 0xE5) ──
    public static class VgainState {
        public int[] countTable = new int[8];  // 8 组 VGAIN 补偿参数
        public boolean enabled;
    }

    /**
     * 按 path 返回打包好的 byte[] 指令。
     *
     * @param session 当前 ProbeSession
     * @param path    指令名：MAGNETIC_PARAMS_CONTROL 或 HEART_BEAT
     * @return byte[] 指令包（已 checksum）；null 表示当前无需发送
     */
    @Override
    public byte[] resolve(ProbeSession session, String path) {
        // 磁编：检查 MAGNETIC_PARAMS_CONTROL，打包 0xA5 0x5A 长包
        if (path.equals(Source.Command.MAGNETIC_PARAMS_CONTROL.toString())) {
            return buildMagneticParams(session);
        }

        // 心跳：其他参数指令走 buildAll（包含所有间隔检查）
        if (path.equals(Source.Command.HEART_BEAT.toString())) {
            // The heartbeat path always passes true, so buildMode runs on every heartbeat.
            return buildAll(session, true);
        }

        // Any other path yields null, meaning nothing to send.
        return null;
    }

    // ── 磁编参数包（0xA5 0x5A 长包） ───────────────────────────────────
    public byte[] buildMagneticParams(DefaultSensor session) {
        List<Byte> out = new ArrayList<>();
        out.add((byte) 0xA5);
        out.add((byte) 0x5A);
        // payloadLen ends up as the total packet length: six header bytes plus the payload.
        int payloadLen = 0;
        out.add((byte) 0x00);  // 长度高 8 位，稍后填入
        out.add((byte) 0x00);  // 长度低 8 位，稍后填入
        // Bytes 2-3 hold the length, byte 4 the command, and byte 5 the checksum placeholder.
        out.add((byte) 0x10);  // 命令字默认 0x10
        out.add((byte) 0x00);

        List<Byte> payloads = new ArrayList<>();

        // ---- Magnetic Read (0x10) ----
        Properties.MagneticReadProperty mrProp = (Properties.MagneticReadProperty) session.getProperty(DeviceBase.SystemItem.MAGNETIC_READ.toString());
        if (mrProp != null && mrProp.flag()) {
            mrProp.release();
            payloads.clear();
            payloads.add((byte) 0x00);
            payloads.add((byte) 0x00);
            // For a read this gives 8, and the packet becomes A5 5A 00 08 10, then the checksum,
            // the flag and 00.
            payloadLen = payloads.size() + 6;
            // Each add-at-0 plus remove(1) pair overwrites the first payload byte with the enable
            // flag.
            if (!mrProp.isEnabled5()) {
                payloads.add(0, (byte) 0x00);
                payloads.remove(1);
            } else {
                payloads.add(0, (byte) 0x01);
                payloads.remove(1);
            }
        }

        // ---- Magnetic Calibration Set (0x11) ----
        Properties.CalibrationProperty calProp = (Properties.CalibrationProperty) session.getProperty(DeviceBase.SystemItem.MAGNETIC_CALIBRATION_SET.toString());
        // Calibration is checked second and clears payloads. When both flags are set, the read
        // packet goes out first and the calibration flag stays set for a later call.
        if (payloads.isEmpty() && calProp != null && calProp.flag()) {
            calProp.release();
            payloads.clear();
            if (calProp.getValueBytes() != null) {
                byte[] rawBytes = calProp.getValueBytes();
                for (byte b : rawBytes) payloads.add(b);
            }
            // Five zero bytes are placed ahead of the calibration bytes. With 10 raw bytes the
            // payload is 15 and payloadLen is 21, sent as 0x00 0x15.
            payloads.add(0, (byte) 0x00);
            payloads.add(0, (byte) 0x00);
            payloads.add(0, (byte) 0x00);
            payloads.add(0, (byte) 0x00);
            payloads.add(0, (byte) 0x00);
            payloadLen = 6 + payloads.size();
            // Overwrites the command byte at index 4 with 0x11.
            out.add(4, (byte) 0x11);
            out.remove(5);
        }

        // An empty payload means neither flag was consumed, so no packet is produced.
        if (payloads.size() == 0) return null;

        // 追加 payload
        out.addAll(payloads);

        // 长度
        out.add(2, (byte) ((payloadLen & 0xFF00) >> 8));
        out.remove(3);
        out.add(3, (byte) (payloadLen & 0x00FF));
        out.remove(4);

        // 校验：全字节累加和取负
        long res = 0;
        // The checksum slot is still 0 while summing, so the byte written there makes the whole
        // packet sum to zero modulo 256.
        for (byte b : out) res += b;
        out.add(5, (byte) (0 - (res & 0x00FF)));
        out.remove(6);

        byte[] bytes = new byte[out.size()];
        for (int j = 0; j < out.size(); j++) {
            bytes[j] = out.get(j);
        }
        return bytes;
    }

    // ── 方向与行数（由 setOrientation 设置） ─────────────────────────────
    public boolean inverted;
    public int RANG;

    /**
     * 0x58 0x85 — 彩色功率参数命令
     * payload = 16 字节，checksum 覆写末字节
     */
    public byte[] buildColorPower(ProbeSession session) {
        if (++colorCounter % 2 != 0) return null;  // 每 2 次调用发一次
        PulseWaveParams.ColorPowerGain CPGAIN = (PulseWaveParams.ColorPowerGain) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString());
        PulseWaveParams.ColorPowerFocus CPFOCUS = (PulseWaveParams.ColorPowerFocus) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
        PulseWaveParams.ColorPowerPrf CPPRF = (PulseWaveParams.ColorPowerPrf) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
        PulseWaveParams.ColorPowerWf CPWF = (PulseWaveParams.ColorPowerWf) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_WF.toString());
        PulseWaveParams.ColorPowerQuadrangle CPQUA = (PulseWaveParams.ColorPowerQuadrangle) session.getProperty(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        Properties.ModeProperty modeProp = (Properties.ModeProperty) session.getProperty(DeviceBase.SystemItem.MODE.toString());
        // Only the gain property is null-checked. The focus, PRF, wall filter, quadrangle and mode
        // properties are dereferenced directly and must be present.
        if (CPGAIN == null) return null;
        // With none of the six flags set, nothing is sent even on this builder's turn, and no flag
        // is released.
        if (!CPGAIN.flag() && !CPFOCUS.flag() && !CPPRF.flag() && !CPWF.flag() && !CPQUA.flag() && !modeProp.flag()) return null;

        // 更新状态
        colorState.gain = CPGAIN.getPrimaryValue();
        if (CPGAIN.flag()) CPGAIN.release();
        colorState.focus = CPFOCUS.getPrimaryValue();
        if (CPFOCUS.flag()) CPFOCUS.release();
        colorState.prf = CPPRF.getPrimaryValue();
        if (CPPRF.flag()) CPPRF.release();
        colorState.wallFilter = CPWF.getPrimaryValue();
        if (CPWF.flag()) CPWF.release();
        colorState.lowerLimit = CPQUA.getLowerLimit();
        colorState.upperLimit = CPQUA.getUpperLimit();
        colorState.startLine = CPQUA.getStartLine();
        // The span counts both end lines. Start 10 and end 49 give 40, which is sent as 20 because
        // line values go out halved.
        colorState.lineSpan = CPQUA.getEndLine() - CPQUA.getStartLine() + 1;
        colorState.transducer = CPQUA.getTransducer();
        // 按探头类型换算（无探头参数时 variant=0）
        if (sink != null) {
            Properties.TransducerProperty transducer = (Properties.TransducerProperty) session.getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
            int variant = transducer != null ? transducer.getValue5() : 0;
            float radius = CPQUA.sampleAt(CPQUA.getTransducer());
            int addr = sink.map(radius, variant);
            colorState.transducer = addr;
        }
        if (CPQUA.flag()) CPQUA.release();
        // 确定 mode (BC=0, BP=1)
        String currentMode = modeProp.getValue();
        if (currentMode.equals(DeviceBase.ImageMode.MODE_BC.toString())) {
            colorState.mode = 0;
        } else if (currentMode.equals(DeviceBase.ImageMode.MODE_BP.toString())) {
            colorState.mode = 1;
        }

        byte[] pkt = new byte[16];
        pkt[0] = 0x58; pkt[1] = (byte) 0x85;  // 命令 / 子功能码
        pkt[2] = 0; pkt[3] = 0;
        pkt[4] = (byte) (colorState.startLine / 2);
        pkt[5] = (byte) (colorState.lineSpan / 2);
        pkt[6] = (byte) colorState.focus;
        pkt[7] = (byte) colorState.transducer;
        pkt[8] = (byte) colorState.mode;
        pkt[9] = (byte) colorState.gain;
        pkt[10] = (byte) colorState.prf;
        pkt[11] = (byte) colorState.wallFilter;
        // When inverted, the limits are mirrored. With RANG 128, upper 100 and lower 20 give high
        // 27 and low 107, written to bytes 12 and 13 in that order. high is clamped at 0 and low
        // at RANG - 1.
        if (inverted) {
            int low = 0, high = 0;
            int highTemp = RANG - 1 - colorState.upperLimit;
            if (highTemp > 0) high = highTemp;
            int lowTemp = RANG - 1 - colorState.lowerLimit;
            if (lowTemp <= RANG - 1) low = lowTemp;
            else low = RANG - 1;
            pkt[12] = (byte) high; pkt[13] = (byte) low;
        } else {
            pkt[12] = (byte) colorState.lowerLimit;
            pkt[13] = (byte) colorState.upperLimit;
        }
        pkt[14] = 0; pkt[15] = 0;
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += pkt[i];
        pkt[15] = (byte) (0 - sum & 0xFF);
        return pkt;
    }

    // ── PW builder ───────────────────────────────────
    public byte[] buildPwPacket(ProbeSession session) {
        if (++pwCounter % 2 != 0) return null;  // 每 2 次调用发一次
        PulseWaveParams.Volume VOLUME = (PulseWaveParams.Volume) session.getProperty(DeviceBase.PowerParam.PW_VOLUME.toString());
        PulseWaveParams.Steer STEER = (PulseWaveParams.Steer) session.getProperty(DeviceBase.PowerParam.PW_STEER.toString());
        PulseWaveParams.Gain GAIN = (PulseWaveParams.Gain) session.getProperty(DeviceBase.PowerParam.PW_GAIN.toString());
        PulseWaveParams.Prf PRF = (PulseWaveParams.Prf) session.getProperty(DeviceBase.PowerParam.PW_PRF.toString());
        PulseWaveParams.DynamicRange RANGE = (PulseWaveParams.DynamicRange) session.getProperty(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString());
        // As with colour power, only volume is null-checked, so steer, gain, PRF and dynamic range
        // must exist too.
        if (VOLUME == null) return null;
        if (!VOLUME.flag() && !STEER.flag() && !GAIN.flag() && !PRF.flag() && !RANGE.flag()) return null;

        // volume（inverted 时行数翻转）
        if (inverted) {
            pwState.volume = RANG - 1 - VOLUME.getPosition();
        } else {
            pwState.volume = VOLUME.getPosition();
        }
        // offset comes from the volume's scale at its index. range is sent halved and masked to
        // one byte in byte 6.
        pwState.offset = VOLUME.scaleAt(VOLUME.getIndex());
        pwState.range = VOLUME.getRange();
        if (VOLUME.flag()) VOLUME.release();

        // steer（按探头类型换算）
        pwState.steer = STEER.getPrimaryValue();
        // With sink set, the steer byte becomes sink's mapping of the steer angle and the probe
        // variant, the same scheme colour power uses for its radius.
        if (sink != null) {
            Properties.TransducerProperty transducer = (Properties.TransducerProperty) session.getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
            int variant = transducer != null ? transducer.getValue5() : 0;
            float angle = STEER.getSteerValue(STEER.getPrimaryValue());
            int addr = sink.map(angle, variant);
            pwState.steer = addr;
        }
        if (STEER.flag()) STEER.release();

        // dynamic range
        pwState.dynamicRange = RANGE.getCode();
        if (RANGE.flag()) RANGE.release();

        // gain
        pwState.gain = GAIN.getPrimaryValue();
        if (GAIN.flag()) GAIN.release();

        // prf
        pwState.prf = PRF.getPrimary();

        if (PRF.flag()) PRF.release();

        byte[] pkt = new byte[16];
        pkt[0] = 0x59; pkt[1] = (byte) 0x95;  // 命令 / 子功能码
        pkt[2] = 0; pkt[3] = 0;
        if (inverted) {
            pkt[4] = (byte) pwState.volume;
        } else {
            pkt[4] = (byte) pwState.volume;
        }
        pkt[5] = (byte) pwState.steer;
        pkt[6] = (byte) ((pwState.range / 2) & 0xFF);
        pkt[7] = (byte) pwState.offset;
        pkt[8] = (byte) pwState.dynamicRange;
        pkt[9] = (byte) pwState.reserved;
        pkt[10] = (byte) pwState.gain;
        pkt[11] = (byte) pwState.prf;
        pkt[12] = 0; pkt[13] = 0; pkt[14] = 0; pkt[15] = 0;
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += pkt[i];
        pkt[15] = (byte) (0 - sum & 0xFF);
        return pkt;
    }

    // ═══════════════════════ High-level API ═════════════════════════

    /**
     * 构建完整参数包。
     * 按各指令的间隔决定是否生成，生成的指令依次拼接。
     */
    public byte[] buildAll(ProbeSession session, boolean modeChanged) {
        // 模式优先发（Mode Params 0x5A 0xA5 imaging_ctrl 包含 GAIN 等信息）
        byte[] result = buildMode(session, modeChanged);
        // The call order fixes where each packet sits in the result. Every builder runs on every
        // call, so each one advances its counter even when it sends nothing.
        result = concat(result, buildDynamicRange(session));
        result = concat(result, buildVgain(session));
        result = concat(result, buildColorPower(session));
        result = concat(result, buildPwPacket(session));
        // WiFi 信道指令（每 4 次调用一次）
        result = concat(result, buildWifiChannel(session));
        // 清除 mode 变化标志，避免重复发
        // once the 58 85 block, which sends the mode (colour or power), has had its turn: every second call
        ResultNode modeProp = (Properties.ModeProperty) session.getProperty(DeviceBase.SystemItem.MODE.toString());
        // buildMode and buildColorPower read the mode flag without releasing it. It is cleared
        // here only on calls where colorCounter is even, that is, when buildColorPower has just
        // passed its cadence check.
        if (modeProp != null && modeProp.flag() && colorCounter % 2 == 0) modeProp.release();
        return result;
    }

    // ═══════════════════════ Dynamic Range (0x5F 0xF5) ══════════════

    /**
     * 动态范围、聚焦、复合、谐波、穿刺增强参数打包，每 2 次调用发一次。
     * checksum 覆写末字节。
     */
    public byte[] buildDynamicRange(ProbeSession session) {
        if (++dynamicCounter % 2 != 0) return null;  // 每 2 次调用发一次
        ImagingSettings.DynamicRangeSetting drProp = (ImagingSettings.DynamicRangeSetting) session.getProperty(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString());
        // Only the dynamic-range property is null-checked. Focus, compound and harmonic must also
        // be present, while biopsy may be absent.
        if (drProp == null) return null;
        dynamicState.level = drProp.getLevel();
        // updated becomes true if any of the five properties was flagged. Every flagged one is
        // released, and a single packet covers them all.
        boolean updated = drProp.flag();
        if (updated) drProp.release();
        // Focus
        ImagingSettings.FocusSetting focusProp = (ImagingSettings.FocusSetting) session.getProperty(DeviceBase.ImageFeature.FOCUS.toString());
        dynamicState.focusIndex = focusProp.getIndex();
        if (focusProp.flag()) { focusProp.release(); updated = true; }
        // Compound
        ImagingSettings.CompoundSetting compProp = (ImagingSettings.CompoundSetting) session.getProperty(DeviceBase.ImageFeature.COMPOUND.toString());
        dynamicState.compoundEnabled = compProp.isEnabled6();
        if (compProp.flag()) { compProp.release(); updated = true; }
        // Harmonic
        ImagingSettings.HarmonicSetting harmProp = (ImagingSettings.HarmonicSetting) session.getProperty(DeviceBase.ImageFeature.HARMONIC.toString());
        dynamicState.forward = harmProp.isForward();
        if (harmProp.flag()) { harmProp.release(); updated = true; }
        // Biopsy Enhance
        ImagingSettings.AngleSetting biopsyProp = (ImagingSettings.AngleSetting) session.getProperty(DeviceBase.ImageFeature.BIOPSY_ENHANCE.toString());
        if (biopsyProp != null) {
            boolean enhance = biopsyProp.isOpen();
            // The value is truncated to an int and only its low 7 bits are kept. Enabled with 30
            // gives 0x9E; enabled with 200 gives 0xC8.
            int angle = (int) biopsyProp.getTemperature();
            if (!enhance) { dynamicState.biopsy = 0; }
            else {
                dynamicState.biopsy = 0x80 | (angle & 0x7F); // 最高位表示开启
            }
            if (biopsyProp.flag()) { biopsyProp.release(); updated = true; }
        }
        // Values are refreshed into dynamicState on every turn, but a packet goes out only when
        // something changed.
        if (!updated) return null;
        byte[] pkt = new byte[16];
        pkt[0] = 0x5F; pkt[1] = (byte) 0xF5;  // 命令 / 子功能码
        pkt[2] = 0; pkt[3] = 0;
        pkt[4] = 0;
        pkt[5] = (byte) dynamicState.biopsy;
        pkt[6] = (byte) dynamicState.level;
        pkt[7] = 0;
        pkt[8] = 0;
        if (dynamicState.compoundEnabled) pkt[8] = (byte) 0x01;
        pkt[9] = 0;
        pkt[10] = 0;
        if (dynamicState.forward) pkt[10] = (byte) 0x01;
        pkt[11] = (byte) dynamicState.focusIndex;
        pkt[12] = 0; pkt[13] = 0; pkt[14] = 0; pkt[15] = 0;
        int sum = 0;
        for (int i = 0; i < 16; i++) sum += pkt[i];
        pkt[15] = (byte) (0 - sum & 0xFF);
        return pkt;
    }

    // ── Mode Params (0x5A 0xA5) ──
    /**
     * 构建模式参数包。
     *
     * @return 4 字节指令，或 null（forceSend 为 false 或没有模式参数）
     */
    public byte[] buildMode(ProbeSession session, boolean forceSend) {
        // Without forceSend nothing is read, released or counted down.
        if (!forceSend) return null;
        Properties.ModeProperty modeProp = (Properties.ModeProperty) session.getProperty(DeviceBase.SystemItem.MODE.toString());
        if (modeProp == null) return null;
        String currentMode = modeProp.getMode();
        // BC and BP both encode as 2, BD as 3, and any other mode as 0. The value lands in bits
        // 2-3 of byte 2, so BD gives 0x0C.
        imagingState.mode = 0;
        if (currentMode.equals(DeviceBase.ImageMode.MODE_BC.toString())) {
            imagingState.mode = 2;
        } else if (currentMode.equals(DeviceBase.ImageMode.MODE_BP.toString())) {
            imagingState.mode = 2;
        } else if (currentMode.equals(DeviceBase.ImageMode.MODE_BD.toString())) {
            imagingState.mode = 3;
        }
        // LIVE
        Properties.LiveProperty liveProp = (Properties.LiveProperty) session.getProperty(DeviceBase.SystemItem.LIVE.toString());
        imagingState.live = liveProp.isEnabled3();
        if (liveProp.flag()) { liveProp.release(); imagingState.liveCountdown = 8; }
        // ZOOM
        Properties.ZoomProperty zoomProp = (Properties.ZoomProperty) session.getProperty(DeviceBase.SystemItem.ZOOM.toString());
        imagingState.zoom = zoomProp.size();
        if (zoomProp.flag()) { zoomProp.release(); imagingState.zoomCountdown = 8; }
        // GAIN
        Properties.GainProperty gainProp = (Properties.GainProperty) session.getProperty(DeviceBase.SystemItem.GAIN.toString());
        imagingState.gain = gainProp.getCount();
        if (gainProp.flag()) { gainProp.release(); imagingState.gainCountdown = 8; }
        // Build 0x5A 0xA5 imaging_ctrl
        byte[] pkt = new byte[4];
        pkt[0] = 0x5A; pkt[1] = (byte) 0xA5;
        pkt[2] = (byte) ((imagingState.mode & 0xFF) << 2);
        if (imagingState.live) pkt[2] |= 0x80;
        // After a LIVE change the next eight packets lack bit 0x20; the ninth and later packets
        // carry it again.
        if (imagingState.liveCountdown > 0) imagingState.liveCountdown--;
        else pkt[2] |= 0x20;
        // Zoom occupies the low three bits, so values above 7 wrap.
        pkt[2] |= (imagingState.zoom & 0x07);
        // Zoom and gain changes set a marker bit on the next eight packets: 0x10 in byte 2 for
        // zoom and 0x80 in byte 3 for gain.
        if (imagingState.zoomCountdown > 0) { pkt[2] |= 0x10; imagingState.zoomCountdown--; }
        // Gain is limited to 7 bits because bit 7 carries the change marker.
        pkt[3] = (byte) (imagingState.gain & 0x7F);
        if (imagingState.gainCountdown > 0) { pkt[3] |= 0x80; imagingState.gainCountdown--; }
        // BUILD_IN_PA — bit[6] of pkt[2]
        byte reserved = pkt[2];
        Properties.BuildInPaProperty paProp = (Properties.BuildInPaProperty) session.getProperty(DeviceBase.SystemItem.BUILD_IN_PA.toString());
        if (paProp != null) {
            if (paProp.isEnabled2()) reserved |= 0x40;
            else reserved &= ~0x40;
            // 只读取状态，不清除标志
        }
        pkt[2] = reserved;
        return pkt;
    }

    // ── VGAIN (0x5E 0xE5) ──
    /**
     * VGAIN 参数包，每 5 次调用发一次。
     */
    public byte[] buildVgain(ProbeSession session) {
        if (++vgainCounter % 5 != 0) return null;  // 每 5 次调用发一次
        ImagingSettings.GainSetting vgProp = (ImagingSettings.GainSetting) session.getProperty(DeviceBase.ImageFeature.VGAIN.toString());
        if (vgProp == null) return null;
        boolean updated = vgProp.flag();
        // The flag is released before the packet is built, so each change is sent once, on the
        // next fifth call.
        if (updated) vgProp.release();
        if (updated) {
            // The count table must hold at least eight entries, and each entry is truncated to a
            // byte.
            int[] counts = vgProp.getCountTable();
            byte[] pkt = new byte[16];
            pkt[0] = 0x5E; pkt[1] = (byte) 0xE5;  // 命令 / 子功能码
            pkt[2] = 0; pkt[3] = 0;
            pkt[4] = (byte) counts[0];
            pkt[5] = (byte) counts[1];
            pkt[6] = (byte) counts[2];
            pkt[7] = (byte) counts[3];
            pkt[8] = (byte) counts[4];
            pkt[9] = (byte) counts[5];
            pkt[10] = (byte) counts[6];
            pkt[11] = (byte) counts[7];
            pkt[12] = 0; pkt[13] = 0; pkt[14] = 0; pkt[15] = 0;
            int sum = 0;
            for (int i = 0; i < 16; i++) sum += pkt[i];
            pkt[15] = (byte) (0 - sum & 0xFF);
            return pkt;
        }
        return null;
    }
    // ── WiFi 信道指令（每 4 次调用一次） ──
    public byte[] buildWifiChannel(ProbeSession session) {
        if (++wifiCounter % 4 != 0) return null;  // 每 4 次调用发一次
        ChannelConfig.ModuleConfig modProp = (ChannelConfig.ModuleConfig) session.getProperty(DeviceBase.WifiSetting.WIFI_CHANNEL.toString());
        if (modProp == null) return null;
        // An unflagged channel skips the packet but still uses up the turn.
        if (!modProp.flag()) return null;
        // The channel is taken from getDepth and truncated to a byte. This 4-byte packet has no
        // checksum and ends with a 0x00 byte.
        int chId = modProp.getDepth();
        modProp.release();
        // 0x5C 0xC5 命令 + 信道
        return new byte[]{0x5C, (byte) 0xC5, (byte) chId, 0x00};
    }

    /**
     * 设置渲染方向与高度（用于 volume 行数翻转）。
     *
     * @param inverLeftRight true 表示翻转
     * @param height         就是行数
     */
    public void setOrientation(boolean inverLeftRight, int height) {
        // When inverted is true, RANG is the row count used to mirror PW volume rows and colour
        // limits as RANG - 1 - value.
        inverted = inverLeftRight;
        RANG = height;
    }
}
