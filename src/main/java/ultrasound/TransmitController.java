/*
 * Runs a probe session. buildFrame assembles the 512-byte control frame from the scan, color and
 * Doppler parameters and the gray curve, and onData turns the returned blocks into an encoded
 * image message that it posts to the hub. The two methods share state: buildFrame records the
 * steering it requested (lastPrimary, lastSecondary, gainMode, prevCode, code), and onData reads
 * it to decide whether to compound, apply an angle or drop the frame. start creates the encoder,
 * and the StateListener registered at construction flushes and unpauses once the scheduler reports
 * ready.
 */
package ultrasound;

import java.util.Date;
import imaging.ImageCodec;
import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.ScanResult;
import usb.Scheduler;

public class TransmitController extends BaseDevice {
    /**
     * Size of the main image in 512-byte blocks. Modes other than 0 and 1 also carry
     * extraBlockCount more blocks, which onData splits off as extra data.
     */
    public int blockCount = 128;
    public final int blockSize = 512;
    public int extraBlockCount = 32;
    /**
     * Each steered buildFrame call moves lastSecondary into lastPrimary, so lastPrimary holds the
     * steering index from one call earlier; onData compounds with that value.
     */
    public int lastPrimary = 0;
    public int lastSecondary = 0;
    /**
     * prevCode keeps the step index sent before the latest one, which is in code; onData looks up
     * the angle for prevCode in gain mode.
     */
    public byte prevCode = 0;
    public byte code = 0;
    /**
     * Set after the plain frame of the alternating steer cycle; onData then only applies an angle
     * and passes nothing on.
     */
    public boolean gainMode = false;
    public int unusedCounter = 0;
    public Encoder encoder = null;
    public boolean enabled = false;
    public int level = 2;
    /**
     * setPower and the increase and decrease methods keep this within 30..105.
     */
    public int power = 80;
    /**
     * Gray curve built by initTables and copied into frame bytes 128..255.
     */
    public byte[] table = new byte[128];
    /**
     * Set when a stop command disables; the next start command only clears it, so a second start
     * command is needed to enable again.
     */
    public boolean paused = false;
    public StateListener stateListener;
    public boolean inverted;
    public int invertLevel;

    public class StateListener implements Scheduler.SchedulerCallback {
        @Override
        public void onIdle() {
        }

        @Override
        public void onReady() {
            // Flushes the encoder, unregisters this listener and then clears the pause.
            TransmitController.this.flush();
            Scheduler.getInstance(null).unregister(TransmitController.this.stateListener);
            TransmitController.this.setPaused(false);
        }
    }

    public TransmitController() {
        this.stateListener = new StateListener();
        Scheduler.getInstance(null).register(this.stateListener);
    }

    @Override
    public void setEnabled(boolean on) {
        // onStatus with null skips command parsing and only reports the new state to the hub.
        this.enabled = on;
        Encoder encoder = this.encoder;
        if (encoder != null) {
            encoder.setEnabled(on);
        }
        onStatus((byte[]) null);
    }

    @Override
    public void setLevel(int i) {
        // Out-of-range values are ignored, so increaseLevel and decreaseLevel stop at the ends of
        // periods.
        if (i >= 0 && i <= this.settings.imaging.periods.length - 1) {
            this.level = i;
            this.settings.setZoom(i);
        }
    }

    @Override
    public void toggleEnabled() {
        // Unlike setEnabled, this dereferences encoder directly, so start must have run first.
        this.enabled = !this.enabled;
        this.encoder.setEnabled(this.enabled);
        onStatus((byte[]) null);
    }

    public void setInverted(boolean on, int lineCount) {
        this.inverted = on;
        this.invertLevel = lineCount;
    }

    /**
     * Maps a steer byte to 0..7. The result is 0 when bit 7 is clear; otherwise it is the index of
     * the step nearest to the low 7 bits, with ties going to the lower index. For example, value
     * 14 is 2 away from both 12 and 16 and gives 2.
     */
    public final byte nearestIndex(byte b) {
        int[] steps = new int[]{0, 7, 12, 16, 20, 25, 30, 35};
        if ((b & 128) == 0) {
            return 0;
        }
        int value = b & 127;
        int best = value - steps[0];
        int index = 0;
        for (int i = 1; i < steps.length; i++) {
            int diff = value - steps[i];
            if (diff < 0) {
                diff = -diff;
            }
            if (diff < best) {
                best = diff;
                index = i;
            }
        }
        return (byte) (index & 255);
    }

