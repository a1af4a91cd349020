package ultrasound;

import app.dsc.BData;
import app.dsc.Message2;

/**
 * A session over a ServerClient: every heartbeat tick it sends the 5A A5 command built from its run
 * flag, zoom and gain, reads the probe's echo of them, and publishes each frame its reader completes.
 */
public class SessionHandler extends ScanDevice {

    public ServerClient client;
    public boolean autoStart = true;
    public boolean active, running;
    public int gain = 60;
    public int zoom;

    public void setClient(ServerClient client) {
        this.client = client;
        // Whole frames from a FrameBuffer: a header row and 128 lines.
        if (frameReader == null) {
            frameReader = new RawFrameDecoder(128, 0);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public ServerClient link() {
        if (client == null) {
            client = new ServerClient(this);
        }
        return client;
    }

    @Override
    public void onStart() {
        if (autoStart) {
            link().start();
        }
    }

    @Override
    public void onStop() {
        if (client != null) {
            client.stop();
        }
    }

    @Override
    public void onReset() {
        if (client != null) {
            client.stop();
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setZoomLevel(int level) {
        zoom = Math.max(0, Math.min(3, level));
        settings.setZoom(zoom);
    }

    @Override
    public void setFocus(int gain) {
        this.gain = Math.max(30, Math.min(105, gain));
        settings.setGain(this.gain);
    }

    @Override
    public boolean isBusy() {
        return running;
    }

    /**
     * 5A A5, run flag in bit 7 and zoom in bits 0-1 of byte 2, gain 30..105 as 0..127 in byte 3.
     */
    public byte[] buildFrame(int tick) {
        byte[] frame = new byte[]{0x5A, (byte) 0xA5, 0x00, 0x00};
        frame[2] = (byte) ((active ? 0x80 : 0x00) | (zoom & 0x03));
        frame[3] = (byte) ((int) ((gain - 30) / 75.0d * 127.0d + 0.5) & 0x7F);
        return frame;
    }

    @Override
    public byte[] readFrame(int tick) {
        return buildFrame(tick);
    }

    @Override
    public void onFrameSent(byte[] data) {
        if (data.length >= 4 && data[0] == 0x5A && data[1] == (byte) 0xA5) {
            boolean prevRun = running;
            running = (data[2] & 0x80) != 0;
            if (prevRun != running && hub != null) {
                hub.postToggle(running);
            }
        }
    }

    @Override
    public void onFrameRead(byte[] data) {
        if (frameReader != null && frameReader.feedPacket(data) >= 2) {
            Message2 message = new Message2();
            message.date = frameReader.timestamp;
            message.baseName = settings.baseName;
            message.name = settings.name;

            BData bdata = new BData();
            bdata.image = frameReader.getFrameData();
            bdata.modeIndex = settings.getModeIndex();
            bdata.sampleCount = settings.getSampleCount();
            message.data.put("b_data", bdata);

            if (hub != null) {
                hub.postResult(message);
            }
        }
    }
}
