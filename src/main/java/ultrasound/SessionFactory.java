package ultrasound;

import app.dsc.BData;
import app.dsc.Message2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session of the probes that take a 4-byte command (0x5A 0xA5, run flag, zoom and mode bits, a
 * drop-frame code) and report an 0xAB 0xBA status. Line packets come in on the command socket.
 */
public class SessionFactory extends ScanDevice {

    /** The colour descriptor, which CameraState.createView hands its session. */
    public CameraState device;
    public DeviceHub listener;
    public CommandSender commander;
    public int mode;

    // Reported by the probe in its status
    public boolean running;
    public int frameId;
    public int zoom;
    public int gain = 30;
    public boolean harmonic;
    public int dynamicRange;

    // Requested by the app
    public boolean runRequest;
    public int zoomRequest;
    public int holdCount;
    public int dropFrames;
    public int gainRequest;
    public boolean harmonicOn;
    public int focusIndex;
    public int direction;
    public int enhanceLevel;
    public int grayMapIndex;
    public int paletteIndex;

    /**
     * The session takes the hub under the name its subclasses read, then opens the link to the probe.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (listener == null) {
            listener = hub;
        }
        if (commander == null) {
            commander = new CommandSender(this);
        }
        commander.start();
    }

    @Override
    public void onReset() {
        super.onReset();
        if (commander != null) {
            commander.stop();
        }
    }

    /**
     * Called on every heartbeat tick; the result goes to the probe on the data socket.
     */
    @Override
    public byte[] readFrame(int tick) {
        return buildPacket(tick);
    }

    public byte[] buildPacket(int tick) {
        return injectModeBits(tick);
    }

    /**
     * Subclasses add the mode to the command here.
     */
    public byte[] injectModeBits(int tick) {
        return buildCommand(tick);
    }

    /**
     * Bit 7 of byte 2 asks the probe to run and bits 0-1 carry the zoom. A request is held for 8
     * commands; after that it follows what the probe reports. Byte 3 carries a drop-frame code once.
     */
    public byte[] buildCommand(int tick) {
        byte[] command = new byte[]{90, (byte)-91, 0, 0};
        if (holdCount > 0) {
            holdCount--;
        } else {
            runRequest = running;
            zoomRequest = zoom;
        }
        if (runRequest) {
            command[2] = (byte)128;
        }
        command[2] |= (byte)(zoomRequest & 3);
        command[3] = (byte)(dropFrames & 127);
        dropFrames = 0;
        return command;
    }

    /**
     * Status from the probe on the data socket: the last 0xAB 0xBA header with at least 12 bytes
     * after it. Byte 2 bit 7 running, byte 3 frame id, byte 4 gain code (6 bits over 30..105),
     * byte 5 zoom, byte 6 harmonic, byte 7 dynamic range.
     */
    public void parseFrame(byte[] data) {
        boolean wasRunning = running;
        for (int i = data.length - 12; i >= 0; i--) {
            if (data[i] == -85 && data[i + 1] == -70) {
                running = (data[i + 2] & 128) != 0;
                frameId = data[i + 3] & 255;
                gain = (int)((float)(data[i + 4] & 63) / 63.0 * 75.0 + 30.0 + 0.5);
                zoom = data[i + 5] & 3;
                harmonic = data[i + 6] != 0;
                dynamicRange = data[i + 7] & 255;
                break;
            }
        }
        if (wasRunning != running) {
            onActiveChanged(running);
            if (listener != null) {
                listener.postToggle(running);
            }
        }
    }

    /**
     * Line packets from the probe: B frames of the descriptor's reader go to the hub.
     */
    public void onFrameReceived(byte[] frame) {
        if (frameReader == null || frameReader.feedPacket(frame) < 2 || isFrozen()) {
            return;
        }
        Message2 message = new Message2();
        message.date = frameReader.timestamp;
        message.baseName = settings.baseName;
        message.name = settings.name;
        BData bData = new BData();
        bData.image = frameReader.getFrameData();
        bData.valid = true;
        bData.modeIndex = settings.getModeIndex();
        bData.sampleCount = settings.getSampleCount();
        bData.ratio = settings.getRatio(getDepthIndex());
        bData.frameRate = getFrameRate();
        bData.harmonic = isHarmonic();
        message.data.put("b_data", bData);
        if (listener != null) {
            listener.postResult(message);
        }
    }

