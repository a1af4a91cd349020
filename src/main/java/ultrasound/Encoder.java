package ultrasound;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

import usb.Scheduler;

/**
 * TransmitController's link to a probe attached over USB, on the same control requests as
 * app.probe.UsbDataConnection: 0xC1 reset, 0xC2 stream on (wValue 1) / off (wValue 0), 0xC3 status.
 * A link thread writes the controller's 512-byte command frame every interval, reads frameSize
 * blocks of 512 bytes back and hands them to onData; status edges go to onStatus as 5A A5 01 / 02.
 */
public class Encoder {

    public final int resetRequest = 0xC1, streamRequest = 0xC2, statusRequest = 0xC3;
    public static final int BLOCK_SIZE = 512;

    public TransmitController controller;
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint, outEndpoint;
    public LinkThread linkThread = null;
    public boolean enabled = false;
    /**
     * Blocks of 512 bytes per frame: 128 for B, plus the extra blocks in the colour and PW modes.
     */
    public int frameSize = 128;
    /**
     * Milliseconds between two command frames, from ProbeBase.getLimit (100 by default).
     */
    public int interval = 100;
    public byte channel = 0;
    public int probeCode = 0;
    public boolean channelPending = false;
    public final ArrayList<byte[]> queue = new ArrayList<>();
    public final Object lock = new Object();

    public Encoder(TransmitController controller) {
        this.controller = controller;
    }

    /**
     * Stops the link, takes the attached device again and, when there is one, resets it, turns the
     * stream on and starts the link thread. Without a device the link stays stopped.
     */
    public void restart() {
        stopLink();
        Scheduler.Handle bundle = Scheduler.getInstance(null).acquire();
        if (bundle == null) {
            return;
        }
        connection = bundle.connection;
        UsbInterface iface = bundle.device.getInterface(0);
        connection.claimInterface(iface, true);
        outEndpoint = iface.getEndpoint(0);
        inEndpoint = iface.getEndpoint(2);
        resetDevice();
        sendStreamCommand(enabled);
        linkThread = new LinkThread();
        linkThread.start();
    }

    public void stopLink() {
        if (linkThread != null) {
            linkThread.requestStop();
            try {
                linkThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            linkThread = null;
        }
        if (connection != null) {
            sendStreamCommand(false);
            connection.close();
            connection = null;
        }
        inEndpoint = null;
        outEndpoint = null;
    }

    /**
     * Writes the queued data now; without a device it is dropped.
     */
    public void flush() {
        synchronized (queue) {
            for (byte[] data : queue) {
                if (connection != null) {
                    writeBytes(data);
                }
            }
            queue.clear();
        }
    }

    public boolean isRunning() {
        return linkThread != null && linkThread.isAlive();
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (connection != null) {
            sendStreamCommand(on);
        }
    }

    public void setFrameSize(int blocks) {
        synchronized (lock) {
            frameSize = blocks;
        }
    }

    public void setOffset(int ms) {
        interval = ms;
    }

    /**
     * The channel and probe code go to the device in one block (bytes 24 and 25) on the link
     * thread's next pass, which then resets the device and turns the stream on again.
     */
    public void setChannel(byte channel) {
        this.channel = channel;
        channelPending = true;
    }

    public void setProbeCode(int code) {
        probeCode = code;
        channelPending = true;
    }

    public void queueData(byte[] data) {
        if (data == null) return;
        synchronized (queue) {
            queue.add(data);
        }
    }

    public boolean readStatus() {
        byte[] data = new byte[1];
        connection.controlTransfer(0x80, statusRequest, 0, 0, data, 1, 100);
        return data[0] != 0;
    }

    public void sendStreamCommand(boolean start) {
        connection.controlTransfer(0, streamRequest, start ? 0x01 : 0x00, 0, null, 0, 100);
    }

    public void resetDevice() {
        if (connection != null)
            connection.controlTransfer(0, resetRequest, 0, 0, null, 0, 100);
    }

    public int writeBytes(byte[] bin) {
        return connection.bulkTransfer(outEndpoint, bin, bin.length, 10);
    }

    public void sendChannel() {
        byte[] buffer = new byte[BLOCK_SIZE];
        buffer[24] = channel;
        buffer[25] = (byte) probeCode;
        writeBytes(buffer);
    }

    /**
     * Returns frameSize blocks, or null when too few came. A block with AA 55 at offsets 0, 64,
     * 128 and 192 holds no data and is skipped.
     */
    public byte[] readBlocks() {
        int count;
        synchronized (lock) {
            count = frameSize;
        }
        byte[] packet = new byte[count * BLOCK_SIZE];
        byte[] buf = new byte[16384];
        int block = 0, tries = 0;
        while (block < count && tries++ <= 20) {
            int n = connection.bulkTransfer(inEndpoint, buf, buf.length, 100);
            if (n < 0)
                continue;
            for (int i = 0; i < n / BLOCK_SIZE && block < count; i++) {
                boolean empty = true;
                for (int p = 0; p < 256; p += 64) {
                    if (buf[i * BLOCK_SIZE + p] != (byte) 0xAA || buf[i * BLOCK_SIZE + p + 1] != (byte) 0x55) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    System.arraycopy(buf, i * BLOCK_SIZE, packet, block * BLOCK_SIZE, BLOCK_SIZE);
                    block++;
                }
            }
            if (n != buf.length)
                break;
        }
        return block < count ? null : packet;
    }

    public class LinkThread extends Thread {
        public volatile boolean stopRequested = false;
        public boolean lastStatus = false;

        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Status going from on to off is sent as start (01), from off to on as stop (02).
         */
        public final void reportStatusChange() {
            boolean status = readStatus();
            if (status != lastStatus) {
                controller.onStatus(new byte[]{0x5A, (byte) 0xA5, (byte) (lastStatus ? 0x01 : 0x02), 0});
            }
            lastStatus = status;
        }

        @Override
        public void run() {
            int tick = 0;
            long last = 0;
            int failures = 0;
            while (!stopRequested && connection != null) {
                reportStatusChange();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                if (channelPending) {
                    channelPending = false;
                    sendChannel();
                    resetDevice();
                    sendStreamCommand(enabled);
                }
                if (!enabled || System.currentTimeMillis() - last < interval) {
                    continue;
                }
                last = System.currentTimeMillis();
                flush();
                byte[] frame = controller.buildFrame(tick++);
                if (frame == null || writeBytes(frame) < 0) {
                    continue;
                }
                byte[] data = readBlocks();
                if (data != null) {
                    failures = 0;
                    controller.onData(data);
                } else if (++failures >= 20) {
                    break;
                }
            }
        }
    }
}
