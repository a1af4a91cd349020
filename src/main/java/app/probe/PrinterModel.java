package app.probe;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import usb.Scheduler;

/**
 * A USB probe model and its link. A subclass names its models' frame geometry per imaging mode
 * (getProfiles) and the line period of each mode (getDelay); a model without such a table (UX-8H,
 * UX-8HS, SL-6H, SL-7C, DW-L1S) uses this class as it is. The link opens the attached probe
 * through usb.Scheduler and speaks to it in vendor control transfers (0xC0 read, 0xC1 reset,
 * 0xC2 stream on/off, 0xC3 status, 0xC4 write) and 512-byte bulk blocks: a status block, then the
 * frame's blocks, which a reader thread hands to the session's DeviceLink.
 */
public class PrinterModel {
    public static final int READ_REQUEST = 0xC0, RESET_REQUEST = 0xC1, STREAM_REQUEST = 0xC2,
            STATUS_REQUEST = 0xC3, WRITE_REQUEST = 0xC4;
    public static final int BLOCK_SIZE = 512;

    /** A transducer slot of the probe: its code and model name; code -1 is an empty slot. */
    public static class ChannelInfo {
        public byte code;
        public String name;

        public ChannelInfo(byte code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /** Each subclass keeps its table under its own name; getProfiles returns it. */
    public Map<String, ModeTable3> profiles, tables, tableMap, channelProfiles;
    public Map<Integer, ChannelInfo> channels = new HashMap<>();
    /** The same map as channels, under the name some tables fill it by. */
    public Map<Integer, ChannelInfo> channelInfos = channels;

    public UsbDeviceConnection connection;
    public UsbInterface iface;
    public UsbEndpoint endpoint;
    public UsbEndpoint inEndpoint;
    public DeviceLink link;
    public ReaderThread reader;
    public Object pendingState;

    public int mode;
    public byte modeByte;
    public int extraCode;
    public int hwVariant;
    public boolean altMode;
    public boolean flagOn;
    public int profileIndex;
    public int profileBase;
    public int profileCode;
    public int channelIndex;
    public byte[] buffer = new byte[BLOCK_SIZE];
    public boolean paused = true;
    public boolean stopping;
    public long pollIntervalMs = 100;
    public int blockCount = 128;
    public byte[] savedBands = new byte[2];
    private volatile int pollSession;

    /** Model name to frame geometry per imaging mode (0 B, 1 BM, 2 BC, 3 BP, 4 BD); none here. */
    public Map<String, ModeTable3> getProfiles() {
        if (profiles == null) {
            profiles = new HashMap<>();
        }
        return profiles;
    }

    /** The line period of an imaging mode; the flag is the mode's high-density variant. 0: the probe's own. */
    public int getDelay(int mode, boolean flag) {
        return 0;
    }

    public void setChannelProfiles(Map<String, ModeTable3> map) {
        profiles = map;
    }

    public String codeToName(byte code) {
        ChannelInfo info = channels.get((int) code);
        return info == null ? "" : info.name;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public void selectChannel(int index) {
        channelIndex = index;
    }

    /** The probe's sub-type, from its status (byte 73). */
    public int getPaperType() {
        return extraCode;
    }

    public int scaleCode(double value) {
        return (int) Math.round(value * 16);
    }

    public void setProfileBase(int base) {
        profileBase = base;
    }

    public void setProfileCode(int code) {
        profileCode = code;
    }

    /** Sets the line period of the selected mode from the table of the model in slot 0. */
    public void applyProfile() {
        ChannelInfo info = channels.get(0);
        ModeTable3 table = info == null ? null : getProfiles().get(info.name);
        ModeTable3.ModeEntry entry = table == null ? null : table.entries.get(profileIndex);
        if (entry != null) {
            setProfileBase(entry.value + entry.mode);
        }
        setProfileCode(getDelay(profileIndex, flagOn));
    }

    /** Takes a status block; negative when there is none. */
    public int parseStatus(byte[] data) {
        if (data == null) {
            return -1;
        }
        System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
        applyProfile();
        return 0;
    }

    public void setLink(DeviceLink link) {
        this.link = link;
    }

    /** Opens the attached probe when it is not yet open; false when there is none. */
    public boolean open() {
        if (connection != null) {
            return true;
        }
        Scheduler scheduler = Scheduler.getInstance(null);
        Scheduler.Handle handle = scheduler == null ? null : scheduler.acquire();
        if (handle == null) {
            return false;
        }
        connection = handle.connection;
        iface = handle.device.getInterface(0);
        connection.claimInterface(iface, true);
        endpoint = iface.getEndpoint(0);
        inEndpoint = iface.getEndpoint(iface.getEndpointCount() - 1);
        stopping = false;
        return true;
    }

    public void connect() {
        if (open()) {
            resetLink();
            setActive(true);
        }
    }

    public void disconnect() {
        stopping = true;
        pollSession++;
        if (reader != null) {
            reader.shutdown();
            reader = null;
        }
        if (connection != null) {
            setActive(false);
            connection.close();
        }
        connection = null;
        iface = null;
        endpoint = null;
        inEndpoint = null;
    }

    /** Starts reading frames: the reader thread, then a poll loop of status and frame blocks. */
    public void startMonitor() {
        if (reader == null) {
            reader = new ReaderThread();
            reader.start();
        }
        final int session = pollSession;
        new Thread(() -> {
            while (!stopping && connection != null && session == pollSession) {
                pollBefore();
                if (isCommandBusy() && parseStatus(readRaw()) >= 0) {
                    byte[] payload = readPayload();
                    if (payload != null && reader != null) {
                        reader.push(payload);
                    }
                }
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (session == pollSession) {
                finishPoll();
            }
        }).start();
    }

    public void restart() {
        disconnect();
        connect();
        startMonitor();
    }

    public void close() {
        disconnect();
        if (link != null) {
            link.stop();
        }
    }

    /** Sends the session's pending command bytes, asked from the link. */
    public void applyLevel() {
        if (link != null) {
            writeRaw(link.readData());
        }
    }

    public int sendCommand(byte command) {
        return control(WRITE_REQUEST, command & 0xFF, null);
    }

    public void resetLink() {
        control(RESET_REQUEST, 0, null);
    }

    public void setActive(boolean on) {
        control(STREAM_REQUEST, on ? 1 : 0, null);
        paused = !on;
    }

    /** Writes a status request; returns the bytes written, negative on failure. */
    public int applyStatus(byte[] request) {
        return control(WRITE_REQUEST, 0, request);
    }

    public byte[] readResponse() {
        byte[] response = new byte[BLOCK_SIZE];
        return control(READ_REQUEST, 0, response) > 0 ? response : null;
    }

    public byte[] readRaw() {
        byte[] status = new byte[BLOCK_SIZE];
        return control(STATUS_REQUEST, 0, status) > 0 ? status : null;
    }

    /** The frame: blockCount bulk blocks. */
    public byte[] readPayload() {
        if (connection == null || inEndpoint == null) {
            return null;
        }
        byte[] frame = new byte[blockCount * BLOCK_SIZE];
        int read = 0;
        while (read < frame.length) {
            int n = connection.bulkTransfer(inEndpoint, frame, read, frame.length - read, 100);
            if (n <= 0) {
                return null;
            }
            read += n;
        }
        return frame;
    }

    public void writeRaw(byte[] data) {
        if (connection != null && endpoint != null && data != null && data.length > 0) {
            connection.bulkTransfer(endpoint, data, data.length, 100);
        }
    }

    /** Sends the session's bytes before each poll. */
    public void pollBefore() {
        applyLevel();
    }

    /** The probe streams frames (the link is active). */
    public boolean isCommandBusy() {
        return !paused;
    }

    /** The power flag of the last status. */
    public boolean isStateChanged() {
        return flagOn;
    }

    public void flushState() {
        if (link != null) {
            link.reset();
        }
    }

    public void refreshStatus() {
        parseStatus(readRaw());
    }

    /** Hands a status response to the session, which takes it when it asked for the state. */
    public void updateChannels(byte[] response) {
        if (link != null && response != null) {
            link.sendPayload(response);
        }
    }

    /** Keeps the bands of the two slots (0 for an empty slot) for the next connect. */
    public void saveBands(byte first, byte second) {
        savedBands = new byte[]{first, second};
    }

    public void finishPoll() {
        if (link != null && !stopping) {
            link.stop();
        }
    }

    public int control(int request, int value, byte[] data) {
        if (connection == null) {
            return -1;
        }
        int in = request == READ_REQUEST || request == STATUS_REQUEST ? 0x80 : 0;
        return connection.controlTransfer(0x40 | in, request, value, 0, data, data == null ? 0 : data.length, 100);
    }

    /** Hands the frames read to the session, in order, on its own thread. */
    public class ReaderThread extends Thread {
        public final List<byte[]> queue = new ArrayList<>();
        public volatile boolean stopped;

        public void push(byte[] frame) {
            synchronized (queue) {
                queue.add(frame);
                queue.notify();
            }
        }

        public void shutdown() {
            stopped = true;
            synchronized (queue) {
                queue.notify();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                byte[] frame = null;
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        try {
                            queue.wait(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else {
                        frame = queue.remove(0);
                    }
                }
                if (frame != null && link != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("socket", frame);
                    link.setParams(data);
                }
            }
        }
    }
}
