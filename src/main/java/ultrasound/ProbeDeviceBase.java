package ultrasound;

import app.dsc.BData;
import app.dsc.Message2;

/**
 * Session of the probes with a lock flag and a level in their 4-byte command and an 0xAB 0xBA
 * status. Each tick sends encodeFrame's command. B frames come in on the command socket.
 */
public abstract class ProbeDeviceBase extends ScanDevice {
    public boolean connected;
    public boolean locked;
    public int lockTicks;
    public int counter;
    public int level;
    public int mode;
    public int rate;
    public CommandSender commander;

    public abstract byte[] encodeFrame(int frameIndex);

    public abstract void parseFrame(byte[] packet);

    public abstract void onTick(int ticks);

    public abstract void setLevel(int level);

    public abstract void setLocked(boolean locked);

    public abstract void toggle();

    public abstract boolean shouldRetry();

    public abstract void notifyStateChanged(boolean connected);

    public abstract boolean isConnected();

    public abstract boolean isFlagSet();

    public abstract int getRate();

    public abstract int getMode();

    public abstract int getStatusByte();

    public abstract int getExtraByte();

    public abstract void incrementCounter();

    public abstract void decrementCounter();

    public abstract void increaseLevel();

    public abstract void decrementLevel();

    @Override
    public void onStart() {
        super.onStart();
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

    @Override
    public byte[] readFrame(int tick) {
        onTick(tick);
        return encodeFrame(tick);
    }

    /**
     * No command of this dialect carries these values; StatusProbe keeps the ones it asks for.
     */
    public void setBoolValue(boolean value) {
    }

    public void setIntValue(int value) {
    }

    public void setLevelValue(int level) {
    }

    @Override
    public void setActive(boolean active) {
        setLocked(active);
    }

    @Override
    public boolean isBusy() {
        return isConnected();
    }

    @Override
    public void setZoomLevel(int level) {
        setLevel(level);
    }

    @Override
    public void setTransportPaused(boolean paused) {
        notifyStateChanged(paused);
    }

    @Override
    public void onFrameSent(byte[] data) {
        parseFrame(data);
    }

    /**
     * Complete B frames of the descriptor's reader go to the hub while the probe runs.
     */
    @Override
    public void onFrameRead(byte[] data) {
        if (frameReader == null || frameReader.feedPacket(data) < 2 || !isConnected()) {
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
        bData.ratio = settings.getRatio(getMode());
        message.data.put("b_data", bData);
        if (hub != null) {
            hub.postResult(message);
        }
    }
}
