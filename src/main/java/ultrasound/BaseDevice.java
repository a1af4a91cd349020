package ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;

/**
 * Session of a probe with colour and Doppler. The mode follows what is switched on: B (0, or 1 for
 * the second B mode index), colour (5), power (6, colour at mode index 1) and PW Doppler (7). The
 * scan, colour and Doppler parameters are the bytes the probe reports in its status blocks and the
 * transmit frame carries back.
 */
public class BaseDevice extends ScanDevice {

    public static final int MODE_B = 0;
    public static final int MODE_COLOR = 5;
    public static final int MODE_POWER = 6;
    public static final int MODE_PW = 7;

    /**
     * A status block as the probe sends it: byte n of the block is kept at index n.
     */
    public static class StatusBlock {
        public byte[] raw = new byte[16];

        public void setByte4(int v) { raw[4] = (byte) v; }
        public void setByte5(int v) { raw[5] = (byte) v; }
        public void setByte6(int v) { raw[6] = (byte) v; }
        public void setByte7(int v) { raw[7] = (byte) v; }
        public void setByte8(int v) { raw[8] = (byte) v; }
        public void setByte9(int v) { raw[9] = (byte) v; }
        public void setByte10(int v) { raw[10] = (byte) v; }
        public void setByte11(int v) { raw[11] = (byte) v; }
        public void setByte12(int v) { raw[12] = (byte) v; }
        public void setByte13(int v) { raw[13] = (byte) v; }
    }

    /**
     * B-mode settings, bytes 4 to 12: scan mode, depth, focus, compound, frequency, harmonic,
     * dynamic range, persistence and steering.
     */
    public static class ScanParams extends StatusBlock {
        public byte getScanMode() { return raw[4]; }
        public byte getDepth() { return raw[5]; }
        public byte getFocus() { return raw[6]; }
        public byte getCompound() { return raw[7]; }
        public byte getFrequency() { return raw[8]; }
        public byte getHarmonic() { return raw[9]; }
        public byte getDynamicRange() { return raw[10]; }
        public byte getPersistence() { return raw[11]; }
        public byte getSteer() { return raw[12]; }
    }

    /**
     * The colour box, bytes 4 to 13: start and end depth, gain, PRF, wall filter, steering angle,
     * start and end line, baseline and persistence.
     */
    public static class ColorBox extends StatusBlock {
        public byte getStartDepth() { return raw[4]; }
        public byte getEndDepth() { return raw[5]; }
        public byte getGain() { return raw[6]; }
        public byte getPrf() { return raw[7]; }
        public byte getWallFilter() { return raw[8]; }
        public byte getAngle() { return raw[9]; }
        public byte getStartLine() { return raw[10]; }
        public byte getEndLine() { return raw[11]; }
        public byte getBaseline() { return raw[12]; }
        public byte getPersistence() { return raw[13]; }
    }

    /**
     * The PW gate, bytes 4 to 11: line, gate depth and size, PRF, gain, wall filter, angle and
     * baseline.
     */
    public static class DopplerGate extends StatusBlock {
        public byte getLine() { return raw[4]; }
        public byte getGateDepth() { return raw[5]; }
        public byte getGateSize() { return raw[6]; }
        public byte getPrf() { return raw[7]; }
        public byte getGain() { return raw[8]; }
        public byte getWallFilter() { return raw[9]; }
        public byte getAngle() { return raw[10]; }
        public byte getBaseline() { return raw[11]; }
    }

    /** The steering angle index of each compound phase. */
    public static class Steering {
        public int[] angleIndices = {0, 1, 2};

        public int getAngleIndex(int phase) {
            return angleIndices[phase % angleIndices.length];
        }
    }

    /** A drawing layer of the session (B image, colour, spectrum), marked when it must redraw. */
    public static class Layer {
        public boolean dirty;

        public void setDirty(boolean dirty) { this.dirty = dirty; }
        public void setInvalidated(boolean dirty) { this.dirty = dirty; }
        public void setRefreshNeeded(boolean dirty) { this.dirty = dirty; }
    }

    /** Eight points of the gray curve, from black to white. */
    public static class GrayMap {
        public int[] points = new int[8];
    }

    public DeviceHub listener;
    public ScanParams scanParams = new ScanParams();
    public ColorBox colorParams = new ColorBox();
    public DopplerGate dopplerParams = new DopplerGate();
    public Steering steering = new Steering();
    public GrayMap grayMap = new GrayMap();
    public int[] colorMap = new int[256];