    @Override
    public void onFrameRead(byte[] data) {
        onFrameReceived(data);
    }

    @Override
    public void onFrameSent(byte[] data) {
        parseFrame(data);
    }

    @Override
    public void setTransportPaused(boolean connected) {
        super.setTransportPaused(connected);
        onStateChanged(connected);
    }

    /**
     * When the link comes up the probe is asked to stay frozen.
     */
    public void onStateChanged(boolean connected) {
        if (connected) {
            setFrozen(false);
        }
    }

    public void onActiveChanged(boolean active) {
        running = active;
    }

    public void setFrozen(boolean run) {
        runRequest = run;
        zoomRequest = getZoomLevel();
        holdCount = 8;
    }

    public void toggleFrozen() {
        setFrozen(isFrozen());
    }

    public boolean isFrozen() {
        return !running;
    }

    public void setRunning(boolean run) {
        setFrozen(run);
    }

    public void setEnabled(boolean enabled) {
        setFrozen(enabled);
    }

    @Override
    public void setActive(boolean active) {
        setFrozen(active);
    }

    @Override
    public boolean isBusy() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public boolean canSend() {
        return !running || !runRequest && holdCount > 0;
    }

    public void setZoom(int n) {
        if (n >= 0 && n <= 3) {
            runRequest = !isFrozen();
            zoomRequest = n;
            holdCount = 8;
        }
    }

    @Override
    public void setZoomLevel(int level) {
        setZoom(level);
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void increaseZoom() {
        if (getZoomLevel() < 3) {
            setZoom(getZoomLevel() + 1);
        }
    }

    public void decreaseZoom() {
        if (getZoomLevel() > 0) {
            setZoom(getZoomLevel() - 1);
        }
    }

    /**
     * Depth tables of the descriptor are indexed by the zoom the probe reports.
     */
    public int getDepthIndex() {
        return getZoomLevel();
    }

    public void startPulse() {
        dropFrames = 85;
    }

    public void stopPulse() {
        dropFrames = 90;
    }

    /**
     * Gain 30..105 as asked. No command of this dialect carries it: the probe reports its own gain
     * in the status.
     */
    public void setGain(int value) {
        if (value < 30) {
            value = 30;
        } else if (value > 105) {
            value = 105;
        }
        gainRequest = value;
    }

    public int getGain() {
        return gain;
    }

    public void setDr(int value) {
    }

    public int getDynamicRange() {
        return dynamicRange;
    }

    public void setHarmonic(boolean on) {
        harmonicOn = on;
    }

    public boolean isHarmonicOn() {
        return harmonicOn;
    }

    public boolean isHarmonic() {
        return harmonic;
    }

    @Override
    public void setFocus(int index) {
        focusIndex = index;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public int getDirection() {
        return direction;
    }

    public void setEnhance(int level) {
        enhanceLevel = level;
    }

    public int getEnhanceLevel() {
        return enhanceLevel;
    }

    public int getGrayMapIndex() {
        return grayMapIndex;
    }

    public int getPaletteIndex() {
        return paletteIndex;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    public int getMode() {
        return mode;
    }

    public int getFrameRate() {
        return getPeriod();
    }

    /**
     * The line index M-mode results are built from.
     */
    public int getResultType() {
        return getDepth();
    }

    public CameraState getController() {
        return device;
    }

    @Override
    public void applyConfig(JSONObject options) {
        applyJson(options);
    }

    /**
     * Keys gain, harmonic (1 = on), dr, enhance, focus and zoom, values as strings.
     */
    public void applyJson(JSONObject json) {
        try {
            if (!json.isNull("gain")) {
                setGain(Integer.parseInt(json.getString("gain")));
            }
            if (!json.isNull("harmonic")) {
                setHarmonic(Integer.parseInt(json.getString("harmonic")) == 1);
            }
            if (!json.isNull("dr")) {
                setDr(Integer.parseInt(json.getString("dr")));
            }
            if (!json.isNull("enhance")) {
                setEnhance(Integer.parseInt(json.getString("enhance")));
            }
            if (!json.isNull("focus")) {
                setFocus(Integer.parseInt(json.getString("focus")));
            }
            if (!json.isNull("zoom")) {
                setZoom(Integer.parseInt(json.getString("zoom")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