    /**
     * Returns the scheduler's serial only when it has at least 10 characters, its first 7 are A to
     * Z and the rest parses as an integer in 0..999; otherwise it returns an empty string. For
     * example, ABCDEFG123 passes, while ABCDEFG1234 fails because 1234 exceeds 999.
     */
    public String validSerial() {

        String serial = Scheduler.getSerial();
        if (serial == null || serial.isEmpty() || serial.length() < 10) {
            return "";
        }

        for (char c : serial.substring(0, 7).toCharArray()) {
            if (c < 'A' || c > 'Z') {
                return "";
            }
        }

        String digits = serial.substring(7);
        try {
            Integer number = Integer.parseInt(digits);
            boolean tooLow = number.intValue() < 0;
            boolean tooHigh = number.intValue() > 999;
            if (tooLow || tooHigh) {
                return "";
            }
            return serial;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A state built only to lend its parts to another (ModeSwitchProbe's mode switch) never runs
     * on its own, so it leaves the scheduler.
     */
    @Override
    public void setNested(boolean nested) {
        super.setNested(nested);
        if (nested) {
            Scheduler.getInstance(null).unregister(this.stateListener);
        }
    }

    public void setPageWindow(int blocks, int extraBlocks) {
        // buildFrame uses these sizes for the encoder's frame size, and onData uses them to split
        // main data from extra data.
        this.blockCount = blocks;
        this.extraBlockCount = extraBlocks;
    }

    public void sendText(String text) {
        this.encoder.queueData(DeviceHub.toPaddedBytes(text));
    }

    public ProbeBase getParams() {
        return (ProbeBase) this.settings;
    }

    /**
     * The hub starts the session: the USB link opens. Resetting the session closes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        start();
    }

    @Override
    public void onReset() {
        super.onReset();
        if (this.encoder != null) {
            this.encoder.stopLink();
        }
    }

    @Override
    public void start() {
        // The encoder is created once; stop() restarts it rather than dropping it, so a later
        // start() only restarts it when its link is no longer running.
        if (this.encoder == null) {
            Encoder encoder = new Encoder(this);
            this.encoder = encoder;
            encoder.restart();
        } else if (!this.encoder.isRunning()) {
            this.encoder.restart();
        }
    }

    @Override
    public void stop() {
        Encoder encoder = this.encoder;
        if (encoder != null) {
            encoder.restart();
        }
    }

    @Override
    public void decreasePower() {
        // Steps down by one to a floor of 30, then calls setPower even at the floor, so the gain
        // is applied again.
        int current = this.power;
        if (current > 30) {
            this.power = current - 1;
        }
        setPower(this.power);
    }

    @Override
    public void decreaseLevel() {
        setLevel(this.level - 1);
    }

    @Override
    public void flush() {
        Encoder encoder = this.encoder;
        if (encoder != null) {
            encoder.flush();
        }
    }

    @Override
    public int getPower() {
        return this.power;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void increasePower() {
        // Steps up to 105; setPower runs on every call.
        int current = this.power;
        if (current < 105) {
            this.power = current + 1;
        }
        setPower(this.power);
    }

    @Override
    public void increaseLevel() {
        setLevel(this.level + 1);
    }

    @Override
    public boolean isReady() {
        Encoder encoder = this.encoder;
        if (encoder != null) {
            return encoder.isRunning();
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setPaused(boolean on) {
        super.setPaused(on);
    }

    @Override
    public byte[] buildFrame(int i) {
        // Modes 0 and 1 read only blockCount blocks; other modes add extraBlockCount, which
        // matches what onData expects back.
        int m = getMode();
        if (m == 0 || m == 1) {
            this.encoder.setFrameSize(this.blockCount);
            this.encoder.setOffset(((ProbeBase) this.settings).getLimit(m, isHighDensity()));
        } else {
            this.encoder.setFrameSize(this.blockCount + this.extraBlockCount);
            int limit = ((ProbeBase) this.settings).getLimit(m, isHighDensity());
            this.encoder.setOffset(limit);
        }
        // Sections begin with the bytes 85,-86 at offsets 0, 8, 32 and 64; bytes not set stay 0.
        byte[] frame = new byte[512];
        frame[0] = 85;
        frame[1] = -86;
        frame[2] = isEnabled() ? (byte) 1 : 0;
        frame[3] = (byte) (getLevel() & 255);
        // power 30..105 scaled to 0..127
        frame[4] = (byte) (Math.max(Math.min((int) ((Math.max(Math.min(getPower(), 105), 30) - 30) / 75.0f * 127.0f + 0.5f), 127), 0) & 255);
        frame[5] = 0;
        frame[6] = 0;
        frame[7] = 0;
        frame[8] = 85;
        frame[9] = -86;
        frame[10] = this.scanParams.getScanMode();
        frame[11] = 0;
        frame[12] = (byte) (this.scanParams.getDepth() & 255);
        frame[13] = this.scanParams.getFocus();
        frame[14] = this.scanParams.getCompound();
        frame[15] = this.scanParams.getFrequency();
        frame[16] = this.scanParams.getHarmonic();
        frame[17] = this.scanParams.getDynamicRange();
        frame[18] = this.scanParams.getPersistence();
        // Mode 7 sends no steering until the settings report ready. Mode 0 with bit 7 of the steer
        // byte set alternates; every other case steers only when compounding.
        if (getMode() == 7 && !((ProbeBase) this.settings).isReady()) {
            frame[19] = 0;
            this.lastPrimary = 0;
        } else if (getMode() != 0 || (this.scanParams.getSteer() & 128) == 0) {
            if (this.scanParams.getCompound() != 0) {
                // Compounding cycles through three steer phases by frame number: frames 0, 1 and 2
                // use phases 0, 1 and 2, and frame 3 starts again at 0.
                int phase = i % 3;
                frame[19] = getParams().lookupByte(phase);
                frame[20] = 0;
                this.lastPrimary = this.lastSecondary;
                this.lastSecondary = getSteering().getAngleIndex(phase);
                this.gainMode = false;
            } else {
                frame[19] = 0;
                frame[20] = 0;
                this.lastPrimary = 0;
                this.gainMode = false;
            }
        } else {
            // alternate between a plain frame and a steered one
            int phase = i % 2;
            this.lastPrimary = this.lastSecondary;
            if (phase == 0) {
                frame[19] = 0;
                this.lastSecondary = 0;
                this.gainMode = true;
                frame[20] = 0;
            } else {
                frame[19] = 7;
                this.lastSecondary = 7;
                this.gainMode = false;
                byte steer = this.scanParams.getSteer();
                this.prevCode = this.code;
                byte nearestIndex = nearestIndex(steer);
                this.code = nearestIndex;
                frame[20] = nearestIndex;
            }
        }
        frame[21] = 0;
        frame[22] = 0;
        frame[23] = 0;
        // 0 for modes 0 and 1, 2 for mode 7, 1 otherwise
        int modeFlag = 2;
        if (getMode() == 0 || getMode() == 1) {
            modeFlag = 0;
        } else if (getMode() != 7) {
            modeFlag = 1;
        }
        frame[60] = (byte) modeFlag;
        frame[61] = (byte) modeFlag;
        frame[62] = (byte) modeFlag;
        frame[63] = (byte) modeFlag;
        frame[32] = 85;
        frame[33] = -86;
        int startDepth = this.colorParams.getStartDepth() & 255;
        byte endDepth = this.colorParams.getEndDepth();
        // Widens the color window: start depth minus 4, floored at 0, and end depth plus 32,
        // capped at 255. For example, 10..240 becomes 6..255, which is sent as byte -1.
        if (startDepth - 4 <= 0) {
            startDepth = 0;
        } else {
            startDepth -= 4;
        }
        int end = (endDepth & 255) + 32;
        byte endByte = (byte) (end >= 255 ? 255 : end);
        frame[34] = (byte) startDepth;
        frame[35] = endByte;
        frame[36] = this.colorParams.getGain();
        frame[37] = this.colorParams.getPrf();
        frame[38] = this.colorParams.getWallFilter();
        frame[39] = (byte) (this.colorParams.getAngle() + 30);
        if (inverted) {

            int lastLine = ((byte) (invertLevel & 255) & 255) - 1;

            frame[40] = (byte) (((byte) ((lastLine - (this.colorParams.getStartLine() & 255)) & 255)) & 255);
            frame[41] = (byte) (((byte) ((lastLine - (this.colorParams.getEndLine() & 255)) & 255)) & 255);
        } else {
            frame[40] = this.colorParams.getEndLine();
            frame[41] = this.colorParams.getStartLine();
        }


        frame[42] = this.colorParams.getBaseline();
        frame[43] = this.colorParams.getPersistence();
        frame[64] = 85;
        frame[65] = -86;

        if (inverted) {

            frame[66] = (byte) ((byte) invertLevel - 1 - this.dopplerParams.getLine());
        } else {
            frame[66] = this.dopplerParams.getLine();
        }


        frame[67] = this.dopplerParams.getGateDepth();
        frame[68] = this.dopplerParams.getGateSize();
        frame[69] = this.dopplerParams.getPrf();
        frame[70] = this.dopplerParams.getGain();
        frame[71] = this.dopplerParams.getWallFilter();
        frame[72] = (byte) (this.dopplerParams.getAngle() + 30);
        frame[73] = this.dopplerParams.getBaseline();
        for (int k = 0; k < 128; k++) {
            frame[k + 128] = this.table[k];
        }
        return frame;
    }

    @Override
    public void onData(byte[] data) {
        byte[] extra;
        Message2 message;
        // Data shorter than the main image, and any data while disabled, is ignored.
        if (this.enabled && this.blockCount * 512 <= data.length) {
            int i = this.blockCount;
            int primaryLength = 512 * i;
            byte[] image = new byte[primaryLength];
            System.arraycopy(data, 0, image, 0, primaryLength);
            // Anything beyond the main image is taken as exactly extraBlockCount blocks.
            if (data.length > primaryLength) {
                extra = new byte[this.extraBlockCount * 512];
                System.arraycopy(data, primaryLength, extra, 0, extra.length);
            } else {
                extra = null;
            }
            if (this.blockTransform != null) {
                image = this.blockTransform.reverseBlocks(image);
            }
            BData bData = new BData();
            bData.rawData = image;
            int m = getMode();
            // Only mode 7 waits for the settings to be ready before the modulator processes the
            // image; a mode 7 image that arrives before then passes on unprocessed.
            boolean ready = m == 7 ? ((ProbeBase) this.settings).isReady() : true;
            bData.compounded = false;
            int enhanceLevel = 0;
            if (ready && this.modulator != null) {
                byte[] filtered = null;
                if (this.gainMode) {
                    this.modulator.applyAngle(image, (int) getSettings().getSteerAngle(this.prevCode), this.level);
                } else {
                    if (this.scanParams.getCompound() != 0) {
                        // Uses the steering index from one buildFrame call earlier, and bData
                        // records it.
                        int steer = this.lastPrimary;
                        int level = getLevel();
                        image = this.modulator.compound(image, steer, level);
                        bData.steerIndex = steer;
                        bData.compounded = true;
                    }
                    filtered = image;
                }
                // frames taken in gain mode are not passed on
                if (filtered == null) {
                    return;
                }
                image = filtered;
            }
            // Modes 0 and 1 accept only frames without extra data. Modes 5, 6 and 7 require extra
            // data and build their message from it, and any other mode is dropped.
            if (m == 0 || m == 1) {
                if (extra != null) {
                    return;
                }
                message = new Message2();
                // The enhancement level is sent only when flag bit 7 is set and the modulator is
                // active; otherwise it is 0.
                if ((getFlags() & 128) != 0 && this.modulator != null && this.modulator.isActive()) {
                    enhanceLevel = this.modulator.getEnhanceLevel();
                }
            } else if (extra == null) {
                return;
            } else {
                if (5 == getMode()) {
                    message = buildColorMessage(extra, image);
                } else if (6 == getMode()) {
                    message = buildPowerMessage(extra, image);
                } else if (7 != getMode()) {
                    return;
                } else {
                    message = buildDopplerMessage(extra);
                }
            }
            // Names come from the linked device when there is one, otherwise from the settings;
            // the same source supplies the width and height below.
            Device source = ((DeviceInfo) this.settings).getLinkedDevice();
            if (source == null) {
                source = this.settings;
            }
            message.date = new Date();
            message.baseName = source.baseName;
            message.name = source.name;
            message.deviceName = this.settings.getName();
            bData.valid = true;
            bData.enhanceLevel = enhanceLevel;
            bData.modeIndex = this.settings.getModeIndex();
            bData.sampleCount = this.settings.getSampleCount();
            bData.maxRate = (int) this.settings.imaging.maxRate;
            bData.angle = this.settings.imaging.angle;
            bData.calibration = this.settings.imaging.calibration;
            bData.power = getPower();
            // Gain, period and ratio are chosen by the current level, so the level must index the
            // imaging arrays.
            bData.gain = this.settings.imaging.gains[getLevel()];
            bData.period = this.settings.imaging.periods[getLevel()];
            bData.ratio = this.settings.getRatio(getLevel());
            bData.depth = getDepth();
            bData.highDensity = isHighDensity();
            bData.depthRange = getSettings().timing.depths[getDepthIndex()];
            bData.colorMap = getColorMap();
            if (isHighDensity()) {
                bData.frameRate = getSettings().timing.highRate;
            } else {
                bData.frameRate = getSettings().timing.normalRate;
            }
            // The image must exactly fill width*height. For example, 128x512 = 65536 = 128 blocks
            // of 512.
            // The descriptors of this session keep the frame's size in their scan geometry.
            int width = ((DeviceInfo) source).getSampleCount(), height = ((DeviceInfo) source).getLineCount();
            if (width <= 0 || height <= 0 || width * height != image.length) {
                return;
            }
            ImageCodec codec = ImageCodec.getInstance();
            codec.setColorMap(bData.colorMap);
            codec.setSmoothing(getSmoothing());
            ImageCodec imageCodec = codec;
            bData.image = imageCodec.encode(image, width, height);
            message.data.put("b_data", bData);
            // Output mode 1 posts a ScanResult built from the message and drops the frame when
            // creation returns null; other modes post the message itself. Both paths need a hub
            // and a session that is still enabled.
            if (this.outputMode == 1) {
                ScanResult result = ScanResult.create(message, getProbeType());
                if (result != null && this.hub != null && this.enabled) {
                    this.hub.postResult(result);
                }
            } else if (this.hub != null && this.enabled) {
                this.hub.postResult(message);
            }
        }
    }


    @Override
    public void initTables(int i, int j) {
        super.initTables(i, j);
        float[] curve = new float[128];
        int segment = 0;
        int copyIndex = 0;
        int out = 0;
        // interpolate the 8 gray map points into 7 segments of 18 entries
        while (segment < 7) {
            float start = this.grayMap.points[segment];
            segment++;
            float step = (this.grayMap.points[segment] - start) / 18.0f;
            for (int k = 0; k < 18; k++) {
                // Each segment starts at its first point and stops one step short of the next,
                // where the following segment begins. For points 0 and 36 the steps are 2, giving
                // 0, 2, ..., 34.
                float value = (step * ((float) k)) + start;
                if (value > 255.0f) {
                    value = 255.0f;
                } else if (value < 0.0f) {
                    value = 0.0f;
                }
                curve[out] = value;
                out++;
            }
        }
        // 7 x 18 = 126, so entries 126 and 127 take the last point directly.
        while (out < 128) {
            curve[out] = (float) this.grayMap.points[7];
            out++;
        }
        float[] previous = new float[128];
        // two passes of a three-point moving average
        for (int pass = 0; pass < 2; pass++) {
            // previous is refreshed before each pass, so every average uses values from the pass
            // before; entries 0 and 127 never change.
            while (copyIndex < 128) {
                previous[copyIndex] = curve[copyIndex];
                copyIndex++;
            }
            for (int k = 1; k < 127; k++) {
                int before = k - 1;
                curve[k] = (previous[before] + previous[k] + previous[k + 1]) / 3.0f;
            }
            copyIndex = 0;
        }
        while (copyIndex < 128) {
            // Each value is truncated to an int and kept as its low byte, so 255 is stored as -1.
            this.table[copyIndex] = (byte) (((int) curve[copyIndex]) & 255);
            copyIndex++;
        }
    }

    @Override
    public void onStatus(byte[] status) {
        if (status != null) {
            // A command is read from byte 2 only after the header bytes 90,-91; any other packet
            // counts as command 0 and changes nothing.
            byte command = (status[0] == 90 && status[1] == -91) ? status[2] : (byte) 0;
            // setEnabled also reports through onStatus(null), so a change made here reaches the
            // hub twice.
            if (command == 1 && !this.enabled) {
                if (this.paused) {
                    this.paused = false;
                } else {
                    setEnabled(true);
                }
            } else if (command == 2 && this.enabled) {
                this.paused = true;
                setEnabled(false);
            }
        }
        if (this.hub != null) {
            this.hub.postToggle(this.enabled);
        }
    }

    @Override
    public void setPower(int i) {
        // Power changes only within 30..105, but setGain receives i in every case.
        if (i >= 30 && i <= 105) {
            this.power = i;
        }
        this.settings.setGain(i);
    }
}