    public Layer imageLayer = new Layer();
    public Layer colorLayer = new Layer();
    public Layer spectrumLayer = new Layer();

    public Modulator modulator;
    public BlockTransform blockTransform;
    public ColorFlowFilter colorFlowFilter;
    public ScanConverter scanConverter;

    public int mode = MODE_B;
    public boolean colorEnabled;
    public boolean dopplerEnabled;
    public int modeIndex;
    public int outputMode;
    public int flags;
    public int smoothing;
    public int level;
    public int power = 80;
    public boolean paused;
    public boolean nested;
    public boolean harmonicSupported;
    public boolean linear;
    public int probeCode;
    public int extraBlocks;
    public boolean darkPassFilterEnabled;
    public int darkPassFilterGate = -1;

    public BaseDevice() {
    }

    /** The hub takes calls for the listener too, unless another listener was set. */
    @Override
    public void onStart() {
        super.onStart();
        if (listener == null) {
            listener = hub;
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * The imaging mode: PW while Doppler is on, else colour (power at mode index 1) while colour is
     * on, else the B mode index.
     */
    public void updateMode() {
        if (dopplerEnabled) {
            mode = MODE_PW;
        } else if (colorEnabled) {
            mode = modeIndex == 1 ? MODE_POWER : MODE_COLOR;
        } else {
            mode = modeIndex;
        }
    }

    @Override
    public int getState() {
        return getMode();
    }

    public void setColorEnabled(boolean enabled) {
        colorEnabled = enabled;
        updateMode();
    }

    /**
     * A line of 0 or more puts the PW gate on that line; -1 leaves it where it is.
     */
    public void setDopplerEnabled(boolean enabled, int line) {
        dopplerEnabled = enabled;
        if (line >= 0) {
            dopplerParams.raw[4] = (byte) line;
        }
        updateMode();
    }

    public void setModeIndex(int index) {
        modeIndex = index;
        updateMode();
    }

    /**
     * The PRF index goes to the PW gate in PW mode and to the colour box otherwise.
     */
    public void setPrf(int prf) {
        if (getMode() == MODE_PW) {
            dopplerParams.raw[7] = (byte) prf;
        } else {
            colorParams.raw[7] = (byte) prf;
        }
    }
    /** A session made inside another one, which drives the probe. */
    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setHarmonicSupported(boolean supported) {
        harmonicSupported = supported;
    }

    /** Harmonic imaging, byte 9 of the B settings, for a probe that supports it. */
    public void setHarmonic(boolean on) {
        scanParams.raw[9] = (byte) (on && harmonicSupported ? 1 : 0);
    }

    public void applyGeometry(boolean linear, int probeCode) {
        this.linear = linear;
        this.probeCode = probeCode;
    }

    /**
     * The probe a mode switch selects: its code and the blocks of colour or PW data after the
     * image.
     */
    public void applyProbe(int probeCode, int extraBlocks) {
        this.probeCode = probeCode;
        this.extraBlocks = extraBlocks;
    }

    public void setDarkPassFilterGate(boolean enabled, int gate) {
        darkPassFilterEnabled = enabled;
        darkPassFilterGate = gate;
    }

    /**
     * Applies a preset: "gain" sets the power and "zoom" the level. Other keys are left alone.
     */
    @Override
    public void applyConfig(JSONObject preset) {
        try {
            if (!preset.isNull("gain")) {
                setPower(Integer.parseInt(preset.getString("gain")));
            }
            if (!preset.isNull("zoom")) {
                setLevel(Integer.parseInt(preset.getString("zoom")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
        if (settings != null) {
            settings.setGain(power);
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        if (settings != null) {
            settings.setZoom(level);
        }
    }

    public void increasePower() {
        setPower(getPower() + 1);
    }

    public void decreasePower() {
        setPower(getPower() - 1);
    }

    public void increaseLevel() {
        setLevel(getLevel() + 1);
    }

    public void decreaseLevel() {
        setLevel(getLevel() - 1);
    }

    public boolean isEnabled() {
        return state == STATE_ACTIVE;
    }

    public void setEnabled(boolean enabled) {
        setState(enabled ? STATE_ACTIVE : STATE_IDLE);
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    public void start() {
    }

    public void stop() {
    }

    public void flush() {
    }

    /**
     * The frame to send on this tick; the session builds it from its parameters.
     */
    public byte[] buildFrame(int tick) {
        return ScanDevice.concat(pollChannelA(tick), pollChannelB(tick));
    }

    @Override
    public byte[] readFrame(int tick) {
        return buildFrame(tick);
    }

    /** Image data from the probe. */
    public void onData(byte[] data) {
    }

    @Override
    public void onFrameRead(byte[] data) {
        onData(data);
    }

    /** A status packet from the probe, or null to report the current state again. */
    public void onStatus(byte[] status) {
    }

    @Override
    public void onFrameSent(byte[] status) {
        onStatus(status);
    }

    /** The descriptor the session was made from. */
    public DeviceInfo getSettings() {
        return (DeviceInfo) settings;
    }

    public Steering getSteering() {
        return steering;
    }

    /** High density while the descriptor images with a line density above 0. */
    public boolean isHighDensity() {
        return settings instanceof DeviceInfo && ((DeviceInfo) settings).lineDensity > 0;
    }

    public int getDepthIndex() {
        return settings instanceof DeviceInfo ? ((DeviceInfo) settings).getDepthIndex() : 0;
    }

    /** Bit 7 asks for image enhancement. */
    public int getFlags() {
        return flags;
    }

    public int getSmoothing() {
        return smoothing;
    }

    public int getProbeType() {
        return settings != null ? settings.modeCode : 0;
    }

    public int[] getColorMap() {
        return colorMap;
    }

    /**
     * Gray curve grayIndex bends the straight line from 0 to 255 by a gamma of 1 + grayIndex / 4
     * (0 is linear); the colour map is that curve in gray, tinted by tint (0 none) towards red.
     */
    public void initTables(int grayIndex, int tint) {
        double gamma = 1.0 + grayIndex / 4.0;
        for (int k = 0; k < grayMap.points.length; k++) {
            grayMap.points[k] = (int) Math.round(255.0 * Math.pow(k / 7.0, gamma));
        }
        for (int v = 0; v < 256; v++) {
            int g = (int) Math.round(255.0 * Math.pow(v / 255.0, gamma));
            int r = Math.min(255, g + tint);
            colorMap[v] = 0xFF000000 | (r << 16) | (g << 8) | g;
        }
    }

    /**
     * A colour frame: the colour data with the colour box's settings, and the B frame it goes over.
     */
    public Message2 buildColorMessage(byte[] color, byte[] image) {
        Message2 message = new Message2();
        ColorData colorData = new ColorData();
        colorData.startPoint = colorParams.getStartLine() & 255;
        colorData.endPoint = colorParams.getEndLine() & 255;
        colorData.firstLine = colorParams.getStartDepth() & 255;
        colorData.lastLine = colorParams.getEndDepth() & 255;
        // the box under the names the colour viewers read it by
        colorData.width = colorData.firstLine;
        colorData.height = colorData.lastLine;
        colorData.offsetX = colorData.startPoint;
        colorData.offsetY = colorData.endPoint;
        colorData.gain = colorParams.getGain();
        colorData.prf = colorParams.getPrf();
        colorData.wallFilter = colorParams.getWallFilter();
        colorData.steer = colorParams.getAngle();
        colorData.baseline = colorParams.getBaseline();
        colorData.rawData = color;
        colorData.color = color;
        colorData.data = image;
        colorData.valid = true;
        message.data.put("color_data", colorData);
        return message;
    }

    public Message2 buildPowerMessage(byte[] power, byte[] image) {
        Message2 message = new Message2();
        PowerData powerData = new PowerData();
        powerData.startPoint = colorParams.getStartLine() & 255;
        powerData.endPoint = colorParams.getEndLine() & 255;
        powerData.firstLine = colorParams.getStartDepth() & 255;
        powerData.lastLine = colorParams.getEndDepth() & 255;
        powerData.width = powerData.firstLine;
        powerData.height = powerData.lastLine;
        powerData.offsetX = powerData.startPoint;
        powerData.offsetY = powerData.endPoint;
        powerData.gain = colorParams.getGain();
        powerData.prf = colorParams.getPrf();
        powerData.wallFilter = colorParams.getWallFilter();
        powerData.steer = colorParams.getAngle();
        powerData.rawData = power;
        powerData.power = power;
        powerData.data = image;
        powerData.valid = true;
        message.data.put("power_data", powerData);
        return message;
    }

    /** A PW frame: the spectrum data at the gate. */
    public Message2 buildDopplerMessage(byte[] spectrum) {
        Message2 message = new Message2();
        PwData pwData = new PwData();
        pwData.linePos = dopplerParams.getLine() & 255;
        pwData.gateDepth = dopplerParams.getGateDepth() & 255;
        pwData.gateSize = dopplerParams.getGateSize() & 255;
        pwData.prf = dopplerParams.getPrf();
        pwData.gain = dopplerParams.getGain();
        pwData.wallFilter = dopplerParams.getWallFilter();
        pwData.angle = dopplerParams.getAngle();
        pwData.rawData = spectrum;
        pwData.valid = true;
        message.data.put("pw_data", pwData);
        return message;
    }

    // ---- What the UX probes echo besides the image (UxFlowDecoder): 5F F5 probe status, 58 85
    // imaging status and 59 95 flow status blocks, and the scan state of their 5A A5 echo.

    /** The 59 95 flow block: byte 5 the steering direction, byte 6 the PW gate; and the flow angle. */
    public static class FlowStatus extends StatusBlock {
        public int angle;

        public byte getSteerDirection() { return raw[5]; }
        public byte getGate() { return raw[6]; }
        public int getAngle() { return angle; }
        public void setAngle(int angle) { this.angle = angle; }
    }

    public StatusBlock probeStatus = new StatusBlock();
    public StatusBlock imagingStatus = new StatusBlock();
    public FlowStatus flowStatus = new FlowStatus();
    /** 0 B, 2 colour or power, 3 PW, as the probe reports it. */
    public int scanState;
    public int modeFlag;
    /** The probe descriptor whose scan tables the session reads. */
    public DeviceInfo probe;

    /** 0 colour, 1 power. */
    public int getSubMode() {
        return modeIndex;
    }

    public boolean isFrozen() {
        return !isEnabled();
    }

    public int getModeFlag() {
        return modeFlag;
    }

    public void setModeFlag(int modeFlag) {
        this.modeFlag = modeFlag;
    }

    /** Depth of the PW gate in samples: the gate byte is in steps of 2. */
    public int getGateValue() {
        return (dopplerParams.getGateDepth() & 0xff) * 2;
    }

    public int getGateSteps() {
        return dopplerParams.getGateSize() & 0xff;
    }

    // ---- Sessions that take over a sub-session's parts when the probe switches heads
    // (ProbeInterface): its levels and its two transmit channels, whose state goes to the probe.

    public static class Level {
        public boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * A transmit channel: whether a probe is on it, in which mode, its voltage level and whether it
     * is active. Its state goes out like ProbeInterface's data packet, 12 bytes summing to 0: 55 AA
     * FF 00, length 12, checksum, 01 00, the command (2 channel A, 3 channel B), probe present, mode,
     * then the level in bits 0-6 and active in bit 7.
     */
    public static class TxChannel {
        public final int command;
        public byte level;
        public boolean active;
        public boolean present;
        public int modeIndex;
        public byte[] sent;

        public TxChannel(int command) {
            this.command = command;
        }

        public byte getLevel() { return level; }
        public void setLevel(byte level) { this.level = level; }
        public void setActive(boolean active) { this.active = active; }

        public void update(boolean present, int modeIndex) {
            this.present = present;
            this.modeIndex = modeIndex;
        }

        public byte[] getData() {
            byte[] packet = new byte[]{'U', (byte)0xaa, (byte)0xff, 0x00, (byte)12, 0x00, 0x01, 0x00,
                    (byte)command, (byte)(present ? 1 : 0), (byte)modeIndex,
                    (byte)((level & 0x7f) | (active ? 0x80 : 0))};
            int sum = 0;
            for (byte b : packet) {
                sum += b;
            }
            packet[5] = (byte)(-sum & 0xff);
            return packet;
        }

        /** The state, only when it differs from what was last sent. */
        public byte[] getPendingData() {
            byte[] data = getData();
            if (java.util.Arrays.equals(data, sent)) {
                return null;
            }
            sent = data;
            return data;
        }
    }

    public int qLevel, rLevel, zLevel;
    public Level sLevel = new Level();
    public TxChannel channelA = new TxChannel(2);
    public TxChannel channelB = new TxChannel(3);

    public TxChannel getChannelA() {
        return channelA;
    }

    public void setChannelA(TxChannel channel) {
        channelA = channel;
    }

    /** Channel data to send on this tick, or null; a session with transmit channels polls them. */
    public byte[] pollChannelA(int tick) {
        return null;
    }

    public byte[] pollChannelB(int tick) {
        return null;
    }

    public void setRunning(boolean running) {
        setEnabled(running);
    }
}
