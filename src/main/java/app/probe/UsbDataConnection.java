/*
 * Streams frames from a USB probe over one bulk-out and one bulk-in endpoint, using control
 * requests to reset the device, switch streaming on or off and read a status bit. startHeartbeat
 * resets the device, turns streaming on and starts two threads. The status monitor polls the
 * status bit, paces a request write followed by a multi-block read, and queues each full packet.
 * The data queue thread drains that queue to the data provider while streaming is on. Both threads
 * share the queue, the streaming flag and the pending-byte handshake; stopHeartbeat or disconnect
 * stops them by flag and turns streaming off.
 */
package app.probe;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UsbDataConnection extends Source implements usb.Scheduler.SchedulerCallback {

    public final int resetRequest = 0xC1, streamRequest = 0xC2, statusRequest = 0xC3;
    /**
     * Milliseconds between request/read cycles; setPollInterval keeps it within 20 to 200, and a
     * status thread copies it when constructed.
     */
    public int pollInterval = 100;
    public int retryCount = 0;
    /**
     * Taken from interface 0 of the acquired device, endpoint 0 for writes and endpoint 2 for
     * reads; they stay null when no handle was acquired.
     */
    public UsbEndpoint inEndpoint, outEndpoint;
    public UsbDeviceConnection connection;

    public DataQueueThread dataThread = null;
    public StateMonitorThread statusThread = null;
    public boolean streaming = false;
    /**
     * Handshake with requestByte: pendingByte is written before this volatile flag is set, so the
     * status thread that sees true also sees the new byte. Two requests made before the thread
     * looks are sent as one, carrying the later byte.
     */
    public volatile boolean dataReady = false;
    public byte pendingByte = 0x00;

    /**
     * Guards blockCount so readBlocks sizes its packet from one consistent count while
     * setBlockCount runs on another thread.
     */
    public Object lock = new Object();

    public ModeTable config;

    public static final int BUF_LIMIT = 192;
    public static final int BLOCK_SIZE = 512; // kich thuoc mot block USB
    /**
     * Blocks per packet from readBlocks; the default 128 gives 128 × 512 = 65536 bytes, filled
     * from at least four 16384-byte transfers.
     */
    public int blockCount = 128;

    /**
     * Takes a device handle from the shared scheduler; if none is returned, the connection and
     * endpoints stay null, and only resetDevice checks for that before transferring.
     */
    public UsbDataConnection(){
        usb.Scheduler scheduler = usb.Scheduler.getInstance(null);
        usb.Scheduler.Handle bundle = scheduler.acquire();
        if (bundle != null){
            connection = bundle.connection;
            UsbInterface iface = bundle.device.getInterface(0);
            outEndpoint = iface.getEndpoint(0);
            outEndpoint.getDirection();
            inEndpoint = iface.getEndpoint(2);
            inEndpoint.getDirection();
        }
    }


    /*
       * ======================================================
       *   STATE MONITOR THREAD
       * ======================================================
       */
    public class StateMonitorThread extends Thread{
        /**
         * Checked once per loop pass; requestStop does not interrupt a sleep or a transfer, so the
         * thread ends only after its current pass.
         */
        public volatile boolean stopRequested = false;
        /**
         * Copied from pollInterval when the thread object is made; later changes reach it only
         * through setInterval, which setPollInterval calls.
         */
        public volatile int intervalMs = pollInterval;
        public boolean lastStatus = false;

        public void requestStop(){
            this.stopRequested = true;
        }

        public void setInterval(int interval){
            this.intervalMs = interval;
        }

        /**
         * Reports only edges of the status bit: true to false sends a 4-byte message with third
         * byte 1, false to true sends one with third byte 2, and no change sends nothing. Because
         * run clears lastStatus first, a device already reporting true gives a rising-edge message
         * on the first pass.
         */
        public final void reportStatusChange(){
            boolean bStatus = readStatus();
            if (lastStatus && !bStatus){
                byte[] bytes = new byte[4];
                bytes[0] = 0x5A;
                bytes[1] = (byte) 0xA5;
                bytes[2] = 0x01;
                Map<String,Object> args = new HashMap<>();
                args.put("socket_data", bytes);
                if (statusListener != null)
                    statusListener.onUpdate(args);
            }
            else if (!lastStatus && bStatus){
                byte[] bytes = new byte[4];
                bytes[0] = 0x5A;
                bytes[1] = (byte) 0xA5;
                bytes[2] = 0x02;
                Map<String,Object> args = new HashMap<>();
                args.put("socket_data", bytes);
                if (statusListener != null)
                    statusListener.onUpdate(args);
            }
            lastStatus = bStatus;
        }

        @Override
        public void run(){
            super.run();
            // idle is what isConnected returns and stays true while the loop runs; active, set by
            // startHeartbeat, is cleared here so isConnecting turns false.
            idle = true;
            active = false;
            if (dataListener!= null)
                dataListener.onConnected();
            long nPreTick = 0;
            long nDeltaTick = 0, nTick = 0;
            int nFailCount = 0 ;
            lastStatus = false;
            while (!stopRequested){
                reportStatusChange();

                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sends the pending byte, resets the device, then turns streaming back on; the
                // three sleeps add up to 1.7 seconds with no status poll or read.
                if (dataReady){
                    dataReady = false;
                    sendByte(pendingByte);
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resetDevice();
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendStreamCommand(true);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Transfers are skipped while streaming is off, before the data thread exists, or
                // while its queue is over the byte limit; status is still polled after each 5 ms
                // sleep.
                if (!streaming){
                    continue;
                }

                if (dataThread == null){
                    continue;
                }

                if (dataThread.isQueueFull()){
                    continue;
                }

                // nPreTick is 0 at first, so nTick is huge and the first transfer runs at once.
                // Pacing uses this thread's intervalMs, which follows pollInterval.
                nTick = System.currentTimeMillis() - nPreTick;

                if (nTick < intervalMs){
                    continue;
                }

                // Backdates the tick by how late this pass is, keeping a steady cadence: with
                // intervalMs 100 and nTick 130, nDeltaTick is 30 and the next transfer is due 70
                // ms later. Lateness over a whole interval, e.g. nTick 250 giving 150, is dropped
                // and timing restarts from now.
                if (nPreTick != 0){
                    nDeltaTick = nTick - intervalMs;
                    if (nDeltaTick > intervalMs) nDeltaTick = 0;
                    nPreTick = System.currentTimeMillis() - nDeltaTick;
                } else {
                    nPreTick = System.currentTimeMillis();
                }

                int nRes;
                String reset = "";
                byte[] data = statusListener.getBytes(reset);
                nRes = writeBytes(data);

                // A failed write is retried once after 5 ms; if that fails too, this cycle's read
                // is skipped and no failure is counted.
                if (nRes < 0){
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nRes = writeBytes(data);
                    if (nRes < 0){

                        continue;
                    }
                }

                // Only an incomplete read counts as a failure; 20 in a row end the loop, and any
                // full packet resets the count.
                byte[] packet = readBlocks();
                if (packet != null){
                    nFailCount = 0;
                    if (dataThread != null)
                        dataThread.enqueue(packet);
                } else{
                    nFailCount ++;
                    if (nFailCount >= 20) break;
                }
            }
            // Reached on a stop request or after 20 failed reads in a row; the streaming flag and
            // both thread fields keep their values.
            idle = false;

            if (dataListener != null)
                dataListener.onDisconnected();
        }
    }

    /*
     * ======================================================
     *   DATA QUEUE THREAD
     * ======================================================
     */
    public class DataQueueThread extends Thread{
        public boolean stopRequested = false;
        /**
         * FIFO of packets; every access to it and to nBufferSize is made while holding the list's
         * monitor.
         */
        public ArrayList<byte[]> queue = new ArrayList<>();
        /**
         * 100 << 10 = 102400 bytes; with 65536-byte packets the queue reads full once two wait
         * (131072 bytes), and the status thread then stops reading until one is taken.
         */
        private final int bufLimit = 100 << 10;
        public int nBufferSize = 0;

        public void requestStop(){
            this.stopRequested = true;
        }

        public boolean isQueueFull(){
            synchronized (queue){
                return nBufferSize > bufLimit;
            }
        }

        public final byte[] dequeue(){
            byte[] bytes = null;
            synchronized (queue){
                if (queue.size() > 0){
                    bytes = queue.get(0);
                    queue.remove(0);
                    nBufferSize -= bytes.length;
                    if (nBufferSize < 0) nBufferSize = 0;
                }
            }
            return bytes;
        }

        /**
         * Null packets are ignored; the queue has no cap of its own, so the byte limit holds only
         * because the status thread checks isQueueFull first.
         */
        public void enqueue(byte[] p){
            if (p != null){
                synchronized (queue){
                    queue.add(p);
                    nBufferSize += p.length;
                }
            }
        }

        @Override
        public void run(){
            super.run();
            while (!stopRequested){
                byte[] bytes = dequeue();
                if (bytes == null){
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Packets taken while streaming is off are dropped, not put back.
                if (streaming){
                    Map<String,Object> args = new HashMap<>();
                    args.put("socket",bytes);

                    statusListener.onUpdate(args);
                }
            }
        }
    }

    public void setConfig(ModeTable config) {
        this.config = config;
    }

    /**
     * Applies from the next readBlocks call; a read already under way keeps the count it started
     * with.
     */
    public void setBlockCount(int blockCount) {
        synchronized (lock) {
            this.blockCount = blockCount;
        }
    }

    public void setPollInterval(int ms) {
        // Clamps to 20..200 ms: 5 becomes 20, 500 becomes 200, 150 stays 150.
        this.pollInterval = ms < 20 ? 20 : ms > 200 ? 200 : ms;
        if (statusThread != null) statusThread.setInterval(this.pollInterval);
    }

    @Override
    public void onReady() {
    }
    @Override
    public void stop() {
        disconnect();

    }

    public boolean active, idle;
    @Override
    public void connect(int framerate) {
        super.connect(framerate);
        // The probe was opened when this source was made; the session built on this news starts
        // the threads.
        if (connection != null && dataListener != null) {
            dataListener.onConnected();
        }
    }

    @Override
    public void disconnect() {
        // The stop flags are only set; the threads finish their current pass on their own, while
        // the stream-off request goes out at once.
        if (statusThread != null){
            statusThread.requestStop();
            statusThread =null;
            sendStreamCommand(false);
        }

        if (dataThread != null){
            dataThread.requestStop();
            dataThread =null;
        }

        // Closes the connection only when one is open. The connection and endpoints stay set, so a
        // status thread still in its last pass gets failed transfers (-1) rather than a null.
        if (connection != null)
            connection.close();
    }

    @Override
    public boolean isConnected() {
        return idle;
    }

    @Override
    public boolean isConnecting() {
        return active;
    }

    /*
     * ======================================================
     *   READ STATUS : 0xC3
     *   bmRequestType = 0x80 (IN | STANDARD | DEVICE)
     * ======================================================
     */
    private boolean lastReadStatus = false;

    public boolean readStatus() {
        byte[] data = new byte[1];
        // A failed transfer returns the last status read.
        int nRes = connection.controlTransfer(
                0x80,           // IN | STANDARD | DEVICE
                0xC3,           // READ_STATUS
                0,
                0,
                data,
                1,
                100
        );
        if (nRes < 1) return lastReadStatus;
        // Any nonzero byte counts as true.
        lastReadStatus = data[0] != 0;
        return lastReadStatus;
    }

    /*
     *   bRequest == 0xC2
     *     Start streaming → wValue = 1
     *     Stop streaming  → wValue = 0
     */
    public void sendStreamCommand(boolean start) {
        // The status thread transfers, and the data thread hands on, only while the stream is on.
        streaming = start;
        if (start){
            // bmRequestType = 0 (OUT | STANDARD | DEVICE)
            // bRequest      = 0xC2
            // wValue        = 1 (mode)
            connection.controlTransfer(0, streamRequest, 0x01, 0, null, 0, 100);
        }
        else {
            // bmRequestType = 0 (OUT | STANDARD | DEVICE)
            // bRequest      = 0xC2
            // wValue        = 0 (mode)
            connection.controlTransfer(0, streamRequest, 0x00, 0, null, 0, 100);
        }
    }

    /*
      * ======================================================
      *   RESET
      * ======================================================
      */
    public void resetDevice() {
        if (connection != null)
            connection.controlTransfer(0, resetRequest, 0, 0, null, 0, 100);
    }

    public int writeBytes(byte[] bin) {
        int nRes = connection.bulkTransfer(outEndpoint, bin,bin.length,10);
        return nRes;
    }

    /**
     * Fills one packet of blockCount 512-byte blocks from 16384-byte bulk reads, dropping blocks
     * marked empty and keeping the rest in order. A failed transfer is retried, a short one ends
     * the read, and null comes back unless every block was filled. With 128 blocks and none empty,
     * four transfers fill 32 blocks each.
     */
    public byte[] readBlocks() {

        int count;
        byte[] packet = null;
        synchronized (lock) {
            count = blockCount;
            packet= new byte[count* BLOCK_SIZE];
        }
        // one transfer carries 32 blocks
        byte[] buf = new byte[16384];
        int usb_ret = 0;
        int block = 0,skiped=0;
        readLoop:
        while (block < count && skiped <= 20) {
            // Counts every attempt, failed ones included, so at most 21 transfers are tried for
            // one packet.
            skiped++;

            usb_ret = connection.bulkTransfer(
                    inEndpoint,
                    buf,
                    16384,
                    100);

            if (usb_ret < 0)
                continue;

            if (usb_ret != 16384)
                break;
            // Each block is checked at offsets 0, 64, 128 and 192; the first offset without the
            // pair makes the block count, so only a block with the pair at all four is dropped.
            for (int i = 0; i < 32; i++) {
                int n_ptr = 0;
                while (n_ptr < 256) {
                    // 0xAA 0x55 at every 64-byte mark of the first half means the block holds no data
                    if ((buf[i * BLOCK_SIZE + n_ptr] == (byte)0xAA) && (buf[i * BLOCK_SIZE + n_ptr +1] == (byte)0x55)) {
                        n_ptr+=64;
                        continue;
                    }
                    if (block < count) {
                        System.arraycopy(buf, i * BLOCK_SIZE, packet, block * BLOCK_SIZE, BLOCK_SIZE);
                    }
                    block++;
                    // Once the packet is full, one more 16384-byte read is made and discarded; the
                    // labelled continue then ends the outer loop, and later blocks of the current
                    // buffer are not used.
                    if (block >= count) {
                        connection.bulkTransfer(inEndpoint, buf, 16384, 100);
                        continue readLoop;
                    }
                    break;
                }
            }
        }
        if (block < count) {
            return null;
        }
        return packet;
    }

    public int sendByte(byte byteValue) {
        byte[] buffer = new byte[BLOCK_SIZE];
        // The byte sits at offset 24 of an otherwise zeroed 512-byte block.
        buffer[24] = byteValue;
        int usb_ret = connection.bulkTransfer(
                outEndpoint,
                buffer,
                BLOCK_SIZE,
                10);
        return usb_ret;
    }

    @Override
    public void startHeartbeat() {
        // The data thread starts first so the status thread finds it, and the device is reset and
        // streaming turned on before the status thread's first pass. Each thread starts only when
        // its field is null, so a call while both run starts nothing.
        active = true;
        idle = false;
        // START DATA THREAD
        if (dataThread == null){
            dataThread = new DataQueueThread();
            dataThread.start();
        }
        // START STATUS THREAD
        if (statusThread == null){
            // RESET USB DEVICE
            resetDevice();
            sendStreamCommand(true);

            statusThread = new StateMonitorThread();
            statusThread.start();
        }
    }

    public Callback dataListener;
    @Override
    public void setCallback(Callback dataListener) {
        this.dataListener = dataListener;
    }

    public DataProvider statusListener;
    @Override
    public void setDataProvider(DataProvider statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void stopHeartbeat() {
        // Same as disconnect but leaves the connection open, so startHeartbeat can run again.
        if (statusThread != null){
            statusThread.requestStop();
            statusThread = null;
            sendStreamCommand(false);
        }
        if (dataThread != null){
            dataThread.requestStop();
            dataThread = null;
        }
    }

    public void requestByte(byte bVal) {
        this.pendingByte = bVal;
        dataReady = true;
    }

    public ModeTable getConfig() {
        return config;
    }
}
