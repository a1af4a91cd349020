package ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session of a probe with colour and Doppler. The mode follows what is switched on: B (0, or 1 for
 * the second B mode index), colour (5), power (6, colour at mode index 1) and PW Doppler (7). The
 * scan, colour and Doppler parameters are the bytes the transmit frame carries.
 */
public class BaseDevice extends ScanDevice {

    public static final int MODE_B = 0;
    public static final int MODE_COLOR = 5;
    public static final int MODE_POWER = 6;
    public static final int MODE_PW = 7;

    /**
     * B-mode settings as sent: scan mode, depth, focus, compound, frequency, harmonic, dynamic
     * range, persistence and steering.
     */
    public static class ScanParams {
        public byte scanMode, depth, focus, compound, frequency, harmonic, dynamicRange, persistence, steer;

        public byte getScanMode() { return scanMode; }
        public byte getDepth() { return depth; }
        public byte getFocus() { return focus; }
        public byte getCompound() { return compound; }
        public byte getFrequency() { return frequency; }
        public byte getHarmonic() { return harmonic; }
        public byte getDynamicRange() { return dynamicRange; }
        public byte getPersistence() { return persistence; }
        public byte getSteer() { return steer; }
    }

    /**
     * The colour box (lines and depths) and its gain, PRF, wall filter, steering angle, baseline
     * and persistence.
     */
    public static class ColorBox {
        public byte startLine, endLine, startDepth, endDepth, gain, prf, wallFilter, angle, baseline, persistence;

        public byte getStartLine() { return startLine; }
        public byte getEndLine() { return endLine; }
        public byte getStartDepth() { return startDepth; }
        public byte getEndDepth() { return endDepth; }
        public byte getGain() { return gain; }
        public byte getPrf() { return prf; }
        public byte getWallFilter() { return wallFilter; }
        public byte getAngle() { return angle; }
        public byte getBaseline() { return baseline; }
        public byte getPersistence() { return persistence; }
    }

    /**
     * The PW gate: its line, depth and size, with PRF, gain, wall filter, angle and baseline.
     */
    public static class DopplerGate {
        public byte line, gateDepth, gateSize, prf, gain, wallFilter, angle, baseline;

        public byte getLine() { return line; }
        public byte getGateDepth() { return gateDepth; }
        public byte getGateSize() { return gateSize; }
        public byte getPrf() { return prf; }
        public byte getGain() { return gain; }
        public byte getWallFilter() { return wallFilter; }
        public byte getAngle() { return angle; }
        public byte getBaseline() { return baseline; }
    }

    public DeviceHub hub;
    public ScanParams scanParams = new ScanParams();
    public ColorBox colorParams = new ColorBox();
    public DopplerGate dopplerParams = new DopplerGate();

    public Modulator modulator;
    public BlockTransform blockTransform;
    public ColorFlowFilter colorFlowFilter;
    public ScanConverter scanConverter;

    public boolean colorEnabled;
    public boolean dopplerEnabled;
    public int modeIndex;
    public int outputMode;
    public int level;
    public int power = 80;
    public boolean paused;
    public boolean darkPassFilterEnabled;
    public int darkPassFilterGate = -1;

    public BaseDevice() {
    }

    /**
     * The imaging mode: PW while Doppler is on, else colour (power at mode index 1) while colour is
     * on, else the B mode index.
     */
    public int getMode() {
        if (dopplerEnabled) {
            return MODE_PW;
        }
        if (colorEnabled) {
            return modeIndex == 1 ? MODE_POWER : MODE_COLOR;
        }
        return modeIndex;
    }

    @Override
    public int getState() {
        return getMode();
    }

    public void setColorEnabled(boolean enabled) {
        colorEnabled = enabled;
    }

    /**
     * A line of 0 or more puts the PW gate on that line; -1 leaves it where it is.
     */
    public void setDopplerEnabled(boolean enabled, int line) {
        dopplerEnabled = enabled;
        if (line >= 0) {
            dopplerParams.line = (byte) line;
        }
    }

    public void setModeIndex(int index) {
        modeIndex = index;
    }

    /**
     * The PRF index goes to the PW gate in PW mode and to the colour box otherwise.
     */
    public void setPrf(int prf) {
        if (getMode() == MODE_PW) {
            dopplerParams.prf = (byte) prf;
        } else {
            colorParams.prf = (byte) prf;
        }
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
        return null;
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
}
