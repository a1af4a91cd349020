/*
 * Drives a scanner through 4-byte commands sent by a CommandSender and tracks its state from
 * 4-byte frames passed to onFrameSent. Commands with the 0x5A 0xA5 header carry a run bit, a
 * two-bit depth level and a 7-bit gain scaled from the 30–105 range. onFrameSent decodes the same
 * layout into running, focusIndex and measuredGain. Hooks such as onPrepare, onPause, onResume and
 * onFinish step the gain or depth by one. onFrameRead turns each complete frame into a message
 * carrying the image and imaging geometry, which it posts to the hub.
 */
package ultrasound;

import app.dsc.BData;
import app.dsc.Message2;
import app.dsc.ScanResult;

import org.json.JSONObject;

public class ScanControl extends ScanDevice {
    public boolean running, enabled;
    public int measuredGain, levelCount, depth3, auxValue, focusIndex, gain;
    public CommandSender commander;

    @Override
    public void setActive(boolean active) {
        enabled = active;
        levelCount = 8;
        sendSettings(enabled);
    }

    @Override
    public void setGainLevel(int level) {
        // Values outside 1..13 are dropped without notice; the level fills both payload bytes of a
        // command with its own header.
        if (level > 0 && level <= 13) {
            byte auxVal = (byte) level;
            byte[] buffer = new byte[]{0x5C, (byte) 0xC5, auxVal, auxVal};
            commander.send(buffer);
        }
    }

    @Override
    public void setZoomLevel(int level) {
        // Clamped to 0..3, the range the two depth bits can hold, so the ±1 steps in onResume and
        // onFinish stay in range.
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        depth3 = level;
        sendSettings(running);
        settings.setZoom(depth3);
    }

    @Override
    public void onDestroy() {
        // Sends the inverse of the last reported running state as the activation flag.
        setActive(!running);
    }

    public void sendSettings(boolean active) {
        byte[] buffer = new byte[]{0x5A, (byte) 0xA5, 0x00, 0x00};

        if (active) {
            buffer[2] = (byte) 0x80; // 10000000 Bit
        }

        // Depth sits in the low two bits beside the run bit; for example, active with depth 2
        // gives byte 0x82.
        buffer[2] |= (depth3 & 0x03); // 00000011 Bit, up to four levels

        // Maps gain 30..105 onto 0..127 with rounding: gain 80 gives 50/75*127+0.5 = 85.17, which
        // is sent as 85.
        int scaleVal = gain - 30;
        buffer[3] = (byte) ((int) ((scaleVal / 75.0d) * 127.0d + 0.5) & 0x7F);

        // Send buffer
        commander.send(buffer);
    }

    @Override
    public void onStop() {
        super.onStop();
        commander.start();
    }

    @Override
    public void onPause() {
        // Steps the gain down by one, never below 30, then pushes it to the device and the
        // settings.
        if (gain > 30) {
            gain--;
        }
        sendSettings(running);
        settings.setGain(gain);
    }

    @Override
    public void onResume() {
        setZoomLevel(focusIndex - 1);
    }

    @Override
    public void onReset() {
        super.onReset();
        commander.stop();
    }

    @Override
    public int getPeriod() {
        return measuredGain;
    }

    @Override
    public int getOffset() {
        return focusIndex;
    }

    @Override
    public void onPrepare() {
        // Steps the gain up by one, never above 105.
        if (gain < 105) {
            gain++;
        }
        sendSettings(running);
        settings.setGain(gain);
    }

    @Override
    public void onFinish() {
        setZoomLevel(focusIndex + 1);
    }

    @Override
    public void onFrameSent(byte[] data) {
        // Only frames with the command header are decoded; shorter or other frames are ignored.
        if (data.length >= 4 && data[0] == 0x5A && data[1] == (byte) 0xA5) {
            // Check for changed running state
            boolean prevRun = running;

            if ((data[2] & 0x80) != 0) {
                running = true;
            } else {
                running = false;
            }

            focusIndex = (data[2] & 0x03);
            // Inverse of the scaling in sendSettings: raw 85 gives 85/127*75+30+0.5 = 80.70,
            // truncated to 80.
            double levelPercent = (double)(data[3] & 0x7F) / 127.0d * 75.0d + 30.0d + 0.5d;
            measuredGain = (int)levelPercent;

            // The hub is told only when the run bit changes, not on every frame.
            if (prevRun != running) {
                if (hub != null) {
                    hub.postToggle(running);
                }
            }
        }
    }

    @Override
    public void setFocus(int i) {
        // Keeps gain within 30..105, the range the command scaling assumes.
        if (i > 105) {
            i = 105;
        } else if (i < 30) {
            i = 30;
        }
        gain = i;
        sendSettings(running);
        settings.setGain(gain);
    }

    /**
     * An exam preset: its gain and depth level ({"gain":g,"zoom":z}, the descriptor's presets).
     */
    @Override
    public void applyConfig(JSONObject options) {
        if (options.has("gain")) {
            setFocus(options.optInt("gain"));
        }
        if (options.has("zoom")) {
            setZoomLevel(options.optInt("zoom"));
        }
    }

    @Override
    public boolean isBusy() {
        return running;
    }

    @Override
    public void setTransportPaused(boolean paused) {
        super.setTransportPaused(paused);

        // On pause, the gain and depth stored in the settings are re-sent and the device is then
        // deactivated.
        if (paused) {
            int gainLevel = settings.getGainLevel();
            int zoomLevel = settings.getZoomLevel();
            setFocus(gainLevel);
            setZoomLevel(zoomLevel);
            setActive(false);
        }
    }

    @Override
    public void onFrameRead(byte[] data) {
        // feedPacket returns 2 or more only when a full frame was assembled; partial packets
        // produce no message.
        if (frameReader.feedPacket(data) >= 2) {
            Message2 message = new Message2();
            ProbeSettings probe = settings;
            message.date = frameReader.timestamp;
            message.baseName = probe.baseName;
            message.name = probe.name;
            message.deviceName = probe.getName();

            BData bdata = new BData();
            bdata.image = frameReader.getFrameData();
            bdata.modeIndex = probe.getModeIndex();
            bdata.sampleCount = probe.getSampleCount();
            bdata.lineCount = probe.imaging.lineCount;
            bdata.pulseRate = probe.imaging.pulseRate;
            bdata.angle = probe.imaging.angle;
            bdata.calibration = probe.imaging.calibration;
            bdata.period = getPeriod();
            // focusIndex, the depth level the device last reported, indexes the per-depth tables.
            // It spans 0..3, so these tables need at least four entries.
            bdata.lineSamples = probe.imaging.zoomSamples[getOffset()];
            bdata.depth = probe.imaging.zoomDepths[getOffset()];
            bdata.ratio = probe.getRatio(getOffset());
            message.data.put("b_data", bdata);

            if (state == 1) {
                // In state 1 the message is replaced by the one ScanResult.create builds with the
                // current depth.
                message = ScanResult.create(message, getDepth());
            }

            if (hub != null) {
                hub.postResult(message);
            }
        }
    }

    public ScanControl() {
        // The sender starts at construction; onStop restarts it and onReset stops it.
        commander = new CommandSender(this);
        commander.start();
    }
}
